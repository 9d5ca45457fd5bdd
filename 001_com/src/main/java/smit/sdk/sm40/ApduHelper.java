/*
 * Wraps the terminal's card service for contact, contactless, PSAM and M1 cards. Every result is
 * returned or sent to the listener as a JSON string whose "status" is "00" or "01". A detection
 * method stores the detected reader type in the shared static cardType. powerOn later reads that
 * field to decide whether to report an ATR or an ATS, and for type 2 it keeps the card serial
 * number. m1Authenticate needs that serial number, so a detection call and powerOn have to run
 * before the M1 block calls.
 */
package smit.sdk.sm40;

import android.util.Log;

import com.tormerix.define.ApduResult;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.utils.PosByteArray;

import org.json.JSONObject;

import smit.app.lib.Smit;
import smit.app.lib.TypeConvert;
import smit.sdk.util.JsonHelper;

public class ApduHelper {
    /**
     * The last detected card type, written by every detection path and read by powerOn. The method
     * parameters are also named cardType and hide this field, so assignments go through
     * ApduHelper.cardType.
     */
    private static int cardType = 0;

    /**
     * Type 0 opens all readers with a 10 s timeout and reports through the callback later. Type 1
     * detects a PSAM and reports before returning. Any other type is answered "01".
     */
    public static void detectCard(final int cardType, final Smit.OnSmitListener listener) {

        try {
            if (cardType == 0) {
                // The call returns at once, and the result comes later through this callback on
                // event 8739. The detection timeout is 10 000 ms.
                ServiceManager.getInstence().getCard().openAllAndDetect(10 * 1000, new OnDetectListener() {
                    @Override
                    public void onSuccess(int type) {
                        ApduHelper.cardType = type;
                        Log.d("ApduHelper", "onSuccess: cardType=" + type);
                        final String json = JsonHelper.getJson("00");
                        notifyListener(listener, 8739, json);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.d("ApduHelper", "onError: " + errorCode + " " + message);
                        final String json = JsonHelper.getJson("01");
                        notifyListener(listener, 8739, json);
                    }
                });
            } else if (cardType == 1) {
                // PSAM detection returns its type directly, and the code treats 0 as no PSAM
                // found.
                ApduHelper.cardType = ServiceManager.getInstence().getCard().openPsamAndDetect();
                Log.d("ApduHelper", "detect: PSAM=" + ApduHelper.cardType);
                final boolean success = ApduHelper.cardType != 0;
                final String json = JsonHelper.getJson(success ? "00" : "01");
                notifyListener(listener, 8739, json);
            } else {
                notifyListener(listener, 8739, JsonHelper.getJson("01"));
            }
        } catch (Exception e) {
            // A thrown exception is reported the same way as a failed detection, as "01" on event
            // 8739.
            e.printStackTrace();
            final String json = JsonHelper.getJson("01");
            notifyListener(listener, 8739, json);
        }
    }

    /**
     * This flag is volatile so the thread polling below sees the write made by the detection
     * callback's thread.
     */
    private static volatile boolean synCardDetectDone = false;

