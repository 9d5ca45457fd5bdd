/*
 * Reads and writes memory cards through the platform card-reader manager. A requested card type
 * from 32 to 35 is mapped to reader type 0x10 to 0x13 before the reader is opened. Each call opens
 * the reader, performs one read or write, closes it, and returns JSON status "00" or "01". Bad
 * arguments throw IllegalArgumentException instead of producing JSON.
 */
package smit.sdk.sm40;

import android.content.Context;
import android.util.SparseIntArray;

import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosMemoryCardReader;
import com.pos.sdk.utils.PosByteArray;

import org.json.JSONObject;

import smit.app.lib.TypeConvert;
import smit.sdk.sm40.util.LogUtil2;
import smit.sdk.util.JsonHelper;

public class MemoryCardHelper {

    // requested card type -> card type passed to the memory card reader
    private static SparseIntArray cardTypeMap = new SparseIntArray();

    static {
        cardTypeMap.append(32, 0x10);
        cardTypeMap.append(33, 0x11);
        cardTypeMap.append(34, 0x12);
        cardTypeMap.append(35, 0x13);
    }

    public static String readMemoryCard(Context context, int cardType, int position, int length) {

        final JSONObject json = new JSONObject();

        // Only the four mapped types pass this check; -1 marks any other value.
        int type = cardTypeMap.get(cardType, -1);
        if (type == -1) {
            throw new IllegalArgumentException("not supported card type: cardType=" + cardType);
        }

        if (position < 0 || length <= 0) {
            throw new IllegalArgumentException("invalid position or length");
        }

        // Null here covers a missing reader, a reader whose status is non-zero, and a failed open.
        // An opened reader is closed before returning.
        PosMemoryCardReader memoryCardReader = openMemoryCardReader(context, cardType);
        if (memoryCardReader == null) {
            JsonHelper.put(json, "status", "01");
            return json.toString();
        }

        PosByteArray readData = new PosByteArray();
        int readResultCode = memoryCardReader.read(position, length, readData);
        if (readResultCode == 0) {
            JsonHelper.put(json, "status", "00");
            // The whole readData buffer is sent as hex under "data".
            JsonHelper.put(json, "data", TypeConvert.bytesToHexString(readData.buffer));
        } else {
            LogUtil2.warn("MemoryCardHelper", "read error. code = " + readResultCode);
            JsonHelper.put(json, "status", "01");
        }
        memoryCardReader.close();
        return json.toString();
    }

    /**
     * Returns an open reader that the caller must close, or null. When the open fails, the reader
     * is closed here before null is returned.
     */
    private static PosMemoryCardReader openMemoryCardReader(Context context, int cardType) {
        PosCardReaderManager manager = PosCardReaderManager.getDefault(context);
        PosMemoryCardReader reader = manager.getMemoryCardReader();
        if (reader == null) {
            LogUtil2.warn("MemoryCardHelper", "memory card not supported");
            return null;
        }
        if (reader.status() != 0) {
            LogUtil2.warn("MemoryCardHelper", "card not detect or card reader error");
            return null;
        }
        PosByteArray openReply = new PosByteArray();
        // The requested type is translated through cardTypeMap, so 33 opens the reader with 0x11.
        int openCode = reader.open(cardTypeMap.get(cardType), openReply);
        if (openCode != 0) {
            LogUtil2.warn("MemoryCardHelper", "open card reader error. code = " + openCode);
            reader.close();
            reader = null;
        }
        return reader;
    }

    public static String writeMemoryCard(Context context, int cardType, int position, String data) {

        if (position < 0) {
            throw new IllegalArgumentException("negative position: " + position);
        }

        final JSONObject json = new JSONObject();

        // The hex string is decoded before the reader is opened. The card type is not checked
        // against the map here.
        byte[] writeData = TypeConvert.hexStringToBytes(data);
        PosMemoryCardReader reader = openMemoryCardReader(context, cardType);
        if (reader == null) {
            JsonHelper.put(json, "status", "01");
            return json.toString();
        }

        int writeCode = reader.write(position, writeData);
        if (writeCode == 0) {
            JsonHelper.put(json, "status", "00");
        } else {
            LogUtil2.warn("MemoryCardHelper", "write error. code = " + writeCode);
            JsonHelper.put(json, "status", "01");
        }
        reader.close();
        return json.toString();
    }

}
