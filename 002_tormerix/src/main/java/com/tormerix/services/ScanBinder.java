/*
 * Opens a barcode scanning activity, either MipcaActivityCapture or ZbarScanActivity, and
 * registers a BarcodeBroadcastReceiver for "BarcodeResultAction" that carries the result to the
 * caller's OnBarcodeCallBack. Both entry points first take the ServiceLock and return silently if
 * it is held, then store the timeout on the BaseApplication instance. The receiver is registered
 * before the activity starts, so a result broadcast cannot arrive before anyone listens. Each call
 * creates a new receiver and replaces the field.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.base.application.BaseApplication;
import com.tormerix.log.LogUtil;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

public class ScanBinder {

	private Context mContext = null;
	private OnBarcodeCallBack barcode_callback = null;
	private BarcodeBroadcastReceiver receiver = null;

	public ScanBinder(Context c) {
		LogUtil.i(this.getClass(), "创建扫码句柄");
		mContext = c;
	}

	/**
	 * 进入扫码界面
	 */
	public void startScan(long timeout, OnBarcodeCallBack barcodeCallBack) throws RemoteException {
		LogUtil.i(this.getClass(), "跳转到扫码界面");
		if (!ServiceLock.getService()) {
			return;
		}
		barcode_callback = barcodeCallBack;
		BaseApplication.getInstance().ScanTimeout = timeout;
		receiver = new BarcodeBroadcastReceiver(barcode_callback,mContext );
		IntentFilter filter = new IntentFilter("BarcodeResultAction");

		if (receiver == null){
			LogUtil.i(this.getClass(), "receiver为空");
		}
		if (filter == null){
			LogUtil.i(this.getClass(), "filter为空");
		}
		if (mContext == null){
			LogUtil.i(this.getClass(), "mContext为空");
		}
		registerBarcodeReceiver(filter);

		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK is required because mContext may not be an Activity, and starting
		// an activity from a non-Activity context needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(mContext, MipcaActivityCapture.class);

		mContext.startActivity(intent);
	}

	/**
	 * 进入扫码界面
	 */
	public void startScanZbar(long timeout, OnBarcodeCallBack barcodeCallBack) throws RemoteException {
		// Same steps as startScan, but it launches the ZBar activity and skips the null logging.
		LogUtil.i(this.getClass(), "跳转到扫码界面");
		if (!ServiceLock.getService()) {
			return;
		}
		barcode_callback = barcodeCallBack;
		BaseApplication.getInstance().ScanTimeout = timeout;

		receiver = new BarcodeBroadcastReceiver(barcode_callback,mContext );
		IntentFilter filter = new IntentFilter("BarcodeResultAction");
		registerBarcodeReceiver(filter);


		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(mContext, ZbarScanActivity.class);

		mContext.startActivity(intent);
	}

	private void registerBarcodeReceiver(IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED is available from API 33 and limits the result broadcast to this
		// app. Older versions take it only from senders holding the app's signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter, mContext.getPackageName() + ".permission.SCAN_RESULT", null);
		}
	}
}
