package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

    private final static String TAG = "AIDLPinpad";

    private OnPinInputListener pinpad_listener = null;

    private SpFunctions spdev = new SpFunctions();

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    private PinEventListener pinEventListener = new PinEventListener();


    public static final int MODE_FIXED = 0;
    public static final int MODE_RANDOM = 1;
    private int keyBoardMode = MODE_RANDOM;

    private byte[] randomKeys = null;

    private String CLICK = "android.intent.action.CLICK";

    private int SpButtonNum = 0;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    private static final int MAXAREANUM = 60;
    private static final int ONEAREATMKNUM = 1000;
    private static final int TLKINDEX = (MAXAREANUM + 1);
    private static final int TMKINDEX = (MAXAREANUM + 2);
    private static final int SNKEYINDEX = (MAXAREANUM + 4);
    private static final int WKYINDEX = (MAXAREANUM + 2);
    private static final int TPKINDEX = (MAXAREANUM + 3);
    private static final int AREA0 = 0;

    private static final int[] keyTypes;
    // 硬件触发广播操作的名字
    public static final String ACTION_HW_SENSOR_TRIGGERED = "com.pos.action.HW_SENSOR_TRIGGERED";
    // 当前硬件触发状态的标志位的名字
    public static final String EXTRA_SENSOR_VALUE = "sensor_value";
    // 上一次触发的时间点的名字
    public static final String EXTRA_TRIGGER_TIME = "trigger_time";
    // 当前状态的名字
    public static final String EXTRA_STATE = "state";
    // 状态未知
    public static final int SP_STATUS_UNKNOW = -1;
    // 未触发状态
    public static final int SP_STATUS_OK = 0;
    // 触发状态
    public static final int SP_STATUS_TRIGGERED = 1;
    // 锁定状态
    public static final int SP_STATUS_LOCK = 2;

    private sensorBroadcastReceiver receiver = null;

    public class sensorBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(this.getClass(), "进入sensorBroadcastReceiver");

            int state = intent.getIntExtra(EXTRA_STATE, SP_STATUS_UNKNOW);

            switch (state) {
                case SP_STATUS_OK:
                    break;
                case SP_STATUS_TRIGGERED:
                    try {
                        if (KeyTools.GetKeyString(1, 0x10) != null) {
                            validateSdkVersion("2.1.26_20170608");
                            mPosSecManager.PedSetWriteKeyResult(1, 0);
                        }
                        KeyTools.deleteAllPersistFiles();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SP_STATUS_LOCK:
                    break;
                case SP_STATUS_UNKNOW:
                default:
                    break;
            }
        }

    }

    public PinpadBinder(Context context) {
        androidContext = context;
        spdev.PedSetIntervaltime(10);
        LogUtil.e(this.getClass(), "获取PinpadBinder");

        keyBoardMode = GlobalTransData.getInstance().getPinpadMode();

        try {
            KeyTools.createEncFile();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(this.getClass(), "创建Enc文件失败 " + e.getMessage());
        }

        receiver = new sensorBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ACTION_HW_SENSOR_TRIGGERED);
        androidContext.registerReceiver(receiver, filter);
    }

    @JavascriptInterface
    public void PinBeepStart() {
        Intent intent = new Intent(CLICK);
        androidContext.sendBroadcast(intent);
    }


    @JavascriptInterface
    public void setPinpadMode(int mode) throws Exception {
        if (mode != MODE_FIXED && mode != MODE_RANDOM)
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("pinpad模式出错", "The pinpad mode went wrong"));
         GlobalTransData.getInstance().setPinpadMode(mode);
        keyBoardMode = mode;
    }


    @JavascriptInterface
    public boolean loadMainKey(String keyValue) {
        try {
            LogUtil.i(this.getClass(), "loadMainKey");
            validateW9110();
            if (keyValue == null)
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("key不能为null", "The key cannot be null"));
            byte bout[] = new byte[keyValue.length() / 2 + keyValue.length() % 2];
            bout = BCDHelper.stringToBcd(keyValue, keyValue.length());
            LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + keyValue.length());
            LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + bout.length);

            //写主密钥
            if (spdev.PedWriteTMK(bout, 1, bout.length) != 0) {
                LogUtil.i(this.getClass(), "载入主密钥失败");
                try {
                    mPosSecManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {
                }
                return false;
            } else {
                try {
                    mPosSecManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {
                }
                return true;
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }


    @JavascriptInterface
    public boolean loadMainKey(int keyIdx, String keyValue) {
        try {
            LogUtil.i(this.getClass(), "loadMainKey");
            validateW9110();
            if (keyValue == null)
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("key不能为null", "The key cannot be null"));
            byte bout[] = new byte[keyValue.length() / 2 + keyValue.length() % 2];
            bout = BCDHelper.stringToBcd(keyValue, keyValue.length());
            LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + keyIdx);
            LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + keyValue.length());
            LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + bout.length);

            //写主密钥
            if (spdev.PedWriteTMK(bout, keyIdx, bout.length) != 0) {
                LogUtil.i(this.getClass(), "载入主密钥失败");
                try {
                    mPosSecManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {
                }
                return false;
            } else {
                try {
                    mPosSecManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {
                }
                return true;
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }


    @JavascriptInterface
    public boolean loadWorkKey(int keyIdx, int keyType, int mKeyIdx, String keyValue, String KCV) throws Exception {
        LogUtil.i(this.getClass(), "loadWorkKey tmkid = " + keyIdx + " keytype = " + keyType + " keyid = " + mKeyIdx);
        validateW9110();
        if (keyValue == null)
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不能为null", "KeyValue cannot be null"));
        if ((keyValue.length() % 2) > 0) return false;

        if (KCV != null) {
            return loadWorkKeyBytes(keyIdx, keyType, mKeyIdx, BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(KCV, KCV.length()));
        } else return loadWorkKeyBytes(keyIdx, keyType, mKeyIdx, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    @JavascriptInterface
    private boolean loadWorkKeyBytes(int keyIdx, int keyType, int mKeyIdx, byte[] keyValue, byte[] KCV) throws Exception {

        LogUtil.i(this.getClass(), "loadWorkKeyBytes tmkid = " + keyIdx + " keytype = " + keyType + " keyid = " + mKeyIdx);
        validateW9110();
        if (keyValue == null)
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不能为null", "KeyValue cannot be null"));

        int iRet = -1;

        byte[] bufchk = new byte[5];

        if (KCV != null) {
            bufchk[0] = 4;
            System.arraycopy(KCV, 0, bufchk, 1, 4);
            LogUtil.i(this.getClass(), "loadWorkKeyBytes[bufIn length]:" + keyValue.length);
            LogUtil.i(this.getClass(), "loadWorkKeyBytes[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteKey(keyType, mKeyIdx, keyIdx, keyValue, 1, bufchk);
        } else {
            LogUtil.i(this.getClass(), "loadWorkKeyBytes[bufIn length]:" + keyValue.length);
            iRet = spdev.PedWriteKey(keyType, mKeyIdx, keyIdx, keyValue, 0, KCV);
        }

        LogUtil.i(this.getClass(), "loadWorkKeyBytes[iRet]:" + iRet);

        if (iRet != 0) {
            return false;
        }

        return true;
    }


    @JavascriptInterface
    public boolean loadWorkKey(String keyValue) throws Exception {
        LogUtil.i(this.getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不能为null", "KeyValue cannot be null"));
        }
        loadKey(keyValue);
        return true;
    }


    @JavascriptInterface
    public boolean loadMacKey(String keyValue, String KCV) throws Exception {

        LogUtil.i(this.getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不能为null", "KeyValue cannot be null"));
        }
        if ((keyValue.length() % 2) > 0)
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        if (KCV != null) {
            return loadMacKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(KCV, KCV.length()));
        } else
            return loadMacKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }


    @JavascriptInterface
    public boolean loadMacKeyNotDecrpt(String keyValue) throws Exception {

        LogUtil.i(this.getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不能为null", "KeyValue cannot be null"));
        }
        if ((keyValue.length() % 2) > 0)
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));

        byte[] bytes = BCDHelper.stringToBcd(keyValue, keyValue.length());
        return spdev.PedWriteTAKNotDecrpt(bytes, bytes.length) > 0;
    }


    @JavascriptInterface
    public boolean loadPinKey(String keyValue, String KCV) throws Exception {

        LogUtil.i(this.getClass(), "loadPinKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不能为null", "KeyValue cannot be null"));
        }

        if ((keyValue.length() % 2) > 0)
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        if (KCV != null) {
            return loadPinKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(KCV, KCV.length()));
        } else return loadPinKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);

    }


    @JavascriptInterface
    public boolean loadTDKey(String keyValue, String KCV) throws Exception {
        LogUtil.i(this.getClass(), "loadEncKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不能为null", "KeyValue cannot be null"));
        }

        if ((keyValue.length() % 2) > 0)
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        if (KCV != null) {
            return loadTDKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(KCV, KCV.length()));
        } else
            return loadTDKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }


    @JavascriptInterface
    public void setOnPinInputListener(OnPinInputListener listener) throws Exception {
        LogUtil.i(this.getClass(), "setOnPinInputListener---0");
        if (listener == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("OnPinInputListener不能为null", "The OnPinInputListener cannot be null"));
        }
        if (pinpad_listener == null) {
            LogUtil.i(this.getClass(), "pinpad_listener为空");
            pinpad_listener = listener;
        } else {
            LogUtil.i(this.getClass(), "pinpad_listener不为空");
            pinpad_listener = listener;
        }
    }


    @JavascriptInterface
    public String calcMAC(String input, int iMode) throws Exception {

        validateW9110();

        if (input == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("data不可为null", "Data cannot be null"));
        }

        if (iMode != 0
                && iMode != 1
                && iMode != 2
                && iMode != 3
                ) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("MAC加密模式错误", "MAC encryption mode error"));
        }

        if (iMode == 3) {
            byte[] mac = mac(input);
            LogUtil.i(this.getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mac, mac.length));
            return BCDHelper.bcdToString(mac, 0, mac.length);
        }
        byte[] out = new byte[16];
        byte[] bufout = new byte[8];

        byte[] bcdtmp = new byte[input.length() / 2 + input.length() % 2];

        byte[] inasc = input.toString().getBytes();
        byte[] bout;
        bout = BCDASCII.fromASCIIToBCD(inasc, 0, inasc.length, false);
        bcdtmp = bout;

        spdev.PedGetMac(0x02, bcdtmp.length, bcdtmp, out, iMode);

        System.arraycopy(out, 0, bufout, 0, 8);
        LogUtil.i(this.getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(bufout, bufout.length));

        return BCDHelper.bcdToString(bufout, 0, bufout.length);
    }


    @JavascriptInterface
    public String calcMAC(byte[] input, int iMode) throws Exception {

        validateW9110();

        if (input == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("data不可为null", "Data cannot be null"));
        }

        if (iMode != 0
                && iMode != 1
                && iMode != 2
                && iMode != 3
                ) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("MAC加密模式错误", "MAC encryption mode error"));
        }
        if (iMode == 3) {
            byte[] mac = mac(input);
            LogUtil.i(this.getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mac, mac.length));
            return BCDHelper.bcdToString(mac, 0, mac.length);
        }
        byte[] out = new byte[16];
        byte[] bufout = new byte[8];

        spdev.PedGetMac(0x02, input.length, input, out, iMode);

        System.arraycopy(out, 0, bufout, 0, 8);
        LogUtil.i(this.getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(bufout, bufout.length));

        return BCDHelper.bcdToString(bufout, 0, bufout.length);
    }

    @JavascriptInterface
    public String encryptMagTrack(String trackData) throws Exception {

        //参数合法性判断
        validateW9110();

        if (trackData == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("data不可为null", "Data cannot be null"));
        }

        LogUtil.i(this.getClass(), "TrackValue length = " + trackData.length());

        SpFunctions des = new SpFunctions();

        String srcData = trackData.replace('=', 'D');
        LogUtil.i(this.getClass(), "等号替换为D以后的数据srcData长度" + srcData.length());

        int len = srcData.length();

        if (len > 50) {
            String strTemp = null;
            String willFill = len + "";
            strTemp = AppUtil.fillZeroLeft(willFill, 4);
            srcData = (strTemp + srcData);
        } else srcData = (len + srcData);

        LogUtil.i(this.getClass(), "len:" + len);
        LogUtil.i(this.getClass(), "加长度以后的数据srcData长度" + srcData.length());

        String zeroY = "0000000000000000";
        len = srcData.length();
        if ((len % 16) != 0) {
            srcData = srcData + zeroY.substring(0, (16 - (len % 16)));
        }
        LogUtil.i(this.getClass(), "补0以后的数据srcData长度" + srcData.length());
        byte[] data = srcData.getBytes();
        //bcd编码
        byte bout[] = new byte[srcData.length() / 2 + srcData.length() % 2];
        byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.i(this.getClass(), "bcdData[" + bcdData.length + "]");
        byte[] data1 = new byte[bcdData.length];
        des.PedDes(0x06, bcdData.length, bcdData, data1, 1);
        LogUtil.i(this.getClass(), "磁道加密后的数据:" + new String(data1));
        LogUtil.i(this.getClass(), BCDHelper.hex2DebugHexString(data1, data1.length));
        return BCDHelper.bcdToString(data1, 0, data1.length);
    }

}
