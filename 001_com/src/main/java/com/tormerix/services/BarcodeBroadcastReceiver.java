/*
 * One-shot receiver that passes a scanned barcode to a remote callback. onReceive reads the "code"
 * string extra and unregisters itself from the stored context. It then calls onScanResult with the
 * text, or onFinish when the extra is null or empty.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.log.LogUtil;

public class BarcodeBroadcastReceiver extends BroadcastReceiver {
	private OnBarcodeCallBack barcode_callback = null;
	private BarcodeBroadcastReceiver receiver = null;
	private Context mContext;

	public BarcodeBroadcastReceiver(OnBarcodeCallBack barcode_callback,
			Context mContext) {
		super();
		this.barcode_callback = barcode_callback;
		this.mContext = mContext;

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.i(this.getClass(), "进入BarcodeBroadcastReceiver");
		LogUtil.i(this.getClass(), "接收广播BarcodeResultAction");
		String barcode = intent
				.getStringExtra("code");

		LogUtil.i(this.getClass(), barcode);
		// Unregistering before the callback limits each registration to at most one result, so the
		// caller must register again for the next scan. A RemoteException from the callback is
		// only printed.
		mContext.unregisterReceiver(this);
		try {
			if (barcode == null || barcode.equals("")) {
				LogUtil.i(this.getClass(), "onFinish");
				barcode_callback.onFinish();
			} else {
				LogUtil.i(this.getClass(), "回调扫描结果给上层");
				barcode_callback.onScanResult(barcode);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
