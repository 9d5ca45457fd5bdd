/*
 * Handles 4442 memory cards for the host, with detection, PIN verification, and area reads and
 * writes. Request payloads arrive as hex strings encrypted with 3DES under the session key from
 * SessionKeys, and read data is sent back encrypted the same way. decryptHex and encryptHex return
 * null when no session key is set, and the public methods then answer "01". Writes verify the card
 * password first, so a wrong password means nothing is written.
 */
package smit.sdk.sm40;

import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.BCDHelper;

import java.util.Arrays;

import org.json.JSONObject;

import smit.app.lib.Smit;
import smit.app.lib.TypeConvert;
import smit.sdk.sm40.util.LogUtil2;
import smit.sdk.util.DESUtils;
import smit.sdk.util.JsonHelper;

public class Card4442Helper {

    public static void detectMemoryCard(final Smit.OnSmitListener listener) {

        final JSONObject json = new JSONObject();

        try {

            // The detection timeout is 5 000 ms. On success the card is reset before it is
            // reported as inserted.
            ServiceManager.getInstence().getCard().openMemoryAndDetect(5 * 1000,
                    new OnDetectListener() {
                        @Override
                        public void onSuccess(int cardType) {
                            try {
                                int resetCode =
                                        ServiceManager.getInstence().getCard().resetCard();
                                if (resetCode != 0) {
                                    // A failed reset is thrown into the catch below, so it is
                                    // reported as status "01" with inserted "00".
                                    throw new RuntimeException("reset card error. code= " + resetCode);
                                }
                                JsonHelper.put(json, "status", "00");
                                JsonHelper.put(json, "inserted", "01");

                                listener.onResponse(24583,
                                        json.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                JsonHelper.put(json, "status", "01");
                                JsonHelper.put(json, "inserted", "00");

                                listener.onResponse(24583,
                                        json.toString());
                            }

                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // A detection error is not treated as a failure. It is reported as
                            // status "00" with inserted "00", meaning no card.
                            JsonHelper.put(json, "status", "00");
                            JsonHelper.put(json, "inserted", "00");
                            listener.onResponse(24583, json.toString());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while starting detection is reported as status "01" with inserted "00"
            // on the same event, 24583.
            JsonHelper.put(json, "status", "01");
            JsonHelper.put(json, "inserted", "00");
            listener.onResponse(24583, json.toString());
        }
    }

    /**
     * pin_data is hex-encoded 3DES ciphertext. Only the first 3 bytes of the plaintext are used as
     * the password, and any bytes after them are ignored.
     */
    public static String verifyPassword4442(String pin_data) {

        final JSONObject json = new JSONObject();

        byte[] decrypted = decryptHex(pin_data);

        // Returns "01" with empty data when there is no session key or the plaintext is shorter
        // than 3 bytes.
        if (decrypted == null || decrypted.length < 3) {
            JsonHelper.put(json, "status", "01");
            JsonHelper.put(json, "data", "");
            return json.toString();
        }

        byte[] password = new byte[3]; // password 3 bytes

        System.arraycopy(decrypted, 0, password, 0, 3);

        boolean result = verifyMemory(password);

        if (result) {

            JsonHelper.put(json, "status", "00");
        } else {

            JsonHelper.put(json, "status", "01");

        }

        return json.toString();
    }

    /**
     * Returns false if the verification call throws, so a service failure counts as a wrong
     * password.
     */
    private static boolean verifyMemory(byte[] password) {

        boolean result = false;
        try {

            result = ServiceManager.getInstence().getCard().VerifyMemory4442(password);
            LogUtil2.debug("Card4442", "verify result: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The plaintext layout is [area, offset, length], each read as an unsigned byte.
     */
    public static String readMemory(String pin_data) {

        JSONObject json = new JSONObject();

        byte[] decrypted = decryptHex(pin_data);
        if (decrypted == null) {
            JsonHelper.put(json, "status", "01");
            JsonHelper.put(json, "data", "");
            return json.toString();
        }
        try {
            int area;
            int offset;
            int length;
            byte[] readResultBytes = null;
            area = decrypted[0] & 0xFF;
            offset = decrypted[1] & 0xFF;
            length = decrypted[2] & 0xFF;
            // The length is rounded up to a multiple of 8 and capped at 255. For example, 10 gives
            // 8*((9/8)+1) = 16, 0 gives 8, and 255 gives 256, which is capped to 255.
            int retDataLen = Math.min(8*((length-1)/8+1), 0xFF);

            switch (area) {
                case 0x30: // 주기억영역
                    readResultBytes = ServiceManager.getInstence().getCard().readMemory4442(offset,length,0);
                    break;

                case 0x31: // 보호기억영역
                    // In the protected area reply, the first byte packs the value returned by
                    // pacMemory4442 as that many low bits set: 2 gives 0x03 and 3 gives 0x07. The
                    // rest of the buffer stays 0xFF. For other return values the first byte also
                    // stays 0xFF.
                    int pacBytes = ServiceManager.getInstence().getCard().pacMemory4442();
                    readResultBytes = new byte[retDataLen]; // 장치에서 받은 읽은 자료보다 큰 기억기공간을 할당
                    Arrays.fill(readResultBytes, (byte) 0xFF); // Assign Enough buffer to store read data. 0xFF
                    if (pacBytes == 0) {
                        readResultBytes[0] = (byte) 0x00;
                    } else if (pacBytes == 1) {
                        readResultBytes[0] = (byte) 0x01;
                    } else if (pacBytes == 2) {
                        readResultBytes[0] = (byte) 0x03;
                    } else if (pacBytes == 3) {
                        readResultBytes[0] = (byte) 0x07;
                    }
                    break;
                default:
                    LogUtil2.debug("Card4442", "not support read this area yet. area = " + area);
                    break;

            }

            // An unsupported area leaves readResultBytes null, which falls through to "01" with
            // empty data.
            if (readResultBytes != null) {
                String readResult = BCDHelper.bcdToString(readResultBytes, 0, readResultBytes.length);
                // The result string is passed to encryptHex, which pads it and encrypts it with
                // 3DES, and the ciphertext is sent as hex.
                readResult = TypeConvert.bytesToHexString(encryptHex(readResult));
                LogUtil2.debug("Card4442", "read result ok");
                JsonHelper.put(json, "status", "00");
                JsonHelper.put(json, "data", readResult);

                return json.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonHelper.put(json, "status", "01");
        JsonHelper.put(json, "data", "");

        return json.toString();
    }

    /**
     * The plaintext layout is [password 3 bytes, area, offset, length, data...]. The area is
     * either the main area (0x30) or the password area (0x33).
     */
    public static String writeMemory(String pin_data) {

        boolean result = false;
        JSONObject json = new JSONObject();

        byte[] decrypted = decryptHex(pin_data);
        if (decrypted == null || decrypted.length < 6) {
            JsonHelper.put(json, "status", "01");
            JsonHelper.put(json, "data", "");

            return json.toString();
        }

        byte[] password = new byte[3]; // password 3 bytes

        System.arraycopy(decrypted, 0, password, 0, 3);

        int area;
        int offset;
        int length;
        byte[] data; // buf

        area = decrypted[3] & 0xFF;
        offset = decrypted[4] & 0xFF;
        length = decrypted[5] & 0xFF;

        // The declared length must fit in the bytes after the 6-byte header. For example, 10
        // plaintext bytes allow a length of up to 4.
        if (length > decrypted.length - 6) {
            JsonHelper.put(json, "status", "01");
            JsonHelper.put(json, "data", "");

            return json.toString();
        }

        data = new byte[length];

        System.arraycopy(decrypted, 6, data, 0, length);

        // The password is checked before any write. A failed check, an unknown area, or an
        // exception leaves result false, and the reply is "01".
        if (verifyMemory(password)) {

            try {
                switch (area) {

                    case 0x30: // 주기억영역
                        result = ServiceManager.getInstence().getCard().writeMemory4442(offset,data,0);
                        LogUtil2.info("Card4442", "write result : " + result);
                        break;
                    case 0x33: // 암호령역
                        // For area 0x33, the data bytes become the card's new password.
                        result = ServiceManager.getInstence().getCard().updateMemory4442(data);
                        LogUtil2.info("Card4442", "modify password result : " + result);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (result) {
            JsonHelper.put(json, "status", "00");
        } else {
            JsonHelper.put(json, "status", "01");
        }

        return json.toString();
    }

    /**
     * Returns null when no session key is set, and every caller treats null as a failure.
     */
    private static byte[] decryptHex(String source) {

        if (SessionKeys.getSessionKey() == null) {
            LogUtil2.info("Card4442", "tsk invalid");
            return null;
        }

        byte[] hexStrDec = TypeConvert.hexStringToBytes(source);

        return DESUtils.tdes_decrypt(SessionKeys.getSessionKey(), hexStrDec);
    }

    private static byte[] encryptHex(String source) {

        // The same null return for a missing session key reaches readMemory, where
        // TypeConvert.bytesToHexString receives null inside the try block.
        if (SessionKeys.getSessionKey() == null) {
            LogUtil2.info("Card4442", "tsk invalid");
            return null;
        }

        int sourceDataLen = source.length();
        // Pads with "00" pairs to a multiple of 16 hex characters (8 bytes, the 3DES block).
        // Example: 10 characters gives padLength = 6, so three pairs are added for 16. A multiple of 16
        // gets no padding.
        int padLength = 16 - (sourceDataLen % 16);
        if (padLength > 0 && padLength != 16) {
            for (int j = 0; j < padLength; j = j + 2) {
                source = source + "00";
            }
        }
        byte[] hexStrEnc = TypeConvert.hexStringToBytes(source);

        return DESUtils.tdes_encrypt(SessionKeys.getSessionKey(), hexStrEnc);
    }
}
