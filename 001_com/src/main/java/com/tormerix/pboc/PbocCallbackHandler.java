/*
 * Relays PBOC transaction events to one registered OnPBOCListener, which is reached through a
 * lazily created shared instance. Callers pass one of the integer event codes defined here and up
 * to two payload objects. notifyResult checks the listener and the code, then starts a new thread
 * for each event. That thread casts the payloads to the types the matching listener method takes.
 * The onError, onFindingCard and onTransactionResult events call AppUtil.TransEnd before the
 * listener.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.os.RemoteException;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;

import java.util.List;

public class PbocCallbackHandler {
	/**
	 * The event codes form the contiguous range 0 to 11. notifyResult rejects any type below
	 * onError or above onReadCardOfflineRecord, so a new code also needs that upper bound moved.
	 */
	public static final int onError = 0;
	public static final int onFindingCard = 1;
	public static final int onStartPBOC = 2;
	public static final int onSelectApplication = 3;
	public static final int onConfirmCertInfo = 4;
	public static final int onConfirmCardInfo = 5;
	public static final int onRequestInputPIN = 6;
	public static final int onAARequestOnlineProcess = 7;
	public static final int onTransactionResult = 8;		
	public static final int onRequestAmount  =9; 
	public static final int onReadECBalance = 10; 
	public static final int onReadCardOfflineRecord = 11; 
	private static PbocCallbackHandler instence = null;
	private OnPBOCListener pboc_callback = null;

	public static PbocCallbackHandler getInstence() {
		if (instence == null)
			instence = new PbocCallbackHandler();
		return instence;
	}

	/**
	 * Until this is called, every notifyResult logs an error and drops the event.
	 */
	public void initCallBack(OnPBOCListener cb) {
			this.pboc_callback = cb;

	}

	public void notifyResult(int result) {
		notifyResult(result, null);
	}

	public void notifyResult(int type, Object value1) {
		notifyResult(type, value1, null);
	}

	/**
	 * Each accepted event runs on its own new thread. Two events sent back to back, such as
	 * onFindingCard and then onStartPBOC, may therefore reach the listener in either order.
	 */
	public void notifyResult(final int type, final Object object1,
			final Object object2) {
		
		
		LogUtil.i(getClass(), "notifyResult:type = " + type);
		if (pboc_callback == null) {
			LogUtil.e(getClass(), new Exception("notifyResult 回调监听为空，报错"));
			return;
		} else if (type > onReadCardOfflineRecord || type < onError) {
			LogUtil.e(getClass(), new Exception("notifyResult type错误，报错"));
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// Payloads are cast by position. For example, onTransactionResult needs an
					// Integer in object1 and an Intent in object2, while onStartPBOC and
					// onRequestAmount ignore both.
					switch (type) {
					case onAARequestOnlineProcess:
						pboc_callback
								.onAARequestOnlineProcess((Intent) object1);
						break;
					case onConfirmCardInfo:
						pboc_callback.onConfirmCardInfo((Intent) object1);
						break;
					case onReadCardOfflineRecord:
						pboc_callback.onReadCardOfflineRecord((Intent) object1);
						break;
					case onConfirmCertInfo:
						pboc_callback.onConfirmCertInfo((String) object1,
								(String) object2);
						break;
					case onTransactionResult:
						AppUtil.TransEnd();
						pboc_callback.onTransactionResult((Integer) object1,
								(Intent) object2);
						break;
					case onError:
						AppUtil.TransEnd();
						pboc_callback.onError((Intent) object1);
						break;
					case onFindingCard:
						AppUtil.TransEnd();
						pboc_callback.onFindingCard((Integer) object1,
								(Intent) object2);
						break;
					case onStartPBOC:
						pboc_callback.onStartPBOC();
						break;
					case onSelectApplication:
						pboc_callback
								.onSelectApplication((List) object1);
						break;
					case onRequestInputPIN:
						pboc_callback.onRequestInputPIN((Boolean) object1,
								(Integer) object2);
						break;
					case onRequestAmount:
						pboc_callback.onRequestAmount();
						break;
					case onReadECBalance:
						pboc_callback.onReadECBalance((Intent) object1);
						break;
					default:
						break;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}
}
