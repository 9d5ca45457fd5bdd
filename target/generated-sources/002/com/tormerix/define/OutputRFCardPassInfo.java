package com.tormerix.define;

import android.content.Intent;

/**
 * 功能：该类用于返回RF卡的基本信息, 包含卡的类型
 */
public class OutputRFCardPassInfo extends BaseDecoration{
	private static final String CARD_TYPE_FLAG = "cardType";
	
	public OutputRFCardPassInfo(Intent intent) {
		super(intent);
	}
	
	/**
	 * 设置RF的类型
	 * @param cardType
	 */
	public void setRFCardType(int cardType) {
		intent.putExtra(CARD_TYPE_FLAG, cardType);
	}
	
	/**
	 * 获取RF卡的类型
	 * @return 卡类型, 未设置时为-1
	 */
	public int getRFCardType() {
		// Returns -1 if unset. The key is private, so only this class reads or writes it.
		return intent.getIntExtra(CARD_TYPE_FLAG, -1);
	}
}
