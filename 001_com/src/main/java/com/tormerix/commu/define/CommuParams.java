/*
 * Holds the settings for one communication session (type, address, port, timeout, URL, SSL flag
 * and certificate name) and builds its HTTP parameter list in two stages. Callers add key/value
 * pairs to paramsBeans with addHttpParams. They may then pass those pairs through SignHelper with
 * sortParams. Finally initHttpParams copies them into params, the NameValuePair list that
 * getHttpCommuParams returns. clearHttpParams empties both lists, and it is needed before reuse
 * because initHttpParams only appends.
 */
package com.tormerix.commu.define;

import android.util.Log;

import com.tormerix.utils.SignHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 通讯类 参数关系类
 * 
 */
public class CommuParams {
	/**
	 * 通讯类型
	 */
	private int type = 0; 
	/**
	 * ip地址
	 */
	private String ip = "192.168.0.1"; 
	/**
	 * 端口号
	 */
	private int port = 8888;
	/**
	 * 超时时间
	 */
	private int timeout = 60;
	/**
	 * 通讯参数
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * Staging list filled by addHttpParams. Nothing in it reaches params until initHttpParams
	 * copies it across.
	 */
	private List<paramsBean> paramsBeans = new ArrayList<paramsBean>();
	/**
	 * 链接地址
	 */
	private String URL = null;
	/**
	 * HTTP链接时，是否使用SSL
	 */
	private boolean ifSSL = false;
	/**
	 * HTTP链接时，证书名称！
	 */
	private String cer = null;
	
	public boolean getIfSSL(){
		return ifSSL;
	}
	
	public void setIfSSL(boolean ifSSL){
		this.ifSSL = ifSSL;
	}
	
	public String getCer(){
		return cer;
	}
	
	public void setCer(String cer){
		this.cer = cer;
	}
	
	public List<NameValuePair> getHttpCommuParams(){
		return params;
	}

	public String getURL() {
		return URL;
	}

	/**
	 * 设置WEBSERVICE通讯参数连接地址
	 */
	public void setURL(String URL) {
		this.URL = URL;
	}

	public int getType() {
		return type;
	}

	/**
	 * 设置通讯类型
	 * <p>{@code CommuType.SOCKET}            {@code Socket}通讯</p>
	 * <p>{@code CommuType.HTTP}              {@code HTTP}通讯</p>
	 * <p>{@code CommuType.BLUETOOTH}         {@code 蓝牙}通讯</p>
	 * <p>{@code CommuType.DIAL}              {@code 拨号}通讯</p>
	 * @param type 连接类型
	 */
	public void setType(int type) {
		this.type = type;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * 设置通讯参数IP
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	/**
	 * 设置通讯参数端口号
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * 设置通讯参数超时时间
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void clearHttpParams(){
		Log.d("----HTTPCOMMUTEST----","clearParams");
		System.out.println("clearParams");
		params.clear();
		paramsBeans.clear();
		
	}
	public void addHttpParams(String key,String value){
		Log.d("----HTTPCOMMUTEST----","addParams");
		System.out.println("addParams");
		paramsBeans.add(new paramsBean(key,value));
	}
	
	private void addHttpParam(String key,String value){
		Log.d("----HTTPCOMMUTEST----", "addParam");
		System.out.println("addParam");
		params.add(new BasicNameValuePair(key, value));
	}
	
	public void sortParams(){
		String [] key = new String[paramsBeans.size()];
		String [] value = new String[paramsBeans.size()];
		for(int i=0; i<paramsBeans.size(); i++){
			key[i] = paramsBeans.get(i).GetKey();
			value[i] = paramsBeans.get(i).GetValue();
		}
		// The staged keys and values go to SignHelper as parallel arrays, read at the same index
		// so key[i] and value[i] stay paired. The arrays it returns then replace the staging list
		// entry by entry.
		SignHelper signHelper = new SignHelper(key, value); 
		key = signHelper.getKeys();
		value = signHelper.getValues();
		paramsBeans.clear();
		// The loop bound comes from the returned key array, so the returned value array must be at
		// least as long.
		for(int i=0; i<key.length; i++){
			paramsBeans.add(new paramsBean(key[i],value[i]));
		}
	}
	
	public List<paramsBean> getHttpParams(){
		return paramsBeans;
	}
	
	public void initHttpParams(){
		String [] key = new String[paramsBeans.size()];
		String [] value = new String[paramsBeans.size()];
		for(int i=0; i<paramsBeans.size(); i++){
			key[i] = paramsBeans.get(i).GetKey();
			value[i] = paramsBeans.get(i).GetValue();
		}
		// Appends one BasicNameValuePair per staged entry, in list order, without clearing params
		// first. Running this twice on two staged pairs leaves four entries.
		for(int i=0; i<key.length; i++){
			addHttpParam(key[i], value[i]);
		}
	}
	
}
