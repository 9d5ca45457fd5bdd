/*
 * Wraps the terminal's pinpad and PBOC/EMV kernel services in static methods that each answer with
 * a JSON string whose "status" is "00" for success, "01" for failure and "07" for rejected
 * parameters. Key loading records the slot indices that the later encryption, PIN and MAC calls
 * read, so loadWorkKey must run before encryptData2, encryptPin, calculateMac or any track
 * encryption. startCardTransaction starts a sale and reports card data to the caller's listener
 * under code 8803. submitOnlineResult then feeds the host reply back into the kernel and arms
 * secondAuthPending, so the kernel's final result can be passed on to a SecondAuthListener. The
 * PAN from the most recent card read is kept in a static field that getEncryptedSn reads, and all
 * of this state is shared by every caller of the class.
 */
package smit.sdk.sm40;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.CardType;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.define.PBOCTransactionResult;
import com.tormerix.define.TransactionType;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smit.app.lib.Smit;
import smit.app.lib.TypeConvert;
import smit.sdk.util.JsonHelper;

/**
 * SM40 bank card manager for managing bank card reader and more.
 */
public class BankCardManager {
    /**
     * Set by submitOnlineResult and cleared by the APPROVED or TERMINATED branch of
     * onTransactionResult. A final result is forwarded to secondAuthListener only while this flag
     * is true, so each submit yields at most one response.
     */
    static private boolean secondAuthPending = false;
    /**
     * Kept across calls, because submitOnlineResult replaces it only when given a non-null
     * listener. A later submit with a null listener therefore reports to the previously registered
     * one.
     */
    static private SecondAuthListener secondAuthListener = null;

    /**
     * Written in the APPROVED branch of the transaction callback with the kernel's script result.
     * It is volatile so that other threads see the latest write.
     */
    private static volatile byte[] scriptResult;
    /**
     * PAN of the last card read by the magnetic, contact or qPBOC path, and the only source
     * getEncryptedSn uses. It stays null until a card has been read; in that case pan.length() in
     * getEncryptedSn throws and the call ends with status "01".
     */
    private static String pan;

