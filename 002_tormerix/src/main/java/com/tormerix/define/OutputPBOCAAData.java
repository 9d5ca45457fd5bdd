/*
 * Carries the results of the AA step of a PBOC transaction as extras on a wrapped Intent: TC data,
 * card sequence number, card number, field 55 data, reversal data and a result code. Each setter
 * writes one key and the matching getter reads it back. String getters return null when their key
 * was never written. setICData and getICData forward to set55Field and get55Field, so both pairs
 * share one key. The no-argument constructor starts from an empty Intent, and the other wraps the
 * Intent it is given.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * <tt><b>PBOC交易中AA返回的数据在此类中写</b></tt>
 */
public class OutputPBOCAAData extends BaseDecoration {
	/**
	 * "tcData", "cardSeqNum", "icData" and "reversalData" are the same key strings used by
	 * OutputPBOCResult or OutputQPBOCResult. On one Intent, these classes therefore read and
	 * overwrite the same values.
	 */
	public static final String TC_DATA_FLAG = "tcData";
	public static final String CARD_SEQ_NUM_FLAG = "cardSeqNum";
	public static final String PAN_FLAG = "PAN";
	public static final String FIELD_55_FLAG = "icData";
	public static final String REVERSAL_DATA_FLAG = "reversalData";
	public static final String AA_RESULT_CODE_FLAG = "AA_result";

	public OutputPBOCAAData() {
		super(new Intent());
	}

	public OutputPBOCAAData(Intent intent) {
		super(intent);
	}
	
	
	/**
	 * 设置AA交易对应的TC
	 * @param tcData TC数据
	 */
	public void setTCData(String tcData) {
		intent.putExtra(TC_DATA_FLAG, tcData);
	}
	
	/**
	 * 获取AA交易对应的TC
	 * @return
	 */
	public String getTCData() {
		return intent.getStringExtra(TC_DATA_FLAG);
	}
	
	/**
	 * 设置卡序列号
	 * @param cardSN
	 */
	public void setCardSeqNum(String cardSN) {
		intent.putExtra(CARD_SEQ_NUM_FLAG, cardSN);
	}
	
	/**
	 * 获取交易对应的卡序列号
	 * @return
	 */
	public String getCardSeqNum() {
		return intent.getStringExtra(CARD_SEQ_NUM_FLAG);
	}
	
	/**
	 * 设置AA交易的卡号
	 * @param pan
	 */
	public void setMaskedPAN(String pan) {
		intent.putExtra(PAN_FLAG, pan);
	}
	
	/**
	 * 获取交易对应的卡号
	 * @return
	 */
	public String getMaskedPan() {
		return intent.getStringExtra(PAN_FLAG);
	}
	
	/**
	 * 设置55域ASCII值
	 * @param asciiData
	 */
	public void set55Field(String asciiData) {
		intent.putExtra(FIELD_55_FLAG, asciiData);
	}
	
	/**
	 * 设置55域ASCII的值(同set55Field)
	 * @param icData
	 */
	public void setICData(String icData) {
		// This delegates instead of writing the key itself, so any change to set55Field also
		// applies here.
		set55Field(icData);
	}
	
	/**
	 * 获取当前55域ASCII码数据
	 * @return
	 */
	public String get55Field() {
		return intent.getStringExtra(FIELD_55_FLAG);
	}
	
	/**
	 * 当前55域的ascii值(同get55Field());
	 * @return
	 */
	public String getICData() {
		return get55Field();
	}
	
	/**
	 * 设置冲正数据
	 * @param reversailData AA交易冲正数据
	 * @see OutputPBOCAAData#getReversalData()
	 */
	public void setReversalData(String reversailData) {
		intent.putExtra(REVERSAL_DATA_FLAG, reversailData);
	}
	
	/**
	 * <tt><b>获取冲正数据</b></tt>
	 * @return
	 */
	public String getReversalData() {
		return intent.getStringExtra(REVERSAL_DATA_FLAG);
	}
	
	/**
	 * 设置AA交易的结果码
	 * @param resultCode
	 */
	public void setAAResult(int resultCode) {
		intent.putExtra(AA_RESULT_CODE_FLAG, resultCode);
	}
	
	/**
	 * <tt><b>获取AA交易结果码</b></tt>
	 * @return 结果码, 未设置时为-1
	 */
	public int getAAResult() {
		// The -1 default means an unset result cannot be told apart from a code of -1 that was
		// written explicitly.
		return intent.getIntExtra(AA_RESULT_CODE_FLAG, -1);
	}
}
