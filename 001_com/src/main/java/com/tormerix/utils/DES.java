/*
 * Runs 3DES in ECB mode without padding, hex text in and hex text out, after widening the key to
 * the 24 bytes that DESede takes.
 */
package com.tormerix.utils;

import com.tormerix.language.LanguageUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES-ECB over hex text, without padding.
 */
public class DES {

	/**
	 * @param data hex text, whole 8-byte blocks
	 * @param key  hex text of an 8-, 16- (K1K2K1) or 24-byte key
	 * @param mode 0 encrypt, 1 decrypt
	 * @return the result as upper-case hex text
	 */
	public static String DES_3_ECB(String data, String key, int mode) throws Exception {
		byte[] k = BCDHelper.stringToBcd(key, key.length());
		if (k.length != 8 && k.length != 16 && k.length != 24) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("密钥长度错误", "Key length error"));
		}
		byte[] k24 = new byte[24];
		for (int i = 0; i < 24; i++) {
			// An 8-byte key K repeats as K K K; a 16-byte key K1K2 becomes K1K2K1, because indexes
			// 16..23 map back to 0..7; a 24-byte key is used as it is.
			k24[i] = k[k.length == 24 ? i : (k.length == 16 && i >= 16 ? i - 16 : i % k.length)];
		}
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		// Any mode other than 1 encrypts.
		cipher.init(mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
		// With NoPadding, data that is not whole 8-byte blocks makes doFinal throw.
		byte[] out = cipher.doFinal(BCDHelper.stringToBcd(data, data.length()));
		return BCDHelper.bcdToString(out, 0, out.length);
	}
}
