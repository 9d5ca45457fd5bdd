/*
 * Callback that gets each barcode scan result, then a finish notice.
 */
package com.tormerix.aidl;

import android.os.RemoteException;

public interface OnBarcodeCallBack {
	void onScanResult(String result) throws RemoteException;

	void onFinish() throws RemoteException;
}
