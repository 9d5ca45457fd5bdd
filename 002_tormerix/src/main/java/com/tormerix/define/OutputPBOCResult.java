/*
 * Holds the outcome of an online PBOC transaction as extras on a wrapped Intent: a result code,
 * script data, reversal data, TC data, and up to two electronic-cash balances, each with its
 * currency. Result codes are 0 for TC, 1 for AAC, or ONLINE_RESULT_OFFSET plus 1 to 5. For
 * example, a failed script is 0xFD00 + 2 = 0xFD02. Balance setters write the amount and its
 * currency together, while the getters read each one separately.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * 联机交易结果类
 */
public class OutputPBOCResult extends BaseDecoration{ 
    /**联机结果的错误id偏移值*/
	public static final int ONLINE_RESULT_OFFSET = 0x0000FD00;	
	/**联机结果脚本未执行*/
	public static final int ONLINE_RESULT_SCRIPT_NOT_EXECUTE = ONLINE_RESULT_OFFSET + 1;	
	/**联机脚本执行失败*/
	public static final int ONLINE_RESULT_SCRIPT_EXECUTE_FAIL = ONLINE_RESULT_OFFSET + 2;	
	/**联机中脱机交易返回TC*/
	public static final int ONLINE_RESULT_OFFLINE_TC = ONLINE_RESULT_OFFSET + 3;
	/**联机结果没有脚本结果的ARPC返回*/
	public static final int ONLINE_RESULT_NO_SCRIPT = ONLINE_RESULT_OFFSET + 4;   
    /**联机中有超过两个脚本的返回*/
	public static final int ONLINE_RESULT_TOO_MANY_SCRIPT = ONLINE_RESULT_OFFSET + 5;
	/**联机成功*/
	public static final int ONLINE_RESULT_TC = 0;
	/**联机失败*/
	public static final int ONLINE_RESULT_AAC = 1;
	
	/**
	 * These have the same values as ONLINE_RESULT_AAC (1) and ONLINE_RESULT_TC (0), so one stored
	 * code compares equal to either pair.
	 */
	public static final int AARESULT_AAC = 1;
	public static final int AARESULT_TC = 0;
	
	/**
	 * "reversalData" and "tcData" match the keys in OutputPBOCAAData, so both classes see the same
	 * values on a shared Intent.
	 */
	public static final String SCRIPT_DATA_FLAG = "scriptData";	//脚本数据
	public static final String REVERSAL_DATA_FLAG = "reversalData";	//冲正数据
	public static final String RESULT_CODE_FLAG = "result";	//结果代码
	public static final String TC_DATA_FLAG = "tcData";	//TC数据
	/**
	 * Balances and currencies are stored as plain strings, with no parsing or format check in this
	 * class.
	 */
	public static final String BALANCE = "balance";	//余额
	public static final String CURRENCY_TYPE = "currency";	//货币
	public static final String SECOND_BALANCE = "sec_balance";	//第二余额
	public static final String SECOND_CURRENCY_TYPE = "second_currency";	//第二货币
	
	public OutputPBOCResult() {
		super(new Intent());
	}
	
	public OutputPBOCResult(Intent intent) {
		super(intent);
	}
	
	/**
	 * 设置脚本执行结果
	 * @param scriptData
	 */
	public void setScriptData(String scriptData) {
		intent.putExtra(SCRIPT_DATA_FLAG, scriptData);
	}
	
	/**
	 * <tt><b>获取脚本执行结果</b></tt>
	 * @return
	 */
	public String getScriptData() {
		return intent.getStringExtra(SCRIPT_DATA_FLAG);
	}
	
	/**
	 * 设置交易结果
	 * @param result
	 */
	public void setResult(int result) {
		intent.putExtra(RESULT_CODE_FLAG, result);
	}
	
	/**
	 * 获取交易结果, 未设置时为-1
	 * @return
	 * @see #ONLINE_RESULT_TC
	 * @see #ONLINE_RESULT_AAC
	 */
	public int getResult() {
		// The -1 default lies outside both 0/1 and 0xFD01 to 0xFD05, so an unset result differs
		// from every listed code.
		return intent.getIntExtra(RESULT_CODE_FLAG, -1);
	}
	
	/**
	 * 设置冲正数据
	 * @param reversalData
	 */
	public void setReversalData(String reversalData) {
		intent.putExtra(REVERSAL_DATA_FLAG, reversalData);
	}

	/**
	 * 获取冲正数据
	 * @return
	 */
	public String getReversalData() {
		return intent.getStringExtra(REVERSAL_DATA_FLAG);
	}
	
	/**
	 * 设置TC数据
	 * @param tcData
	 */
	public void setTCData(String tcData) {
		intent.putExtra(TC_DATA_FLAG, tcData);
	}
	
	/**
	 * 获取TC数据
	 * @return
	 */
	public String getTCData() {
		return intent.getStringExtra(TC_DATA_FLAG);
	}
	
	/**
	 * 设置电子现金余额
	 * @param currencyType 货币类型
	 * @param balance 电子现金余额
	 */
	public void setECBalance(String currencyType, String balance) {
		// Both keys are written on every call, so the currency and amount read back always come
		// from the same call.
		intent.putExtra(CURRENCY_TYPE, currencyType);
		intent.putExtra(BALANCE, balance);
	}
	
	/**
	 * 设置当使用双货币卡时的电子现金余额
	 * @param currencyType 货币类型
	 * @param balance 电子现金余额
	 */
	public void setSecondECBalance(String currencyType, String balance) {
		intent.putExtra(SECOND_CURRENCY_TYPE, currencyType);
		intent.putExtra(SECOND_BALANCE, balance);
	}
	
	/**
	 * 获取电子现金余额
	 * @return 金额的大小
	 */
	public String getECBalance() {
		// Returns the amount only. Read getCurrencyType for its currency.
		return intent.getStringExtra(BALANCE);
	}
	
	/**
	 * 当使用多货币卡时返回次级币种的余额
	 */
	public String getSecondECBalance() {
		// Returns null unless setSecondECBalance was called, which is the case for a
		// single-currency result.
		return intent.getStringExtra(SECOND_BALANCE);
	}
	
	/**
	 * 获取货币类型信息
	 * @return 货币类型
	 */
	public String getCurrencyType() {
		return intent.getStringExtra(CURRENCY_TYPE);
	}
	
	/**
	 * <tt><b>当使用多货币卡时返回次级币种的币种类型</b></tt>
	 */
	public String getSecondCurrencyType() {
		return intent.getStringExtra(SECOND_CURRENCY_TYPE);
	}
}
