package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();// 底层接口对象
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    /**
     * 导入主密钥
     */
    private boolean loadTlk(int type, String key) {
        LogUtil.i(getClass(), "loadTlk");
        int i_keyIndex = 0;
        if (key == null) {
            return false;
        }
        validateNull(key, "key");
        byte[] mkKData = BCDHelper.stringToBcd(key, key.length());
        LogUtil.i(getClass(), "AIDLtlk索引为:" + type);
        int retValue = spdev.PedWriteTMK(mkKData, 61, mkKData.length);
        if (retValue != 0) {
            LogUtil.i(getClass(), "载入主密钥失败 " + retValue);
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }
        KeyTools.SaveKey(type, 1, key);
        try {
            mPosSecManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * 导入SM4主密钥
     */
    private boolean loadTlkSM4(int type, String key) {
        LogUtil.i(getClass(), "loadTlkSM4");
        int i_keyIndex = 0;
        if (key == null) {
            return false;
        }
        validateNull(key, "key");
        byte[] mkKData = BCDHelper.stringToBcd(key, key.length());
        LogUtil.i(getClass(), "AIDLtlk索引为:" + type);
        int retValue = spdev.PedWriteTMKSM4(mkKData, 61, mkKData.length);
        if (retValue != 0) {
            LogUtil.i(getClass(), "载入主密钥失败 " + retValue);
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }
        KeyTools.SaveKey(type, 1, key);
        try {
            mPosSecManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * 导入序列号密钥
     */
    private boolean loadSnk() {
        LogUtil.i(getClass(), "loadSnk");
        String snkStr = KeyTools.GetKeyString(1, 16);
        validateNull(snkStr, "key");

        byte[] data = BCDHelper.stringToBcd(snkStr, snkStr.length());
        if (LoadKeySM4(0, 0, 6, 64, data.length, data, 0, new byte[5])) {
            LogUtil.e(getClass(), "序列号密钥载入成功！");
            try {
                validateSdkVersion("2.1.26_20170608");
                mPosSecManager.PedSetWriteKeyResult(1, 0);
            } catch (Exception e) {

            }
            return true;
        } else {
            LogUtil.e(getClass(), "序列号密钥载入失败！");
            return false;
        }
    }

    @JavascriptInterface
    public String encryptDataByArea(int area, int keyType, int keyIndex, String data) throws Exception {
        if (area == 0) {
            return encryptDataNew(keyType, keyIndex, data);
        }
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(keyType, "mkid", 1);
        validateMaxNumber(keyType, "mkid", 1000);
        if (!OwnerPermission(area, keyType, keyIndex)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));

        }

        byte[] encrypt = new byte[data.length() / 2 + (data.length()) % 2];

        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

        LogUtil.i(getClass(), "bcdData[" + bcdData.length + "]");
        byte[] temp = new byte[bcdData.length];
        switch (keyIndex) {
            case 1:
                if (!LoadTpkOfArea(area, keyType)) {
                    return null;
                }
                spdev.PedDes(63, bcdData.length, bcdData, temp, 1);// 1为加密
                break;
            case 2:
                if (!LoadTekOfArea(area, keyType)) {
                    return null;
                }
                spdev.PedDes(63, bcdData.length, bcdData, temp, 1);// 1为加密
                break;
            case 3:
                if (!LoadTakOfArea(area, keyType)) {
                    return null;
                }
                spdev.PedDes(63, bcdData.length, bcdData, temp, 1);// 1为加密
                break;

            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType不存在","KeyType does not exist"));
        }

        LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(temp, temp.length));
        return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    @JavascriptInterface
    public String encryptDataSM4ByArea(int area, int keyType, int keyIndex, String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(keyType, "mkid", 1);
        validateMaxNumber(keyType, "mkid", 1000);
        if (!OwnerPermission(area, keyType, keyIndex)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        byte[] encrypt = new byte[data.length() / 2 + (data.length()) % 2];

        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

        LogUtil.i(getClass(), "bcdData[" + bcdData.length + "]");
        byte[] temp = new byte[bcdData.length];
        switch (keyIndex) {
            case 1:
                if (!LoadTpkSM4OfArea(area, keyType)) {
                    throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入tpk失败", "Load TPK failure"));
                }
                spdev.PedDes(63, bcdData.length, bcdData, temp, 1);// 1为加密
                break;
            case 2:
                if (!LoadTekSM4OfArea(area, keyType)) {
                    throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入tek失败", "Failed to load tek"));
                }
                spdev.PedDes(63, bcdData.length, bcdData, temp, 1);// 1为加密
                break;
            case 3:
                if (!LoadTakSM4OfArea(area, keyType)) {
                    throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入tak失败", "Failed to load tak"));
                }
                spdev.PedDes(63, bcdData.length, bcdData, temp, 1);// 1为加密
                break;
            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType不存在","KeyType does not exist"));
        }

        LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(temp, temp.length));
        return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    @JavascriptInterface
    public String decryptDataByArea(int area, int keyType, int keyIndex, String data) throws Exception {
        if (area == 0) {
            return decryptDataNew(keyType, keyIndex, data);
        }
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(keyType, "mkid", 1);
        validateMaxNumber(keyType, "mkid", 1000);
        if (!OwnerPermission(area, keyType, keyIndex)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        byte[] decrypt = new byte[data.length() / 2 + (data.length()) % 2];
        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.i(getClass(),
                "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        byte[] temp = new byte[bcdData.length];
        switch (keyIndex) {
            case 1:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PIN_KEY不能用于解密","KeyType.PIN_KEY cannot be used for decryption"));
            case 2:
                if (!LoadTekOfArea(area, keyType)) {
                    return null;
                }
                spdev.PedDes(63, bcdData.length, bcdData, temp, 0);// 0解密
                break;

            case 3:
                if (!LoadTakOfArea(area, keyType)) {
                    return null;
                }
                spdev.PedDes(63, bcdData.length, bcdData, temp, 0);// 0解密
                break;
            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType不存在","KeyType does not exist"));
        }

        LogUtil.i(getClass(), "解密后的数据长度:" + temp.length);
        return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    @JavascriptInterface
    public String decryptDataSM4ByArea(int area, int keyType, int keyIndex, String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(keyType, "mkid", 1);
        validateMaxNumber(keyType, "mkid", 1000);
        if (!OwnerPermission(area, keyType, keyIndex)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        byte[] decrypt = new byte[data.length() / 2 + (data.length()) % 2];
        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.i(getClass(),
                "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        byte[] temp = new byte[bcdData.length];
        switch (keyIndex) {
            case 1:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PIN_KEY不能用于解密","KeyType.PIN_KEY cannot be used for decryption"));
            case 2:
                if (!LoadTekSM4OfArea(area, keyType)) {
                    throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入tek失败", "Failed to load tek"));
                }
                spdev.PedDes(63, bcdData.length, bcdData, temp, 0);// 0解密
                break;

            case 3:
                if (!LoadTakSM4OfArea(area, keyType)) {
                    throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入tak失败", "Failed to load tak"));
                }
                spdev.PedDes(63, bcdData.length, bcdData, temp, 0);// 0解密
                break;
            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType不存在","KeyType does not exist"));
        }

        LogUtil.i(getClass(), "解密后的数据长度:" + temp.length);
        return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    @JavascriptInterface
    public String calcMACByArea(int area, int keyType, String data, int mode) throws Exception {
        if (area == 0) {
            return calcMACNew(keyType, data, mode);
        }
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(keyType, "mkid", 1);
        validateMaxNumber(keyType, "mkid", 1000);
        if (mode!=0&&mode!=1&&mode!=2&&mode!=3) {
            LogUtil.e(getClass(), new Exception("MAC加密模式错误"));
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("MAC加密模式错误","MAC encryption mode error"));
        }
        if (!OwnerPermission(area, keyType, 4)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        if (!LoadTakOfArea(area, keyType)) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入TAK失败","Failed to load TAK"));
        }
        if (mode == 3) {
            try {
                byte[] mac = mac(data, 63);
                return BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        byte[] mac = new byte[16];
        byte[] mackdata = new byte[8];
        byte[] temp = new byte[data.length() / 2 + (data.length()) % 2];

        temp = data.toString().getBytes();
        temp = BCDASCII.fromASCIIToBCD(temp, 0, temp.length, false);
        spdev.PedGetMac(62, temp.length, temp, mac, mode);
        System.arraycopy(mac, 0, mackdata, 0, 8);
        LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mackdata, mackdata.length));
        return BCDHelper.bcdToString(mackdata, 0, mackdata.length);
    }

    @JavascriptInterface
    public String calcMACSM4ByArea(int area, int keyType, String data, int mode) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(keyType, "mkid", 1);
        validateMaxNumber(keyType, "mkid", 1000);
        if (mode!=0&&mode!=1&&mode!=2&&mode!=3) {
            LogUtil.e(getClass(), new Exception("MAC加密模式错误"));
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("MAC加密模式错误", "MAC encryption mode error"));
        }
        if (!OwnerPermission(area, keyType, 4)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        if (!LoadTakSM4OfArea(area, keyType)) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入TAK失败", "Failed to load TAK"));
        }
        if (mode == 3) {
            try {
                byte[] mac = macSM4(data, 63);
                return BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        byte[] mac = new byte[16];
        byte[] mackdata = new byte[8];
        byte[] temp = new byte[data.length() / 2 + (data.length()) % 2];

        temp = data.toString().getBytes();
        temp = BCDASCII.fromASCIIToBCD(temp, 0, temp.length, false);
        spdev.PedGetMac(62, temp.length, temp, mac, mode);
        System.arraycopy(mac, 0, mackdata, 0, 8);
        LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mackdata, mackdata.length));
        return BCDHelper.bcdToString(mackdata, 0, mackdata.length);
    }
}
