/*
 * Writes an electronic-cash balance into the wrapped Intent as two extras under the public key
 * constants, so the receiver reads them back by the same keys.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * 电子现金余额输出 / electronic-cash balance handed to onReadECBalance
 */
public class OutputECBalance extends BaseDecoration {
	public static final String CURRENCY_TYPE = "currency";
	public static final String BALANCE = "balance";

	public OutputECBalance(Intent intent) {
		super(intent);
	}

	/**
	 * @param currencyType 货币代码，如 "0156" / currency code, e.g. "0156"
	 * @param balance 余额（分）/ balance in cents
	 */
	public void setECBalance(String currencyType, int balance) {
		intent.putExtra(CURRENCY_TYPE, currencyType);
		// Stored as an int extra, so the receiver must read it with getIntExtra.
		intent.putExtra(BALANCE, balance);
	}
}
