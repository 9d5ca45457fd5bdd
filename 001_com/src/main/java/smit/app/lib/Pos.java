/*
 * Declares the app-facing calls of the terminal: link control, listener registration, key and
 * authentication calls, and two ways to run a message. exec hands its reply JSON to the
 * OnSmitListener set through setOnSmitListener, while execSync returns the same kind of JSON to
 * its caller.
 */
package smit.app.lib;

import android.bluetooth.BluetoothDevice;

/**
 * The terminal as an app sees it: a link (start, connect, scan) and the message calls exec and
 * execSync, whose replies are JSON strings with a "status" ("00" means success).
 */
public interface Pos {

    void start();

    void stop();

    boolean isConnected();

    /**
     * OnSmitExListener declares no methods, so any implementation can be passed.
     */
    void setOnSmitExListener(Smit.OnSmitExListener onSmitExListener);

    void setOnSmitListener(Smit.OnSmitListener onSmitListener);

    boolean scan(long scanThroughTime);

    boolean scan();

    void cancelScan();

    void connect(String bluetoothAddress);

    void connect(BluetoothDevice bluetoothDevice);

    void disconnect();

    void disconnect(String bluetoothAddress);

    void updateWorkingKey(String workingPinKeyData, String workingMacKeyData, String workingTrackKeyData);

    void sendMsgTest(int i, String s);

    void setUseBlueToothType(int useBlueToothType);

    boolean isLost();

    String xlcardExternalAuth(String cardNo, String data1, String data2);

    int xlbDeviceAuth(String xlbType, String serverRandom, String clientRandom, String serverResult);

    String xlbSyncAuthKey(String xlbType, String serverRandom, String clientRandom, String serverResult, String result);

    String xlbGetTsk(String mStrParam, String mStrParam1, String mStrParam2);

    /** Runs one message; the reply goes to OnSmitListener.onResponse(msgType, json). */
    void exec(int msgType, String msgData);

    /** Runs one message and returns the reply JSON. */
    String execSync(int msgType, String msgData);
}
