/*
 * Runs two-key triple DES in either direction through one shared routine that builds the 24-byte
 * key and returns null instead of throwing.
 */
package smit.sdk.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES, ECB, no padding: data must be a whole number of 8-byte blocks. A 16-byte key is used
 * as K1|K2|K1.
 */
public class DESUtils {

    public static byte[] tdes_encrypt(byte[] key, byte[] data) {
        return tdes(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] tdes_decrypt(byte[] key, byte[] data) {
        return tdes(Cipher.DECRYPT_MODE, key, data);
    }

    /** Returns null on any failure. */
    private static byte[] tdes(int mode, byte[] key, byte[] data) {
        try {
            // Bytes 0-15 then 0-7 again: a key shorter than 16 bytes makes arraycopy throw, so the
            // result is null; bytes past 16 are ignored.
            byte[] key24 = new byte[24];
            System.arraycopy(key, 0, key24, 0, 16);
            System.arraycopy(key, 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
