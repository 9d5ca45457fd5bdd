/*
 * Callback through which a card transaction flow reports each stage: finding a card, starting,
 * choosing an application, confirming certificate and card details, asking for a PIN or amount,
 * online processing, balance and offline record reads, the result and errors. Every method may
 * throw RemoteException, so implementations can sit behind a binder call.
 */
package com.tormerix.aidl;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

public interface OnPBOCListener {
	void onError(Intent resultBundle) throws RemoteException;

	void onFindingCard(int cardType, Intent outBundle) throws RemoteException;

	void onStartPBOC() throws RemoteException;

	void onSelectApplication(List<String> appList) throws RemoteException;

	void onConfirmCertInfo(String certType, String certNo) throws RemoteException;

	void onConfirmCardInfo(Intent bundle) throws RemoteException;

	void onRequestInputPIN(boolean bOnlinePin, int nRetryTimes) throws RemoteException;

	void onAARequestOnlineProcess(Intent bundle) throws RemoteException;

	void onTransactionResult(int offlineResult, Intent bundle) throws RemoteException;

	void onRequestAmount() throws RemoteException;

	void onReadECBalance(Intent bundle) throws RemoteException;

	void onReadCardOfflineRecord(Intent bundle) throws RemoteException;
}
