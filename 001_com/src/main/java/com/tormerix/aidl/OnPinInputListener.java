/*
 * Callbacks that follow one PIN entry on the pad; every method may throw RemoteException, so an
 * implementation can sit behind a remote binder.
 */
package com.tormerix.aidl;

import android.os.RemoteException;

/**
 * PIN entry events from the PIN pad: the keys shown, each key press, then one of confirm, cancel
 * or error.
 */
public interface OnPinInputListener {
	/** Once per entry: the key labels in the order the app draws them. */
	void onPinpadShow(byte[] keyValues) throws RemoteException;

	/** One call per key press. */
	void onInput(int keyValue, int unused) throws RemoteException;

	/** pinData is the hex text of the PIN block, or null with noPin true when confirmed without a PIN. */
	void onConfirm(byte[] pinData, boolean noPin) throws RemoteException;

	/**
	 * Final event when the user abandons entry, with no PIN data.
	 */
	void onCancel() throws RemoteException;

	/**
	 * Final event when entry fails; errorCode is the pad's numeric code.
	 */
	void onError(int errorCode) throws RemoteException;
}
