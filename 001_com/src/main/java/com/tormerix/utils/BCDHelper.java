/*
 * Converts between hex text and packed bytes, one nibble per hex digit with the high nibble first,
 * and adds small byte-array helpers.
 */
package com.tormerix.utils;

/**
 * Packed BCD (hex digit pairs) and byte-array helpers.
 */
public class BCDHelper {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private static int nibble(char c) {
		int v = Character.digit(c, 16);
		// A non-hex character falls back to its low four bits; for example, '=' (0x3D) packs as D.
		return v >= 0 ? v : (c & 0x0F);
	}

	/** Upper-case hex text of b[off..off+len). */
	public static String bcdToString(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			// Masking after the shift undoes sign extension of negative bytes, so (byte) 0xA5
			// gives A and then 5.
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** Packs the first len hex digits of str into (len + 1) / 2 bytes, a last odd digit in the high half. */
	public static byte[] stringToBcd(String str, int len) {
		byte[] out = new byte[(len + 1) / 2];
		for (int i = 0; i < len; i++) {
			// An even index fills the high nibble and an odd index the low one, so "123" with len
			// 3 gives 12 30.
			out[i / 2] |= (byte) (nibble(str.charAt(i)) << ((i % 2 == 0) ? 4 : 0));
		}
		return out;
	}

	/** Packs all of str; an odd length is padded with a leading 0. */
	public static byte[] StrToBCD(String str) {
		if (str.length() % 2 != 0) {
			// For example, "123" becomes "0123", which packs to 01 23.
			str = "0" + str;
		}
		return stringToBcd(str, str.length());
	}

	/**
	 * No padding is added: an odd len leaves the last digit in the high nibble.
	 */
	public static byte[] StrToBCD(String str, int len) {
		return stringToBcd(str, len);
	}

	/** Readable dump for logs; null gives "null". */
	public static String hex2DebugHexString(byte[] b, int len) {
		if (b == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		// Stops at the shorter of len and the array length, so an oversized len does not throw.
		for (int i = 0; i < Math.min(len, b.length); i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]).append(' ');
		}
		return sb.toString().trim();
	}

	public static boolean ifContain(byte[] b, byte v) {
		for (byte x : b) {
			if (x == v) {
				return true;
			}
		}
		return false;
	}

	/** True when a[aOff..aOff+len) equals b[bOff..bOff+len). */
	public static boolean memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		for (int i = 0; i < len; i++) {
			if (a[aOff + i] != b[bOff + i]) {
				return false;
			}
		}
		return true;
	}

	public static void memset(byte[] b, byte v, int len) {
		// Fills from index 0 only; a len greater than b.length throws.
		java.util.Arrays.fill(b, 0, len, v);
	}
}
