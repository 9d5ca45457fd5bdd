package com.tormerix.define;

/**
 * 定义磁条卡和IC卡和未知卡片类型
 * 设置该类型的时候输入的是可选类型，也就是流程会根据输入的类型尝试操作
 * */
public class CardType {
	/**
	 * Offset 256 puts the card codes at 257 to 260, below the 513 to 515 used by AIDOperatorPara.
	 */
	private static final int CARD_TYPE_OFFSET = 1 << 8; 
	/**
	 * 未知型号的卡。
	 */
	public static final int CARD_TYPE_UNKNOWN = CARD_TYPE_OFFSET + 1;
	/**
	 * 磁条卡。
	 */
	public static final int MAG_CARD = CARD_TYPE_OFFSET + 2;
	/**
	 * IC卡。
	 */
	public static final int IC_CARD = CARD_TYPE_OFFSET + 3;
	/**
	 * 射频卡。
	 */
	public static final int RF_CARD = CARD_TYPE_OFFSET + 4;
}
