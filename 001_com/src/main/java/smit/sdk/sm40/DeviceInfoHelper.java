/*
 * Reads the device serial number from the device-info service and builds status JSON replies from
 * it. getShortSerialNumber keeps the last 12 characters of the serial number, and withPrefix adds
 * a fixed 8-character prefix to such a value.
 */
package smit.sdk.sm40;

import android.text.TextUtils;
import android.util.Log;

import com.tormerix.services.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoHelper {
    public static String getDeviceInfo() {

        final JSONObject json = new JSONObject();
        try {
            json.put("status", "00");
            // org.json's put removes the key when the value is null. So if the serial number
            // cannot be read, "device_sn" and "sn" are left out instead of being set to null.
            json.put("device_sn", getSerialNumber());
            json.put("sn",
                    DeviceInfoHelper.getShortSerialNumber());
            json.put("KeyPad", 0);
        } catch (JSONException e) {
            Log.d("DeviceInfo", "Error!");
            putField(json, "status", "01");
            e.printStackTrace();
        }

        return json.toString();
    }

    public static String buildStatus12() {

        final JSONObject json = new JSONObject();

        try {
            json.put("status", "12");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public static String getSerialNumber() {

        String serial = null;
        try {
            // Any service exception is logged, and null is returned.
            serial = ServiceManager.getInstence().getDeviceinfo().getSN();
        } catch (Exception e) {
            e.printStackTrace();
            Log.wtf("DeviceInfo", "get sn error");
        }
        return serial;
    }

    public static String getShortSerialNumber() {

        // returns last 12 characters

        String serial = getSerialNumber();
        // Returns null for a missing serial number or one shorter than 12 characters. A
        // 16-character serial yields characters 4 through 15.
        if (TextUtils.isEmpty(serial) || serial.length() < 12) {
            return null;
        }
        return serial.substring(serial.length() - 12);
    }

    public static String withPrefix(String serial12) {

        // A 12-character argument gives a 20-character result.
        return "00004604" + serial12;
    }

    private static <T> void putField(JSONObject json, String key, T data) {
        try {
            json.put(key, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
