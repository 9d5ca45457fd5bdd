/*
 * Static helpers that turn a Bitmap into PNG bytes and back, check a millisecond timeout, reject
 * calls when the SDK_VERSION held by ServiceManager is below a required one, and shorten a doubled
 * device serial prefix. validateSdkVersion raises its checked Exception through sneakyThrow, so
 * callers get it without a throws clause.
 */
package com.tormerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppTools {
	/**
	 * Recycles the bitmap right after compressing it, so the caller must not draw or reuse it
	 * after this call.
	 */
	public static byte[]  getBytes(Bitmap bitmap){
		LogUtil.i(AppTools.class, "从bitmap转换为byte数组");
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		bitmap.recycle();
		byte[] b =baos.toByteArray();
		
		
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtil.i(AppTools.class, "从bitmap转换为byte数组完毕");
		return b;

	}
	
	public static Bitmap  getBitmap(byte[] b){
		Bitmap bitmap =null;
		if(b!=null){
			bitmap =BitmapFactory.decodeByteArray(b, 0,b.length); 
		
		}
		return bitmap;
	}
	
	/**
	 * 判断时间是否超时
	 * @param sTime 任务开始时间
	 * @param timeout 超时时间设置 小于0表示永久不超时
	 * @return
	 */
	public static boolean isTimeout(long sTime,int timeout){
		// The check is strictly greater-than: with sTime 1000 and the clock at 1500, timeout 500
		// gives false and 499 gives true; a negative timeout never expires.
		if (timeout>=0) {
			if ((System.currentTimeMillis()-sTime)>timeout) {
				return true;
			}else {
				return false;
			}
		}else {
			return false;
	    }
	  }  
	
	/**
	 * 判断版本
	 * @param version 版本号格式 版本一.版本二.版本三_版本四
	 */
	public static  void validateSdkVersion(String version){
		LogUtil.i(KeyTools.class, "validateSdkVersion");
		// A null required version, or one lacking '.' or '_', passes unchecked; only a device
		// SDK_VERSION lacking them is rejected outright.
		if (version == null||!version.contains(".")||!version.contains("_")) {
		}else {
			if (ServiceManager.getInstence().SDK_VERSION == null||!ServiceManager.getInstence().SDK_VERSION.contains(".")||!ServiceManager.getInstence().SDK_VERSION.contains("_")) {
				throw sneakyThrow(new  Exception(LanguageUtils.getInstanse().getLanguageString("不允许在低于"+version+"版本上执行此操作", "Not allowed to be below"+version+"this operation is performed on the version")));
			}else {
				// The text after the first '_' must parse as an int or NumberFormatException
				// escapes. For example, required 1.2.0_5 against device 1.1.9_7 passes because 7
				// is not below 5.
				String[] versionT= version.split("_");
				String[] versionS= ServiceManager.getInstence().SDK_VERSION.split("_");
				LogUtil.i(KeyTools.class, "versionT[0] "+versionT[0]);
				LogUtil.i(KeyTools.class, "versionS[0] "+versionS[0]);
				LogUtil.i(KeyTools.class, "versionT[1] "+versionT[1]);
				LogUtil.i(KeyTools.class, "versionS[1] "+versionS[1]);
				String[] versioncodesT = versionT[0].split("\\.");
				String[] versioncodesS = versionS[0].split("\\.");
				
				int versiondataT = Integer.parseInt(versionT[1]);
				int versiondataS = Integer.parseInt(versionS[1]);
				LogUtil.i(KeyTools.class, "versiondataT "+versiondataT);
				LogUtil.i(KeyTools.class, "versiondataS "+versiondataS);
				
				LogUtil.i(KeyTools.class, "versioncodesT.length "+versioncodesT.length);
				LogUtil.i(KeyTools.class, "versioncodesS.length "+versioncodesS.length);
				// Only the number after "_" is compared; the call passes when the device's number is
				// not below the required one.
				if (versiondataS<versiondataT) {
					throw sneakyThrow(new  Exception(LanguageUtils.getInstanse().getLanguageString("不允许在低于"+version+"版本上执行此操作", "Not allowed to be below"+version+"this operation is performed on the version")));
				}else {
					return ;
				}
			}
		}
	}
	
	public static String getFixedDeviceSn(String deviceSn) {
        LogUtil.i(AppTools.class, "getFixedDeviceSn = " + deviceSn);
        String fixedSn = deviceSn;
        // replace acts on every occurrence, so 0000150400001504AB becomes 00001504AB; deviceSn
        // must be non-null.
        if (deviceSn.startsWith("0000150400001504")) {
            LogUtil.e(AppTools.class, "需要处理序列号!");
            fixedSn = deviceSn.replace("0000150400001504", "00001504");
        }
        LogUtil.i(AppTools.class, "fixedSn = " + fixedSn);
        return fixedSn;
    }
	
	// 不声明受检异常而直接抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so any Throwable, checked or not, propagates without
		// a throws clause; the RuntimeException return type only lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}
}
