/*
 * Converts between byte arrays and hex text through BCDHelper, tolerating null on both sides.
 */
package smit.app.lib;

import com.tormerix.utils.BCDHelper;

/**
 * Byte array and hex text conversions.
 */
public class TypeConvert {

    /** Lower-case hex of the whole array, 2 characters a byte; null gives "". */
    public static String bytesToHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        // Lower-casing fixes the case whatever bcdToString yields: {(byte) 0xAB} gives "ab".
        return BCDHelper.bcdToString(b, 0, b.length).toLowerCase();
    }

    /** Bytes of hex text, either case; null or "" gives an empty array. */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        return BCDHelper.stringToBcd(hex, hex.length());
    }
}
