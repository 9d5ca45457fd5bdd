/*
 * Reads and writes the outcome of a PBOC transaction as extras on an Intent held by the
 * superclass: the result code, script, reversal and TC data, plus up to two balance and currency
 * pairs. Unlike the error wrapper, these setters return nothing, so calls cannot be chained. Each
 * getter reads back only what its setter wrote under the same key, and gives null or the default
 * when nothing was stored.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputPBOCResult extends BaseDecoration {
	/**
	 * The five codes below are consecutive values past this offset, for example 64768 + 1 = 64769
	 * up to 64768 + 5 = 64773.
	 */
	public static final int ONLINE_RESULT_OFFSET            = 64768;
	public static final int ONLINE_RESULT_SCRIPT_NOT_EXECUTE = 64769;
	public static final int ONLINE_RESULT_SCRIPT_EXECUTE_FAIL = 64770;
	public static final int ONLINE_RESULT_OFFLINE_TC = 64771;
	public static final int ONLINE_RESULT_NO_SCRIPT = 64772;
	public static final int ONLINE_RESULT_TOO_MANY_SCRIPT = 64773;

	/**
	 * These have the same values, 0 and 1, as AARESULT_TC and AARESULT_AAC below.
	 */
	public static final int ONLINE_RESULT_TC = 0;
	public static final int ONLINE_RESULT_AAC = 1;

	public static final int AARESULT_AAC = 1;
	public static final int AARESULT_TC = 0;

	public static final String SCRIPT_DATA_FLAG = "scriptData";
	public static final String REVERSAL_DATA_FLAG = "reversalData";
	public static final String RESULT_CODE_FLAG = "result";
	public static final String TC_DATA_FLAG = "tcData";
	public static final String BALANCE = "balance";
	public static final String CURRENCY_TYPE = "currency";
	public static final String SECOND_BALANCE = "sec_balance";
	public static final String SECOND_CURRENCY_TYPE = "second_currency";

	public OutputPBOCResult() {
		super(new Intent());
	}

	public OutputPBOCResult(Intent out) {
		super(out);
	}

	public void setScriptData(String scriptData) {
		intent.putExtra(SCRIPT_DATA_FLAG, scriptData);
	}

	public String getScriptData() {
		return intent.getStringExtra(SCRIPT_DATA_FLAG);
	}

	public void setResult(int result) {
		intent.putExtra(RESULT_CODE_FLAG, result);
	}

	/**
	 * Defaults to -1 when no result was set, which keeps an unset result apart from
	 * ONLINE_RESULT_TC, whose value is 0.
	 */
	public int getResult() {
		return intent.getIntExtra(RESULT_CODE_FLAG, -1);
	}

	public void setReversalData(String reversalData) {
		intent.putExtra(REVERSAL_DATA_FLAG, reversalData);
	}

	public String getReversalData() {
		return intent.getStringExtra(REVERSAL_DATA_FLAG);
	}

	public void setTCData(String tcData) {
		intent.putExtra(TC_DATA_FLAG, tcData);
	}

	public String getTCData() {
		return intent.getStringExtra(TC_DATA_FLAG);
	}

	/**
	 * Writes the currency and the balance under two separate keys, which are read back separately
	 * through getCurrencyType and getECBalance.
	 */
	public void setECBalance(String currencyType, String balance) {
		intent.putExtra(CURRENCY_TYPE, currencyType);
		intent.putExtra(BALANCE, balance);
	}

	public void setSecondECBalance(String currencyType, String balance) {
		intent.putExtra(SECOND_CURRENCY_TYPE, currencyType);
		intent.putExtra(SECOND_BALANCE, balance);
	}

	public String getECBalance() {
		return intent.getStringExtra(BALANCE);
	}

	public String getSecondECBalance() {
		return intent.getStringExtra(SECOND_BALANCE);
	}

	public String getCurrencyType() {
		return intent.getStringExtra(CURRENCY_TYPE);
	}

	public String getSecondCurrencyType() {
		return intent.getStringExtra(SECOND_CURRENCY_TYPE);
	}
}