    /**
     * Accepts a 0-based index from 0 to 9 and passes index + 1 to the pinpad, so 0 loads slot 1
     * and 9 loads slot 10. A pinpad exception is treated the same as a false return and gives
     * status "01".
     */
    public static String loadMainKey(int tmkIndex, String keyData) {
        JSONObject json = new JSONObject();
        // Any index outside 0..9 is rejected with status "07" before the pinpad is called.
        if (tmkIndex < 0 || tmkIndex >= 10) {
            Log.i("BankCard", "updateMainKey: invalid tmkIndex=" + tmkIndex);
            JsonHelper.put(json, "status", "07");
            JsonHelper.put(json, "msg", "param error");
            return json.toString();
        }

        // 传入参数为 0 表示 Key Index 为 1
        boolean res;
        try {
            res = ServiceManager.getInstence().getPinpad().loadMainKeyNew(tmkIndex + 1, keyData);
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }

        // Only the boolean from the pinpad decides the status, and no other field is added on
        // success.
        String status = res ? "00" : "01";
        try {
            json.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * workKeyIndex holds the caller's 0-based index exactly as given, and every user adds 1 to it.
     * macKeyIndex is stored already 1-based and is used as is. For example, loadWorkKey(3, k, c,
     * 19) leaves workKeyIndex = 3 and macKeyIndex = 4, so both encryptData2 and calculateMac then
     * address slot 4.
     */
    private static int workKeyIndex = 1;
    private static int macKeyIndex = 1;

    /**
     * keyType picks the pinpad loader: 18 for the PIN key, 17 for the TDK and 19 for the MAC key.
     * Each one receives keyIndex + 1 together with the key and checksum. The reply always echoes
     * key_type, so the caller can tell which load a status belongs to.
     */
    public static String loadWorkKey(int keyIndex, String key, String checksum, int keyType) {

        JSONObject json = new JSONObject();

        // An empty key or an index outside 0..9 returns "07" and leaves both stored indices
        // unchanged.
        if (TextUtils.isEmpty(key) || keyIndex < 0 || keyIndex >= 10) {
            Log.w("BankCard", "updateWorkKey: key is empty or invalid tmkIndex=" + keyIndex);
            JsonHelper.put(json, "status", "07");
            JsonHelper.put(json, "msg", "param error");
            JsonHelper.put(json, "key_type", keyType);
            return json.toString();
        }
        boolean res = false;
        // This assignment runs before the key type is checked and before the load, so an unknown
        // type or a failed load still changes the slot that later encryptions use.
        workKeyIndex = keyIndex;
        try {

            // Any keyType other than 17, 18 or 19 matches no case. res stays false and the reply
            // is "01".
            switch (keyType) {
                case 18:        // pin key
                    res = ServiceManager.getInstence().getPinpad().loadPinKeyNew(keyIndex + 1, key, checksum);
                    break;
                case 17:        // TDK
                    res = ServiceManager.getInstence().getPinpad().loadTDKeyNew(keyIndex + 1, key, checksum);
                    break;
                case 19:        // MAC key
                    // Only a MAC key load moves macKeyIndex, and it stores the value already
                    // converted to 1-based.
                    macKeyIndex = keyIndex + 1;
                    res = ServiceManager.getInstence().getPinpad().loadMacKeyNew(keyIndex + 1, key, checksum);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonHelper.put(json, "status", res ? "00" : "01");
        JsonHelper.put(json, "key_type", keyType);
        return json.toString();
    }

    /**
     * mode is handed straight to encryptDataNew, together with slot workKeyIndex + 1 from the most
     * recent loadWorkKey.
     */
    public static String encryptData2(int mode, String data) {

        String encryptedData = "";
        JSONObject json = new JSONObject();
        // Empty or null data returns "07", and mode is echoed under "key_type" in the same way
        // loadWorkKey echoes its key type.
        if (TextUtils.isEmpty(data)) {
            Log.w("BankCard", "data is empty");
            JsonHelper.put(json, "status", "07");
            JsonHelper.put(json, "msg", "param error");
            JsonHelper.put(json, "key_type", mode);
            return json.toString();
        }

        try {
            encryptedData = ServiceManager.getInstence().getPinpad().encryptDataNew(workKeyIndex + 1, mode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject ret = new JSONObject();
        try {
            // An empty result, including the "" left behind when the pinpad throws, gives status
            // "01". resp_code is 0 in both branches, so only status tells success from failure.
            if (TextUtils.isEmpty(encryptedData)) {
                ret.put("status", "01");
                ret.put("resp_code", 0);
                ret.put("encrypt_data", "");
            } else {
                ret.put("status", "00");
                ret.put("resp_code", 0);
                ret.put("encrypt_data", encryptedData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret.toString();
    }

    /**
     * opType 1 deletes the AIDs and counts as success unless an exception occurs. opType 2 passes
     * aid to updateAID at index 0 and uses its return value. Any other value logs a warning and
     * gives "01".
     */
    public static String manageAid(int opType, String aid) {
        boolean result = false;
        try {
            switch (opType) {
                case 1: // delete app
                    ServiceManager.getInstence().getPboc().DelAid();
                    result = true;
                    break;
                case 2: // set new app
                    result = ServiceManager.getInstence().getPboc().updateAID(0, aid);
                    break;
                default:
                    Log.w("BankCard", "setAid: invalid op_type: " + opType);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String status = result ? "00" : "01";   // 00 for success
        JSONObject json = new JSONObject();
        JsonHelper.put(json, "status", status);
        return json.toString();
    }


    public static void startCardTransaction(String tradeNumber, int cardMode, String extraData,
                                            double amount, int timeout, final Smit.OnSmitListener listener) {
        // Accepts the request only when tradeNumber is non-empty, does not start with '-' and is
        // not "0", amount is above zero, timeout is positive and cardMode is 1 or 2. cardMode is
        // only validated here, because the device mask passed to the kernel is fixed at 0x07.
        if ((!TextUtils.isEmpty(tradeNumber) && !tradeNumber.startsWith("-") && !tradeNumber.equals("0") &&
                !(amount <= 0) && timeout > 0 && (cardMode == 1 || cardMode == 2))) {

            // The value handed to the kernel in onRequestInputPIN, where it is converted to BCD
            // over its full length.
            String pin = "123456";
            // 1. 入参对象，这里设置交易金额、超时时间以及指定读卡设备
            final Intent param = new Intent();
            //设置交易金额，单位：分
            param.putExtra("amount", yuanToFen(amount));
            //设置超时时间
            param.putExtra("timeout", timeout);

            //设置读卡方式
            param.putExtra("use_device", 0x07);

            // startTransfer runs a FUN_SALE with the amount in fen. The kernel then calls back
            // into the listener below, and every card-data or error result reaches the caller
            // through listener.onResponse(8803, ...).
            try {

                ServiceManager.getInstence().getPboc().startTransfer(TransactionType.FUN_SALE, param, new OnPBOCListener() {
                    // These per-transaction fields shadow the static pan. onConfirmCardInfo fills
                    // them and onAARequestOnlineProcess reads them, which is why writes to the
                    // shared field are qualified as BankCardManager.pan.
                    private String pan, expiredDate;
                    @Override
                    public void onError(Intent intent) {
                        Log.d("BankCard", "onError = " + intent.getDataString());
                        JSONObject json = new JSONObject();
                        // A kernel code of -8 is reported as "92". Every other code, 170 included,
                        // is reported as "01".
                        int code = intent.getExtras().getInt("code");
                        String retCode;
                        if (code == -8) {
                            retCode = "92";
                        } else if (code == 170) {
                            retCode = "01";
                        } else {
                            retCode = "01";
                        }

                        JsonHelper.put(json, "status", retCode);

                        if (listener != null) {
                            listener.onResponse(8803, json.toString());
                        }
                    }

                    @Override
                    public void onFindingCard(int cardType, Intent intent) {
                        Log.d("BankCard", "onFindingCard:cardType = " + cardType);
                        // Only a magnetic card produces a response in this callback. IC and
                        // contactless cards are only logged here, and their data arrives later
                        // through onConfirmCardInfo, onAARequestOnlineProcess or
                        // onTransactionResult.
                        switch (cardType) {
                            case CardType.MAG_CARD:
                                Log.i("BankCard", "onFindingCard:cardType = " + cardType + " Magnetic Card");
                                OutputMagCardInfo magCardInfo = new OutputMagCardInfo(intent);
                                // A service code starting with '2' or '6' answers "58" and returns
                                // at once, with no card data and no beep.
                                if (isDowngradeServiceCode(magCardInfo.getServiceCode())) {
                                    Log.i("BankCard", "onFindingCard: downgrade transaction");
                                    String ret = JsonHelper.getJson("58");
                                    if (listener != null) {
                                        listener.onResponse(8803, ret);
                                    }
                                    return;
                                }

                                String extraStr = null;
                                JSONObject json = new JSONObject();
                                JsonHelper.put(json, "status", "00");

                                // 磁条卡信息    卡号、磁道信息、二磁道、三磁道
                                String track2 = magCardInfo.getTrack(1);
                                // Track 3 can be absent, in which case track3_data is sent as an
                                // empty string rather than encrypted.
                                String track3 = magCardInfo.getTrack3HexString();

                                // try to get card holder
                                if (track2 != null) {
                                    // If there is no '^', indexOf returns -1 and substring(0)
                                    // keeps the whole track. The card holder string found here is
                                    // only written to the log.
                                    int index = track2.indexOf("^");
                                    extraStr = track2.substring(index + 1);
                                    Log.i("BankCard", "index: " + index + " temp: " + extraStr);
                                    int indexCardHolder = extraStr.indexOf("^");
                                    String cardHolder = indexCardHolder < 0 ? "" : extraStr.substring(0, indexCardHolder);
                                    Log.i("BankCard", "index: " + indexCardHolder + " CardHolder: " + cardHolder);
                                }

                                try {
                                    // Recorded before the fields are built, so getEncryptedSn can
                                    // use this PAN even if building the JSON fails afterwards.
                                    BankCardManager.pan = magCardInfo.getPAN();
                                    json.put("card_tag", 1);
                                    json.put("PAN", magCardInfo.getPAN());
                                    json.put("card_seq_No", "");
                                    json.put("field_data", "");
                                    // The track 2 hex string is encrypted together with the trade
                                    // number, a random value and the device serial number inside
                                    // encryptTrackData.
                                    json.put("track2", encryptTrackData(tradeNumber, magCardInfo.getTrack2HexString()));
                                    if (track3 == null) json.put("track3_data", "");
                                    else json.put("track3_data", encryptTrackData(tradeNumber, track3));
                                    // Expiry is swapped from its first-two-then-next-two order,
                                    // for example "2512" becomes "1225".
                                    json.put("expired_date", reorderExpiredDate(magCardInfo.getExpiredDate()));
                                    json.put("data", "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    JsonHelper.put(json, "status", "01");
                                }

                                // The beep sounds only when a listener is present to receive the
                                // data.
                                if (listener != null) {
                                    listener.onResponse(8803, json.toString());
                                    BeeperHelper.beepDefault();
                                }
                                break;
                            case CardType.IC_CARD:
                                Log.i("BankCard", "onFindingCard:cardType = IC卡");
                                break;
                            case CardType.RF_CARD:
                                Log.i("BankCard", "onFindingCard:cardType = " + cardType + "非接卡");
                                break;
                        }

                    }

                    @Override
                    public void onStartPBOC() {
                        Log.d("BankCard", "onStartPBOC");

                    }

                    @Override
                    public void onSelectApplication(List<String> candidateList) {
                        Log.d("BankCard", "onSelectApplication");
                        try {
                            // Always selects application 1, whatever candidateList contains.
                            ServiceManager.getInstence().getPboc().selectApplication(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConfirmCertInfo(String certType, String certNo) {
                        Log.d("BankCard", "onConfirmCertInfo");
                    }

                    @Override
                    public void onConfirmCardInfo(Intent data) {
                        Log.d("BankCard", "onConfirmCardInfo");
                        OutputCardInfoData cardInfoData = new OutputCardInfoData(data);
                        Log.d("BankCard", "SN:" + cardInfoData.getCardSN());
                        Log.d("BankCard", "PAN:" + DoCardInfoHelper.formatCardNum(cardInfoData.getPAN(), true));
                        // The PAN is stored both in the shared field, for getEncryptedSn, and in
                        // the listener, for building the online request.
                        BankCardManager.pan = cardInfoData.getPAN();
                        this.pan = cardInfoData.getPAN();
                        this.expiredDate = cardInfoData.getExpiredDate();
                        // 确认卡信息
                        try {
                            // The kernel waits for this confirmation before it continues the
                            // transaction.
                            ServiceManager.getInstence().getPboc().confirmCardInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    @Override
                    public void onRequestInputPIN(boolean isOnlinePin, int retryTimes) {
                        Log.d("BankCard", "onRequestInputPIN");
                        try {
                            // Packs the PIN into BCD, two digits per byte, before passing it to
                            // the kernel.
                            ServiceManager.getInstence().getPboc().comfirmPinpad(BCDHelper.stringToBcd(pin, pin.length()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 请求联机、授权
                    @Override
                    public void onAARequestOnlineProcess(Intent returnIntent) {
                        Log.d("BankCard", "onAARequestOnlineProcess");
                        // 发送给后台的数据
                        OutputPBOCAAData aaData = new OutputPBOCAAData(returnIntent);

                        try {
                            // Each tag read returns null when the kernel holds no value for it,
                            // and null tags are left out of the "data" array built below.
                            byte[] data_82 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x82);      //Application interchange profile
                            byte[] data_84 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x84);      //AID
                            byte[] data_95 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x95);      //TVR
                            byte[] data_9A = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9a);      //Transaction date
                            byte[] data_9C = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9c);      //Transaction type
                            byte[] data_5F2A = ServiceManager.getInstence().getPboc().getEmvTlvData(0x5f2a);  //Transaction currency code
                            byte[] data_9F02 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f02);  //Transaction amount
                            byte[] data_9F03 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f03);  //Other amount cashback
                            // A missing 9F03 is replaced by six zero bytes, so 9F03 is always
                            // present in the array.
                            if (data_9F03 == null) {
                                data_9F03 = new byte[6];
                            }
                            byte[] data_9F09 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f09);  //Application version number
                            byte[] data_9F10 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f10);  //Issuer application data
                            byte[] data_9F1A = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f1a);  //Terminal country code
                            byte[] data_9F26 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f26);  //ARQC
                            byte[] data_9F27 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f27);  //CID
                            byte[] data_9F33 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f33);  //Terminal capablilities
                            byte[] data_9F34 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f34);  //(CVM)
                            byte[] data_9F36 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f36);  //ATC
                            byte[] data_9F37 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f37);  //Random number
                            byte[] data_9F41 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f41);  //Transaction sequence counter
                            byte[] data_9F63 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f63);  //Card product identification information (PUNATC)
                            byte[] data_9F35 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f35);
                            byte[] data_9F1E = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f1e); // 设备序列号
                            // The values of tags 50 and 9B are read but never used.
                            ServiceManager.getInstence().getPboc().getEmvTlvData(0x50);  //应用标签
                            ServiceManager.getInstence().getPboc().getEmvTlvData(0x9b);  //TSI

                            byte[] track2 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x57);  //二轨
                            byte[] data_91 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x91);  //发卡行认证数据
                            byte[] data_71 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x71);  //发卡行脚本1 71
                            byte[] data_72 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x72);  //发卡行脚本2 72
                            byte[] data_5A = ServiceManager.getInstence().getPboc().getEmvTlvData(0x5a);    //卡号
                            ServiceManager.getInstence().getPboc().getEmvTlvData(0x5f34);  //PAN serial number
                            byte[] data_5F24 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x5f24);  //Expiration date
                            // A contactless card can go online without onConfirmCardInfo, so PAN comes from tag 5A then;
                            // the expiry comes from tag 5F24 (YYMMDD), which reorderExpiredDate turns into MMYY as for the other cards
                            if (pan == null && data_5A != null) BankCardManager.pan = pan = StringUtil.trimF(BCDHelper.bcdToString(data_5A, 0, data_5A.length));
                            if (data_5F24 != null) expiredDate = BCDHelper.bcdToString(data_5F24, 0, data_5F24.length);

                            Log.d("BankCard", "data_91: " + TypeConvert.bytesToHexString(data_91));
                            Log.d("BankCard", "data_71: " + TypeConvert.bytesToHexString(data_71));
                            Log.d("BankCard", "data_72: " + TypeConvert.bytesToHexString(data_72));

                            // Each entry is an object holding the tag name, the byte length and
                            // the uppercase-or-lowercase hex of the value as TypeConvert returns
                            // it. Entries follow the fixed order of the checks below, not the
                            // order in which the kernel stores the tags.
                            JSONArray array = new JSONArray();
                            JSONObject temp;
                            if (data_82 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "82");
                                temp.put("length", data_82.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_82));
                                array.put(temp);
                            }
                            if (data_84 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "84");
                                temp.put("length", data_84.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_84));
                                array.put(temp);
                            }
                            if (data_95 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "95");
                                temp.put("length", data_95.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_95));
                                array.put(temp);
                            }
                            if (data_9A != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9A");
                                temp.put("length", data_9A.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9A));
                                array.put(temp);
                            }
                            if (data_9C != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9C");
                                temp.put("length", data_9C.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9C));
                                array.put(temp);
                            }
                            if (data_5F2A != null) {
                                temp = new JSONObject();
                                temp.put("tag", "5F2A");
                                temp.put("length", data_5F2A.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_5F2A));
                                array.put(temp);
                            }
                            if (data_9F02 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F02");
                                temp.put("length", data_9F02.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F02));
                                array.put(temp);
                            }
                            if (data_9F03 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F03");
                                temp.put("length", data_9F03.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F03));
                                array.put(temp);
                            }
                            if (data_9F09 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F09");
                                temp.put("length", data_9F09.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F09));
                                array.put(temp);
                            }
                            if (data_9F10 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F10");
                                temp.put("length", data_9F10.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F10));
                                array.put(temp);
                            }
                            if (data_9F1A != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F1A");
                                temp.put("length", data_9F1A.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F1A));
                                array.put(temp);
                            }
                            if (data_9F26 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F26");
                                temp.put("length", data_9F26.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F26));
                                array.put(temp);
                            }
                            if (data_9F27 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F27");
                                temp.put("length", data_9F27.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F27));
                                array.put(temp);
                            }
                            if (data_9F33 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F33");
                                temp.put("length", data_9F33.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F33));
                                array.put(temp);
                            }
                            if (data_9F34 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F34");
                                temp.put("length", data_9F34.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F34));
                                array.put(temp);
                            }
                            if (data_9F36 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F36");
                                temp.put("length", data_9F36.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F36));
                                array.put(temp);
                            }
                            if (data_9F37 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F37");
                                temp.put("length", data_9F37.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F37));
                                array.put(temp);
                            }
                            if (data_9F41 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F41");
                                temp.put("length", data_9F41.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F41));
                                array.put(temp);
                            }
                            if (data_9F63 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F63");
                                temp.put("length", data_9F63.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F63));
                                array.put(temp);
                            }
                            if (data_9F35 != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F35");
                                temp.put("length", data_9F35.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F35));
                                array.put(temp);
                            }
                            if (data_9F1E != null) {
                                temp = new JSONObject();
                                temp.put("tag", "9F1E");
                                temp.put("length", data_9F1E.length);
                                temp.put("value", TypeConvert.bytesToHexString(data_9F1E));
                                array.put(temp);
                            }

                            JSONObject json = new JSONObject();
                            json.put("status", "00");
                            json.put("card_tag", 2);   // emv card
                            json.put("PAN", pan);
                            json.put("card_seq_No", aaData.getCardSeqNum());
                            // The 55 field is narrowed and reordered by filterEmvTags before it is
                            // sent.
                            json.put("field_data", filterEmvTags(aaData.get55Field()));
                            json.put("track2", encryptTrackData(tradeNumber, TypeConvert.bytesToHexString(track2)));

                            json.put("track3_data", "");
                            // For tag 5F24 (YYMMDD), reorderExpiredDate keeps only the first four
                            // characters and swaps them, so "251231" becomes "1225".
                            json.put("expired_date", reorderExpiredDate(expiredDate));
                            json.put("data", array);

                            // Clearing the listener's copy means that a second online request in
                            // the same transaction takes its PAN from tag 5A again.
                            pan = null;

                            if (listener != null) {
                                listener.onResponse(8803, json.toString());
                                BeeperHelper.beepDefault();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTransactionResult(int nResultCode, Intent data) {
                        Log.d("BankCard", "onTransactionResult");
                        // Only QPBOC_ARQC, APPROVED and TERMINATED are handled. Every other result
                        // code is ignored without any response.
                        switch (nResultCode) {
                            // A qPBOC card that asks to go online is reported here with card_tag
                            // 4, in the same JSON shape as the magnetic (1) and contact (2) paths.
                            case PBOCTransactionResult.QPBOC_ARQC: {
                                OutputQPBOCResult qpbocResult = new OutputQPBOCResult(data);
                                qpbocResult.get55Field();
                                qpbocResult.getPAN();
                                BankCardManager.pan = qpbocResult.getPAN();
                                String track2 = qpbocResult.getTrack();
                                BCDHelper.StrToBCD(track2, track2.length());
                                qpbocResult.getExpiredDate();
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("status", "00");
                                    json.put("card_tag", 4);
                                    json.put("PAN", qpbocResult.getPAN());
                                    json.put("card_seq_No", qpbocResult.getCardSN());
                                    json.put("field_data", filterEmvTags(qpbocResult.get55Field()));
                                    json.put("track2", encryptTrackData(tradeNumber, qpbocResult.getTrack()));
                                    json.put("track3_data", "");
                                    json.put("expired_date", reorderExpiredDate(qpbocResult.getExpiredDate()));
                                    json.put("data", "");

                                    if (listener != null) {
                                        listener.onResponse(8803, json.toString());
                                        BeeperHelper.beepDefault();
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            // Logs tags 9F5D and 9F79 when they are present, keeps the script
                            // result, and answers a pending second authorisation with status "00".
                            case PBOCTransactionResult.APPROVED: {
                                try {
                                    byte[] data_9F5D = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f5d);
                                    if (data_9F5D != null) {
                                        Log.d("BankCard", "data1 = " + BCDHelper.hex2DebugHexString(data_9F5D, data_9F5D.length));
                                    }
                                    byte[] data_9F79 = ServiceManager.getInstence().getPboc().getEmvTlvData(0x9f79);
                                    if (data_9F79 != null) {
                                        Log.d("BankCard", "data2 = " + BCDHelper.hex2DebugHexString(data_9F79, data_9F79.length));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Log.d("BankCard", "IC Card transaction success");
                                try {
                                    scriptResult = ServiceManager.getInstence().getPboc().getScriptResult();
                                    Log.d("BankCard", "secondAuthData: " + scriptResult);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("status", "00");
                                    jsonObject.put("auth_result", 0x01);
                                    jsonObject.put("script_status", 2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Clearing the flag before the listener call keeps a later result
                                // from being delivered twice.
                                if (secondAuthPending) {
                                    secondAuthPending = false;
                                    secondAuthListener.OnSecondAuthRespone(jsonObject.toString());
                                }
                                break;
                            }
                            // Same reply shape as APPROVED, but with status "01".
                            case PBOCTransactionResult.TERMINATED: {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("status", "01");
                                    jsonObject.put("auth_result", 0x01);
                                    jsonObject.put("script_status", 2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (secondAuthPending) {
                                    secondAuthPending = false;
                                    secondAuthListener.OnSecondAuthRespone(jsonObject.toString());
                                }
                                break;
                            }
                        }
                    }

                    // The kernel may call these, and they take no action here.
                    @Override
                    public void onRequestAmount() {
                    }

                    @Override
                    public void onReadECBalance(Intent data) {

                    }

                    @Override
                    public void onReadCardOfflineRecord(Intent data) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // invalid input data
            listener.onResponse(8803, JsonHelper.getJson("07", "param error"));
        }
    }

    /**
     * Converts yuan to fen by multiplying by 100 and truncating. For 12.34 the result is 1234. For
     * 0.005 it is 0, because the fractional fen is dropped instead of rounded. Amounts above about
     * 21474836.47 yuan saturate at Integer.MAX_VALUE, because a double cast to int clamps at that
     * value.
     */
    private static int yuanToFen(double amount) {
        // valueOf goes through Double.toString, so 12.34 stays exactly 12.34. new
        // BigDecimal(12.34) would give 12.3399... and truncate to 1233.
        BigDecimal money = BigDecimal.valueOf(amount);
        money = money.multiply(new BigDecimal(100));
        String str = money.toString();
        double value = Double.parseDouble(str);
        return (int) value;
    }

    /**
     * True only for a non-empty service code whose first digit is '2' or '6', for example "201" or
     * "620". Null or empty gives false.
     */
    private static boolean isDowngradeServiceCode(String serviceCode) {
        boolean ret = false;
        if (!TextUtils.isEmpty(serviceCode) && (serviceCode.startsWith("2") || serviceCode.startsWith("6"))) {
            ret = true;
        }
        return ret;
    }

    /**
     * Builds one plaintext from four parts: the trade number left-padded with zeros to 24
     * characters, an 8-byte random value, the short serial number left-padded to 40 characters,
     * and the track with '=' replaced by 'D'. It pads the result with 'F' to a multiple of 16
     * characters, encrypts it with mode 2 under slot workKeyIndex + 1, and returns the lowercase
     * result.
     */
    private static String encryptTrackData(String tradeNumber, String track) {

        String result = "";

        StringBuilder builder = new StringBuilder();
        // order id
        if (tradeNumber.length() < 24) {
            for (int i = 0; i < 24 - tradeNumber.length(); i++) {
                builder.append("0");
            }
        }
        builder.append(tradeNumber);
        tradeNumber = builder.toString();

        // random
        String random = "";
        try {
            // loadKeyByNum treats size * 2 characters as a valid random, so 8 bytes normally adds
            // 16 characters. If the pinpad throws, the random stays empty and the plaintext is
            // that much shorter.
            random = ServiceManager.getInstence().getPinpad().getRandom(8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 40位设备序列号
        String serialNumber = DeviceInfoHelper.getShortSerialNumber();
        builder = new StringBuilder();
        // As with the trade number, the serial number is only ever padded on the left and never
        // cut.
        if (serialNumber.length() < 40) {
            for (int i = 0; i < 40 - serialNumber.length(); i++) {
                builder.append("0");
            }
        }
        builder.append(serialNumber);
        serialNumber = builder.toString();

        // track
        String replaceTrack = track.replaceAll("=", "D");
        BCDHelper.stringToBcd(replaceTrack, replaceTrack.length());

        builder = new StringBuilder();
        builder.append(tradeNumber);
        builder.append(random);
        builder.append(serialNumber);
        builder.append(replaceTrack);

        String temp = builder.toString();

        // 补 F 到 16 的整数倍
        if (temp.length() % 16 != 0) {
            // builder still holds the same text as temp, so these 'F's are appended after it. A
            // length of 100 has a remainder of 4, so 12 'F's are added for a total of 112.
            int padding = temp.length() % 16;
            for (int i = 0; i < 16 - padding; i++) {
                builder.append("F");
            }
        }

        try {
            result = ServiceManager.getInstence().getPinpad().encryptDataNew(workKeyIndex + 1, 2, builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If encryption throws, result is still "" and an empty string is returned.
        return result.toLowerCase();
    }

    /**
     * Needs at least four characters: it emits characters 2, 3, 0 and 1 and drops the rest, so
     * "2512" becomes "1225". A shorter or null input throws an exception.
     */
    private static String reorderExpiredDate(String source) {
        StringBuilder builder = new StringBuilder();
        char[] temp = source.toCharArray();
        builder.append(temp[2]);
        builder.append(temp[3]);
        builder.append(temp[0]);
        builder.append(temp[1]);
        return builder.toString();
    }

    // 按样例数据中的标签顺序，从 source 中挑出对应的 TLV
    static String filterEmvTags(String source) {

        // Sample TLV data whose values are never used. Only the order of its tags matters to the
        // filter below.
        String TAGS = "82027c008408a000000333010101950580000460009a031707279c01005f2a0201569f02060000000020009f03060000000000009f090200209f1013072a0103a0a000010a010000000000aa7aac459f1a0201569f2608e1f752b2a15e28219f2701809f3303e048009f34030203009f360200b79f3704c293a2b49f4104018527299f6310303130343538303000000000000060009f3501229f1e081122334455667788";

        List<TlvItem> tagList = new ArrayList<>();
        // The sample is upper-cased before parsing, and the later tag match uses a case-sensitive
        // equals. A source whose tag hex is lower-case therefore matches nothing.
        tagList = parseTlv(TAGS.toUpperCase());

        ArrayList<String> tagNames = new ArrayList<>();

        for (TlvItem tlvItem : tagList) {
            tagNames.add(tlvItem.getTag());
            Log.d("BankCard", "TLV_TAG:" + tlvItem.getTag() + " ");
        }

        tagList = parseTlv(source);

        String temp = "";
        // The output follows the order of the sample tags, not the order of the source. Source
        // tags missing from the sample are dropped, sample tags missing from the source add
        // nothing, and a tag repeated in the source is appended every time it appears.
        for (String tagName : tagNames) {
            for (TlvItem tlvItem : tagList) {
                if (tlvItem.getTag().equals(tagName)) {
                    // Each kept item is written back as its tag, then its length string exactly as
                    // parsed, then its value.
                    temp += "" + tlvItem.getTag() + "" + tlvItem.getLength() + "" + tlvItem.getValue() + "";
                }
            }
        }

        // Lower-cased to match the case of the other hex fields sent in the card data.
        return temp.toLowerCase();
    }

    /**
     * Splits a hex string into TLV items. A tag is one byte, or two bytes when the low five bits
     * of the first byte are all set: 9F gives 0x1F, so "9F02" is one tag, while 82 gives 0x02 and
     * stays one byte. A first length byte above 0x80 means the low bits count the length bytes
     * that follow, so "81" is followed by one length byte.
     */
    static List<TlvItem> parseTlv(String tlv) {
        // Null or odd-length input is refused at once. An empty string passes this check and
        // yields an empty list.
        if (tlv == null || tlv.length() % 2 != 0)
            throw new RuntimeException("Invalid tlv, null or odd length");

        List<TlvItem> fields = new ArrayList<>();

        try {
            int i = 0;
            while (i < tlv.length()) {
                String tag = tlv.substring(i, i += 2);
                if ((Integer.parseInt(tag, 16) & 0x1f) == 0x1f) {
                    tag += tlv.substring(i, i += 2);
                }

                String length = tlv.substring(i, i += 2);
                int lengthOfValue = Integer.parseInt(length, 16);
                if (lengthOfValue > 128) {
                    int size = lengthOfValue - 128;
                    length = tlv.substring(i, i += size * 2);
                    lengthOfValue = Integer.parseInt(length, 16);
                }
                // A length that runs past the end of the string throws IndexOutOfBoundsException,
                // which is rethrown below as a RuntimeException. Callers therefore get only
                // RuntimeException from malformed input.
                String value = tlv.substring(i, i += (lengthOfValue * 2));

                fields.add(new TlvItem(tag, length, value));
            }
        } catch (NumberFormatException e) {
            throw new RuntimeException("Error parsing number", e);
        } catch (IndexOutOfBoundsException e) {
            throw new RuntimeException("Error processing field", e);
        }

        return fields;
    }

    /**
     * Simple TLV representation
     */
    static class TlvItem {
        /**
         * All three fields are hex text. For a long-form length, length holds only the bytes that
         * come after the length-count byte.
         */
        String tag, value, length;

        public TlvItem(String tag, String length, String value) {
            this.tag = tag;
            this.length = length;
            this.value = value;
        }

        public String getTag() {
            return tag;
        }

        public String getLength() { return length; }

        public String getValue() {
            return value;
        }
    }

    /**
     * Passes the last six PAN digits and a prefixed serial number to the pinpad, then hex-encodes
     * the code it returns. For example, a PAN ending in "123456" sends "123456". terminalSn is
     * used when it is non-empty; otherwise the device serial number is used.
     */
    public static String getEncryptedSn(String terminalSn) {
        JSONObject json = new JSONObject();
        String result = null;

        try {
            Log.i("BankCard", "getEncryptedSn: pan = " + DoCardInfoHelper.formatCardNum(pan, true));
            String cardNumber = pan.substring(pan.length() - 6, pan.length());
            String serialNumber = "";
            String prefixedSn = "";
            if (!TextUtils.isEmpty(terminalSn)) {
                serialNumber = terminalSn;
            }
            else {
                serialNumber = DeviceInfoHelper.getSerialNumber();
            }
            prefixedSn = DeviceInfoHelper.withPrefix(serialNumber);
            result = ServiceManager.getInstence().getPinpad().getEncryptedUniqueCode(prefixedSn, cardNumber);
            // A null code from the pinpad gives "01" with a null encrypted_sn. device_type is
            // always "04".
            String retCode = result != null ? "00" : "01";
            result = result != null ? stringToHex(result) : null;
            JsonHelper.put(json, "status", retCode);
            JsonHelper.put(json, "encrypted_sn", result);
            JsonHelper.put(json, "device_type", "04");
            JsonHelper.put(json, "terminal_sn", prefixedSn);

        } catch (Exception e) {
            e.printStackTrace();
            JsonHelper.put(json, "status", "01");
        }

        return json.toString();
    }

    /**
     * 字符串转换为全字节
     */
    private static String stringToHex(String str){
        if(str == null || str.length() <= 0)
            return null;
        StringBuilder sb = new StringBuilder();
        // Each byte of the string in the platform default charset becomes two uppercase hex
        // digits, so "A1" becomes "4131". Null or empty input returns null.
        byte data[] = str.getBytes();
        for(int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString().trim();
    }

    /**
     * submit online result
     * @param cardTag card type: 1 - Magnetic card; 2 - IC card
     * @param authResult  online auth result
     * @param authData  auth data ------> {"authCode","ICData","responseCode"}
     */
    public static void submitOnlineResult(int cardTag, int authResult, String authData, final SecondAuthListener listener) {
        // Armed before the kernel is called so that the result callback can answer. If parsing
        // authData throws, the flag stays set but the kernel never receives a result.
        secondAuthPending = true;
        if (listener != null) {
            secondAuthListener = listener;
        }

        try {
            InputPBOCOnlineData input = new InputPBOCOnlineData();
            // Null or empty authData sends empty auth code, IC data and response code to the
            // kernel.
            if (authData == null || authData.equals("")) {
                input.setAuthCode("");
                input.setICData("");
                input.setResponseCode("");
            } else {
                // authData must contain authCode, ICData and responseCode. A missing key makes
                // getString throw, the exception is caught, and inputOnlineProcessResult is never
                // called.
                JSONObject json = new JSONObject(authData);
                //授权码
                input.setAuthCode(json.getString("authCode"));
                //ic卡55域
                input.setICData(json.getString("ICData"));
                //响应码
                input.setResponseCode(json.getString("responseCode"));
            }
            Intent data = input.getIntent();
            // The kernel's final decision arrives later through onTransactionResult and is then
            // passed to the SecondAuthListener.
            ServiceManager.getInstence().getPboc().inputOnlineProcessResult(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called at most once per submitOnlineResult, from the kernel's result callback, with status
     * "00" on APPROVED and "01" on TERMINATED.
     */
    public interface SecondAuthListener {
        /***
         *
         * @param secondAuthData
         * @brief json format
         * {"status": "00",
         *  "auth_result": 1,
         *  "script_status": 2}
         */
        public void OnSecondAuthRespone(String secondAuthData);
    }

    /**
     * stop the card reader
     */
    public static String stopTransaction() {

        JSONObject json = new JSONObject();
        try {
            // Any exception from stopTransfer gives status "01".
            ServiceManager.getInstence().getPboc().stopTransfer();
            json.put("status", "00");
        } catch (Exception e) {
            JsonHelper.put(json, "status", "01");
        }
        return json.toString();
    }

    /**
     *
     * @param macMode mac 模式
     * @param macData mac 计算数据
     * @brief mac 计算
     */
    public static String calculateMac(int macMode, String macData) {

        // Empty data, or data of 2048 characters or more, is rejected with "07" before any pinpad
        // call.
        if (TextUtils.isEmpty(macData) || macData.length() >= 2048) {
            return JsonHelper.getJson("07");
        }

        String mac = null;
        try {
            Log.i("BankCard", "calculateMac: macMode="+macMode);
            // Modes 0 and 1 only log and leave mac null, so the reply is "01". Mode 2 passes 3 to
            // calcMACNew, mode 4 passes 0, and every other value passes 2. All of them use
            // macKeyIndex directly, because it is already 1-based.
            switch (macMode) {
                case 0:
                    Log.wtf("BankCard", "not supported yet");
                    break;
                case 1:
                    Log.wtf("BankCard", "not supported yet");
                    break;
                case 2:
                    mac = ServiceManager.getInstence().getPinpad().calcMACNew(macKeyIndex, macData, 3);
                    break;
                case 4:
                    mac = ServiceManager.getInstence().getPinpad().calcMACNew(macKeyIndex, macData, 0);
                    break;
                default:
                    mac = ServiceManager.getInstence().getPinpad().calcMACNew(macKeyIndex, macData, 2);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        JsonHelper.put(json, "status", mac != null ? "00" : "01");
        JsonHelper.put(json, "MAC", mac);
        return json.toString();
    }

    /**
     *
     * @param pin   用户输入的PIN码
     * @param pan_pin 卡号，可以传全部PAN，内部截取12位
     */
    public static String encryptPin(String pin, String pan_pin) {
        // XORs an 8-byte PAN block with an 8-byte PIN block and encrypts the result in hex with
        // mode 1 under slot workKeyIndex + 1. buildPinFieldBlock is called outside the try, so a
        // PIN of one to five characters throws from this method.
        JSONObject json = new JSONObject();

        // A PAN of 12 characters is still accepted; buildPanBlock then uses 11 digits and pads
        // them on the left with '0'.
        if (pan_pin.length() < 12) {
            JsonHelper.put(json, "status", "01");
            JsonHelper.put(json, "en_pin", "");
            JsonHelper.put(json, "resp_code", 1);   // pan shorter than 12 digits
        } else {
            byte[] panField = buildPanBlock(pan_pin);
            byte[] pinField = buildPinFieldBlock(pin);

            // Worked example with PAN "4000001234567899" and PIN "123456": the PAN block is 00 00
            // 00 01 23 45 67 89, the PIN block is 06 12 34 56 FF FF FF FF, and the XOR is 06 12 34
            // 57 DC BA 98 76.
            byte[] xor = new byte[8];
            for (int i = 0; i < 8; i++) {
                xor[i] = (byte) (panField[i] ^ pinField[i]);
            }

            String input = TypeConvert.bytesToHexString(xor);

            // If the pinpad call throws, nothing is put into the reply and the method returns an
            // empty JSON object.
            try {
                String encryptedKey = ServiceManager.getInstence().getPinpad().encryptDataNew(workKeyIndex + 1, 1, input);
                Log.d("BankCard", "The result of Encrypted Key is " + encryptedKey);

                if (encryptedKey != null) {
                    json.put("status", "00");
                    json.put("en_pin", encryptedKey);
                    json.put("resp_code", 0);       // 0 means the result is successful
                } else {
                    json.put("status", "01");
                    json.put("en_pin", "");
                    json.put("resp_code", 1);
                }
            } catch (Exception e) {
                Log.e("BankCard", "The Encrypted Key Error!");
                e.printStackTrace();
            }
        }

        return json.toString();
    }

    // 将 pan 转换为 8 byte 数据块
    static byte[] buildPanBlock(String panData) {
        // 移除校验码
        int panLength = panData.length();

        // Takes the 12 digits that come before the last character. For "4000001234567899" (16
        // characters) the start is 3, so it takes "000123456789", and the block becomes 00 00 00
        // 01 23 45 67 89.
        int startIndex = panLength < 13 ? 0 : panLength - 13;
        byte[] temp = panData.substring(startIndex, panLength - 1).getBytes();
        byte[] panValue = new byte[12];

        for (int i = 0; i < 12; i++) {
            // Fewer than 12 digits are left-padded with ASCII '0'. For example, 11 digits receive
            // one leading '0'.
            panValue[i] = i < 12 - temp.length ? (byte) '0' : temp[i - 12 + temp.length];
        }

        byte[] result = new byte[8];
        result[0] = 0x00;
        result[1] = 0x00;
        result[2] = hexPairToByte(panValue[0], panValue[1]);
        result[3] = hexPairToByte(panValue[2], panValue[3]);
        result[4] = hexPairToByte(panValue[4], panValue[5]);
        result[5] = hexPairToByte(panValue[6], panValue[7]);
        result[6] = hexPairToByte(panValue[8], panValue[9]);
        result[7] = hexPairToByte(panValue[10], panValue[11]);

        return result;
    }

    // 双字节转换为单字节数据 v0v1
    private static byte hexPairToByte(byte v0, byte v1) {
        // Reads each ASCII byte as a single hex digit, so '1' and '2' give 0x10 ^ 0x02 = 0x12. A
        // character that is not a hex digit makes Byte.decode throw NumberFormatException.
        byte b0 = (byte) (Byte.decode("0x" + new String(new byte[]{v0})) << 4);
        byte b1 = Byte.decode("0x" + new String(new byte[]{v1}));
        return (byte) (b0 ^ b1);
    }

    static byte[] buildPinFieldBlock(String pinData) {
        byte[] result = new byte[8];

        // An empty PIN gives 00 followed by seven FF bytes. Any other PIN gets a fixed length byte
        // of 06, and only its first six characters are packed into bytes 1 to 3. Characters after
        // the sixth are ignored, and fewer than six throws ArrayIndexOutOfBoundsException.
        if (pinData.equals("")) {
            result[0] = 0x00;
            result[1] = (byte) 0xff;
            result[2] = (byte) 0xff;
            result[3] = (byte) 0xff;
            result[4] = (byte) 0xff;
            result[5] = (byte) 0xff;
            result[6] = (byte) 0xff;
            result[7] = (byte) 0xff;
        } else {
            byte[] pinBytes = pinData.getBytes();
            result[0] = 0x06;
            result[1] = hexPairToByte(pinBytes[0], pinBytes[1]);
            result[2] = hexPairToByte(pinBytes[2], pinBytes[3]);
            result[3] = hexPairToByte(pinBytes[4], pinBytes[5]);
            result[4] = (byte) 0xff;
            result[5] = (byte) 0xff;
            result[6] = (byte) 0xff;
            result[7] = (byte) 0xff;
        }

        return result;
    }


    /**
     * @param mode      op type: 1: delete, 2: update rid
     * @param capkData  capk data
     */
    public static String manageCapk(int mode, String capkData) {
        JSONObject json = new JSONObject();
        boolean result = false;
        try {

            // Mode 1 deletes all CAPKs and counts as success unless an exception occurs. Mode 2
            // passes capkData to updateRID at index 0. Any other mode gives "01".
            switch (mode) {
                case 1: // delete capk
                    ServiceManager.getInstence().getPboc().DelCapk();
                    result = true;
                    break;
                case 2: // set new rid
                    result = ServiceManager.getInstence().getPboc().updateRID(0, capkData);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonHelper.put(json, "status", result ? "00" : "01");
        return json.toString();
    }

    public static String processKey(String key) {
        boolean result;
        try {
            // Success depends only on loadSnKey's return value, and an exception counts as
            // failure.
            result = ServiceManager.getInstence().getPinpad().loadSnKey(key);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        JsonHelper.put(json, "status", result ? "00" : "01");
        return json.toString();
    }

    public static String loadKeyByNum(int size) {

        String result;
        JSONObject json = new JSONObject();
        try {
            // Asks the pinpad for size random bytes as a hex string.
            result = ServiceManager.getInstence().getPinpad().getRandom(size);
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }

        // The result is accepted only when it is exactly size * 2 characters, so size 8 needs 16
        // characters. Any other length, an empty result or an exception gives "01" with random set
        // to null.
        if (TextUtils.isEmpty(result) || result.length() != (size * 2)) {
            JsonHelper.put(json, "status", "01");
            JsonHelper.put(json, "random", null);
        } else {
            JsonHelper.put(json, "status", "00");
            JsonHelper.put(json, "random", result);
        }

        return json.toString();
    }
}
