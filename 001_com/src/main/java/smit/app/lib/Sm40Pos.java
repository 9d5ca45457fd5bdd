/*
 * Adapts an SM40 terminal to the Pos interface by turning numeric message codes with JSON string
 * payloads into calls on the smit.sdk.sm40 helper classes. exec replies through the registered
 * OnSmitListener. It either reports the helper's string once at its end or, for detection and
 * card-transaction codes, hands the listener to the helper and returns early. execSync returns the
 * reply string to its caller instead. Both paths share icCardType and nfcCardType: the card-type
 * codes write them and the later detect codes read them, so a type must be chosen before
 * detecting.
 */
package smit.app.lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import smit.sdk.sm40.ApduHelper;
import smit.sdk.sm40.BankCardManager;
import smit.sdk.sm40.Card4442Helper;
import smit.sdk.sm40.DeviceInfoHelper;
import smit.sdk.sm40.PosInfoHelper;
import smit.sdk.sm40.MemoryCardHelper;
import smit.sdk.sm40.RandomHelper;
import smit.sdk.sm40.SessionKeys;
import smit.sdk.util.JsonHelper;

public class Sm40Pos implements Pos {
    public static final String TAG = "Sm40Pos";
    /**
     * Held only so the memory-card read and write calls can receive an Android Context.
     */
    private Context context;
    private Smit.OnSmitExListener onSmitExListener;
    private Smit.OnSmitListener onSmitListener;

    /**
     * Card types set by code 8738 (icCardType) and code 8743 (nfcCardType), through either exec or
     * execSync. Both start at 0, which is what the detect calls receive if no type was ever set.
     * The values persist across calls on this instance.
     */
    private int icCardType = 0, nfcCardType = 0;

