package com.tormerix.aidl;

/**
 * Scan results arrive through onScanResult; the end of scanning is signalled separately by
 * onFinish.
 */
public interface OnBarcodeCallBack {
	void onScanResult(String result);

	void onFinish();
}
