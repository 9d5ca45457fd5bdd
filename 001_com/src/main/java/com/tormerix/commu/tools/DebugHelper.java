package com.tormerix.commu.tools;

import android.util.Log;

/**
 * 调试工具
 * 
 */
public final class DebugHelper {

	/** 是否是调试模式 */
	private static final boolean DEBUG = true;

	/**
	 * 打印信息
	 * @param tag 标识
	 * @param msg 打印的信息
	 */
	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	/**
	 * 打印16进制数据
	 * @param usefulData 需要打印的数据
	 */
	public static void dumpHex(byte[] usefulData) {
		DebugHelper.dumpHex(null, usefulData);
	}

	/**
	 * 打印16进制数据
	 * @param debugMsg 标识
	 * @param usefulData 需要打印的数据
	 */
	public static void dumpHex(String debugMsg, byte[] usefulData) {
		// DEBUG is a constant true, so this return is never taken.
		if (!DEBUG) {
			return;
		}

		// usefulData must not be null. Rows hold 16 bytes, each led by its offset in 8 hex digits.
		// For example, 20 bytes print rows starting 0x00000000 and 0x00000010.
		final int byteCount = usefulData.length;
		System.out
				.printf("-------------------------- " + (debugMsg == null ? "" : debugMsg)
						+ "(len:%d) --------------------------\n", byteCount);
		for (int i = 0; i < usefulData.length; i++) {
			if (i % 16 == 0) {
				if (i != 0) {
					System.out.println();
				}

				System.out.printf("0x%08X    ", i);
			}
			// A negative byte prints as its unsigned value, for example -1 as FF.
			System.out.printf("%02X ", usefulData[i]);
		}
		System.out.println("");
	}
}
