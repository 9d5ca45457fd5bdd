/*
 * Pulls fields out of raw track-2 bytes by finding the first separator and counting characters
 * before or after it, and masks a card number for display. Every lookup returns null instead of
 * throwing when the data is null or too short.
 */
package com.tormerix.utils;

/**
 * 卡信息处理：从二磁道数据中取卡号、有效期、服务代码，以及卡号屏蔽。
 * Card data helpers: PAN, expiry date and service code from track-2 data, and PAN masking.
 * 二磁道形如 "6222021234567890123=2512101..."，分隔符为 '=' 或 'D'（IC卡 57 标签）。
 * Track 2 reads like "6222021234567890123=2512101..."; the separator is '=' or 'D' (tag 57 of a chip card).
 */
public class DoCardInfoHelper {

	/** 分隔符位置，没有时返回 -1 / index of the separator, or -1 */
	private static int separator(byte[] track, int len) {
		if (track == null) return -1;
		for (int i = 0; i < len && i < track.length; i++) {
			// A lower-case 'd' also counts, and the first match wins.
			if (track[i] == '=' || track[i] == 'D' || track[i] == 'd') return i;
		}
		return -1;
	}

	/** 分隔符后第 from 位起取 n 位 / n characters starting at from after the separator */
	private static String afterSeparator(byte[] track, int from, int n) {
		// Scans the whole array, whereas GetCardNumber stops at len.
		int sep = separator(track, track == null ? 0 : track.length);
		// Needs from + n characters after the separator; with the separator at index 19, the
		// expiry date needs a length of at least 24.
		if (sep < 0 || track.length < sep + 1 + from + n) return null;
		return new String(track, sep + 1 + from, n);
	}

	/**
	 * 取卡号（分隔符前的数字）/ PAN: the digits before the separator
	 */
	public static String GetCardNumber(byte[] track2, int len) {
		int sep = separator(track2, len);
		// A separator at index 0 leaves no digits before it, so that case also gives null.
		if (sep <= 0) return null;
		// A leading ';' is skipped and kept out of the number.
		int start = (track2[0] == ';') ? 1 : 0;
		return new String(track2, start, sep - start);
	}

	/**
	 * 取有效期 YYMM / expiry date YYMM
	 */
	public static String getMagCardExtDate(byte[] track2) {
		return afterSeparator(track2, 0, 4);
	}

	/**
	 * 取服务代码（有效期后三位）/ service code: the three characters after the expiry date
	 */
	public static String getMagCardServerCode(byte[] track2) {
		// Characters 4..6 after the separator; "...=2512101" gives "101", where the expiry date
		// read is "2512".
		return afterSeparator(track2, 4, 3);
	}

	/**
	 * 卡号屏蔽：保留前6位和后4位，中间以 * 代替 / masks all but the first 6 and last 4 digits
	 * @param cardNum 卡号
	 * @param mask false 时原样返回 / false returns the number as it is
	 */
	public static String formatCardNum(String cardNum, boolean mask) {
		// Numbers of 10 or fewer characters come back unmasked, because keeping 6 plus 4 would
		// leave nothing to hide.
		if (cardNum == null || !mask || cardNum.length() <= 10) return cardNum;
		StringBuilder sb = new StringBuilder(cardNum.substring(0, 6));
		// A 16-digit number keeps 6 digits, gets 6 stars, then keeps the last 4.
		for (int i = 6; i < cardNum.length() - 4; i++) sb.append('*');
		return sb.append(cardNum.substring(cardNum.length() - 4)).toString();
	}
}
