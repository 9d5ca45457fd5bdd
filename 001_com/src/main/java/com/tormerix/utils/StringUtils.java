/*
 * Pads amount strings with zeros, forwards hex formatting to StringUtil and checks that request
 * parameters are all filled.
 */
package com.tormerix.utils;

/**
 * String helpers for amounts and request parameters.
 */
public class StringUtils {

	/** Pads s on the left with '0' to len characters. */
	public static String fillZero(String s, int len) {
		StringBuilder sb = new StringBuilder(s);
		// A string already len long or longer comes back unchanged, never cut: fillZero("12", 4)
		// gives "0012", fillZero("12345", 4) gives "12345".
		while (sb.length() < len) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static String toHexString(byte[] b, boolean withSpaces) {
		return StringUtil.toHexString(b, withSpaces);
	}

	public static boolean areNotEmpty(String... values) {
		// Called with no values the loop never runs and the result is true.
		for (String v : values) {
			if (v == null || v.isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
