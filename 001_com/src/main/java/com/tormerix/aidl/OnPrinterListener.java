/*
 * Callbacks that track one print job from dispatch to completion or failure.
 */
package com.tormerix.aidl;

/**
 * The app's print callback: onStart when the job goes to the printer, then onFinish, or onError
 * with the error code and its text.
 */
public interface OnPrinterListener {
	void onStart();

	void onFinish();

	void onError(int error, String detail);
}
