package com.tormerix.define;

public class PrintErrorCode {
	/**
	 * Every nonzero code is a single byte value from 0xE1 to 0xF7.
	 */
	public static final int ERROR_NONE = 0; // 成功
	public static final int ERROR_BUSY = 247; // 打印机忙
	public static final int ERROR_PAPERENDED = 240; // 缺纸; [0xf0]
	public static final int ERROR_OVERHEAT = 243; // 打印机过热; [0xf3]
	public static final int ERROR_LOWVOL = 225; // 电池电量低; [0xe1]
}
