/*
 * Reads single settings from XML files in the app's assets by streaming each file with an
 * XmlPullParser. It keeps the text that follows a start tag whose name matches the key.
 * getNodeString and getNodeInt open the asset, delegate to getTagString or getTagInt and close the
 * stream. They turn a missing file, missing key or parse failure into InitException with code
 * ASSERTXML_MISS or XMLPARAM_MISS. getCommuType maps a configured communication name to a
 * CommuType constant.
 */
package com.tormerix.commu.tools;

import android.content.Context;
import android.util.Xml;

import com.tormerix.commu.define.CommuType;
import com.tormerix.commu.exception.InitException;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;

/**
 * XML管理工具
 * 
 */
public class XMLmanager {
	
	/**
	 * 获取XML中的字符串信息
	 * @param context 上下文
	 * @param fileName 文件名
	 * @param keyString 读取关键字
	 * @return 对应关键字的字符串值
	 * @exception InitException 文件不存在或配置参数有误
	 */
	@SneakyThrows
	public String getNodeString(Context context,String fileName,String keyString) throws InitException{
		InputStream inputStream = null;
		try{
			// Any failure to open the asset, not only IOException, is reported as ASSERTXML_MISS.
			inputStream = context.getAssets().open(fileName);
		}catch(Exception ex){
			throw new InitException(InitException.ASSERTXML_MISS, LanguageUtils.getInstanse().getLanguageString("XML配置文件不存在","The XML configuration file does not exist"));
		}
		try{
			String tagString= getTagString(inputStream,keyString);
			inputStream.close();
			
			if(tagString==null){
				throw new InitException(InitException.XMLPARAM_MISS, LanguageUtils.getInstanse().getLanguageString("XML配置参数不存在","XML configuration parameters do not exist"));
			}
				return tagString;
		}catch(Exception ex){
			// Every exception from parsing, closing or the null check above ends here, so callers
			// see XMLPARAM_MISS with the error-text message for all of them.
			throw new InitException(InitException.XMLPARAM_MISS, LanguageUtils.getInstanse().getLanguageString("XML配置参数存在错误","There are errors in the XML configuration parameters"));
		}
	}
	
	/**
	 * 获取XML中的int型信息
	 * @param context 上下文
	 * @param fileName 文件名
	 * @param keyString 读取关键字
	 * @return 对应关键字的int值
	 */
	@SneakyThrows
	public int getNodeInt(Context context,String fileName,String keyString) throws InitException{
		InputStream inputStream = null;
		try{
			inputStream = context.getAssets().open(fileName);
		}catch(IOException ioex){
			throw new InitException(InitException.ASSERTXML_MISS, LanguageUtils.getInstanse().getLanguageString("XML配置文件不存在","The XML configuration file does not exist"));
		}
		try{
			int tagInt= getTagInt(inputStream,keyString);
			inputStream.close();
			
			// -12345 表示未找到该关键字
			if(tagInt==-12345){
				throw new InitException(InitException.XMLPARAM_MISS, LanguageUtils.getInstanse().getLanguageString("XML配置参数不存在","XML configuration parameters do not exist"));
			}
				return tagInt;
		}catch(Exception ex){
			// Unlike getNodeString, this message comes from the caught exception, for example the
			// NumberFormatException text when the tag holds "abc".
			throw new InitException(InitException.XMLPARAM_MISS, ex.getMessage());
		}
	}

	/**
	 * Lombok's SneakyThrows lets the parser's checked XmlPullParserException and IOException
	 * propagate without a throws clause, and the caller's catch turns them into InitException. The
	 * whole document is scanned, so when the key appears twice the text after the last occurrence
	 * wins.
	 */
	@SneakyThrows
	public String getTagString(InputStream inputStream,String keyString){

		XmlPullParser parser = Xml.newPullParser();
		String tagString = null;
		parser.setInput(inputStream, "UTF-8");
		int event = parser.getEventType();
		while(event!=XmlPullParser.END_DOCUMENT){
			switch(event){
			case XmlPullParser.START_TAG:
				if (parser.getName().equals(keyString)) {
					// Advances one event so that getText returns the content after the start tag
					// rather than the tag itself.
					parser.next();
					tagString = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			event = parser.next();
		}
		return tagString;
	}

	@SneakyThrows
	public int getTagInt(InputStream inputStream,String keyString){
		XmlPullParser parser = Xml.newPullParser();
		String tagInt = null;

		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		while(eventType!=XmlPullParser.END_DOCUMENT){
			switch(eventType){
			case XmlPullParser.START_TAG:
				LogUtil.i(XMLmanager.class,"XmlPullParser.START_TAG = "+parser.getName());
				if (parser.getName().equals(keyString)) {
					parser.next();
					tagInt = parser.getText();
					LogUtil.i(XMLmanager.class,"tagInt = "+tagInt);
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = parser.next();
		}
		if(tagInt!=null){
			// Integer.parseInt accepts only a plain signed decimal, so text like "8888.0" or "
			// 8888" with surrounding whitespace throws NumberFormatException.
			return Integer.parseInt(tagInt);
		}
		// Returned when no matching tag exists. getNodeInt treats this value as missing, so a
		// configured value of -12345 is reported as missing too.
		return -12345;
	}
	

	/**
	 * 获取通讯类型
	 * @param commuType XML关于通讯方式的-关键标识
	 * @return CommuType类中定义的标准通讯方式
	 * @exception InitException 未知通讯类型
	 */
	public int getCommuType(String commuType)throws InitException{
		// The input is trimmed but compared case-sensitively, so " http " gives CommuType.HTTP
		// while "HTTP" throws. A null argument fails on trim().
		if(commuType.trim().equals("socket")){
			return CommuType.SOCKET;
		}
		if(commuType.trim().equals("http")){
			return CommuType.HTTP;
		}
		if(commuType.trim().equals("bluetooth")){
			return CommuType.BLUETOOTH;
		}
		if(commuType.trim().equals("dial")){
			return CommuType.DIAL;
		}
		if(commuType.trim().equals("sound")){
			return CommuType.SOUND;
		}
		if(commuType.trim().equals("webservice")){
			return CommuType.WEBSERVICE;
		}
		throw new InitException(InitException.XMLPARAM_MISS, LanguageUtils.getInstanse().getLanguageString("未知通讯类型","Unknown communication type"));
	}
}
