/*
 * An Intent-backed holder for the result of the online step: IC data, response code, authorisation
 * code and a success flag. Unlike the input builders, its setters return nothing, so calls cannot
 * be chained. The string getters return null when unset, while isOnline reports true until
 * setOnlineFlag(false) is stored.
 */
package com.tormerix.define;

import android.content.Intent;

public class InputPBOCOnlineData extends BaseDecoration{

	public static final String IC_DATA_FLAG = "icData";
	public static final String RESPONSE_CODE_FLAG = "respCode";
	public static final String AUTH_CODE_FLAG = "authCode";
	public static final String ONLINE_FLAG = "onlineFlag";

	public InputPBOCOnlineData(){
		super(new Intent());
	}
	public InputPBOCOnlineData(Intent intent){
		super(intent);
	}
	
	public void setICData(String icData){
		intent.putExtra(IC_DATA_FLAG, icData);
	}
	
	public String getICData(){
		return intent.getStringExtra(IC_DATA_FLAG);
	}
	
	public void setResponseCode(String responseCode){
		intent.putExtra(RESPONSE_CODE_FLAG, responseCode);
	}
	
	public String getResponseCode(){
		return intent.getStringExtra(RESPONSE_CODE_FLAG);
	}
	
	public void setAuthCode(String authCode){
		intent.putExtra(AUTH_CODE_FLAG, authCode);
	}
	
	public String getAuthCode(){
		return intent.getStringExtra(AUTH_CODE_FLAG);
	}
	
	/**
	 * @param flag 
	 * <pre>
	 * true表示成功 默认成功
	 * false表示失败
	 * </pre>
	 */
	public void setOnlineFlag(boolean flag){
		intent.putExtra(ONLINE_FLAG, flag);
	}
	
	public boolean isOnline(){
		return intent.getBooleanExtra(ONLINE_FLAG,true);
	}
}
