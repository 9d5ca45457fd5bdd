/*
 * Lets web-page JavaScript control the terminal LEDs through PosAccessoryManager. One overload
 * switches an LED on or off, and the other makes it flash with given on and off delays. Both first
 * check the index against the allowed LED types and then return true.
 */
package com.tormerix.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.BwLedType;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

public class LEDBinder extends BaseService{
	private PosAccessoryManager mPosAccessoryManager;

	public LEDBinder(Context context){
		this.androidContext = context;
		mPosAccessoryManager = PosAccessoryManager.getDefault();
	}

	/**
	 * Only these four BwLedType values are accepted as an index, and the accepted value goes
	 * straight to the SDK as the LED id.
	 */
	private static final int[] ledTypes = new int[] {BwLedType.LED_BLUE, BwLedType.LED_GREEN,
												 BwLedType.LED_RED, BwLedType.LED_YELLOW};


	@JavascriptInterface
	public boolean enableLedIndex(int index, boolean isOpen){
		LogUtil.i(this.getClass(),"led");
		validateInclude(index,"idx",ledTypes);
		mPosAccessoryManager.setLed(index, isOpen);
		return true;
	}

	@JavascriptInterface
	public boolean enableLedIndex( int led_index, int ledOnDelayInmSecs, int ledOffDelayInmSecs) {
		LogUtil.i(this.getClass(), "led");
		validateInclude(led_index, "idx", ledTypes);
		mPosAccessoryManager.setLedFlash(led_index, ledOnDelayInmSecs, ledOffDelayInmSecs);
		return true;
	}
}
