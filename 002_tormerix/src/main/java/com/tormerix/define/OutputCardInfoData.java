/*
 * Holds card details as string extras on the wrapped Intent: PAN, masked PAN, expiry date, service
 * code, card sequence number, two forms of track 2 data and IC data. The only constructor takes an
 * Intent, so the caller supplies it, possibly one that already holds these extras. The getters
 * return null for any value never set, and the setters return void.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputCardInfoData extends BaseDecoration {
	/**
	 * The key is "PAN" in capitals while OutputMagCardInfo uses "pan"; extra keys are
	 * case-sensitive, so the two classes keep separate PAN values on one Intent, though they share
	 * maskedPAN, expiredDate and serviceCode.
	 */
	public static final String PAN_FLAG = "PAN";
	public static final String EXPIRED_DATE_FLAG = "expiredDate";
	public static final String SERVICE_CODE_FLAG = "serviceCode";
	public static final String TRACK2_FLAG = "track2";
	/**
	 * "track2Ex" also differs from OutputMagCardInfo's "track2WithHexString", so the plain track 2
	 * hex value is not shared between the two classes.
	 */
	public static final String TRACK2_HEX_STRING_FLAG = "track2Ex";
	public static final String MASKED_PAN_FLAG = "maskedPAN";
	public static final String CARD_SN_FLAG = "cardSequenceNumber";
	public static final String IC_DATA_FLAG = "ic_data";

	/**
	 * Wraps the given Intent directly; a null argument is replaced by a new empty Intent in the
	 * base constructor.
	 */
	public OutputCardInfoData(Intent intent){
		super(intent);
	}

	/**
	 * 设置磁条的PAN
	 * @param pan 磁条PAN
	 */
	public void setPAN(String pan){
		this.intent.putExtra(OutputCardInfoData.PAN_FLAG, pan);
	}

	/**
	 * 获取磁道的PAN
	 * @return 磁条PAN
	 */
	public String getPAN(){
		return intent.getStringExtra(OutputCardInfoData.PAN_FLAG);
	}
	
	/**
	 * 设置磁条数的服务代码
	 * @param code 二磁道的服务代码
	 */
	public void setServiceCode(String code){
		this.intent.putExtra(OutputCardInfoData.SERVICE_CODE_FLAG, code);
	}

	/**
	 * 获取磁条二磁道的服务代码
	 * @return 二磁道的服务代码
	 */
	public String getServiceCode(){
		return intent.getStringExtra(OutputCardInfoData.SERVICE_CODE_FLAG);
	}
	
	/**
	 * 设置IC卡的序列号
	 * @param sn IC卡的序列号
	 */
	public void setCardSN(String sn){
		this.intent.putExtra(OutputCardInfoData.CARD_SN_FLAG, sn);
	}

	/**
	 * 获取IC卡的序列号
	 * @return IC卡的序列号
	 */
	public String getCardSN(){
		return intent.getStringExtra(OutputCardInfoData.CARD_SN_FLAG);
	}
	
	/**
	 * 设置磁条信息中的失效日期
	 * @param date 二磁道中的的失效日期
	 */
	public void setExpiredDate(String date){
		this.intent.putExtra(OutputCardInfoData.EXPIRED_DATE_FLAG, date);
	}

	/**
	 * 获取磁条信息中的失效日期
	 * @return 二磁条的失效日期
	 */
	public String getExpiredDate(){
		return intent.getStringExtra(OutputCardInfoData.EXPIRED_DATE_FLAG);
	}
	
	/**
	 * 设置磁条信息中的二磁道信息
	 * @param track 二磁道信息
	 */
	public void setTrack(String track){
		// Stores under track2, independent of the track2Ex value written by setTrackHexString;
		// setting one does not update the other.
		this.intent.putExtra(OutputCardInfoData.TRACK2_FLAG, track);
	}

	/**
	 * 获取磁条的二磁道信息，可能经过了数据加密也可能未经过数据加密，主要根据实际终端是否配置了数据加密磁条芯片选项
	 * @return 磁条的二磁道信息
	 */
	public String getTrack(){
		return intent.getStringExtra(OutputCardInfoData.TRACK2_FLAG);
	}
	
	/**
	 * 设置磁条的二磁道信息，该内容为未加密的二磁道内容
	 * @param track 未加密的二磁道内容
	 */
	public void setTrackHexString(String track){
		this.intent.putExtra(OutputCardInfoData.TRACK2_HEX_STRING_FLAG, track);
	}

	/**
	 * 获取磁条的二磁道信息，该内容为未加密的二磁道内容
	 * @return 磁条的二磁道信息，该内容为未加密的二磁道内容
	 */
	public String getTrackHexString(){
		return intent.getStringExtra(OutputCardInfoData.TRACK2_HEX_STRING_FLAG);
	}
	
	/**
	 * 设置PAN（遮罩PAN），该标志位内容根据实际终端是否配置了数据加密磁条芯片选项决定
	 * @param maskPAN PAN（遮罩PAN）
	 */
	public void setMaskedPAN(String maskPAN){
		this.intent.putExtra(OutputCardInfoData.MASKED_PAN_FLAG, maskPAN);
	}

	/**
	 * 获取PAN（遮罩PAN），该标志内容可能经过了数据加密也可能未经过数据加密，主要根据实际终端是否
	 * 配置了数据加密磁条芯片
	 * @return PAN（遮罩PAN）
	 */
	public String getMaskedPAN(){
		return intent.getStringExtra(OutputCardInfoData.MASKED_PAN_FLAG);
	}
	
	/**
	 * 设置IC卡数据
	 * @param icdata IC卡数据
	 */
	public void setICData(String icdata){
		this.intent.putExtra(OutputCardInfoData.IC_DATA_FLAG, icdata);
	}
	
	/**
	 * 获取IC卡数据
	 * @return IC卡数据
	 */
	public String getICData(){
		return intent.getStringExtra(OutputCardInfoData.IC_DATA_FLAG);
	}
}
