/*
 * Stores and reads named byte arrays through the security manager's key-entry storage, and reports
 * whether the system property ro.debuggable marks a debug build.
 */
package com.tormerix.utils;

import com.tormerix.log.LogUtil;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

/*
 * 描述信息: 通过安全模块持久化保存和读取数据
 */
public class PersistFileTools {
	/**
	 * Fetched once when the class loads and shared by every call.
	 */
	private static PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	private static final String DEBUG = "ro.debuggable";
	
	//防拆日志写入，当前不做任何操作
	public static void addPersistLog(String log){
	}
	//防拆日志读取，当前始终返回null
	public static String getPersistLog(){
		return null;
	}
	/**
	 * 保存数据
	 * @param keyName 数据关键字
	 * @param keyData 数据
	 * @return
	 */
	public static boolean PersistSet(String keyName,byte[] keyData){
		// The SDK version check runs before every store and read, and null arguments return false
		// without calling the security manager.
		AppTools.validateSdkVersion("2.0.17_20161222");
		if(keyName == null)
			return false;
		if(keyData == null)
			return false;
		int ret = mPosSecManager.PedSetKeyEntry(keyName, keyData);
		// Only return code 0 counts as success; any other code gives false.
		if(ret == 0){
			 return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 读取数据
	 * @param keyName 关键字
	 * @return
	 */
	public static byte[] PersistGet(String keyName){
		AppTools.validateSdkVersion("2.0.17_20161222");
		PosByteArray keyData = new PosByteArray();
		int ret = mPosSecManager.PedGetKeyEntry(keyName, keyData);
		if(ret == 0){
			// A nonzero return code gives null, so callers cannot tell a missing key from another
			// failure.
			return keyData.buffer;
		} else {
			return null;
		}
	}
	
	public static boolean ifDebugMode() {
		LogUtil.i(PersistFileTools.class, "ifDebugMode");
		// A missing property falls back to "0", and only the exact value "1" means debug mode.
		String debug = AppUtil.getProp(DEBUG, "0");
		LogUtil.i(PersistFileTools.class, "debug = " + debug);
		if (debug.equals("1")) {
			return true;
		}else {
			return false;
		}
	}
}
