/*
 * Starts a barcode scan and sends the result back to the caller's OnBarcodeCallBack through a
 * BarcodeBroadcastReceiver that listens for the "BarcodeResultAction" broadcast. System properties
 * choose the scanner. When ro.scan.ifscanservicesupport is "true", a system scan service is
 * reached by broadcast; otherwise a local scan activity is started. startScan falls back to
 * MipcaActivityCapture and may request a special scan type. startScanZbar falls back to
 * ZbarScanActivity and never takes the special path.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

public class ScanBinder extends BaseService
{
	/**
	 * These fields hold only the latest callback and receiver; each scan call replaces both.
	 */
	private OnBarcodeCallBack barcode_callback = null;
	private BarcodeBroadcastReceiver receiver = null;

	public ScanBinder(Context context)
	{
		LogUtil.i(getClass(), "创建扫码句柄");
		this.androidContext = context;
	}

	/**
	 * 启动扫码界面
	 * 
	 * @param timeoutMillis
	 * @param barcode_callback
	 */

	@JavascriptInterface
	public void startScan(long timeoutMillis, OnBarcodeCallBack barcode_callback)
	{
		LogUtil.i(getClass(), "跳转到扫码界面");
		validateMinNumber(timeoutMillis, "timeout", 0);
		validateNull(barcode_callback, "barcodeCallBack");
		this.barcode_callback = barcode_callback;
		// The timeout is only stored in GlobalTransData; no intent sent here carries it.
		GlobalTransData.getInstance().ScanTimeout = timeoutMillis;
		// A new receiver is created and registered on every call, before the scan is started, so
		// the result broadcast already has a listener.
		receiver = new BarcodeBroadcastReceiver(this.barcode_callback, androidContext);
		IntentFilter filter = new IntentFilter("BarcodeResultAction");
		if (receiver == null)
		{
			LogUtil.i(getClass(), "receiver为空");
		}
		if (filter == null)
		{
			LogUtil.i(getClass(), "filter为空");
		}
		if (androidContext == null)
		{
			LogUtil.i(getClass(), "mContext为空");
		}
		androidContext.registerReceiver(receiver, filter);

		// 通过名字，如果能获取到，则代表有扫码服务，如果没有，则代表没有
		String ifscanservicesupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if (ifscanservicesupport != null && ifscanservicesupport.equals("true"))
		{
			LogUtil.i(getClass(), "存在扫码服务，不使用本地资源");
			String ifusespecialscan = AppUtil.getProp("ro.scan.ifusespecialscan", null);
			if (ifusespecialscan != null && ifusespecialscan.equals("true"))
			{
				LogUtil.i(getClass(), "系统配置使用特殊扫码！");
				// The special scan type defaults to "1" when the property is unset. It is
				// forwarded in the broadcast under the property name itself as the extra key.
				String specialScanType = AppUtil.getProp("ro.scan.specialscantype", "1");
				LogUtil.i(getClass(), "扫码编码" + specialScanType);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", specialScanType);
				androidContext.sendBroadcast(intent);
			}
			else
			{
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				androidContext.sendBroadcast(intent);
			}
		}
		else
		{
			Intent intent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK is needed because androidContext is not guaranteed to be an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, MipcaActivityCapture.class);
			androidContext.startActivity(intent);
		}

	}

	@JavascriptInterface
	public void startScanZbar(long timeoutMillis, OnBarcodeCallBack barcode_callback)
	{
		LogUtil.i(getClass(), "跳转到扫码界面");
		validateMinNumber(timeoutMillis, "timeout", 0);
		validateNull(barcode_callback, "barcodeCallBack");
		this.barcode_callback = barcode_callback;
		GlobalTransData.getInstance().ScanTimeout = timeoutMillis;
		// Registers the receiver the same way as startScan. Only the routing differs: there is no
		// special-scan branch, and the local fallback is ZbarScanActivity.
		receiver = new BarcodeBroadcastReceiver(this.barcode_callback, androidContext);
		IntentFilter filter = new IntentFilter("BarcodeResultAction");
		androidContext.registerReceiver(receiver, filter);

		// 通过名字，如果能获取到，则代表有扫码服务，如果没有，则代表没有
		String ifscanservicesupport = AppUtil.getProp("ro.scan.ifscanservicesupport", null);
		if (ifscanservicesupport != null && ifscanservicesupport.equals("true"))
		{
			LogUtil.i(getClass(), "存在扫码服务，不使用本地资源");
			Intent intent = new Intent("android.intent.action.ZXING_SCAN");
			androidContext.sendBroadcast(intent);
		}
		else
		{
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(androidContext, ZbarScanActivity.class);
			androidContext.startActivity(intent);
		}
	}
}
