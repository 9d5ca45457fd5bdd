package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    /**
     * 加载TDK密钥(SM4) 区域 索引 密钥 密钥校验值
     *
     * @param area
     * @param mkid
     * @param key
     * @param checkValue
     * @return
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadTDKeySM4ByArea(int area, int mkid, String key,
                                      String checkValue) throws Exception {
        LogUtil.i(getClass(), "loadTDKeyByArea");
        validateNull(key, "keyValue");
        if (key.length() % 2 > 0) {
            throw new Exception(LanguageUtils.getInstanse()
                    .getLanguageString("keyValue长度不能被2整除",
                            "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        byte[] tmpkey = null;
        byte[] tmpCheckValue = null;

        // 先载入 母密钥（工作密钥的密钥）

        if (LoadTmkSM4OfArea(area, mkid)) {
            // TDK密钥

            if (checkValue != null) {
                tmpkey = BCDHelper
                        .stringToBcd(key, key.length());
                tmpCheckValue = BCDHelper.stringToBcd(checkValue,
                        checkValue.length());
                if (LoadKeySM4(2, 0x3e, 6, 0x3e,
                        tmpkey.length, tmpkey, 1, tmpCheckValue)) {
                    // 加载成功，保存密钥到文件里
                    addKeyOwner(area, mkid, 6,
                            GlobalTransData.getInstance().vData.appPackageName);
                    return KeyTools.SaveKey(
                            getKeyIndex(area, 6, mkid), 6, key);
                }
            } else {
                tmpkey = BCDHelper
                        .stringToBcd(key, key.length());
                if (LoadKeySM4(2, 0x3e, 6, 0x3e,
                        tmpkey.length, tmpkey, 0, new byte[]{0x00, 0x00, 0x00,
                                0x00, 0x00})) {
                    addKeyOwner(area, mkid, 6,
                            GlobalTransData.getInstance().vData.appPackageName);
                    return KeyTools.SaveKey(
                            getKeyIndex(area, 6, mkid), 6, key);
                }
            }
        }
        return false;

    }

    /**
     * 加载序列号密钥
     *
     * @param key
     * @return
     */
    public boolean loadSnKey(String key) {
        try {
            if (key != null && key.length() % 16 == 0) {
                byte[] tmpkey = BCDHelper
                        .stringToBcd(key, key.length());
                boolean ret = LoadKeySM4((byte) 0,
                        (byte) 0x00, (byte) 6, (byte) 64,
                        tmpkey.length, tmpkey, 0,
                        new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});

                if (ret) {
                    // 存入文件系统中
                    LogUtil.e(getClass(), "序列号密钥载入成功！");
                    // 设置序列号密钥下载结果，
                    try {
                        validateSdkVersion("2.1.26_20170608");
                        mPosSecManager.PedSetWriteKeyResult(1
                                , 0);
                    } catch (Exception e) {
                    }

                    KeyTools.SaveKey(1,
                            16, key);
                    return true;
                } else {
                    LogUtil.e(getClass(), "序列号密钥载入失败！");
                    return false;
                }
            } else {
                LogUtil.e(getClass(), "序列号密钥格式错误！");
                throw new Exception(LanguageUtils.getInstanse()
                        .getLanguageString("序列号密钥格式错误！",
                                "Key format error of serial number!"));
            }
        } catch (Throwable e) {
            throw rethrow$(e);
        }

    }


    /**
     * 对唯一标识加密
     *
     * @param sn
     * @param uniquecode
     * @return
     * @throws Exception
     */
    public String getEncryptedUniqueCode(String sn, String uniquecode)
            throws Exception {
        if (sn == null || uniquecode == null) {
            LogUtil.e(getClass(), "getEncryptedUniqueCode数据不对");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString(
                    "getEncryptedUniqueCode数据不对",
                    "getEncryptedUniqueCode data is not correct"));
        }

        if (!loadSnk()) {
            throw new Exception(LanguageUtils.getInstanse()
                    .getLanguageString("载入sn密钥出错", "Load the sn key error"));
        }
        String deviceSn = AppTools.getFixedDeviceSn(sn);
        try {
            byte[] bcDas = macSM4(
                    new StringBuilder(String.valueOf(deviceSn)).append(
                            uniquecode).toString());
            LogUtil.i(
                    getClass(),
                    new StringBuilder("计算MAC后的数据：").append(
                            BCDHelper.hex2DebugHexString(bcDas, bcDas.length))
                            .toString());
            return new String(bcDas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 使用sn密钥加密
     *
     * @param das
     * @return
     */
    public String encryptDataBySnKey(String das) {
        byte[] tmpkey = new byte[das.length() / 2 + das.length() % 2];
        byte[] bcdData = BCDHelper.stringToBcd(das, das.length());
        LogUtil.i(getClass(), new StringBuilder("bcdData[").append(
                bcdData.length).append("] :").append(
                BCDHelper.hex2DebugHexString(bcdData, bcdData.length))
                .toString());
        byte[] result = new byte[bcdData.length];
        int retry = spdev.PedDes((byte) 0x40, bcdData.length,
                bcdData, result, (byte) 0x01);
        LogUtil.i(getClass(),
                new StringBuilder("加密返回值为 ").append(retry).toString());

        return BCDHelper.bcdToString(result, 0, result.length);
    }

    // 唯一标识符计算MAC

    private byte[] macSM4(String das) {
        LogUtil.i(getClass(), new StringBuilder("唯一标识计算数据  ").append(das)
                .toString());
        return macSM4(das.getBytes());
    }

    /**
     * 计算mac后的数据
     *
     * @return
     */
    private byte[] macSM4(byte[] das) {
        LogUtil.i(
                getClass(),
                new StringBuilder("唯一标识计算数据bytes  ").append(
                        BCDHelper.bcdToString(das, 0, das.length)).toString());
        // TM1
        int blockNo = (das.length + 15) / 16;
        byte[] tempBlcok = null;
        byte[] temp = null;
        int offset = 0;

        for (int i = 0; i < blockNo; i++) {
            tempBlcok = new byte[16];
            if (i == blockNo - 1) {
                System.arraycopy(das, offset, tempBlcok, 0, das.length
                        - offset);
            } else {
                System.arraycopy(das, offset, tempBlcok, 0, 16);
                offset += 16;
            }
            if (i != 0) {
                temp = PSAM.XOR(temp, tempBlcok);
            } else {
                temp = tempBlcok;
            }

        }

        // TM2
        System.out.println("TM2--edate:" + PSAM.bytes2HexString(temp));
        byte[] tempEdate = PSAM.subByte(temp, 0, 16);
        tempEdate = PSAM.bytes2HexString(tempEdate).getBytes();
        System.out.println("TM2:" + PSAM.bytes2HexString(tempEdate));
        // TM3
        String enc_num = PSAM.bytes2HexString(PSAM.subByte(tempEdate, 0, 16));
        System.out.println("TM3:" + enc_num);
        // TM4
        String encDas = encryptDataBySnKey(enc_num);
        System.out.println("TM4--das:" + encDas);
        byte[] tmp = PSAM.hexString2Bytes(encDas);
        System.out.println("TM4:"
                + PSAM.bytes2HexString(tmp));

        // TM5
        temp = PSAM.XOR(tmp, PSAM.subByte(tempEdate, 16, 32));
        encDas = PSAM.bytes2HexString(temp);
        // TM6
        encDas = encryptDataBySnKey(encDas);
        System.out.println("TM5:" + encDas);
        // MAC
        temp = encDas.getBytes();
        temp = PSAM.subByte(temp, 0, 8);

        return temp;

    }

    // 加载区域的TLK
    private boolean LoadTlkOfArea(int area) {
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTlkOfArea [area] = " + area);
        if (area == 0) {
            return false;
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        String Tlk = KeyTools.GetKeyString(area, 1);
        tmp = null;
        LogUtil.i(getClass(), area + "区域TLK = " + (Tlk == null ? "null" : "***"));
        if (Tlk != null) {
            tmp = BCDHelper.stringToBcd(Tlk, Tlk.length());
            if (LoadKey(0, 0x00, 2, 0x3d,
                    tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00,
                            0x00})) {
                return true;
            }
        }
        return false;

    }

    // 加载区域的TLK(SM4)
    private boolean LoadTlkSM4OfArea(int area) {
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTlkOfArea [area] = " + area);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        String Tlk = KeyTools.GetKeyString(area, 1);
        tmp = null;
        LogUtil.i(getClass(), area + "区域TLK = " + (Tlk == null ? "null" : "***"));
        if (Tlk != null) {
            tmp = BCDHelper.stringToBcd(Tlk, Tlk.length());
            if (LoadKeySM4(0, 0x00, 2, 0x3d,
                    tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00,
                            0x00})) {
                return true;
            }
        }
        return false;
    }

    // 加载区域的TMK，带"havetlk"前缀时先载入TLK再以密文载入
    private boolean LoadTmkOfArea(int area, int mkid) {
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTmkOfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (area == 0) {
            return false;
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        String Tmk;
        Tmk = KeyTools
                .GetKeyString(getKeyIndex(area, 2, mkid), 2);
        tmp = null;
        LogUtil.i(getClass(), area + "区域TMK = " + (Tmk == null ? "null" : "***"));
        if (Tmk != null) {
            if (Tmk.startsWith("havetlk")) {
                LoadTlkOfArea(area);
                String[] tmklist = Tmk.split("&");
                LogUtil.i(getClass(), "tmklist.length = " + tmklist.length);
                LogUtil.i(getClass(), "tmklist.toString = " + tmklist.toString());
                if (tmklist.length == 3) {
                    LogUtil.i(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.i(getClass(), "tmklist[1] = ***");
                    LogUtil.i(getClass(), "tmklist[2] = ***");
                    tmp = BCDHelper.stringToBcd(tmklist[1],
                            tmklist[1].length());
                    byte[] tmp1 = BCDHelper.stringToBcd(tmklist[2],
                            tmklist[2].length());
                    if (LoadKey(2,
                            0x3d, 2, 0x3e, tmp.length, tmp, 1, tmp1)) {
                        return true;
                    }
                } else if (tmklist.length == 2) {
                    LogUtil.i(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.i(getClass(), "tmklist[1] = ***");
                    tmp = BCDHelper.stringToBcd(tmklist[1],
                            tmklist[1].length());
                    if (LoadKey(2,
                            0x3d, 2, 0x3e, tmp.length, tmp, 0, new byte[]{0x00,
                                    0x00, 0x00, 0x00, 0x00})) {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                tmp = BCDHelper.stringToBcd(Tmk, Tmk.length());

                if (LoadKey(0, 0x00, 2,
                        0x3e, tmp.length, tmp, 0,
                        new byte[]{0x00, 0x00, 0x00, 0x00, 0x00})) {
                    return true;
                }
            }
        }
        return false;

    }

    // 加载区域的TMK(SM4)，带"havetlk"前缀时先载入TLK再以密文载入
    private boolean LoadTmkSM4OfArea(int area, int mkid) {
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTmkSM4OfArea [area] = " + area + " [mkid] = "
                + mkid);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        String Tmk;
        Tmk = KeyTools
                .GetKeyString(getKeyIndex(area, 2, mkid), 2);
        tmp = null;
        LogUtil.i(getClass(), area + "区域TMK = " + (Tmk == null ? "null" : "***"));
        if (Tmk != null) {
            if (Tmk.startsWith("havetlk")) {
                LoadTlkSM4OfArea(area);
                String[] tmklist = Tmk.split("&");
                LogUtil.i(getClass(), "tmklist.length = " + tmklist.length);
                LogUtil.i(getClass(), "tmklist.toString = " + tmklist.toString());
                if (tmklist.length == 3) {
                    LogUtil.i(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.i(getClass(), "tmklist[1] = ***");
                    LogUtil.i(getClass(), "tmklist[2] = ***");
                    tmp = BCDHelper.stringToBcd(tmklist[1],
                            tmklist[1].length());
                    byte[] tmp1 = BCDHelper.stringToBcd(tmklist[2],
                            tmklist[2].length());
                    if (LoadKeySM4(2, 0x3d, 2, 0x3e, tmp.length, tmp,
                            1, tmp1)) {
                        return true;
                    }
                } else if (tmklist.length == 2) {
                    LogUtil.i(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.i(getClass(), "tmklist[1] = ***");
                    tmp = BCDHelper.stringToBcd(tmklist[1],
                            tmklist[1].length());
                    if (LoadKeySM4(2, 0x3d, 2, 0x3e, tmp.length, tmp,
                            0, new byte[]{0x00, 0x00, 0x00, 0x00,
                                    0x00})) {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                tmp = BCDHelper.stringToBcd(Tmk, Tmk.length());


                if (LoadKeySM4(0, 0x00, 2, 0x3e, tmp.length, tmp,
                        0, new byte[]{0x00, 0x00, 0x00, 0x00,
                                0x00})) {
                    return true;
                }
            }
        }
        return false;

    }

    // 加载区域的TAK
    private boolean LoadTakOfArea(int area, int mkid) throws Exception {
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (area == 0) {
            return false;
        }
        if (!LoadTmkOfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse()
                    .getLanguageString("载入TMK失败", "Failed to load TMK"));
        } else {
            LogUtil.i(getClass(), "载入TMK成功");
        }
        // 从文件中读出TAK密钥用于加载
        String TAK = KeyTools.GetKeyString(
                getKeyIndex(area, 4, mkid),
                4);
        tmp = BCDHelper.stringToBcd(TAK, TAK.length());

        LogUtil.i(getClass(), "TAK = " + (TAK == null ? "null" : "***"));
        LoadKey(2, 0x3e, 5, 0x3f,
                tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKey(2, 0x3e,
                4, 0x3e, tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    // 加载区域的TAK(SM4)
    private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception {
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (!LoadTmkSM4OfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse()
                    .getLanguageString("载入TMK失败", "Failed to load TMK"));
        } else {
            LogUtil.i(getClass(), "载入TMK成功");
        }
        // 从文件中读出TAK密钥用于加载
        String TAK = KeyTools.GetKeyString(
                getKeyIndex(area, 4, mkid),
                4);
        tmp = BCDHelper.stringToBcd(TAK, TAK.length());

        LogUtil.i(getClass(), "TAK = " + (TAK == null ? "null" : "***"));
        LoadKeySM4(2, 0x3e, 5, 0x3f, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKeySM4(2, 0x3e, 4, 0x3e, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    // 加载区域的TPK
    private boolean LoadTpkOfArea(int area, int mkid) throws Exception {
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTpkOfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (area == 0) {
            return false;
        }
        if (!LoadTmkOfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse()
                    .getLanguageString("载入TMK失败", "Failed to load TMK"));
        } else {
            LogUtil.i(getClass(), "载入TMK成功");
        }
        // 从文件中读出TPK密钥用于加载
        String TPK = KeyTools.GetKeyString(
                getKeyIndex(area, 3, mkid),
                3);
        tmp = BCDHelper.stringToBcd(TPK, TPK.length());
        LogUtil.i(getClass(), "TPK = " + (TPK == null ? "null" : "***"));
        LoadKey(2, 0x3e, 5, 0x3f,
                tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKey(2, 0x3e,
                3, 0x3e, tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    // 加载区域的TPK(SM4)
    private boolean LoadTpkSM4OfArea(int area, int mkid) throws Exception {
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTpkSM4OfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (!LoadTmkSM4OfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse()
                    .getLanguageString("载入TMK失败", "Failed to load TMK"));
        } else {
            LogUtil.i(getClass(), "载入TMK成功");
        }
        // 从文件中读出TPK密钥用于加载
        String TPK = KeyTools.GetKeyString(
                getKeyIndex(area, 3, mkid),
                3);
        tmp = BCDHelper.stringToBcd(TPK, TPK.length());
        LogUtil.i(getClass(), "TPK = " + (TPK == null ? "null" : "***"));
        LoadKeySM4(2, 0x3e, 5, 0x3f, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKeySM4(2, 0x3e, 3, 0x3e, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    // 加载区域的TEK
    private boolean LoadTekOfArea(int area, int mkid) throws Exception {
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (area == 0) {
            return false;
        }
        if (!LoadTmkOfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse()
                    .getLanguageString("载入TMK失败", "Failed to load TMK"));
        } else {
            LogUtil.i(getClass(), "载入TMK成功");
        }
        // 从文件中读出TEK密钥用于加载
        String Tek = KeyTools.GetKeyString(
                getKeyIndex(area, 6, mkid),
                6);
        tmp = BCDHelper.stringToBcd(Tek, Tek.length());
        LogUtil.i(getClass(), "TEK = " + (Tek == null ? "null" : "***"));
        LoadKey(2, 0x3e, 5, 0x3f,
                tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKey(2, 0x3e, 6, 0x3e,
                tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    // 加载区域的TEK(SM4)
    private boolean LoadTekSM4OfArea(int area, int mkid) throws Exception {
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (!LoadTmkSM4OfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse()
                    .getLanguageString("载入TMK失败", "Failed to load TMK"));
        } else {
            LogUtil.i(getClass(), "载入TMK成功");
        }
        // 从文件中读出TEK密钥用于加载
        String Tek = KeyTools.GetKeyString(
                getKeyIndex(area, 6, mkid),
                6);
        tmp = BCDHelper.stringToBcd(Tek, Tek.length());
        LogUtil.i(getClass(), "TEK = " + (Tek == null ? "null" : "***"));
        LoadKeySM4(2, 0x3e, 5, 0x3f, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKeySM4(2, 0x3e, 6, 0x3e, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

}
