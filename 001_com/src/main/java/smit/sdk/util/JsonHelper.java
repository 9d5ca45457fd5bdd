/*
 * Builds the small status reply strings and parses incoming text, catching every JSONException so
 * callers get a result or null, never a JSONException.
 */
package smit.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the replies, which all carry a "status".
 */
public class JsonHelper {

    /** Puts value under key; a null value leaves the key out. */
    public static void put(JSONObject json, String key, Object value) {
        try {
            // JSONObject.put throws JSONException for a NaN or infinite number; that is only
            // logged and the key stays out.
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** {"status":status} */
    public static String getJson(String status) {
        JSONObject json = new JSONObject();
        put(json, "status", status);
        return json.toString();
    }

    /** {"status":status,"msg":msg} */
    public static String getJson(String status, String msg) {
        JSONObject json = new JSONObject();
        put(json, "status", status);
        // A null msg is left out, so getJson("01", null) gives the same text as getJson("01").
        put(json, "msg", msg);
        return json.toString();
    }

    /** The parsed object, or null when text is not a JSON object. */
    public static JSONObject getJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
