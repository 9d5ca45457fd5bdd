package com.tormerix.define;

/**用于标识交易类型*/
public class Msg {
	
	/**
	 * AAC交易 交易拒绝
	 */
	public static final int AC_AAC = 0x00;
	/**
	 * TC交易 交易成功
	 */
	public static final int AC_TC = 0x01;

	/**
	 * ARQC交易 需联机授权
	 */
	public static final int AC_ARQC = 0x02;
}
