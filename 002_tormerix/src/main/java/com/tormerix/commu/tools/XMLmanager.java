/*
 * Reads single settings from an XML asset and maps the configured transport name to a CommuType
 * code. getNodeString and getNodeInt open the asset and pass the stream to getTagString or
 * getTagInt. Those scan every start tag with a pull parser and keep the text right after a tag
 * whose name matches. The caller then converts a missing value or a failure into an InitException,
 * and each lookup reopens and rescans the whole file.
 */
package com.tormerix.commu.tools;

import android.content.Context;
import android.util.Xml;

import com.tormerix.commu.define.CommuType;
import com.tormerix.commu.exception.InitException;
import com.tormerix.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class XMLmanager {
	/**
	 * Returns the text of the named element. A file that cannot be opened gives ASSERTXML_MISS,
	 * and an absent element or any parse failure gives XMLPARAM_MISS.
	 */
	public String getNodeString(Context context, String xmlfilename, String nodename) throws InitException {
		InputStream is = null;
		String NodeString = null;
		try {
			is = context.getAssets().open(xmlfilename); 
		} catch (IOException e) {
			throw new InitException(InitException.ASSERTXML_MISS, "XML配置文件不存在");
		}
		
		try {
			NodeString = getTagString(is, nodename);
			is.close();
			is = null;
			if (NodeString == null) {
				throw new InitException(InitException.XMLPARAM_MISS, "XML配置参数不存在");
			}
			return NodeString;
		} catch (Exception e) {
			// The XMLPARAM_MISS thrown at the null check is caught here too, so every failure
			// after opening, an absent tag included, reaches the caller with this message.
			throw new InitException(InitException.XMLPARAM_MISS, "XML配置参数存在错误");
		}
	}
	
	public int getNodeInt(Context context, String xmlfilename, String nodename) throws InitException {
		InputStream is = null;
    	try {
			is = context.getAssets().open(xmlfilename); 
		} catch (IOException e) {
			throw new InitException(InitException.ASSERTXML_MISS, "XML配置文件不存在");
		}
		// -12345 marks "not found", matching what getTagInt returns for an absent tag, so a file
		// value of exactly -12345 is also reported as missing.
		int Nodeint = -12345;		
		try {
			Nodeint = getTagInt(is, nodename);
			is.close();
			is = null;
			if (Nodeint == -12345) {
				throw new InitException(InitException.XMLPARAM_MISS, "XML配置参数不存在");
			}
			return Nodeint;
		} catch (Exception e) {
			throw new InitException(InitException.XMLPARAM_MISS, e.getMessage());
		}
	}
		
	public String getTagString(InputStream is, String tag) throws Exception{ 
    	String tagString = null;
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例 
        parser.setInput(is, "UTF-8");               //设置输入流 并指明编码方式

        int eventType = parser.getEventType(); 
        while (eventType != XmlPullParser.END_DOCUMENT) { 
        switch (eventType) { 
           case XmlPullParser.START_DOCUMENT: 

           break; 
           case XmlPullParser.START_TAG: {
        	   // Matching is case-sensitive and the loop runs to the end of the document, so when
        	   // an element repeats, the last one's text wins.
        	   if (parser.getName().equals(tag)) {
        		   eventType = parser.next();
        		   tagString = parser.getText();
        	   }
           }
           	break;
        } 
            eventType = parser.next(); 
        } 

        return tagString;
	}
	
	public int getTagInt(InputStream is, String tag) throws Exception{ 
    	String tagInt = null;
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例 
        parser.setInput(is, "UTF-8");               //设置输入流 并指明编码方式

        int eventType = parser.getEventType(); 
        while (eventType != XmlPullParser.END_DOCUMENT) { 
        switch (eventType) { 
           case XmlPullParser.START_DOCUMENT: 

           break; 
           case XmlPullParser.START_TAG: {
        	   LogUtil.i(XMLmanager.class, "XmlPullParser.START_TAG = " + parser.getName());
        	   if (parser.getName().equals(tag)) {
        		   eventType = parser.next();
        		   tagInt = parser.getText();
        		   LogUtil.i(XMLmanager.class, "tagInt = " + tagInt);
        	   }
           }
           	break;
        } 
            eventType = parser.next(); 
        } 
        if (tagInt != null) {
        	// parseInt does not trim, so text with surrounding whitespace such as " 8080" throws
        	// NumberFormatException, which getNodeInt passes on with its message.
        	return Integer.parseInt(tagInt);
        } else {
        	return -12345;
        }
        
	}

	public int getCommuType(String type) throws Exception {
		// Names are compared after trimming but case-sensitively, so "HTTP" is rejected, and a
		// null argument throws NullPointerException at trim.
		if (type.trim().equals("socket")) {
			return CommuType.SOCKET;
		} else if (type.trim().equals("http")) {
			return CommuType.HTTP;
		} else if (type.trim().equals("bluetooth")) {
			return CommuType.BLUETOOTH;
		} else if (type.trim().equals("dial")) {
			return CommuType.DIAL;
		} else if (type.trim().equals("sound")) {
			return CommuType.SOUND;
		} else if (type.trim().equals("webservice")) {
			return CommuType.WEBSERVICE;
		} else {
			throw new InitException(InitException.XMLPARAM_MISS, "未知通讯类型");
		}
	}
}
