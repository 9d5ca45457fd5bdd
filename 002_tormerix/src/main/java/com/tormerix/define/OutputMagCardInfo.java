/*
 * Adds string extras to the base magnetic card wrapper: PAN, masked PAN, expiry date, service
 * code, and hex strings for tracks 2 and 3. The track array and presence flags come from
 * OutputBaseMagCardInfo. All values live on the same Intent, so a setter here and a read through
 * the base class see one shared set of extras. Getters return null for values never set.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputMagCardInfo extends OutputBaseMagCardInfo {
	/**
	 * Lower-case "pan" differs from OutputCardInfoData's "PAN", so the two classes keep separate
	 * PAN values on one Intent.
	 */
	public static final String PAN_FLAG = "pan";
	public static final String MASKED_PAN_FLAG = "maskedPAN";
	public static final String EXPIRED_DATE_FLAG = "expiredDate";
	public static final String SERVICE_CODE_FLAG = "serviceCode";
	/**
	 * The hex-string keys for tracks 2 and 3 are separate from the base class's tracks array, so
	 * setting them leaves getTrack(2) and getTrack(3) unchanged.
	 */
	public static final String TRACK2_HEX_STRING_FLAG = "track2WithHexString";
	public static final String TRACK3_HEX_STRING_FLAG = "track3WithHexString";
	
	public OutputMagCardInfo(Intent intent) {
		super(intent);
	}

	/**
	 * 获取磁条的PAN
	 * @return 磁条PAN
	 */
	public String getPAN(){
		return intent.getStringExtra(PAN_FLAG);
	}
	
	public void setPAN(String pan){
		this.intent.putExtra(PAN_FLAG, pan);
	}

	/**
	 * 设置PAN（遮罩PAN）
	 * @param maskedPAN PAN（遮罩PAN）
	 */
	public void setMaskedPAN(String maskedPAN){
		this.intent.putExtra(MASKED_PAN_FLAG, maskedPAN);
	}
	
	/**
	 * 获取PAN（遮罩PAN），该标志内容可能经过了数据加密也可能未经过数据加密，主要根据实际终端是否
	 * 配置了数据加密磁条芯片
	 * @return PAN（遮罩PAN）
	 */
	public String getMaskedPAN(){
		return intent.getStringExtra(MASKED_PAN_FLAG);
	}

	/**
	 * 设置磁条信息中的失效日期
	 * @param date 二磁道中的的失效日期
	 */
	public void setExpiredDate(String date){
		this.intent.putExtra(EXPIRED_DATE_FLAG, date);
	}

	/**
	 * 获取磁条信息中的失效日期
	 * @return 二磁条的失效日期
	 */
	public String getExpiredDate(){
		return intent.getStringExtra(EXPIRED_DATE_FLAG);
	}

	/**
	 * 设置磁条数的服务代码
	 * @param serviceCode 二磁道的服务代码
	 */
	public void setServiceCode(String serviceCode){
		this.intent.putExtra(SERVICE_CODE_FLAG, serviceCode);
	}

	/**
	 * 获取磁条数的服务代码
	 * @return 二磁道的服务代码
	 */
	public String getServiceCode(){
		return intent.getStringExtra(SERVICE_CODE_FLAG);
	}	
	
	/**
	 * 设置磁条的二磁道信息，该内容为未加密的二磁道内容
	 * @param value 磁条的二磁道信息
	 */
	public void setTrack2HexString(String value){
		this.intent.putExtra(TRACK2_HEX_STRING_FLAG, value);
	}

	/**
	 * 获取磁条的二磁道信息，该内容为未加密的二磁道内容
	 * @return 磁条的二磁道信息，该内容为未加密的二磁道内容
	 */
	public String getTrack2HexString(){
		return intent.getStringExtra(TRACK2_HEX_STRING_FLAG);
	}
	
	/**
	 * 设置磁条的三磁道信息，该内容为未加密的三磁道内容
	 * @param value 磁条的三磁道信息
	 */
	public void setTrack3HexString(String value){
		this.intent.putExtra(TRACK3_HEX_STRING_FLAG, value);
	}

	/**
	 * 获取磁条的三磁道信息，该内容为未加密的三磁道内容
	 * @return 磁条的三磁道信息，该内容为未加密的三磁道内容
	 */
	public String getTrack3HexString(){
		return intent.getStringExtra(TRACK3_HEX_STRING_FLAG);
	}
}
