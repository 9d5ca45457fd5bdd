/*
 * An Intent-backed holder for card details: PAN, masked PAN, expiry date, service code, card
 * sequence number, track 2 in plain and hex form, and IC data. Each value has a setter and a
 * getter on its own key, and the getters return null for a value that was never set.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputCardInfoData extends BaseDecoration {

	/**
	 * Some keys differ from OutputMagCardInfo's (PAN here, pan there; track2Ex here,
	 * track2WithHexString there), and IC data uses ic_data rather than the icData used by
	 * OutputPBOCAAData. These classes therefore do not read each other's values under those keys.
	 */
	public static final String PAN_FLAG = "PAN";
	public static final String EXPIRED_DATE_FLAG = "expiredDate";
	public static final String SERVICE_CODE_FLAG = "serviceCode";
	public static final String TRACK2_FLAG = "track2";
	public static final String TRACK2_HEX_STRING_FLAG = "track2Ex";
	public static final String MASKED_PAN_FLAG = "maskedPAN";
	public static final String CARD_SN_FLAG = "cardSequenceNumber";
	public static final String IC_DATA_FLAG = "ic_data";

	public OutputCardInfoData(Intent intent) {
		super(intent);
	}

	public void setPAN(String pan) {
		intent.putExtra(PAN_FLAG, pan);
	}

	public String getPAN() {
		return intent.getStringExtra(PAN_FLAG);
	}

	public void setServiceCode(String serviceCode) {
		intent.putExtra(SERVICE_CODE_FLAG, serviceCode);
	}

	public String getServiceCode() {
		return intent.getStringExtra(SERVICE_CODE_FLAG);
	}

	public void setCardSN(String cardSN) {
		intent.putExtra(CARD_SN_FLAG, cardSN);
	}

	public String getCardSN() {
		return intent.getStringExtra(CARD_SN_FLAG);
	}

	public void setExpiredDate(String expiredDate) {
		intent.putExtra(EXPIRED_DATE_FLAG, expiredDate);
	}

	public String getExpiredDate() {
		return intent.getStringExtra(EXPIRED_DATE_FLAG);
	}

	
	/**
	 * setTrack and getTrack work only on the track 2 key.
	 */
	public void setTrack(String track) {
		intent.putExtra(TRACK2_FLAG, track);
	}

	public String getTrack() {
		return intent.getStringExtra(TRACK2_FLAG);
	}

	public void setTrackHexString(String track) {
		intent.putExtra(TRACK2_HEX_STRING_FLAG, track);
	}

	public String getTrackHexString() {
		return intent.getStringExtra(TRACK2_HEX_STRING_FLAG);
	}

	public void setMaskedPAN(String maskedPAN) {
		intent.putExtra(MASKED_PAN_FLAG, maskedPAN);
	}

	public String getMaskedPAN() {
		return intent.getStringExtra(MASKED_PAN_FLAG);
	}

	public void setICData(String ic_data) {
		intent.putExtra(IC_DATA_FLAG, ic_data);
	}

	public String getICData() {
		return intent.getStringExtra(IC_DATA_FLAG);
	}
}
