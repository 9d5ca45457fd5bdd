/*
 * Decrypts SM4 data block by block with the BouncyCastle engine; each 16-byte block is handled on
 * its own, as ECB requires.
 */
package com.tormerix.utils;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (GB/T 32907) in ECB mode, without padding.
 */
public class SMS4 {

	/** Decrypts whole 16-byte blocks with a 16-byte key. */
	public static byte[] decodeSMS4(byte[] cipher, byte[] key) {
		// Bad input is rejected before any work; for example, 20 bytes of data throws.
		if (cipher == null || key == null || key.length != 16 || cipher.length == 0 || cipher.length % 16 != 0) {
			throw new IllegalArgumentException("SM4: key must be 16 bytes and data whole 16-byte blocks");
		}
		SM4Engine engine = new SM4Engine();
		// false selects decryption.
		engine.init(false, new KeyParameter(key));
		byte[] out = new byte[cipher.length];
		for (int i = 0; i < cipher.length; i += 16) {
			engine.processBlock(cipher, i, out, i);
		}
		return out;
	}
}
