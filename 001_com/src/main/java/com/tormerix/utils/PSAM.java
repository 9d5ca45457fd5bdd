/*
 * Static byte and hex helpers: XOR of two arrays, conversion between hex strings and bytes, and
 * slicing of an array.
 */
package com.tormerix.utils;

import android.annotation.SuppressLint;

import java.util.Arrays;

/**
 * psam辅助工具类
 * 
 */
public class PSAM {

	/**
	 * 两个字节数组逐字节异或运算(长度以第一个数组为准)
	 * 
	 * @param bb
	 * @param lastKey
	 * @return
	 */
	public static byte[] XOR(byte[] bb, byte[] lastKey) {
		// The length comes from bb, so a shorter lastKey throws ArrayIndexOutOfBoundsException.
		byte[] sourceWorkKey = new byte[bb.length];
		for (int j = 0; j < sourceWorkKey.length; j++) {
			sourceWorkKey[j] = (byte) (bb[j] ^ lastKey[j]);
		}
		return sourceWorkKey;
	}

	/**
	 * 将16进制字符串转换为byte[]
	 * 
	 * @param src
	 * @return byte[]
	 */
	public static byte[] hexString2Bytes(String src) {
		src = src.toUpperCase();
		// A trailing odd character is ignored: "ABC" gives one byte, 0xAB.
		byte[] ret = new byte[src.length() / 2];
		int sour = 0;
		byte b;
		for (int j = 0; j < ret.length; j++) {
			b = charToByte(src.charAt(sour++));
			b = (byte) (b << 4);
			b |= charToByte(src.charAt(sour++));
			ret[j] = b;
		}
		return ret;
	}

	public static final String CHAR_SYMBOL_STRING = "0123456789ABCDEF";

	/**
	 * 字符转换为byte
	 * 
	 * @param c
	 * @return
	 */
	private static byte charToByte(char c) {
		// A character that is not hex gives indexOf -1, which becomes 0xFF and corrupts the packed
		// byte. Lowercase input is uppercased earlier.
		return (byte) CHAR_SYMBOL_STRING.indexOf(c);
	}

	/**
	 * byte转换成字符串
	 * 
	 * @param bytes
	 * @return
	 */
	public static String bytes2HexString(byte[] bytes) {
		StringBuilder retStr = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF stops sign extension; byte 0x0A gives "a", which is padded to
			// "0A".
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() < 2) {
				retStr.append(0);
			}
			retStr.append(hex.toUpperCase());
		}
		return retStr.toString();
	}

	/**
	 * byte数组截取指定区间数据组
	 * @param b 源数组
	 * @param from
	 *            开始位置(闭区间)
	 * @param to
	 *            结束位置(开区间）
	 * @return
	 */

	@SuppressLint({ "NewApi", "NewApi" }) public static byte[] subByte(byte[] b,int from, int to) {
		// from is inclusive and to is exclusive, so subByte(b, 2, 5) returns 3 bytes.
		return Arrays.copyOfRange(b, from, to);
	}
}
