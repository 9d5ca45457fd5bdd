/*
 * Converts between ASCII hex digits and packed BCD by going through a String and leaving the
 * packing and unpacking to BCDHelper.
 */
package com.tormerix.utils;

/**
 * ASCII hex text to packed BCD and back.
 */
public class BCDASCII {

	/** Packs asc[off..off+ascLen) into out from outOff; an odd digit count is padded with 0 on the left when rightAlign, else on the right. */
	public static void fromASCIIToBCD(byte[] asc, int off, int ascLen, byte[] out, int outOff, boolean rightAlign) {
		// Writes (ascLen + 1) / 2 bytes, so out needs that much room from outOff.
		byte[] bcd = fromASCIIToBCD(asc, off, ascLen, rightAlign);
		System.arraycopy(bcd, 0, out, outOff, bcd.length);
	}

	public static byte[] fromASCIIToBCD(byte[] asc, int off, int ascLen, boolean rightAlign) {
		String s = new String(asc, off, ascLen);
		if (ascLen % 2 != 0) {
			// For example, "123" becomes "0123" when right-aligned, packing to 01 23, and "1230"
			// otherwise, packing to 12 30.
			s = rightAlign ? "0" + s : s + "0";
		}
		return BCDHelper.stringToBcd(s, s.length());
	}

	/** Writes asciiLen upper-case hex digits of bcd from off into out from outOff; with rightAlign an odd count takes the low digit of the first byte. */
	public static void fromBCDToASCII(byte[] bcd, int off, byte[] out, int outOff, int asciiLen, boolean rightAlign) {
		byte[] asc = fromBCDToASCII(bcd, off, asciiLen, rightAlign);
		System.arraycopy(asc, 0, out, outOff, asc.length);
	}

	public static byte[] fromBCDToASCII(byte[] bcd, int off, int asciiLen, boolean rightAlign) {
		// Reads (asciiLen + 1) / 2 bytes; for asciiLen 3, the bytes 01 23 give the hex text
		// "0123".
		String hex = BCDHelper.bcdToString(bcd, off, (asciiLen + 1) / 2);
		// A right-aligned odd length drops the leading pad digit ("0123" becomes "123"); otherwise
		// the trailing one goes ("012").
		int start = (rightAlign && asciiLen % 2 != 0) ? 1 : 0;
		return hex.substring(start, start + asciiLen).getBytes();
	}

	/**
	 * Converts len bytes of b starting at index 0.
	 */
	public static String bytesToHexString(byte[] b, int len) {
		return BCDHelper.bcdToString(b, 0, len);
	}
}
