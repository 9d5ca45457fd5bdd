/*
 * Reports device facts from the device-info service as JSON.
 */
package smit.sdk.sm40;

import com.tormerix.services.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PosInfoHelper {
    public static String getPosInfo() {

        JSONObject json = new JSONObject();

        try {

            json.put("status", "00");
            // Device type, system version, and app version are read from the same device-info
            // service.
            json.put("pos_type", ServiceManager.getInstence().getDeviceinfo().getDeviceType());
            json.put("fw_version", ServiceManager.getInstence().getDeviceinfo().getSystemVersion());
            json.put("app_version", ServiceManager.getInstence().getDeviceinfo().getVersion());

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure, such as a service exception, replaces the partly filled object
            // with one holding only status "01".
            e.printStackTrace();
            try {
                json = new JSONObject();
                json.put("status", "01");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * Message 16406 has no payload: "00" while the device-info service answers, else "01".
     */
    public static String getDeviceStatus() {
        JSONObject json = new JSONObject();
        try {
            // The returned object is not used; the call counts as success as long as it does not
            // throw.
            ServiceManager.getInstence().getDeviceinfo();
            json.put("status", "00");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json.put("status", "01");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return json.toString();
    }
}
