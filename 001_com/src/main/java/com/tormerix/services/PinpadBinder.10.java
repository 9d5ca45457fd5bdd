package com.tormerix.services;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class PinpadBinder extends BaseService {

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    private PinEventListener pinEventListener = new PinEventListener();

    private boolean ListenerLock = false;
    private boolean isDukptKey = false;
    private static final int[] keyTypes;

    @JavascriptInterface
    public String encryptMagTrackByArea(int area, int mkid, String TrackValue) throws Exception {
        if (area == 0) {
            return encryptMagTrackNew(mkid, TrackValue);
        }
        validateNull(TrackValue, "data");
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", 0x3C);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", 0x03E8);
        if (!OwnerPermission(area, mkid, 6)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!LoadTekOfArea(area, mkid )) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入TEK失败", "Failed to load TEK"));
        }
        LogUtil.i(getClass(), "TrackValue = " + new String(TrackValue));

        String srcData;
        String len;
        int izero;
        SpFunctions TestFunctions = new SpFunctions();
        srcData = TrackValue.replace('=', 'D');
        LogUtil.i(getClass(), "等号替换为D以后的数据srcData" + srcData);
        int lenNum = srcData.length();

        // prefix the track with its length, four digits wide for long tracks
        if (lenNum > 0x32) {
            len = AppUtil.fillZeroLeft(String.valueOf(lenNum), 4);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(len).append(srcData);
            srcData = stringBuilder.toString();

        } else {
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append(lenNum).append(srcData);
            srcData = stringBuilder2.toString();
        }
        LogUtil.i(getClass(), "len:" + lenNum);
        LogUtil.i(getClass(), "加长度以后的数据srcData" + srcData);
        String s1 = "0000000000000000";
        lenNum = srcData.length();
        if ((lenNum % 16) != 0) {
            izero = 16 - (lenNum % 16);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(srcData).append(s1.substring(0, izero));
            srcData = stringBuilder.toString();

        }
        LogUtil.i(getClass(), "补0以后的数据srcData" + srcData);

        byte[] bcdData = srcData.getBytes();

        byte[] szInBuff = new byte[(srcData.length() / 2 + srcData.length() % 2)];

        bcdData = BCDHelper.stringToBcd(srcData, srcData.length());


        LogUtil.i(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        szInBuff = bcdData;
        int OutBuffLen = bcdData.length;
        byte[] szOutBuff = new byte[szInBuff.length];
        TestFunctions.PedDes(0x3F, OutBuffLen, szInBuff, szOutBuff, 1);
        LogUtil.i(getClass(), "磁道加密后的数据:" + new String(szOutBuff));

        LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(szOutBuff, szOutBuff.length));

        return BCDHelper.bcdToString(szOutBuff, 0, szOutBuff.length);
    }

    @JavascriptInterface
    public String encryptMagTrackSM4ByArea(int area, int mkid, String TrackValue) throws Exception {
        validateNull(TrackValue, "data");
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", 0x3C);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", 0x03E8);
        if (!OwnerPermission(area, mkid, 6)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!LoadTekSM4OfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入TEK失败", "Failed to load TEK"));
        }
        LogUtil.i(getClass(), "TrackValue = " + new String(TrackValue));
        byte[] DataIn;
        String srcData = "";
        SpFunctions TestFunctions = new SpFunctions();
        srcData = TrackValue.replace('=', 'D');
        LogUtil.i(getClass(), "等号替换为D以后的数据srcData" + srcData);
        int lenNum = srcData.length();
        if ((lenNum % 2) != 0) srcData = new StringBuilder().append(srcData).append("0").toString();
        lenNum = srcData.length();

        LogUtil.i(getClass(), "len:" + lenNum);

        LogUtil.i(getClass(), "补0以后的数据srcData" + srcData);


        byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());


        LogUtil.i(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));

        DataIn = new byte[16];
        BCDHelper.memset(DataIn, (byte) 0xFF, 16);
        if (bcdData.length >= 17) {
            System.arraycopy(bcdData, bcdData.length - 17, DataIn, 0, 16);
        } else {
            System.arraycopy(bcdData, 0, DataIn, 0, bcdData.length - 1);
        }

        byte[] enTrk = new byte[16];
        LogUtil.i(getClass(), "enctrack " + BCDHelper.bcdToString(DataIn, 0, DataIn.length));
        TestFunctions.PedDes(0x3F, lenNum, DataIn, enTrk, 1);

        LogUtil.i(getClass(), "enCodeTrack " + BCDHelper.bcdToString(enTrk, 0, enTrk.length));

        return BCDHelper.bcdToString(enTrk, 0, enTrk.length);
    }


    @SneakyThrows
    @JavascriptInterface
    public void inputOnlinePinByArea(int area, int mkid, String panBlock, byte[] PinLengthArr) {
        if (area == 0) {
            inputOnlinePinNew(mkid, panBlock, PinLengthArr);
            return;
        }
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", 0x3C);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", 0x03E8);
        if (!OwnerPermission(area, mkid, 3)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!LoadTpkOfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入TPK失败", "Load TPK failure"));
        }
        LogUtil.i(getClass(), "进入inputOnlinePin");
        LogUtil.i(getClass(), "panBlock为 " + panBlock);

        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);

        String PinLengthLimit = "";
        for (int i = 0; i < PinLengthArr.length; i++) {
            PinLengthLimit = PinLengthLimit + PinLengthArr[i];
            if (i < (PinLengthArr.length - 1)) {
                PinLengthLimit += ',';
            }
        }
        LogUtil.i(getClass(), "设置长度为 " + PinLengthLimit);

        LogUtil.i(getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
        String pan;
        String cardno;
        if (panBlock == null) {
            cardno = "0000000000000000";
        } else if (panBlock.length() < 13) {
            String zeroStr = String.format(String.format("%%0%dd", 16 - panBlock.length()), 0);
            cardno = zeroStr + panBlock;
        } else {
            cardno = panBlock;
        }
        // rightmost 12 digits of the card number, check digit excluded
        pan = cardno.substring(cardno.length() - 13, cardno.length() - 1);
        byte[] panBlockBytes = new byte[24];
        byte[] zeroBytes = new byte[8];
        String s0 = "0";
        int count = 16 - pan.length();
        for (int i = 0; i < count; i++) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(s0).append(pan);
            pan = stringBuilder.toString();

        }
        System.arraycopy(pan.getBytes(), 0, panBlockBytes, 0, 16);
        System.arraycopy(zeroBytes, 0, panBlockBytes, 16, 8);

        int pinkeyindex = 62;
        LogUtil.i(getClass(), "pinkeyindex = " + pinkeyindex);

        int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, panBlockBytes, PinLengthLimit);
        LogUtil.i(getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    @SneakyThrows
    @JavascriptInterface
    public void inputOnlinePinSM4ByArea(int area, int mkid, String panBlock, byte[] PinLengthArr) {

        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", 0x3C);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", 0x03E8);
        if (!OwnerPermission(area, mkid, 3)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!LoadTpkSM4OfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入TPK失败", "Load TPK failure"));
        }
        LogUtil.i(getClass(), "进入inputOnlinePinSM4ByArea");
        LogUtil.i(getClass(), "panBlock为 " + panBlock);

        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);

        String PinLengthLimit = "";
        for (int i = 0; i < PinLengthArr.length; i++) {
            PinLengthLimit = PinLengthLimit + PinLengthArr[i];
            if (i < (PinLengthArr.length - 1)) {
                PinLengthLimit += ',';
            }
        }
        LogUtil.i(getClass(), "设置长度为 " + PinLengthLimit);

        LogUtil.i(getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
        String pan;
        String cardno;
        if (panBlock == null) {
            cardno = "0000000000000000";
        } else if (panBlock.length() < 13) {
            String zeroStr = String.format(String.format("%%0%dd", 16 - panBlock.length()), 0);
            cardno = zeroStr + panBlock;
        } else {
            cardno = panBlock;
        }
        // rightmost 12 digits of the card number, check digit excluded
        pan = cardno.substring(cardno.length() - 13, cardno.length() - 1);
        byte[] panBlockBytes = new byte[24];
        byte[] zeroBytes = new byte[8];
        String s0 = "0";
        int count = 16 - pan.length();
        for (int i = 0; i < count; i++) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(s0).append(pan);
            pan = stringBuilder.toString();

        }
        System.arraycopy(pan.getBytes(), 0, panBlockBytes, 0, 16);
        System.arraycopy(zeroBytes, 0, panBlockBytes, 16, 8);

        int pinkeyindex = 62;
        LogUtil.i(getClass(), "pinkeyindex = " + pinkeyindex);

        int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, panBlockBytes, PinLengthLimit);
        LogUtil.i(getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    @JavascriptInterface
    public boolean addKeyOwner(int area, int mkid, int keyType, String ownerPackName) {
        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", 0x3C);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", 0x03E8);
        validateInclude(keyType, "keyType", keyTypes);
        List<String> ownerList = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (ownerList != null) {
            if (!ownerList.contains(ownerPackName)) {
                ownerList.add(ownerPackName);
            }
        } else {
            ownerList = new ArrayList<>();
            ownerList.add(ownerPackName);
        }
        return KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType, ownerList);
    }

    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keyType, String ownerPackName) {
        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", 0x3C);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", 0x03E8);
        validateInclude(keyType, "keyType", keyTypes);
        List<String> ownerList = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (ownerList != null) {
            LogUtil.e(getClass(), "删除之前的owner " + ownerList.toString());
            ownerList.remove(ownerPackName);
            LogUtil.e(getClass(), "删除之后的owner " + ownerList.toString());
        }
        return true;
    }

    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int keyType) {
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", 0x3C);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", 0x03E8);
        validateInclude(keyType, "keyType", keyTypes);
        List<String> ownerList = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (ownerList != null && ownerList.size() > 0 && !ownerList.contains(GlobalTransData.getInstance().vData.appPackageName)) {
            LogUtil.e(getClass(), "[area] " + area + " [mkid] " + mkid + " [keyType] " + keyType + "密钥owner设置，不包含" + GlobalTransData.getInstance().vData.appPackageName);
            return false;
        }
        return true;
    }

    /**
     * 返回值
     * 注入DukptTLK成功  true
     * 注入失败      false
     */
    public boolean loadDukptTLK(String tlkValue) {
        LogUtil.i(getClass(), "loadDukptTLK");
        validateNull(tlkValue, "tlk");
        byte[] tlkBytes = BCDHelper.stringToBcd(tlkValue, tlkValue.length());
        int ret = LoadKeyI(0, 0, 1, 0x01, tlkBytes.length, tlkBytes,
                0, null);
        LogUtil.e(getClass(), "loadDukptTLK [ret] = " + ret);
        if (ret == 0) {
            return true;
        } else if (ret == 65223) {
            LogUtil.e(getClass(), "原来设备存在TLK，准备执行format操作");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(tlkValue);
        } else {
            return false;
        }
    }


    /**
     * 返回值
     * 注入DukptTik成功    true
     * 注入Dukpt Tik失败   false
     */
    @SneakyThrows
    public boolean loadDukptTIK(int filedIndex, int grpindex, String tikvalue, String ksn, String kcv) {
        LogUtil.i(getClass(), "loadDukptTIK");

        validateNull(tikvalue, "tik");
        validateNull(ksn, "ksn");

        byte[] tikvalueBuf = BCDHelper.stringToBcd(tikvalue, tikvalue.length());
        if (tikvalueBuf.length != 8 && tikvalueBuf.length != 16) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("tikvalue长度错误，必须为8或者16", "The tikvalue length error must be 8 or 16"));
        }

        byte[] ksnBuf = BCDHelper.stringToBcd(ksn, ksn.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        int retAndroid = -1;
        int ret;
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        if (kcv == null) {
            LogUtil.i(getClass(), "不校验kcv");
            retAndroid = mPosSecManager.PedWriteTIK(filedIndex, grpindex, tikvalueBuf.length, tikvalueBuf, ksnBuf, kcvInfo);
            LogUtil.i(getClass(), "ret = " + retAndroid);
            ret = retAndroid;
        } else {
            LogUtil.i(getClass(), "校验kcv");
            kcvInfo.checkMode = 1;
            byte[] kcvBytes = BCDHelper.stringToBcd(kcv, kcv.length());

            // length-prefixed KCV
            kcvInfo.checkBuf = new byte[kcvBytes.length + 1];

            kcvInfo.checkBuf[0] = (byte) (kcvBytes.length);
            System.arraycopy(kcvBytes, 0, kcvInfo.checkBuf, 1, kcvBytes.length);
            retAndroid = mPosSecManager.PedWriteTIK(filedIndex, grpindex, tikvalueBuf.length, tikvalueBuf, ksnBuf, kcvInfo);
            LogUtil.i(getClass(), "ret = " + retAndroid);
            ret = retAndroid;
        }
        return ret == 0;
    }


    public void inputOnlinePinDukpt(int grpid, int fmt, int timeout, String panBlock, byte[] pinLenLimit) {

        LogUtil.i(getClass(), "进入inputOnlinePinDukpt");
        LogUtil.i(getClass(), "grpid " + grpid);
        LogUtil.i(getClass(), "fmt " + fmt);
        LogUtil.i(getClass(), "timeout " + timeout);
        LogUtil.i(getClass(), "panBlock " + panBlock);

        validateNull(pinLenLimit, "lenLimit");

        ListenerLock = false;
        isDukptKey = true;

        LogUtil.i(getClass(), "lenLimit "
                + BCDHelper.bcdToString(pinLenLimit, 0, pinLenLimit.length));

        mPosSecManager.registerListener(pinEventListener);

        String PinLengthLimit = "";
        for (int i = 0; i < pinLenLimit.length; i++) {
            PinLengthLimit = PinLengthLimit + pinLenLimit[i];
            if (i < (pinLenLimit.length - 1)) {
                PinLengthLimit += ',';
            }
        }

        String pan;
        String cardno;
        if (panBlock == null) {
            cardno = "0000000000000000";
        } else if (panBlock.length() < 13) {
            String zeroStr = String.format(String.format("%%0%dd", 16 - panBlock.length()), 0);
            cardno = zeroStr + panBlock;
        } else {
            cardno = panBlock;
        }
        // rightmost 12 digits of the card number, check digit excluded
        pan = cardno.substring(cardno.length() - 13, cardno.length() - 1);
        byte[] panBlockBytes = new byte[24];
        byte[] zeroBytes = new byte[8];
        String s0 = "0";
        int count = 16 - pan.length();
        for (int i = 0; i < count; i++) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(s0).append(pan);
            pan = stringBuilder.toString();

        }
        System.arraycopy(pan.getBytes(), 0, panBlockBytes, 0, 16);
        System.arraycopy(zeroBytes, 0, panBlockBytes, 16, 8);

        int iRet = mPosSecManager.PedGetPinBlock(2, grpid, fmt, 1000 * timeout, panBlockBytes, PinLengthLimit);
        LogUtil.i(getClass(), "PedGetPinBlock iRet = " + iRet);

    }


}
