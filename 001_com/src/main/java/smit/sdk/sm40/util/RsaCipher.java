/*
 * Builds RSA public keys from a hex modulus with the fixed exponent 65537, and encrypts raw bytes
 * into a hex string. A parse failure returns null, while an encryption failure propagates
 * unchecked to the caller.
 */
package smit.sdk.sm40.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import smit.app.lib.TypeConvert;

public class RsaCipher {

    public static RSAPublicKey parsePublicKey(String mod) {
        try {
            // Radix 16 requires hex text, so a non-hex string throws here and ends in the null
            // return.
            BigInteger modulus = new BigInteger(mod, 16);
            BigInteger exponent = new BigInteger("65537");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encryptToHex(byte[] raw, PublicKey key) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] enc = cipher.doFinal(raw);
            return TypeConvert.bytesToHexString(enc);
        } catch (Throwable t) {
            // sneakyThrow never returns normally, and the throw keyword only lets this method
            // compile without a return value.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
