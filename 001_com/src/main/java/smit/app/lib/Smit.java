/*
 * Only a holder for the two listener interfaces an app passes to Pos; it has no state or methods
 * of its own.
 */
package smit.app.lib;

import android.bluetooth.BluetoothDevice;

/**
 * Listener types of a Pos, implemented by the app.
 */
public class Smit {

    public interface OnSmitListener {
        /** The terminal is ready; device is null when there is no Bluetooth link. */
        void onDeviceConnected(BluetoothDevice device);

        /** The JSON reply to message msgType. */
        void onResponse(int msgType, String json);
    }

    public interface OnSmitExListener {
    }
}
