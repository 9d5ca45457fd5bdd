/*
 * Exposes a beep call to web-page JavaScript and drives the terminal beeper through
 * PosAccessoryManager. The constructor also stores the accessory's sp version in the shared
 * GlobalTransData instance, so other code can read it once any BeeperBinder exists.
 */
package com.tormerix.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.accessory.PosAccessoryManager;

public class BeeperBinder extends BaseService{
	
	private PosAccessoryManager mPosAccessoryManager;

	public BeeperBinder(Context context){
		LogUtil.i(this.getClass(), "获取BeeperBinder");
		this.androidContext = context;
		mPosAccessoryManager = PosAccessoryManager.getDefault();
		GlobalTransData.getInstance().spVersion= PosAccessoryManager.getDefault().getSpVersion();
		LogUtil.i(this.getClass(),"spVersion = "+GlobalTransData.getInstance().spVersion);
	}

	@JavascriptInterface
	public void beep(int msec, int type,int times){
		LogUtil.i(this.getClass(), "beep");
		validateMinNumber(msec, "time", 0);
		validateMinNumber(type, "frequency", 0);
		validateMinNumber(times, "voice", 0);
		// Each argument is checked against a minimum of 0 first. The beeper is then switched on
		// with type as its frequency and msec as its duration.
		mPosAccessoryManager.setBeep(true, type, msec);
	}
	
}