    /**
     * This is the blocking form of detectCard. Type 0 waits for the callback, type 1 returns
     * straight away, and any other type returns "01" at once.
     */
    public static String detectCardSync(final int cardType) {

        // The flag is cleared first so that a completion left over from an earlier call cannot end
        // this wait early.
        synCardDetectDone = false;
        final JSONObject json = new JSONObject();
        try {
            if (cardType == 0) {
                ServiceManager.getInstence().getCard().openAllAndDetect(10 * 1000, new OnDetectListener() {
                    @Override
                    public void onSuccess(int type) {
                        ApduHelper.cardType = type;
                        Log.d("ApduHelper", "onSuccess: cardType=" + type);
                        // The status is put into json before the flag is set, so once the loop
                        // sees the flag, json already holds it.
                        JsonHelper.put(json, "status", "00");
                        synCardDetectDone = true;
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.d("ApduHelper", "onError: " + errorCode + " " + message);
                        JsonHelper.put(json, "status", "01");
                        synCardDetectDone = true;
                    }
                });
            } else if (cardType == 1) {
                ApduHelper.cardType = ServiceManager.getInstence().getCard().openPsamAndDetect();
                Log.d("ApduHelper", "detect: PSAM=" + ApduHelper.cardType);
                final boolean success = ApduHelper.cardType != 0;
                synCardDetectDone = true;
                return JsonHelper.getJson(success ? "00" : "01");
            } else {
                Log.w("ApduHelper", "detectSync invalid cardType=" + cardType);
                JsonHelper.put(json, "status", "01");
                synCardDetectDone = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            synCardDetectDone = true;
            return JsonHelper.getJson("01");
        }

        // The loop polls every 100 ms and has no limit of its own. It ends only when a callback or
        // a branch above sets the flag.
        while (!synCardDetectDone) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return json.toString();
    }

    /**
     * A failed lookup is printed, and the fresh PosCardInfo is returned unfilled.
     */
    private static PosCardInfo getCardInfo(int type) {

        final PosCardInfo cardInfo = new PosCardInfo();
        try {
            ServiceManager.getInstence().getCard().getCardInfo(type, cardInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cardInfo;
    }

    /**
     * When the listener is null, the event is dropped.
     */
    private static void notifyListener(Smit.OnSmitListener listener, int eventId, String data) {

        if (listener != null) {
            listener.onResponse(eventId, data);
        }
    }

    /**
     * Only cardType 7 starts detection; any other value is answered "01". timeoutSec is in
     * seconds and is converted to milliseconds.
     */
    public static void detectM1Mag(final int cardType, final int timeoutSec, final Smit.OnSmitListener listener) {

        try {
            if (cardType != 7) {
                notifyListener(listener, 24832, JsonHelper.getJson("01"));
                return;
            }
            // The timeout is converted from seconds to milliseconds, for example 30 becomes 30000.
            ServiceManager.getInstence().getCard().openM1_MagAndDetect(timeoutSec * 1000, new OnDetectListener() {
                @Override
                public void onSuccess(int type) {
                    ApduHelper.cardType = type;
                    Log.d("ApduHelper", "onSuccess: cardType=" + type);
                    JSONObject json = new JSONObject();
                    // Reader type 2 is reported to the caller as "type" 1, and any other detected
                    // type as "type" 2.
                    if (type == 2) {
                        JsonHelper.put(json, "status", "00");
                        JsonHelper.put(json, "type", 1);
                    } else {
                        JsonHelper.put(json, "status", "00");
                        JsonHelper.put(json, "type", 2);
                    }
                    notifyListener(listener, 24832, json.toString());
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d("ApduHelper", "onError: " + errorCode + " " + message);
                    final String json = JsonHelper.getJson("01");
                    notifyListener(listener, 24832, json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ApduHelper", "error");
            notifyListener(listener, 24832, JsonHelper.getJson("01"));
        }

    }

    private static volatile boolean m1DetectSyncDone = false;

    /**
     * This is the blocking M1 variant. Only cardType 7 starts openM1AndDetect, with a fixed 10 000
     * ms timeout, and it waits the same way detectCardSync does.
     */
    public static String detectM1Sync(final int cardType, final Smit.OnSmitListener listener) {
        m1DetectSyncDone = false;

        final JSONObject json = new JSONObject();
        try {
            if (cardType == 7) {
                ServiceManager.getInstence().getCard().openM1AndDetect(10000, new OnDetectListener() {
                    @Override
                    public void onSuccess(int type) {
                        ApduHelper.cardType = type;
                        Log.d("ApduHelper", "onSuccess: cardType=" + type);
                        JsonHelper.put(json, "status", "00");
                        m1DetectSyncDone = true;
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.d("ApduHelper", "onError: " + errorCode + " " + message);
                        JsonHelper.put(json, "status", "01");
                        m1DetectSyncDone = true;
                    }
                });
            } else {
                Log.w("ApduHelper", "detectSync invalid cardType=" + cardType);
                JsonHelper.put(json, "status", "01");
                m1DetectSyncDone = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            m1DetectSyncDone = true;
            return JsonHelper.getJson("01");
        }

        while (!m1DetectSyncDone) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return json.toString();
    }

    /**
     * Holds the serial number captured by powerOn for a type 2 card and is passed to every
     * M1CardKeyAuth call.
     */
    private static byte[] serialNumber;

    /**
     * Turn power on.
     *
     * @return power on resultcode
     */
    public static String powerOn() {

        try {
            // The card is reset before its info is read, so the attribute bytes below come after
            // the reset.
            ServiceManager.getInstence().getCard().resetCard();

            PosCardInfo cardInfo = getCardInfo(cardType);
            Log.d("ApduHelper", "powerOn " + cardInfo.toString());

            final JSONObject json = new JSONObject();
            // The branch is chosen by the type stored at the last detection: 1 gives the ATR as
            // hex, 2 gives the parsed ATS and keeps the serial number, and anything else gives
            // "01".
            if (cardType == 1) {
                JsonHelper.put(json, "status", "00");
                JsonHelper.put(json, "ATR", TypeConvert.bytesToHexString(cardInfo.mAttribute));

            } else if (cardType == 2) {
                JsonHelper.put(json, "status", "00");
                JsonHelper.put(json, "ATS", parseAts(cardInfo.mAttribute));
                serialNumber = cardInfo.mSerialNum;
            } else {
                JsonHelper.put(json, "status", "01");
                Log.w("ApduHelper", "powerOn: cardType invalid = " + cardType);
            }

            Log.d("ApduHelper", "powerOn");
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return JsonHelper.getJson("01");
    }

    public static String m1Authenticate(int blockNo, String keyA) {

            try {
                // keyA is a hex string, and the second argument is its full character length.
                byte[] bytesKeyA = BCDHelper.stringToBcd(keyA, keyA.length()); // buf to hex buf
                // The card serial number from the last type 2 powerOn goes with the key. A
                // non-zero return or an exception yields "01".
                int nRet = ServiceManager.getInstence().getCard().M1CardKeyAuth(0x41, blockNo, bytesKeyA, serialNumber);
                if (nRet == 0) {
                    return JsonHelper.getJson("00");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return JsonHelper.getJson("01");
    }

    public static String m1ReadBlock(int blockNo) {
        int nRet = -1;
        PosByteArray posByteArray = new PosByteArray();
        JSONObject json = new JSONObject();
        try {
            nRet = ServiceManager.getInstence().getCard().M1CardReadBlock(blockNo, posByteArray);
            if (nRet == 0) {
                JsonHelper.put(json, "status", "00");
                // The whole returned buffer is rendered through bcdToString as the "data" string.
                String data = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.buffer.length);
                JsonHelper.put(json, "data", data);
                return json.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return JsonHelper.getJson("01");
    }

    public static String m1WriteBlock(int blockNo, String data) {
        int nRet = -1;
        // This conversion runs before the try, so an exception here, such as from a null data
        // string, is not turned into "01".
        byte[] writeBlockData = BCDHelper.stringToBcd(data, data.length()); // buf to hex buf;
        try {
            nRet = ServiceManager.getInstence().getCard().M1CardWriteBlock(blockNo, writeBlockData);
            if (nRet == 0) {
                return JsonHelper.getJson("00");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JsonHelper.getJson("01");
    }

    /**
     * The attribute layout is two leading bytes, a length byte, that many serial bytes, then
     * tag-length-value entries. For example, [x, y, 04, s1, s2, s3, s4, 43, 02, a, b] skips to
     * offset 7, finds tag 0x43 with length 2, and returns a and b as hex.
     */
    private static String parseAts(byte[] attribute) {
        int offset = 0;
        byte[] dataOut = null;
        if (attribute != null && attribute.length >= 3) {
            offset++;
            offset++;
            int LEN = attribute[offset++] & 0xFF;
            Log.i("ApduHelper", "SerialInfo的长度为  " + LEN);
            // With a length of 0, the TLV walk starts right at offset 3.
            if (LEN != 0) {
                offset = offset + LEN;
            }

            // At least a tag byte and a length byte must remain before an entry is read.
            while (offset + 1 < attribute.length) {
                byte TL_ATS = attribute[offset];
                int LEN_ATS = attribute[offset + 1] & 0xFF;
                // An entry whose stated length runs past the end of the array stops the walk, so
                // the copy in parseTlv stays inside the array.
                if (LEN_ATS > attribute.length - offset - 2) {
                    break;
                }
                byte[] tlvData = new byte[LEN_ATS];
                if (TL_ATS == 0x43) {
                    Log.i("ApduHelper", "获取到ATS");
                    dataOut = new byte[LEN_ATS];
                    parseTlv(attribute, offset, dataOut);
                    break;
                } else {
                    // Entries other than 0x43 are copied into scratch space only so that offset
                    // moves past them.
                    offset = parseTlv(attribute, offset, tlvData);
                }
            }
        }

        // An empty string is returned when the attribute is null, shorter than 3 bytes, or has no
        // complete 0x43 entry.
        if (dataOut == null) {
            return "";
        } else {
            return TypeConvert.bytesToHexString(dataOut);
        }
    }

    /**
     * Reads the tag and length at offset, copies that many value bytes into dataOut (which must be
     * at least that long), and returns the offset just past the value. An exception is swallowed,
     * and the offset reached so far is returned.
     */
    private static int parseTlv(byte[] attribute, int offset, byte[] dataOut) {
        try {
            byte TL_ATS;
            int LEN_ATS;
            Log.i("ApduHelper", "DataParse:" + "[offset before]" + offset);
            TL_ATS = attribute[offset++];
            LEN_ATS = attribute[offset++] & 0xFF;
            System.arraycopy(attribute, offset, dataOut, 0, LEN_ATS);
            offset = offset + LEN_ATS;
            Log.i("ApduHelper", "DataParse:" + "[tag]" + TL_ATS);
            Log.i("ApduHelper", "DataParse:" + "[len]" + LEN_ATS);
            Log.i("ApduHelper", "DataParse:" + "[dataOut]" + BCDHelper.hex2DebugHexString(dataOut, dataOut.length));
            Log.i("ApduHelper", "DataParse:" + "[offset after]" + offset);
        } catch (Exception e) {
        }
        return offset;
    }

    /**
     * Turn power off.
     *
     * @return power off resultcode
     */
    public static String powerOff() {

        try {
            // The card is removed through the service, and "00" is reported unless that call
            // throws.
            ServiceManager.getInstence().getCard().removeCard();
            Log.d("ApduHelper", "powerOff");
            return JsonHelper.getJson("00");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return JsonHelper.getJson("01");
    }

    /**
     * APDU processing.
     *
     * @param apdu apdu command
     * @return result string
     */
    public static String transmitApdu(String apdu) {

        try {

            byte[] inApdu = BCDHelper.stringToBcd(apdu, apdu.length());  // hex string to hex buffer

            // The raw command bytes are sent, and the reply is split into response data and status
            // word.
            ApduResult result = ServiceManager.getInstence().getCard().transmitApduToCard(inApdu);

            if (result != null) {
                String output = "";
                String status = "00";

                PosByteArray data = result.getRep();
                PosByteArray sw = result.getSw();

                // The output is the response data hex followed by the status-word hex. If there
                // are no status-word bytes, status becomes "01", but any data is still returned.
                if (data.len > 0) {
                    output += TypeConvert.bytesToHexString(data.buffer);
                }

                if (sw.len > 0) {
                    output += TypeConvert.bytesToHexString(sw.buffer);
                } else {
                    Log.w("ApduHelper", "apdu status error");
                    status = "01";
                }

                final JSONObject json = new JSONObject();

                JsonHelper.put(json, "status", status);
                // hex buffer to hex string
                JsonHelper.put(json, "data", output);

                return json.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null result or an exception yields a plain "01" result with no data.
        return JsonHelper.getJson("01");
    }
}
