/*
 * Stores an IC data string, a response code, an auth code and an online flag as extras on the
 * wrapped Intent. Unlike InputPBOCInitData, its setters return void and cannot be chained. The
 * string getters return null until set, while isOnline defaults to true.
 */
package com.tormerix.define;

import android.content.Intent;

public class InputPBOCOnlineData extends BaseDecoration {
	public final static String IC_DATA_FLAG = "icData";
	public final static String RESPONSE_CODE_FLAG = "respCode";
	public final static String AUTH_CODE_FLAG = "authCode";
	public final static String ONLINE_FLAG = "onlineFlag";
	
	/**
	 * Creates an empty Intent; pass an existing one to the other constructor to read values
	 * already stored in it.
	 */
	public InputPBOCOnlineData(){
		super(new Intent());
	}
	
	public InputPBOCOnlineData(Intent intent){
		super(intent);
	}
	
	/**
	 * 设置IC卡数据
	 * @param icData IC 卡的磁道信息
	 */
	public void setICData(String icData){
		this.intent.putExtra(IC_DATA_FLAG, icData);
	}

	/**
	 * 获取IC卡信息
	 * @return 交易返回的IC卡数据
	 */
	public String getICData(){
		return intent.getStringExtra(IC_DATA_FLAG);
	}
	
	/**
	 * 设置交易返回码
	 * @param respCode 交易返回码
	 */
	public void setResponseCode(String respCode){
		this.intent.putExtra(RESPONSE_CODE_FLAG, respCode);
	}

	/**
	 * 获取交易返回码
	 * @return 交易返回码
	 */
	public String getResponseCode(){
		return intent.getStringExtra(RESPONSE_CODE_FLAG);
	}

	/**
	 * 设置授权码
	 * @param authCode 交易返回的授权码
	 */
	public void setAuthCode(String authCode){
		this.intent.putExtra(AUTH_CODE_FLAG, authCode);
	}

	/**
	 * 获取授权码
	 * @return 授权码
	 */
	public String getAuthCode(){
		return intent.getStringExtra(AUTH_CODE_FLAG);
	}
	
	/**
	 * 设置交易是否需要联机
	 * @param onlineFlag 是否需要联机，true需要联机，false不需要联机，该标志默认为true
	 */
	public void setOnlineFlag(boolean onlineFlag){
		this.intent.putExtra(ONLINE_FLAG, onlineFlag);
	}

	/**
	 * 获取交易是否必须联机
	 * @return true支持联机，false不需要联机，该标志默认为true
	 */
	public boolean isOnline(){
		return intent.getBooleanExtra(ONLINE_FLAG, true);
	}
}
