/*
 * Has no failure method, so only success is ever reported.
 */
package com.tormerix.interfaces;

/**
 * Told when ServiceManager.forceinit has rebuilt the device services.
 */
public interface OnInitListener {
	void onSucc();
}
