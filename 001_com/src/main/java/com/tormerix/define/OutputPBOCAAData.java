/*
 * An Intent-backed result of the card's application authentication step: TC data, card sequence
 * number, PAN, field 55 IC data, reversal data and an integer result code.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputPBOCAAData extends BaseDecoration {

	public static final String TC_DATA_FLAG = "tcData";
	public static final String CARD_SEQ_NUM_FLAG = "cardSeqNum";
	/**
	 * setMaskedPAN and getMaskedPan use this PAN key, the same key name OutputCardInfoData uses
	 * for its full PAN.
	 */
	public static final String PAN_FLAG = "PAN";
	/**
	 * set55Field and setICData both write this icData key, and get55Field and getICData both read
	 * it, so each pair is interchangeable.
	 */
	public static final String FIELD_55_FLAG = "icData";
	// Reversal交易数据
	public static final String REVERSAL_DATA_FLAG = "reversalData";

	public static final String AA_RESULT_CODE_FLAG = "AA_result";

	public OutputPBOCAAData() {
		super(new Intent());
	}

	public OutputPBOCAAData(Intent intent) {
		super(intent);
	}

	public void setTCData(String tcData) {
		intent.putExtra(TC_DATA_FLAG, tcData);
	}

	public String getTCData() {
		return intent.getStringExtra(TC_DATA_FLAG);
	}

	public void setCardSeqNum(String seqNum) {
		intent.putExtra(CARD_SEQ_NUM_FLAG, seqNum);
	}

	public String getCardSeqNum() {
		return intent.getStringExtra(CARD_SEQ_NUM_FLAG);
	}

	public void setMaskedPAN(String pan) {
		intent.putExtra(PAN_FLAG, pan);
	}

	public String getMaskedPan() {
		return intent.getStringExtra(PAN_FLAG);
	}

	public void set55Field(String field55) {
		intent.putExtra(FIELD_55_FLAG, field55);
	}

	public void setICData(String field55) {
		set55Field(field55);
	}

	public String get55Field() {
		return intent.getStringExtra(FIELD_55_FLAG);
	}

	public String getICData() {
		return get55Field();
	}

	// Reversal交易数据
	public void setReversalData(String data) {
		intent.putExtra(REVERSAL_DATA_FLAG, data);
	}

	public String getReversalData() {
		return intent.getStringExtra(REVERSAL_DATA_FLAG);
	}

	/**
	 * Set application authentication result code.
	 *
	 * @param aaResult
	 */

	public void setAAResult(int aaResult) {
		// Stored as an int. getAAResult falls back to -1 when nothing was stored, so a stored -1
		// cannot be told apart from an unset result.
		intent.putExtra(AA_RESULT_CODE_FLAG, aaResult);
	}

	/**
	 * 获取应用认证结果
	 * 
	 * @return 未设置时为-1
	 */
	public int getAAResult() {
		return intent.getIntExtra(AA_RESULT_CODE_FLAG, -1);
	}

}
