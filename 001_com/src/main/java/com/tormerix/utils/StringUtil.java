/*
 * Formats bytes as hex text through BCDHelper and strips the F padding from card track text.
 */
package com.tormerix.utils;

/**
 * Hex text and track-data helpers.
 */
public class StringUtil {

	public static String toHexString(byte[] b) {
		return toHexString(b, true);
	}

	/** Hex text of b, with a space between bytes when withSpaces. */
	public static String toHexString(byte[] b, boolean withSpaces) {
		// A null array gives "" in both forms.
		if (b == null) {
			return "";
		}
		return withSpaces ? BCDHelper.hex2DebugHexString(b, b.length) : BCDHelper.bcdToString(b, 0, b.length);
	}

	/** Removes the trailing F padding of a track. */
	public static String trimF(String s) {
		int end = s.length();
		// Only trailing F or f characters go: "1234FF" gives "1234", "FFF" gives "", and an inner
		// F stays.
		while (end > 0 && (s.charAt(end - 1) == 'F' || s.charAt(end - 1) == 'f')) {
			end--;
		}
		return s.substring(0, end);
	}
}
