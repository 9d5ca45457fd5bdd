/*
 * Holds the data from a QPBOC transaction as string extras on an Intent held by the superclass: TC
 * data, card sequence number, plain and masked PAN, IC data, track, expiry date, EC balance, and
 * payment date and time. The only constructor takes an existing Intent, and the setters return
 * nothing. The IC data has two setter names and two getter names that share one key.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputQPBOCResult extends BaseDecoration {
	/**
	 * Same key as OutputPBOCResult.TC_DATA_FLAG, so both classes read and write one shared value
	 * on the same Intent.
	 */
	public static final String TC_DATA_FLAG = "tcData";
	public static final String CARD_SEQ_NUM_FLAG = "cardSeqNum";
	public static final String MASKED_PAN_FLAG = "maskedPAN";
	public static final String PAN_FLAG = "PAN";
	public static final String FIELD_55_FLAG = "icData";
	public static final String TRACK2_FLAG = "track2";
	public static final String EXPIRED_DATE_FLAG = "expiredDate";

	/**
	 * Differs from OutputPBOCResult's "balance" key, so a balance set through one class is not
	 * read by the other.
	 */
	public static final String EC_BALANCE = "ec_balance";
	public static final String PAYMENT_DATE = "payment_date";
	public static final String PAYMENT_TIME = "payment_time";

	public OutputQPBOCResult(Intent out) {
		super(out);
	}

	public void setTCData(String tcData) {
		intent.putExtra(TC_DATA_FLAG, tcData);
	}

	public String getTCData() {
		return intent.getStringExtra(TC_DATA_FLAG);
	}

	public void setCardSeqNum(String cardSeqNum) {
		intent.putExtra(CARD_SEQ_NUM_FLAG, cardSeqNum);
	}

	/**
	 * Reads the value stored by setCardSeqNum.
	 */
	public String getCardSN() {
		return intent.getStringExtra(CARD_SEQ_NUM_FLAG);
	}

	public void setMaskedPAN(String mpan) {
		intent.putExtra(MASKED_PAN_FLAG, mpan);
	}

	public String getMaskedPan() {
		return intent.getStringExtra(MASKED_PAN_FLAG);
	}

	public void setPAN(String pan) {
		intent.putExtra(PAN_FLAG, pan);
	}

	public String getPAN() {
		return intent.getStringExtra(PAN_FLAG);
	}

	public void set55Field(String icData) {
		intent.putExtra(FIELD_55_FLAG, icData);
	}

	/**
	 * Delegates to set55Field, so setICData and set55Field overwrite the same "icData" extra.
	 */
	public void setICData(String icData) {
		set55Field(icData);
	}

	public String get55Field() {
		return intent.getStringExtra(FIELD_55_FLAG);
	}

	public String getICData() {
		return get55Field();
	}

	public void setTrack(String track) {
		intent.putExtra(TRACK2_FLAG, track);
	}

	public String getTrack() {
		return intent.getStringExtra(TRACK2_FLAG);
	}

	public void setExpiredDate(String date) {
		intent.putExtra(EXPIRED_DATE_FLAG, date);
	}

	public String getExpiredDate() {
		return intent.getStringExtra(EXPIRED_DATE_FLAG);
	}

	public void setECBalance(String balance) {
		intent.putExtra(EC_BALANCE, balance);
	}

	public String getECBalance() {
		return intent.getStringExtra(EC_BALANCE);
	}

	public void setDate(String date) {
		intent.putExtra(PAYMENT_DATE, date);
	}

	public String getDate() {
		return intent.getStringExtra(PAYMENT_DATE);
	}

	public void setTime(String time) {
		intent.putExtra(PAYMENT_TIME, time);
	}

	public String getTime() {
		return intent.getStringExtra(PAYMENT_TIME);
	}
}
