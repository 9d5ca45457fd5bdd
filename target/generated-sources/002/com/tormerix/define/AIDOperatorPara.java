package com.tormerix.define;

public class AIDOperatorPara {

	/**
	 * Offset 512 gives ADD 513, REMOVE 514 and REMOVE_ALL 515, which stay clear of the CardType
	 * codes.
	 */
	private static final int AID_OPERATE_OFFSET = 1 << 9;
	/**
	添加
	*/
	public static final int ADD = AID_OPERATE_OFFSET + 1;
	
	/**
	删除一条
	*/
	public static final int REMOVE = AID_OPERATE_OFFSET + 2;
	/**
	删除所有
	*/
	public static final int REMOVE_ALL = AID_OPERATE_OFFSET + 3;
}
