package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

    private SpFunctions spdev = new SpFunctions();

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    private static final int keyTypes[];

    /**
     * Loads an SM4 PIN key given as a hex string, with an optional hex check value.
     */
    @JavascriptInterface
    public boolean loadPinKeySM4New(int area, String keyValue, String checkValue) throws Exception{
        LogUtil.i(getClass(), "loadPinKey");
        validateW9110();
        validateNull(keyValue, "keyValue");
        if(keyValue.length() % 2 > 0) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue\u4e0d\u80fd\u88ab2\u6574\u9664", "KeyValue cannot be divisible by 2"));
        }
        if(checkValue != null) {
            return  loadPinKeyBytesSM4New(area, BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(checkValue, checkValue.length()));
        }
        return loadPinKeyBytesSM4New(area,BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }



    @JavascriptInterface
    public boolean loadTDKeySM4New(int area, String keyValue, String checkValue) throws Exception{
        LogUtil.i(getClass(), "loadEncKey");
        validateW9110();
        validateNull(keyValue, "keyValue");
        if(keyValue.length() % 2 > 0) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue\u4e0d\u80fd\u88ab2\u6574\u9664", "KeyValue cannot be divisible by 2"));
        }
        if(checkValue != null) {
            return loadTDKeyBytesSM4New(area,BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(checkValue, checkValue.length()));
        }
        return loadTDKeyBytesSM4New(area, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }


    @JavascriptInterface
    public boolean loadMacKeyBytesSM4New(int area, byte[] keyBytes, byte[] check) {
        LogUtil.i(getClass(), "loadMacKeyBytes");
        validateW9110();
        validateNull(keyBytes, "keyValue");
        int iRet = -1;
        if(check != null) {
            byte[] bufchk = new byte[5];
            bufchk[0] = 0x04;
            System.arraycopy(check, 0, bufchk, 1, 4);
            LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyBytes, keyBytes.length));
            LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTAKSM4(area,getKeyIndex(4,area), keyBytes, keyBytes.length, bufchk);
        } else {
            LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyBytes, keyBytes.length));
            iRet = spdev.PedWriteTAKSM4(area,getKeyIndex(4,area), keyBytes, keyBytes.length, null);
        }
        LogUtil.i(getClass(), "loadWorkKey[iRet]:" + iRet);
        if(iRet != 0) {
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean loadPinKeyBytesSM4New(int area, byte[] keyBytes, byte[] check) {
        LogUtil.i(getClass(), "loadPinKeyBytes");
        validateW9110();
        validateNull(keyBytes, "keyValue");
        int iRet = -1;
        if(check != null) {
            byte[] bufchk = new byte[5];
            bufchk[0] = 0x04;
            System.arraycopy(check, 0, bufchk, 1, 4);
            LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyBytes, keyBytes.length));
            LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTPKSM4(area,getKeyIndex(3,area), keyBytes, keyBytes.length, bufchk);
        } else {
            LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyBytes, keyBytes.length));
            iRet = spdev.PedWriteTPKSM4(area,getKeyIndex(3,area), keyBytes, keyBytes.length, null);
        }
        LogUtil.i(getClass(), "loadPinKey[iRet]:" + iRet);
        if(iRet != 0) {
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean loadTDKeyBytesSM4New(int area, byte[] keyBytes, byte[] check) {
        LogUtil.i(getClass(), "loadTDKeyBytes");
        validateW9110();
        validateNull(keyBytes, "keyValue");
        int iRet = -1;
        if(check != null) {
            byte[] bufchk = new byte[5];
            bufchk[0] = 0x04;
            System.arraycopy(check, 0, bufchk, 1, 4);
            LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyBytes, keyBytes.length));
            LogUtil.i(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTRKSM4(area,getKeyIndex(6,area),keyBytes, keyBytes.length, bufchk);
        } else {
            LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyBytes, keyBytes.length));
            iRet = spdev.PedWriteTRKSM4(area,getKeyIndex(6,area),keyBytes, keyBytes.length, null);
        }
        LogUtil.i(getClass(), "loadTDKey[iRet]:" + iRet);
        if(iRet != 0) {
            return false;
        }
        return true;
    }


    /**
     * Encrypts hex data with a work key.
     * keyType: 1 - PIN key, 2 - data key, 3 - MAC key
     */
    @JavascriptInterface
    public String encryptDataNew(int area, int keyType,  String data) throws Exception{
        validateW9110();
        validateNull(data, "data");
        byte[] requestByte = new byte[data.length() / 2 + data.length() % 2];
        requestByte  =  BCDHelper.stringToBcd(data,data.length());
        LogUtil.i(getClass(), "bcdData[" + requestByte.length + "] :" + BCDHelper.hex2DebugHexString(requestByte, requestByte.length));

        byte[] bcdOut = new byte[requestByte.length];
        switch (keyType) {
            case 1 :
                spdev.PedDes(getKeyIndex(3,area)+1,requestByte.length,requestByte,bcdOut,1);
                break;
            case 2 :
                spdev.PedDes(getKeyIndex(6,area)+1,requestByte.length,requestByte,bcdOut,1);
                break;
            case 3:
                spdev.PedDes(getKeyIndex(4,area)+1,requestByte.length,requestByte,bcdOut,1);
                break;
            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType\u4e0d\u5b58\u5728", "KeyType does not exist"));
        }
        LogUtil.i(getClass(), "\u52a0\u5bc6\u540e\u7684\u6570\u636e:" + BCDHelper.hex2DebugHexString(bcdOut, bcdOut.length));
        return BCDHelper.bcdToString(bcdOut, 0, bcdOut.length);
    }

    /**
     * Decrypts hex data with a work key.
     * keyType: 1 - PIN key (not allowed), 2 - data key, 3 - MAC key
     */
    @JavascriptInterface
    public String decryptDataNew(int area, int keyType, String data) throws Exception{
        validateW9110();
        validateNull(data, "data");
        byte[] requestByte = new byte[data.length() / 2 + data.length() % 2];
        requestByte =  BCDHelper.stringToBcd(data,data.length());
        LogUtil.i(getClass(), "bcdData[" + requestByte.length + "] :" + BCDHelper.hex2DebugHexString(requestByte, requestByte.length));
        byte[] bcdOut = new byte[requestByte.length];

        switch (keyType) {
            case 1 :
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PIN_KEY\u4e0d\u80fd\u7528\u4e8e\u89e3\u5bc6", "KeyType.PIN_KEY cannot be used for decryption"));
            case 2 :
                spdev.PedDes(getKeyIndex(6,area)+1,requestByte.length,requestByte,bcdOut,0);
                break;
            case 3:
                spdev.PedDes(getKeyIndex(4,area)+1,requestByte.length,requestByte,bcdOut,0);
                break;
            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType\u4e0d\u5b58\u5728", "KeyType does not exist"));
        }

        LogUtil.i(getClass(), "\u89e3\u5bc6\u540e\u7684\u6570\u636e:" + new String(bcdOut));
        LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bcdOut, bcdOut.length));
        return BCDHelper.bcdToString(bcdOut, 0, bcdOut.length);
    }


    /**
     * Calculates a MAC over the data with the MAC key; mode is 0 to 3.
     */
    @JavascriptInterface
    public String calcMACNew(int area, String data,int mode) throws Exception{
        validateW9110();
        validateNull(data, "data");

        if(mode != 0 && mode != 1 && mode != 2 && mode != 3){
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("MAC\u52a0\u5bc6\u6a21\u5f0f\u9519\u8bef", "MAC encryption mode error"));
        }

        int iRet = -1;
        if(mode == 3) {
            // mode 3 goes through mac() instead of PedGetMac
            try {
                byte[] mac = mac(data,getKeyIndex(4,area)+1);
                return BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        byte[] bufchkMAC = new byte[16];
        byte[] bufchkMAC1 = new byte[8];
        byte[] ascIndata = new byte[data.length() / 2 + data.length() % 2];

        byte[] bufIn = data.toString().getBytes();
        byte[] bcdIn = BCDASCII.fromASCIIToBCD(bufIn, 0, bufIn.length, false);

        iRet = spdev.PedGetMac(getKeyIndex(4,area), bcdIn.length, bcdIn, bufchkMAC, mode);
        System.arraycopy(bufchkMAC, 0, bufchkMAC1, 0, 8);
        LogUtil.i(getClass(), "\u8ba1\u7b97MAC\u540e\u7684\u6570\u636e\uff1a" + BCDHelper.hex2DebugHexString(bufchkMAC1, bufchkMAC1.length));
        return BCDHelper.bcdToString(bufchkMAC1, 0, bufchkMAC1.length);
    }


    /**
     * Encrypts track data with the data key: '=' becomes 'D', the length is
     * prefixed and the result is padded with '0' to a multiple of 16.
     */
    @JavascriptInterface
    public String encryptMagTrackNew(int area, String track) {
        validateW9110();
        validateNull(track, "data");
        LogUtil.i(getClass(), "TrackValue = "+new String(track));
        SpFunctions service = new SpFunctions();

        String srcData = track;
        srcData = srcData.replace('=','D');
        LogUtil.i(getClass(), "\u7b49\u53f7\u66ff\u6362\u4e3aD\u4ee5\u540e\u7684\u6570\u636esrcData" + srcData);

        int len = srcData.length();
        if(len > 50){
            String plusLenStr = AppUtil.fillZeroLeft(len + "", 4);
            srcData = plusLenStr+srcData;
        } else {
            srcData = len+srcData;
        }
        LogUtil.i(getClass(), "len:"+len);
        LogUtil.i(getClass(), "\u52a0\u957f\u5ea6\u4ee5\u540e\u7684\u6570\u636esrcData" + srcData);
        String s = "0000000000000000";
        int srcData_len = srcData.length();
        if (srcData_len % 16 != 0) {
            int i = 16-srcData_len % 16;
            srcData = srcData + s.substring(0, i);
        }
        LogUtil.i(getClass(), "\u88650\u4ee5\u540e\u7684\u6570\u636esrcData" + srcData);
        byte[] bufIn=srcData.getBytes() ;
        byte[] bcdIn = new byte[bufIn.length / 2 + bufIn.length % 2];

        bcdIn =  BCDHelper.stringToBcd(srcData,srcData.length());
        LogUtil.i(getClass(), "bcdData[" + bcdIn.length + "] :" + BCDHelper.hex2DebugHexString(bcdIn, bcdIn.length));

        int len_bcdIn = bcdIn.length;

        byte[] bcdOut = new byte[bcdIn.length];

        service.PedDes(getKeyIndex(6,area), len_bcdIn, bcdIn, bcdOut, 1);
        LogUtil.i(getClass(), "\u78c1\u9053\u52a0\u5bc6\u540e\u7684\u6570\u636e:" + new String(bcdOut));
        LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bcdOut, bcdOut.length));
        return BCDHelper.bcdToString(bcdOut, 0, bcdOut.length);
    }


    /**
     * Starts online PIN entry; the result arrives through pinEventListener.
     * panBlock  card number used for the PIN block, may be null
     * allowedLength  allowed PIN lengths
     */
    @JavascriptInterface
    public void inputOnlinePinNew(int area, String panBlock, byte allowedLength[]) {

        LogUtil.i(getClass(), "\u8fdb\u5165inputOnlinePin");
        LogUtil.i(getClass(), "panBlock\u4e3a " + panBlock);
        validateW9110();
        String str = "";
        ListenerLock = false;
        isDukptKey = false;

        mPosSecManager.registerListener(pinEventListener);
        for (int i = 0; i < allowedLength.length; i++) {
            str += allowedLength[i] + "";
            if(i < allowedLength.length - 1) {
                str += ',';
            }
        }
        LogUtil.i(getClass(), "\u8bbe\u7f6e\u957f\u5ea6\u4e3a " + str);
        LogUtil.i(getClass(), "\u8bbe\u7f6e\u5361\u53f7\u4e3a " + mPosApp.mCurrTran.getCardNumber());
        if(panBlock == null){
            panBlock = "0000000000000000";
        } else if(panBlock.length() < 13) {
            String s = String.format(String.format("%%0%dd", 16 - panBlock.length()), 0);
            panBlock = s + panBlock;
        }

        // 12 digits left of the check digit
        panBlock= panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
        int j = 0;
        byte[] buf = new byte[24];
        int padNum = 16 - panBlock.length();
        for (j = 0; j < padNum; j++) {
            panBlock = "0" + panBlock;
        }
        System.arraycopy(panBlock.getBytes(), 0, buf, 0, 16);
        System.arraycopy(new byte[8], 0, buf, 16, 8);


        int keyIndex =getKeyIndex(3,area);
        LogUtil.i(getClass(), "pinkeyindex = "+keyIndex);
        int iRet = mPosSecManager.PedGetPinBlock(1, keyIndex,0,60000, buf, str);
        LogUtil.i(getClass(), "setPinLengthLimit iRet = "+iRet);
    }



    @JavascriptInterface
    public boolean loadSM4KeyWithoutEncrypt(int area, byte[] keyBytes){
        LogUtil.i(getClass(), "loadSM4KeyWithoutEncrypt");
        validateW9110();
        validateNull(keyBytes, "keyValue");

        int iRet = -1;

        // the key is in clear here, so only its length is logged
        LogUtil.i(getClass(), "loadSM4KeyWithoutEncrypt[bufIn]:" + keyBytes.length);
        iRet = spdev.PedWriteSM4(area,keyBytes, keyBytes.length);

        LogUtil.i(getClass(), "loadSM4KeyWithoutEncrypt[iRet]:" + iRet);
        if(iRet != 0) {
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public String encryptDataSM4(int area, String data){
        validateW9110();
        validateNull(data, "data");

        byte[] requestByte = new byte[data.length() / 2 + data.length() % 2];
        requestByte  =  BCDHelper.stringToBcd(data,data.length());
        LogUtil.i(getClass(), "bcdData[" + requestByte.length + "] :" + BCDHelper.hex2DebugHexString(requestByte, requestByte.length));

        byte[] bcdOut = new byte[requestByte.length];

        spdev.PedDes(area, requestByte.length, requestByte, bcdOut, 1);

        LogUtil.i(getClass(), "\u52a0\u5bc6\u540e\u7684\u6570\u636e:" + BCDHelper.hex2DebugHexString(bcdOut, bcdOut.length));
        return BCDHelper.bcdToString(bcdOut, 0, bcdOut.length);
    }

    @JavascriptInterface
    public String decryptDataSM4(int area, String data){

        validateW9110();
        validateNull(data, "data");

        byte[] requestByte = new byte[data.length() / 2 + data.length() % 2];
        requestByte =  BCDHelper.stringToBcd(data,data.length());
        LogUtil.i(getClass(), "bcdData[" + requestByte.length + "] :" + BCDHelper.hex2DebugHexString(requestByte, requestByte.length));
        byte[] bcdOut = new byte[requestByte.length];

        spdev.PedDes(area, requestByte.length, requestByte, bcdOut, 0);
        LogUtil.i(getClass(), "\u89e3\u5bc6\u540e\u7684\u6570\u636e:" + new String(bcdOut));
        LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bcdOut, bcdOut.length));

        return BCDHelper.bcdToString(bcdOut, 0, bcdOut.length);
    }



    private int getKeyIndex(int area, int keyType, int mkid) {
        LogUtil.i(getClass(), "getKeyIndex");
        int keyid = -1;
        validateInclude(keyType, "keyType", keyTypes);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        // key type 1 uses the area itself, the others get 1000 slots per area
        if( keyType == 1 ){
            keyid = area;
        }else{
            keyid = (area - 1) * 1000 + mkid;
        }
        LogUtil.i(getClass(), "keyid:" + keyid);
        return keyid;
    }


    @JavascriptInterface
    public boolean loadProtectKeyByArea(int area, String keyValue){
        LogUtil.i(getClass(), "loadProtectKeyByArea");
        if(area == 0) {
            return loadProtectKeyNew2(keyValue);
        }
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        return loadTlk(area, keyValue);
    }

    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area, String keyValue){
        LogUtil.i(getClass(), "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateEqual(keyValue.length(), "keyValue\u957f\u5ea6", 32);
        return loadTlkSM4(area, keyValue);
    }

}
