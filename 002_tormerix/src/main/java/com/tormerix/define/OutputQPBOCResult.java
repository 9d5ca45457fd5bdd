package com.tormerix.define;

import android.content.Intent;

/**
 * 功能：封装QPBOC交易结果参数。 
 */
public class OutputQPBOCResult extends BaseDecoration {
	public static final String TC_DATA_FLAG = "tcData";
	public static final String CARD_SEQ_NUM_FLAG = "cardSeqNum";
	/**
	 * The masked PAN and the real PAN use different keys, so setMaskedPAN and setPAN keep both
	 * values side by side.
	 */
	public static final String MASKED_PAN_FLAG= "maskedPAN";
	public static final String PAN_FLAG = "PAN";
	public static final String FIELD_55_FLAG = "icData";
	public static final String TRACK2_FLAG = "track2";
	public static final String EXPIRED_DATE_FLAG = "expiredDate";
	/**
	 * "ec_balance" differs from OutputPBOCResult.BALANCE ("balance"), so neither class sees the
	 * other's balance.
	 */
	public static final String EC_BALANCE = "ec_balance";
	public static final String PAYMENT_DATE = "payment_date";
	public static final String PAYMENT_TIME = "payment_time";
	
	/**
	 * This constructor can only wrap an existing Intent. Unlike OutputPBOCResult, there is no
	 * no-argument constructor.
	 */
	public OutputQPBOCResult(Intent intent) {
		super(intent);
	}

	
	/**
	 * 设置TC数据
	 * @param tc TC
	 */
	public void setTCData(String tc) {
		intent.putExtra(TC_DATA_FLAG, tc);
	}
	
	/**
	 * 获取TC数据
	 * @return 返回TC值
	 */
	public String getTCData() {
		return intent.getStringExtra(TC_DATA_FLAG);
	}
	
	/**
	 * 设置卡序列号
	 * @param cardSN 卡序列号
	 */
	public void setCardSeqNum(String cardSN) {
		intent.putExtra(CARD_SEQ_NUM_FLAG, cardSN);
	}
	
	/**
	 * 获取卡序列号
	 * @return 卡序列号的值
	 */
	public String getCardSN() {
		// Reads the same key that setCardSeqNum writes, despite the differing name.
		return intent.getStringExtra(CARD_SEQ_NUM_FLAG);
	}
	
	/**
	 * 设置脱密后的卡号
	 * @param pan 卡号
	 */
	public void setMaskedPAN(String pan) {
		intent.putExtra(MASKED_PAN_FLAG, pan);
	}
	
	/**
	 * <tt><b>获取脱密后的卡号</b></tt>
	 * @return 脱密后的值
	 */
	public String getMaskedPan() {
		return intent.getStringExtra(MASKED_PAN_FLAG);
	}
	
	/**
	 * 设置pan数据
	 * @param pan 该笔交易上送的PAN
	 */
	public void setPAN(String pan) {
		intent.putExtra(PAN_FLAG, pan);
	}
	
	/**
	 * <tt><b>获取该笔交易的原始PAN数据</b></tt>
	 * @return PAN域的真实值
	 */
	public String getPAN() {
		return intent.getStringExtra(PAN_FLAG);
	}
	
	/**
	 * 设置55域ASCII值
	 * @param asciiData 55域值
	 */
	public void set55Field(String asciiData) {
		intent.putExtra(FIELD_55_FLAG, asciiData);
	}
	
	/**
	 * 设置55域ASCII的值(同set55Field)
	 * @param icData 55域值
	 */
	public void setICData(String icData) {
		// Uses the same key as set55Field, so whichever runs last wins.
		set55Field(icData);
	}
	
	/**
	 * 获取当前55域ASCII码数据
	 * @return 55域的值
	 */
	public String get55Field() {
		return intent.getStringExtra(FIELD_55_FLAG);
	}
	
	/**
	 * <tt><b>当前55域的ASCII值(同get55Field())</b></tt><br>
	 * @return 55域
	 */
	public String getICData() {
		return get55Field();
	}
	
	
	/**
	 * 设置二磁道数据
	 * @param track 磁道值
	 */
	public void setTrack(String track) {
		// Only track 2 is stored here, always under TRACK2_FLAG.
		intent.putExtra(TRACK2_FLAG, track);
	}
	
	/**
	 * 获取二磁道数据
	 * @return  返回二磁道的数据
	 */
	public String getTrack() {
		return intent.getStringExtra(TRACK2_FLAG);
	}
	
	/**
	 * 设置有效期
	 * @param expiredDate 卡的有效期
	 */
	public void setExpiredDate(String expiredDate) {
		intent.putExtra(EXPIRED_DATE_FLAG, expiredDate);
	}
	
	/**
	 * <tt><b>获取卡的有效期</b></tt>
	 * @return
	 */
	public String getExpiredDate() {
		return intent.getStringExtra(EXPIRED_DATE_FLAG);
	}
	
	/**
	 * 设置电子现金余额，格式为字符串
	 * @param balance
	 */
	public void setECBalance(String balance) {
		intent.putExtra(EC_BALANCE, balance);
	}
	
	/**
	 * <tt><b>获取电子现金余额</b></tt>
	 * @return 电子余额
	 */
	public String getECBalance() {
		return intent.getStringExtra(EC_BALANCE);
	}
	
	/**
	 * 设置日期
	 * @param date 支付日期
	 */
	public void setDate(String date) {
		// Date and time are kept as separate strings with no format check.
		intent.putExtra(PAYMENT_DATE, date);
	}
	
	/**
	 * <tt><b>获取支付日期</b></tt>
	 * @return
	 */
	public String getDate() {
		return intent.getStringExtra(PAYMENT_DATE);
	}
	
	/**
	 * 设置时间
	 * @param time 支付时间
	 */
	public void setTime(String time) {
		intent.putExtra(PAYMENT_TIME, time);
	}
	
	/**
	 * <tt><b>获取支付时间</b></tt>
	 * @return
	 */
	public String getTime() {
		return intent.getStringExtra(PAYMENT_TIME);
	}
}
