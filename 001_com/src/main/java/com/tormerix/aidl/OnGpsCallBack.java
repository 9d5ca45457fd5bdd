/*
 * Callback pair for location updates: onGetGps once per location delivered, onError with the
 * failure text.
 */
package com.tormerix.aidl;

import com.tormerix.define.GpsSource;

/**
 * Receives each location the location service broadcasts, or the reason it cannot serve.
 */
public interface OnGpsCallBack {
	void onGetGps(GpsSource gps);

	void onError(String msg);
}
