/*
 * Plays a tone on the device beeper, printing any exception instead of throwing it; beepDefault
 * passes fixed arguments.
 */
package smit.sdk.sm40;

import com.tormerix.services.ServiceManager;

public class BeeperHelper {

    public static void beepTone(int tone, int duration, int type) {
        try {
            ServiceManager.getInstence().getBeeper().beep(tone, duration, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void beepDefault() {
        beepTone(100, 500, 1);
    }
}
