package com.tormerix.aidl;

import android.content.Intent;

import java.util.List;

/**
 * Listener for the stages of a PBOC card transaction. Most stage data is passed as Intent extras.
 */
public interface OnPBOCListener {
	void onError(Intent resultBundle);

	void onFindingCard(int cardType, Intent outBundle);

	void onStartPBOC();

	void onSelectApplication(List<String> appList);

	void onConfirmCertInfo(String certNo, String certType);

	void onConfirmCardInfo(Intent bundle);

	void onRequestInputPIN(boolean bOnlinePin, int nRetryTimes);

	void onAARequestOnlineProcess(Intent bundle);

	void onTransactionResult(int offlineResult, Intent bundle);

	void onRequestAmount();

	void onReadECBalance(Intent bundle);

	void onReadCardOfflineRecord(Intent bundle);
}