    public Sm40Pos(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        // start has no link to open, so it reports a connection at once and passes null as the
        // device, which listeners must accept. If setOnSmitListener has not been called yet,
        // nothing is reported, so the listener must be set before start.
        if (onSmitListener != null) {
            onSmitListener.onDeviceConnected(null);
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void setOnSmitExListener(Smit.OnSmitExListener onSmitExListener) {
        this.onSmitExListener = onSmitExListener;
    }

    @Override
    public void setOnSmitListener(Smit.OnSmitListener onSmitListener) {
        this.onSmitListener = onSmitListener;
    }

    @Override
    public boolean scan(long scanThroughTime) {
        return false;
    }

    @Override
    public boolean scan() {
        return false;
    }

    @Override
    public void cancelScan() {

    }

    @Override
    public void connect(String bluetoothAddress) {

    }

    @Override
    public void connect(BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void disconnect(String bluetoothAddress) {

    }

    @Override
    public void updateWorkingKey(String workingPinKeyData, String workingMacKeyData, String workingTrackKeyData) {

    }

    @Override
    public void sendMsgTest(int i, String s) {
    }

    @Override
    public void setUseBlueToothType(int useBlueToothType) {

    }

    @Override
    public boolean isLost() {
        return false;
    }

    @Override
    public String xlcardExternalAuth(String cardNo, String data1, String data2) {
        return "";
    }

    @Override
    public int xlbDeviceAuth(String xlbType, String serverRandom, String clientRandom, String serverResult) {
        return 0;
    }

    @Override
    public String xlbSyncAuthKey(String xlbType, String serverRandom, String clientRandom, String serverResult, String result) {
        return "";
    }

    @Override
    public String xlbGetTsk(String mStrParam, String mStrParam1, String mStrParam2) {
        return "";
    }

    /**
     * Handles one request and normally ends with exactly one onResponse call carrying the same
     * msgType. Detection and transaction codes return early and let the helper report through the
     * listener.
     */
    @Override
    public void exec(int msgType, final String msgData) {
        JSONObject msgDataObj = null;
        // message 16406 carries no JSON payload
        if (msgType != 16406 && !TextUtils.isEmpty(msgData)) {
            try {
                msgDataObj = new JSONObject(msgData);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalArgumentException("exec param incorrect");
            }
        }

        // Stays null when a case cannot read a required field, when a helper returns null, or for
        // an unknown code. The block after the switch turns null into a status 01 reply.
        String result = null;
        switch (msgType) {
            // Codes 8194 and 8747 give the same PosInfoHelper result.
            case 8194:
                result = PosInfoHelper.getPosInfo();
                break;
            case 8747:
                result = PosInfoHelper.getPosInfo();
                break;
            case 16406:
                result = PosInfoHelper.getDeviceStatus();
                break;
            // Answers with a fixed status of 12 without calling any helper.
            case 8756: {
                JSONObject statusJsonObj = new JSONObject();
                JsonHelper.put(statusJsonObj, "status", "12");
                result = statusJsonObj.toString();
                break;
            }
            case 8787:
                result = DeviceInfoHelper.getDeviceInfo();
                break;
            case 8192:
                try {
                    // A missing or non-numeric num leaves result null, so the reply is status 01.
                    result = RandomHelper.generateRandom(msgDataObj.getInt("num"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8748:
                try {
                    result = BankCardManager.loadKeyByNum(msgDataObj.getInt("num"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8738:
                try {
                    // Stores the contact card type for a later 8739 detection and replies with
                    // JsonHelper.getJson of 00. A missing card_type replies with 01 and keeps the
                    // previous type.
                    icCardType = msgDataObj.getInt("card_type");
                    result = JsonHelper.getJson("00");
                } catch (JSONException e) {
                    result = JsonHelper.getJson("01");
                    e.printStackTrace();
                }
                break;
            case 8739:
                // Detection reports through the listener handed to the helper, so exec returns
                // without its own onResponse. It uses the last stored icCardType, or 0 if none was
                // set.
                ApduHelper.detectCard(icCardType, onSmitListener);
                return;
            case 8740:
                result = ApduHelper.powerOn();
                break;
            case 8742:
                try {
                    result = ApduHelper.transmitApdu(msgDataObj.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8741:
                result = ApduHelper.powerOff();
                break;
            case 8743:
                try {
                    // Same pattern as 8738, but this value is read by the 24832 detection.
                    nfcCardType = msgDataObj.getInt("card_type");
                    result = JsonHelper.getJson("00");
                } catch (JSONException e) {
                    result = JsonHelper.getJson("01");
                    e.printStackTrace();
                }
                break;
            case 8744:
                // Codes 8744 to 8746 make the same ApduHelper calls as 8740 to 8742, with no card
                // type passed, so both code sets share one power and transmit path.
                result = ApduHelper.powerOn();
                break;
            case 8746:
                try {
                    result = ApduHelper.transmitApdu(msgDataObj.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8745:
                result = ApduHelper.powerOff();
                break;
            case 8760:
                try {
                    // All four fields are required. If any is missing, loadWorkKey is not called
                    // and the reply is status 01.
                    result = BankCardManager.loadWorkKey(
                            msgDataObj.getInt("tmk_index"),
                            msgDataObj.getString("wkey"),
                            msgDataObj.getString("wkey_checksum"),
                            msgDataObj.getInt("key_type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8806:
                try {
                    result = SessionKeys.encryptSessionKey(
                            msgDataObj.getString("pub_key"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8776:
                try {
                    // The reply for 8776 arrives later through SecondAuthListener, which forwards
                    // it under code 8776 when a listener is set. If a field is missing, the helper
                    // is never called, and because the final block skips 8776, no reply is sent at
                    // all.
                    BankCardManager.submitOnlineResult(
                            msgDataObj.getInt("trade_status"),
                            msgDataObj.getInt("tc_flag"),
                            msgDataObj.getString("data"),
                            new BankCardManager.SecondAuthListener() {
                                @Override
                                public void OnSecondAuthRespone(String result) {
                                    if (onSmitListener != null) {
                                        onSmitListener.onResponse(8776, result);
                                    }
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8807:
                try {
                    result = BankCardManager.loadMainKey(
                            msgDataObj.getInt("index"),
                            msgDataObj.getString("mainKey"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8772:
                try {
                    result = BankCardManager.manageAid(
                            msgDataObj.getInt("operate"),
                            msgDataObj.getString("aid_data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8771:
                try {
                    result = BankCardManager.manageCapk(
                            msgDataObj.getInt("operate"),
                            msgDataObj.getString("pubkey_data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8786:
                result = BankCardManager.stopTransaction();
                break;
            case 8790:
                try {
                    result = BankCardManager.encryptPin(
                            msgDataObj.getString("pin"),
                            msgDataObj.getString("PAN"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8759:
                try {
                    // mac_mode is optional and defaults to 3. For example, a payload holding only
                    // block_data leads to calculateMac(3, block_data).
                    int macMode = 3;
                    if (msgDataObj.has("mac_mode")) {
                        macMode = msgDataObj.getInt("mac_mode");
                    }
                    result = BankCardManager.calculateMac(macMode, msgDataObj.getString("block_data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8803:
                try {
                    // All five fields must be present. On success, the return inside try skips the
                    // final reply because startCardTransaction receives the listener. A missing
                    // field falls to break, so the caller gets a status 01 reply instead.
                    String trade_time = msgDataObj.getString("trade_time");
                    String trade_id = msgDataObj.getString("trade_id");
                    int trade_type = msgDataObj.getInt("trade_type");
                    int timeout = msgDataObj.getInt("timeout");
                    double amount = msgDataObj.getDouble("amount");
                    BankCardManager.startCardTransaction(trade_id, trade_type, trade_time,
                            amount, timeout, onSmitListener);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 20497:
                try {
                    result = BankCardManager.processKey(msgDataObj.getString("key"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 20498:
                try {
                    String devSn = null;
                    // device_sn is optional. This is the only case in exec that checks msgDataObj
                    // for null, so it also runs with an empty payload and passes null to
                    // getEncryptedSn.
                    if (msgDataObj != null && msgDataObj.has("device_sn")) {
                        devSn = msgDataObj.getString("device_sn");
                    }
                    result = BankCardManager.getEncryptedSn(devSn);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 20499:
                // isNull is true both for an absent key and for an explicit JSON null, so either
                // form of a missing field gets the status 07 param error reply built below.
                if (!msgDataObj.isNull("keyIndex") && !msgDataObj.isNull("enOrDec") && !msgDataObj.isNull("cryptData")) {
                    try {
                        int keyIndex = msgDataObj.getInt("keyIndex");
                        // read only to validate the field
                        msgDataObj.getInt("enOrDec");
                        String cryptData = msgDataObj.getString("cryptData");
                        // Maps the key index to the first argument of encryptData2: 0x10 to 2,
                        // 0x11 to 1 and 0x12 to 3. For keyIndex 17 (0x11) the call is
                        // encryptData2(1, cryptData). Any other index leaves result null and
                        // yields status 01.
                        switch (keyIndex) {
                            case 0x10:
                                result = BankCardManager.encryptData2(2, cryptData);
                                break;
                            case 0x11:
                                result = BankCardManager.encryptData2(1, cryptData);
                                break;
                            case 0x12:
                                result = BankCardManager.encryptData2(3, cryptData);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    JSONObject paramErrorObj = new JSONObject();
                    try {
                        paramErrorObj.put("status", "07");
                        paramErrorObj.put("msg", "param error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    result = paramErrorObj.toString();
                }
                break;
            case 24832:
                try {
                    int timeout = msgDataObj.getInt("timeout");
                    // Hands detection to the helper with the stored nfcCardType. exec returns
                    // whether or not the read succeeds, so a missing timeout produces no reply at
                    // all.
                    ApduHelper.detectM1Mag(nfcCardType, timeout, onSmitListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            case 24833:
                try {
                    // Codes 24833 to 24835 set a 01 result explicitly when a field is missing or
                    // malformed, instead of relying on the null fallback.
                    result = ApduHelper.m1Authenticate(
                            msgDataObj.getInt("block"),
                            msgDataObj.getString("key"));
                } catch (JSONException e) {
                    result = JsonHelper.getJson("01");
                    e.printStackTrace();
                }
                break;
            case 24834:
                try {
                    result = ApduHelper.m1ReadBlock(msgDataObj.getInt("block"));
                } catch (JSONException e) {
                    result = JsonHelper.getJson("01");
                    e.printStackTrace();
                }
                break;
            case 24835:
                try {
                    result = ApduHelper.m1WriteBlock(
                            msgDataObj.getInt("block"), msgDataObj.getString("data"));
                } catch (JSONException e) {
                    result = JsonHelper.getJson("01");
                    e.printStackTrace();
                }
                break;
            case 24836:
                try {
                    int type = msgDataObj.getInt("card_type");
                    int position = msgDataObj.getInt("position");
                    int length = msgDataObj.getInt("length");
                    // type, position and length are all required; any missing field gives status
                    // 01.
                    result = MemoryCardHelper.readMemoryCard(context, type, position, length);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 24837:
                try {
                    int type = msgDataObj.getInt("card_type");
                    int position = msgDataObj.getInt("position");
                    String data = msgDataObj.getString("data");
                    result = MemoryCardHelper.writeMemoryCard(context, type, position, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 24583:
                // Like 8739, detection reports through the listener, so exec sends no reply here.
                Card4442Helper.detectMemoryCard(onSmitListener);
                return;
            case 24579:
                try {
                    // Codes 24579 to 24581 each read a single data field and pass it to
                    // Card4442Helper. If it is absent, result stays null and the reply is status
                    // 01.
                    result = Card4442Helper.readMemory(msgDataObj.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 24580:
                try {
                    result = Card4442Helper.writeMemory(msgDataObj.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 24581:
                try {
                    result = Card4442Helper.verifyPassword4442(msgDataObj.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                // Unknown codes still get a status 01 reply after this warning.
                Log.w(TAG, "not supported msg type: " + msgType);
        }

        if (result == null) {
            JSONObject resultJsonObj = new JSONObject();
            JsonHelper.put(resultJsonObj, "status", "01");
            result = resultJsonObj.toString();
        }

        // 8776 answers through its own callback
        if ((onSmitListener != null) && (msgType != 8776)) {
            onSmitListener.onResponse(msgType, result);
        }
    }

    /**
     * Synchronous counterpart for a subset of the codes: it returns the reply instead of calling
     * onResponse, though 24832 still passes the listener to detectM1Sync. It parses through
     * JsonHelper.getJsonObject rather than the JSONObject constructor and does not exempt 16406.
     * Codes outside its switch, such as 16406, 8776 and 8803, get status 01.
     */
    @Override
    public String execSync(int msgType, String msgData) {
        JSONObject msgDataObj = null;
        if (!TextUtils.isEmpty(msgData)) {
            msgDataObj = JsonHelper.getJsonObject(msgData);
        }

        String result;
        // This pre-filled status 01 object is returned for every case that breaks out of the
        // switch, whether from a missing field, a caught exception or an unknown code.
        JSONObject resultJsonObj = new JSONObject();
        JsonHelper.put(resultJsonObj, "status", "01");
        switch (msgType) {
            case 8747:
                try {
                    // Catches any exception, not only JSON errors, and turns it into the status 01
                    // reply.
                    return PosInfoHelper.getPosInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8738:
                try {
                    icCardType = msgDataObj.getInt("card_type");
                    return JsonHelper.getJson("00");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8739:
                // Reads the icCardType left by an earlier 8738 sent through either exec or
                // execSync, since both write the same field.
                return ApduHelper.detectCardSync(icCardType);
            case 8740:
                return ApduHelper.powerOn();
            case 8742:
                try {
                    return ApduHelper.transmitApdu(msgDataObj.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8741:
                return ApduHelper.powerOff();
            // A missing card_type returns JsonHelper.getJson of 01 directly and keeps the previous
            // nfcCardType.
            case 8743:
                try {
                    nfcCardType = msgDataObj.getInt("card_type");
                    return JsonHelper.getJson("00");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return JsonHelper.getJson("01");
                }
            case 8746:
                try {
                    return ApduHelper.transmitApdu(msgDataObj.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8787:
                try {
                    // As with 8747, any exception here falls through to status 01.
                    return DeviceInfoHelper.getDeviceInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8807:
                try {
                    return BankCardManager.loadMainKey(
                            msgDataObj.getInt("index"),
                            msgDataObj.getString("mainKey"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8772:
                try {
                    return BankCardManager.manageAid(
                            msgDataObj.getInt("operate"),
                            msgDataObj.getString("aid_data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8771:
                try {
                    return BankCardManager.manageCapk(
                            msgDataObj.getInt("operate"),
                            msgDataObj.getString("pubkey_data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8790:
                try {
                    return BankCardManager.encryptPin(
                            msgDataObj.getString("pin"),
                            msgDataObj.getString("PAN"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8759:
                try {
                    int macMode = 3;
                    if (msgDataObj.has("mac_mode")) {
                        macMode = msgDataObj.getInt("mac_mode");
                    }
                    // mac_mode defaults to 3 here as well, so the two paths compute the MAC the
                    // same way for the same payload.
                    return BankCardManager.calculateMac(macMode, msgDataObj.getString("block_data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 8760:
                try {
                    return BankCardManager.loadWorkKey(
                            msgDataObj.getInt("tmk_index"),
                            msgDataObj.getString("wkey"),
                            msgDataObj.getString("wkey_checksum"),
                            msgDataObj.getInt("key_type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 24832:
                // The stored nfcCardType and the listener are both passed to the synchronous
                // detection, and its string is returned as is.
                return ApduHelper.detectM1Sync(nfcCardType, onSmitListener);
            case 20498:
                try {
                    String devSn = null;
                    // As in exec, device_sn is optional and an empty payload leads to
                    // getEncryptedSn(null).
                    if (msgDataObj != null && msgDataObj.has("device_sn")) {
                        devSn = msgDataObj.getString("device_sn");
                    }
                    return BankCardManager.getEncryptedSn(devSn);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 20499:
                // Starts empty, so an index other than 0x10, 0x11 or 0x12 returns an empty string
                // here, whereas exec replies status 01 for the same input.
                result = "";
                if(!msgDataObj.isNull("keyIndex")&&!msgDataObj.isNull("enOrDec")&&!msgDataObj.isNull("cryptData")) {
                    try {
                        int keyIndex = msgDataObj.getInt("keyIndex");
                        int  desType = msgDataObj.getInt("enOrDec");
                        String cryptData = msgDataObj.getString("cryptData");
                        switch (keyIndex) {
                            case 0x10:
                                result = BankCardManager.encryptData2(2, cryptData);
                                break;
                            case 0x11:
                                result = BankCardManager.encryptData2(1, cryptData);
                                break;
                            case 0x12:
                                result = BankCardManager.encryptData2(3, cryptData);
                                break;
                        }

                        return result;
                    } catch (JSONException e) {
                        // A field that is present but not numeric lands in this catch and falls
                        // through to the status 01 reply.
                        e.printStackTrace();
                    }
                }else{
                    // Replaces the pre-filled object so the reply carries status 07 and a msg
                    // field, matching exec's param error reply.
                    resultJsonObj = new JSONObject();
                    try {
                        resultJsonObj.put("status","07");
                        resultJsonObj.put("msg","param error");
                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                    return resultJsonObj.toString();
                }
                break;
            default:
                // Unsupported codes are logged through Log.wtf and then get the status 01 reply
                // below.
                Log.wtf(TAG, "execSync: not supported msg type:" + msgType);

        }

        return resultJsonObj.toString();
    }
}
