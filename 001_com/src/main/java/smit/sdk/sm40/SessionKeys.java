/*
 * Creates a random 128-bit session key, encrypts it under an RSA public key built from a hex
 * modulus, and returns a JSON status string. The raw key is kept in a static field for
 * getSessionKey, which returns null until encryptSessionKey has run.
 */
package smit.sdk.sm40;

import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

import org.json.JSONObject;

import smit.sdk.sm40.util.RsaCipher;
import smit.sdk.util.JsonHelper;

/**
 * 会话密钥
 */
public class SessionKeys {

    private static byte[] sessionKey;

    public static String encryptSessionKey(String modulusHex) {

        JSONObject jo = new JSONObject();

        RSAPublicKey pubKey = RsaCipher.parsePublicKey(modulusHex);
        Random random = new SecureRandom();
        //随机生成128bits的会话密钥
        sessionKey = new byte[16];
        // The shared field is replaced before encryption, so it holds the new key even when the
        // status is 01.
        random.nextBytes(sessionKey);

        try {
            String encryptedKey = RsaCipher.encryptToHex(sessionKey, pubKey);
            JsonHelper.put(jo, "status", "00");
            JsonHelper.put(jo, "encrypt_tsk", encryptedKey);
        } catch (Exception e) {
            e.printStackTrace();
            // Status 01 with an empty encrypt_tsk reports any exception raised by RsaCipher during
            // encryption.
            JsonHelper.put(jo, "status", "01");
            JsonHelper.put(jo, "encrypt_tsk", "");
        }

        return jo.toString();
    }

    public static byte[] getSessionKey() {
        return sessionKey;
    }
}
