/*
 * Wraps three native verification calls from the bw_verify library behind one shared instance. The
 * static block loads the library once at class load and stores success in ServiceManager. init
 * copies that result into the instance, and each verify method logs the flag and calls its native
 * counterpart only when it is true.
 */
package com.tormerix.verify;

import android.util.Log;

import com.tormerix.services.ServiceManager;

public class DataVerify {
		private static DataVerify   instance = null;
		/**
		 * Starts true and is replaced only by init, so init should run before the verify methods.
		 */
		private boolean isLibExist = true;

		private native  void VerifyData(String str);
		private native  void VerifyPrint(String str);
		private native  void VerifySelf(String str);
		
		private DataVerify(){};

		public static DataVerify getInstance(){
	        if(instance == null)
	            instance = new DataVerify();
	        return instance;
	    }
		
		public void verifyData(String str) {
			Log.e("VerifyService","isLibExist:"+isLibExist);
			if(isLibExist){
				VerifyData(str);
			}
		}
		public void verifyPrint(String str) {
			Log.e("VerifyService","isLibExist:"+isLibExist);
			if(isLibExist){
				VerifyPrint(str);
			}
		}
		public void verifySelf(String str) {
			Log.e("VerifyService","isLibExist:"+isLibExist);
			if(isLibExist){
				VerifySelf(str);
			}
		}
		static {
			// Runs before any instance exists, so the load result is stored in ServiceManager for
			// init to read later.
			try {
				Log.e("VerifyService", "System.loadLibrary");
				System.loadLibrary("bw_verify");
				Log.e("VerifyService", "System.loadLibrary success");
				ServiceManager.getInstence().setIsLibExist(true);
			} catch (Throwable e) {
				Log.e("VerifyService", "无verify库");
				ServiceManager.getInstence().setIsLibExist(false);
			}
		}
		
		public void init(){
			Log.e("VerifyService","init");
			isLibExist=ServiceManager.getInstence().getIsLibExist();
			Log.e("VerifyService","isLibExist:"+isLibExist);
		}
}
