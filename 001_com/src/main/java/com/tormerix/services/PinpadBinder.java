/*
 * Exposes the terminal's PIN pad and key store to WebView JavaScript and to in-process callers.
 * Keys of every kind (master, work, protect, DUKPT, serial-number) are written into the secure
 * processor through SpFunctions and PosSecurityManager. The class also encrypts and decrypts data,
 * computes MACs and runs online and offline PIN entry. PIN entry is asynchronous: each entry
 * method registers the single PinEventListener, and the secure processor calls it back. That
 * listener forwards the layout, key presses and final block or error to the OnPinInputListener set
 * by setOnPinInputListener. The ByArea methods save keys to files through KeyTools, indexed by
 * area and master-key id, and replay the TLK, TMK and work-key chain into fixed slots before each
 * operation; per-slot owner lists of package names control who may use those keys.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.SpFunctions;
import java.util.ArrayList;
import java.util.List;
import lombok.SneakyThrows;

/**
 * realize JavaScriptInterface for pinpad
 */
public class PinpadBinder extends BaseService {

    private final static String TAG = "AIDLPinpad";

    /**
     * Receives every PIN-entry callback. It stays null until setOnPinInputListener runs, and every
     * PinEventListener method calls it directly. A PIN entry started before a listener is set
     * therefore ends in a NullPointerException on its first callback.
     */
    private OnPinInputListener pinpad_listener = null;

    /**
     * Shared driver for almost all key writes, DES, MAC and random-number calls. The constructor
     * sets its interval to 10 before anything else uses it.
     */
    private SpFunctions spdev = new SpFunctions();

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    /**
     * Process-wide transaction state. onPedPinBlockRet stores the PIN data in its send field 52.
     * The PIN entry methods read its current card number only to log whether one is present.
     */
    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    /**
     * A single listener instance serves every PIN entry. Each entry method registers it. Each
     * final callback (offline result, PIN block, error type 131) unregisters it and calls
     * AppUtil.TransEnd before notifying the caller.
     */
    private PinEventListener pinEventListener = new PinEventListener();


    /**
     * MODE_FIXED makes onKeyboardShow report a plain 1–9, 0 layout, and makes setPinpadLayout
     * remap the caller's drawing onto the secure processor's shuffled order. MODE_RANDOM passes
     * both through unchanged. The constructor overwrites this starting value with the mode saved
     * in GlobalTransData.
     */
    public static final int MODE_FIXED = 0;
    public static final int MODE_RANDOM = 1;
    private int keyBoardMode = MODE_RANDOM;

    /**
     * The secure processor's key order as ASCII digits, captured by onKeyboardShow in MODE_FIXED.
     * switchFixToRandomBytes reads it. In that mode, setPinpadLayout fails on a null array unless
     * onKeyboardShow has already run.
     */
    private byte[] randomKeys = null;

    private String CLICK = "android.intent.action.CLICK";

    /**
     * Number of keys in the last layout the secure processor showed, one byte per key, set by
     * onKeyboardShow. Only the two-argument inputOnlinePin resets it to 0. setPinpadLayout picks a
     * 96- or 104-byte buffer from 12 or 13, and falls back to the SP version check for 0 or any
     * other count.
     */
    private int SpButtonNum = 0;
    /**
     * Set by the first onKeyboardShow of an entry so later show events in the same entry are
     * ignored. Every PIN entry method clears it before it starts.
     */
    private boolean ListenerLock = false;
    /**
     * Selects how onPedPinBlockRet treats the returned block. It is true only after
     * inputOnlinePinDukpt, where the block is passed through untouched. Every other entry method
     * clears it, which selects the length-prefixed unpacking.
     */
    private boolean isDukptKey = false;

    /**
     * Area layout: areas run from 1 to MAXAREANUM (60), each with up to ONEAREATMKNUM (1000)
     * master keys. The chain is replayed into TLKINDEX 61 and TMKINDEX 62. WKYINDEX has the same
     * value as TMKINDEX (62) but is written with work-key types 3, 4 or 6 rather than TMK type 2.
     * TPKINDEX is 63, the number of the 0x3f slot that the Load*OfArea helpers also fill and that
     * PedDes reads. SNKEYINDEX is 64.
     */
    private static final int MAXAREANUM = 60;
    private static final int ONEAREATMKNUM = 1000;
    private static final int TLKINDEX = (MAXAREANUM + 1);
    private static final int TMKINDEX = (MAXAREANUM + 2);
    private static final int SNKEYINDEX = (MAXAREANUM + 4);
    private static final int WKYINDEX = (MAXAREANUM + 2);
    private static final int TPKINDEX = (MAXAREANUM + 3);
    /**
     * Area 0 sends each ByArea call that checks for it to the unpartitioned New methods. The SM4
     * ByArea methods have no such route, and their range checks reject 0.
     */
    private static final int AREA0 = 0;
	/**
	 * Key types accepted by validateInclude in LoadKey, getKeyIndex and the owner methods. The
	 * ByArea code uses 1 for the TLK, 2 for the TMK, 3 PIN, 4 MAC, 6 track data, and 5 for the
	 * extra copy written at 0x3f.
	 */
	private static final int[] keyTypes = { 1, 4, 5, 6, 2, 3, 9, 0 };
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

	/**
	 * Unpartitioned layout used by getKeyIndex(keyType, mkid): each master key owns a row of
	 * ONEROW (6) slots. Integer division gives MAXROWS = 64 / 6 = 10, which caps mkid at 10.
	 */
	private int ONEROW = 6;// 每行6个密钥
	private int MAXINDEX = 64;// 最大索引
	private int MAXROWS = MAXINDEX / ONEROW;// 最大行数

    /**
     * Acts only on SP_STATUS_TRIGGERED. If a serial-number key is on file (slot 1, tag 0x10, where
     * loadSnKey saves it), it first reports write-key result (1, 0) to the secure manager. It then
     * deletes every persisted key file, so the ByArea loaders have nothing left to replay.
     * Failures are printed and swallowed, so onReceive never throws.
     */
    public class sensorBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(this.getClass(), "进入sensorBroadcastReceiver");

            // A missing extra reads as SP_STATUS_UNKNOW and is ignored in the same way as the OK
            // and LOCK states.
            int state = intent.getIntExtra(EXTRA_STATE, SP_STATUS_UNKNOW);

            switch (state) {
                case SP_STATUS_OK:
                    break;
                case SP_STATUS_TRIGGERED:
                    try {
                        // The version check runs before PedSetWriteKeyResult. If it or that call
                        // throws, the catch also skips deleteAllPersistFiles below, because both
                        // sit in the same try.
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

    /**
     * Stores the context for broadcasts and feature queries, sets the driver interval and loads
     * the saved keypad mode. It then creates the encrypted key file, where a failure is only
     * logged, and registers the sensor receiver on that context.
     */
    public PinpadBinder(Context context) {
        androidContext = context;
        spdev.PedSetIntervaltime(10);
        LogUtil.e(this.getClass(), "获取PinpadBinder");

        // The mode is read from GlobalTransData, where setPinpadMode saves it, so a new instance
        // starts in the mode last chosen.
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

    /**
     * Broadcasts the CLICK action. PinEventListener calls it before forwarding a key press, a
     * confirmation or a cancel, so each of those produces one broadcast.
     */
    @JavascriptInterface
    public void PinBeepStart() {
        Intent intent = new Intent(CLICK);
        androidContext.sendBroadcast(intent);
    }


    /**
     * Only MODE_FIXED (0) and MODE_RANDOM (1) pass. The value is saved globally and in this
     * instance. onKeyboardShow and setPinpadLayout read the field separately, so the mode in force
     * at each of those calls decides its own path.
     */
    @JavascriptInterface
    public void setPinpadMode(int mode) throws Exception {
        if (mode != MODE_FIXED && mode != MODE_RANDOM)
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("pinpad模式出错", "The pinpad mode went wrong"));
         GlobalTransData.getInstance().setPinpadMode(mode);
        keyBoardMode = mode;
    }


    /**
     * Writes the hex string as the TMK at index 1 through PedWriteTMK. The outcome is reported to
     * the secure manager as write-key result 0 or 2, and that call's own exceptions are ignored.
     * loadMainKeyWithKcv finishes by calling this method with the decrypted key. Checked
     * exceptions leave through sneakyThrow because the method declares none.
     */
    @JavascriptInterface
    public boolean loadMainKey(String keyValue) {
        try {
            LogUtil.i(this.getClass(), "loadMainKey");
            validateW9110();
            if (keyValue == null)
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("key不能为null", "The key cannot be null"));
            // stringToBcd packs two hex digits per byte, so a 32-character key gives 16 bytes; the
            // two log lines record both lengths.
            byte bout[] = BCDHelper.stringToBcd(keyValue, keyValue.length());
            LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + keyValue.length());
            LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + bout.length);

            //写主密钥
            if (spdev.PedWriteTMK(bout, 1, bout.length) != 0) {
                LogUtil.i(this.getClass(), "载入主密钥失败");
                try {
                    // Write result 2 marks a failed write and 0 a successful one. Exceptions from
                    // the report are dropped, so the boolean returned reflects only PedWriteTMK.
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
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Same as the one-argument form, but the TMK index comes from the caller and goes to
     * PedWriteTMK with no range check.
     */
    @JavascriptInterface
    public boolean loadMainKey(int keyIdx, String keyValue) {
        try {
            LogUtil.i(this.getClass(), "loadMainKey");
            validateW9110();
            if (keyValue == null)
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("key不能为null", "The key cannot be null"));
            byte bout[] = BCDHelper.stringToBcd(keyValue, keyValue.length());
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
            throw sneakyThrow(thrown);
        }
    }


    /**
     * An odd number of hex digits returns false here, whereas the other loaders throw. Otherwise
     * the key and the optional KCV are BCD-encoded for loadWorkKeyBytes.
     */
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

    /**
     * Calls the six-argument PedWriteKey with keyType, mKeyIdx and keyIdx in that order. It uses
     * mode 1 with a check buffer, or mode 0 with null when no KCV is given. Any non-zero driver
     * code becomes false.
     */
    @JavascriptInterface
    private boolean loadWorkKeyBytes(int keyIdx, int keyType, int mKeyIdx, byte[] keyValue, byte[] KCV) throws Exception {

        LogUtil.i(this.getClass(), "loadWorkKeyBytes tmkid = " + keyIdx + " keytype = " + keyType + " keyid = " + mKeyIdx);
        validateW9110();
        if (keyValue == null)
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不能为null", "KeyValue cannot be null"));

        int iRet = -1;

        // The check buffer is a length byte of 4 followed by the first four KCV bytes. An 8-byte
        // KCV is therefore cut to 4, and one shorter than 4 bytes makes arraycopy throw.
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


    /**
     * Delegates to loadKey, which parses the multi-record string. Null is refused here first
     * because loadKey reads length() immediately.
     */
    @JavascriptInterface
    public boolean loadWorkKey(String keyValue) throws Exception {
        LogUtil.i(this.getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不能为null", "KeyValue cannot be null"));
        }
        return loadKey(keyValue);
    }


    /**
     * Refuses an odd number of hex digits, then BCD-encodes the key and optional KCV for
     * loadMacKeyBytes, which writes the TAK at index 1.
     */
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


    /**
     * Writes the BCD bytes through PedWriteTAKNotDecrpt with no KCV. The method returns true only
     * for driver code 0.
     */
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
        return spdev.PedWriteTAKNotDecrpt(bytes, bytes.length) == 0;
    }


    /**
     * Same checks as loadMacKey; the BCD key and optional KCV go to loadPinKeyBytes, which writes
     * the TPK at index 1.
     */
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


    /**
     * Same checks again; the key goes to loadTDKeyBytes, which writes the TRK at index 1.
     */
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


    /**
     * Both branches store the new listener, so each call replaces the previous one and the branch
     * only selects the log line. Call it before any PIN entry, since every PinEventListener
     * callback uses the stored listener.
     */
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


    /**
     * Modes 0–2 use the hardware: fromASCIIToBCD turns the hex text into bytes, and PedGetMac runs
     * with key index 0x02, the MAC slot that getKeyIndex gives master key 1. Only the first 8 of
     * the 16 output bytes come back, as 16 hex characters, or null on a driver error. Mode 3 uses
     * the software mac(String) instead, which pads odd hex and encrypts with encryptData type 3.
     */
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
        // The driver writes into a 16-byte buffer, and only bytes 0–7 are copied into bufout for
        // the result.
        byte[] out = new byte[16];
        byte[] bufout = new byte[8];

        byte[] inasc = input.getBytes();
        byte[] bcdtmp = BCDASCII.fromASCIIToBCD(inasc, 0, inasc.length, false);

        if (spdev.PedGetMac(0x02, bcdtmp.length, bcdtmp, out, iMode) != 0) return null;

        System.arraycopy(out, 0, bufout, 0, 8);
        LogUtil.i(this.getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(bufout, bufout.length));

        return BCDHelper.bcdToString(bufout, 0, bufout.length);
    }


    /**
     * Same as the String form, except the bytes reach PedGetMac as given without hex decoding.
     * Mode 3 hands them straight to mac(byte[]).
     */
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

        if (spdev.PedGetMac(0x02, input.length, input, out, iMode) != 0) return null;

        System.arraycopy(out, 0, bufout, 0, 8);
        LogUtil.i(this.getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(bufout, bufout.length));

        return BCDHelper.bcdToString(bufout, 0, bufout.length);
    }

    /**
     * Builds the plaintext from the track with '=' replaced by 'D', prefixed with its length and
     * zero-padded to 8-byte blocks. It is encrypted with PedDes at key index 0x06 in mode 1, the
     * encrypt mode used throughout this class. Example: a 37-character track becomes "37" plus 37
     * characters, 39 in all. Nine '0's bring it to 48 characters, so 24 bytes go in and 24 bytes
     * come out. A driver error returns null.
     */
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

        // Lengths over 50 get a four-digit prefix, so 60 becomes "0060". Shorter lengths use plain
        // decimal, so 20 adds "20" and 5 adds the single digit "5".
        if (len > 50) {
            String strTemp = null;
            String willFill = len + "";
            strTemp = AppUtil.fillZeroLeft(willFill, 4);
            srcData = (strTemp + srcData);
        } else srcData = (len + srcData);

        LogUtil.i(this.getClass(), "len:" + len);
        LogUtil.i(this.getClass(), "加长度以后的数据srcData长度" + srcData.length());

        // 16 - len % 16 is between 1 and 15, so the 16-digit zero string always has enough
        // characters. A length already divisible by 16 gets no padding.
        String zeroY = "0000000000000000";
        len = srcData.length();
        if ((len % 16) != 0) {
            srcData = srcData + zeroY.substring(0, (16 - (len % 16)));
        }
        LogUtil.i(this.getClass(), "补0以后的数据srcData长度" + srcData.length());
        //bcd编码
        byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.i(this.getClass(), "bcdData[" + bcdData.length + "]");
        byte[] bufOut = new byte[bcdData.length];
        if (des.PedDes(0x06, bcdData.length, bcdData, bufOut, 1) != 0) return null;
        LogUtil.i(this.getClass(), "磁道加密后的数据:" + new String(bufOut));
        LogUtil.i(this.getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
        return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
    }

	/**
	 * inputOnlinePin()
	 * 在线输入密码
	 * @param pan 卡号
	 *
	 * @param pinLen 允许输入的密码长度列表
	 */
	@JavascriptInterface
	public void inputOnlinePin(String pan, byte[] pinLen ) {
		// Starts an asynchronous online PIN entry and returns as soon as PedGetPinBlock accepts or
		// refuses the request; the PIN block arrives later through pinEventListener.
		// AppUtil.TransStart here is matched by TransEnd in the listener's final callbacks. This
		// is the only online entry method that also resets SpButtonNum to 0.
		LogUtil.i(getClass(),"进入"+"inputOnlinePin");
		LogUtil.i(getClass(),"panBlock为 " + (pan == null ? "null" : "***"));
		validateW9110();
		// The flags are cleared so onKeyboardShow handles the first layout of this entry and
		// onPedPinBlockRet uses the length-prefixed path. SpButtonNum is zeroed below so
		// setPinpadLayout waits for the new count.
		ListenerLock = false;
		isDukptKey = false;
		String pinLenLimit = "";

		//注册监听
		AppUtil.TransStart();
		mPosSecManager.registerListener(pinEventListener);
		//计数归零
		SpButtonNum = 0;

		// Each allowed length is appended as a decimal number and joined with commas, so {4, 6,
		// 12} becomes "4,6,12". An empty array gives an empty list, and a null array throws here.
		for (int i = 0; i < pinLen.length; i++) {
			pinLenLimit += pinLen[i];
			if (i < pinLen.length - 1) {
				pinLenLimit += ',';
			}
		}
		LogUtil.i(getClass(),"设置长度为 " + pinLenLimit);
		LogUtil.i(getClass(),"设置卡号为 " + (mPosApp.mCurrTran.getCardNumber() == null ? "null" : "***"));

		// A null PAN becomes sixteen '0's. A PAN shorter than 13 digits is left-padded to 16 so
		// the substring below stays in range. Thirteen or more digits are used as they are.
		String sTmpPan = pan;
		if (sTmpPan == null) {
			sTmpPan = "0000000000000000";
		}else if (sTmpPan.length() < 13) {
			// "%%0%dd" formats to a width pattern, so for a 5-digit PAN it gives "%011d", and
			// formatting 0 with it yields eleven zeros.
			String sNumFormat = String.format("%%0%dd", 16 - sTmpPan.length());
			String sNumZero = String.format(sNumFormat, 0);
			sTmpPan = sNumZero + sTmpPan;
		}
		//截取
		String panStr = sTmpPan.substring(sTmpPan.length() - 13,
				sTmpPan.length() - 1);
		// panStr holds the 12 digits left of the last one. It is padded to 16 with four '0's,
		// copied as ASCII into bytes 0–15 of the 24-byte block, and bytes 16–23 stay zero.
		// Example: "1234567890123456" gives "456789012345", and the block text is
		// "0000456789012345".
		byte[] panBlock = new byte[24];
		int zeroLen = 0;
		zeroLen = 16 - panStr.length();
		for (int j = 0; j < zeroLen; j++) {
			panStr = '0' + panStr;
		}

		//pan + tag
		System.arraycopy(panStr.getBytes(), 0, panBlock, 0, 16);
		System.arraycopy(new byte[8], 0, panBlock, 16, 8);

		// inputOnlinePinDukpt passes 2, its group id, its format and seconds × 1000 in these same
		// positions. Here the call therefore uses the non-DUKPT path with key index 1, format 0
		// and 60000. Only the immediate return code is logged.
		int iRet = mPosSecManager.PedGetPinBlock(1, 1, 0, 60000, panBlock, pinLenLimit);
		LogUtil.i(getClass(),"setPinLengthLimit iRet = " + iRet);
	}

	/**
	 * 输入脱机密码
	 *
	 * @param pinlimitLen 允许输入的密码长度列表
	 * @param timeout 超时时间
	 */

	@JavascriptInterface
	public void inputOfflinePin(byte[] pinlimitLen, int timeout) {
		// Runs offline plain-PIN verification. The result comes through onPedVerifyPin: code 0
		// hands its data to onConfirm, any other code goes to onError. This method neither calls
		// AppUtil.TransStart nor resets SpButtonNum.
		String strpinlimite = "";
		mPosSecManager.registerListener(pinEventListener);
		ListenerLock = false;
		isDukptKey = false;
		for (int i = 0; i < pinlimitLen.length; i++) {
			strpinlimite += pinlimitLen[i];
			if (i < pinlimitLen.length - 1) {
				strpinlimite += ',';
			}
		}
		LogUtil.i(getClass(),"设置长度为  " + strpinlimite);
		LogUtil.i(getClass(),"卡槽为  " + "1");
		LogUtil.i(getClass(),"timeout " + timeout);
		int iRet;
		// A negative timeout falls back to 300000. Otherwise values above 1000 are passed as they
		// are and smaller ones are multiplied by 1000, so 30 gives 30000, 45000 stays 45000 and
		// exactly 1000 gives 1000000.
		if (timeout < 0) {//超时无效时使用默认值
			iRet = mPosSecManager.PedVerifyPlainPin(0, 0,
					300 * 1000, strpinlimite);
		} else {
			iRet = mPosSecManager.PedVerifyPlainPin(0, 0,
					timeout > 1000 ? timeout : timeout * 1000, strpinlimite);
		}
		LogUtil.i(getClass(),"PedVerifyPlainPin iRet = " + iRet);
	}

	/**
	 * format()
	 *
	 * @return boolean 初始化是否成功, true 成功, false 失败
	 */
	@JavascriptInterface
	public boolean format() {
		// Erases every key in the secure processor. Whatever the erase returns, it then reports
		// the SN-key result if one is on file and deletes all persisted key files. Only the erase
		// code decides the return value. loadProtectKeyNew and loadDukptTLK call it before
		// retrying a write that returned 65223.
		int iRet = spdev.PedErase();
		// (1, 16) is where loadSnKey saves the serial-number key, so the extra report only happens
		// when one was loaded; exceptions from it are dropped.
		if (KeyTools.GetKeyString(1, 16) != null) {
			try {
				validateSdkVersion("2.1.26_20170608");
				mPosSecManager.PedSetWriteKeyResult(1, 0);
			} catch (Exception e) {
			}
		}
		try {
			// 删除所有的生成文件
			KeyTools.deleteAllPersistFiles();
		} catch (Exception e) {

		}
		if (iRet == 0) {
			LogUtil.i(getClass(),"format() sucess");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * loadKey(String key)
	 *
	 * @param key 导入密钥(十六进制字符串)
	 * @return boolean 导入密钥是否成功, true成功, false失败
	 */
	@JavascriptInterface
	private boolean loadKey(String key) {
		// Parses 54-character records. Characters 4–35 hold the 16-byte key and 38–53 the 8-byte
		// check value. The record's first two characters pick a slot-1 write: "97" TRK, "98" TPK,
		// "99" TAK. A record with any other prefix writes nothing and keeps the previous iRet,
		// which starts at 0. The first failed write returns false, and records already written
		// stay written.
		validateW9110();
		int iRet = 0;
		String strTmp = key;
		int headLen = 0;
		byte[] bufIn;
		// Input shorter than 55 characters is refused, so a single 54-character record on its own
		// returns false. Longer input is read record by record, for example two records for 108
		// characters. It must end on a 54-character boundary, or the next pass reads past the end
		// and substring throws.
		if(key.length()<55){
			return false;
		}
		LogUtil.i(getClass(),"需要载入的密钥数据长度为 :" + key.length());
		while (headLen < key.length()) {
			String strData="" ;
			String strChk ="";
			StringBuilder stringBuilder=new StringBuilder();
			stringBuilder.append(key.substring(4 + headLen, 4 + headLen + 32));
			strData=stringBuilder.toString();

			StringBuilder stringBuilderchk=new StringBuilder();
			stringBuilderchk.append(key.substring(38 + headLen, 38 + headLen + 16));
			strChk=stringBuilderchk.toString();
			bufIn=BCDHelper.stringToBcd(strData,strData.length());
			byte[] bufChk=BCDHelper.stringToBcd(strChk,strChk.length());
			LogUtil.i(getClass(),"strData length :" +strData.length());
			LogUtil.i(getClass(),"strChk :" +strChk);
			if (strTmp.startsWith("97")) {
				LogUtil.i(getClass()," 准备载入97密钥");
				iRet = spdev.PedWriteTRK(1, bufIn, 16, bufChk);
				LogUtil.i(getClass()," iRet97>>>>>>>>>"+iRet);
			}
			if (strTmp.startsWith("98")) {
				LogUtil.i(getClass()," 准备载入98密钥");
				iRet = spdev.PedWriteTPK(1, bufIn, 16, bufChk);
				LogUtil.i(getClass(),"iRet98>>>>>>>>>"+iRet);
			}
			if (strTmp.startsWith("99")) {
				LogUtil.i(getClass()," 准备载入99密钥");
				iRet = spdev.PedWriteTAK(1, bufIn, 16, bufChk);
				LogUtil.i(getClass(),"iRet99>>>>>>>>>"+iRet);
			}
			if (iRet != 0) {
				return false;
			}
			// strTmp is cut to start at the next record, so the prefix tests always look at the
			// record being parsed.
			headLen += 54;
			strTmp = key.substring(headLen, key.length());
		}
		return true;
	}
	//密钥区设置接口
	@JavascriptInterface
	public void setPinpadLayout(byte[] keyLayout) {
		// The layout holds 8 bytes per key, as switchFixToRandomBytes copies it, so 96 bytes
		// describe 12 keys and 104 describe 13. A count of 12 from onKeyboardShow allows only 96
		// bytes, and 13 allows 96 or 104. With a count of 0 or anything else, only 96 is allowed
		// when ifSpVersionDown356 is true for the SP version. Any other length throws through
		// sneakyThrow.
		try {
			int iRet = 0;
			byte[] keyLayoutAct = null;
			byte[] tmpLayout = null;

			if (SpButtonNum == 0) {
				if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) { //低版本SP只支持96字节布局
					tmpLayout = new byte[96];
					if (keyLayout.length == 96) {
						keyLayoutAct = tmpLayout;
					} else {
						throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
					}
				} else {                                                    //其他版本支持96或104字节布局
					tmpLayout = new byte[104];
					if (keyLayout.length == 96 || keyLayout.length == 104) {
						keyLayoutAct = tmpLayout;
					} else {
						throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
					}
				}

			} else if (SpButtonNum == 12) {
				tmpLayout = new byte[96];
				if (keyLayout.length == 96) {
					keyLayoutAct = tmpLayout;
				} else {
					throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
				}
			} else if (SpButtonNum == 13) {
				tmpLayout = new byte[104];
				if (keyLayout.length == 96 || keyLayout.length == 104) {
					keyLayoutAct = tmpLayout;
				} else {
					throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
				}
			} else {
				if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) { //低版本SP只支持96字节布局
					tmpLayout = new byte[96];
					if (keyLayout.length == 96) {
						keyLayoutAct = tmpLayout;
					} else {
						throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
					}
				} else {                                                    //其他版本支持96或104字节布局
					tmpLayout = new byte[104];
					if (keyLayout.length == 96 || keyLayout.length == 104) {
						keyLayoutAct = tmpLayout;
					} else {
						throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
					}
				}
			}  //将下送的数组拷进实际使用的数组
			// The input is copied into a buffer of the chosen size, so a 96-byte layout in a
			// 104-byte buffer leaves its last 8 bytes zero.
			System.arraycopy(keyLayout, 0, keyLayoutAct, 0, keyLayout.length);
			//乱序按键
			if (keyBoardMode == MODE_FIXED) {
				// In MODE_FIXED the caller drew the ordered pad reported by onKeyboardShow.
				// switchFixToRandomBytes moves each digit's entry to the slot where the secure
				// processor actually placed that digit, which needs randomKeys from the current
				// entry's onKeyboardShow.
				byte[] sTmp = new byte[keyLayoutAct.length];
				switchFixToRandomBytes(sTmp, keyLayoutAct, randomKeys);
				LogUtil.i(getClass(),"inputOnlinePin:转换完成的乱序按键位置为 = " + BCDHelper.hex2DebugHexString(sTmp, sTmp.length));
				iRet = mPosSecManager.PedSetKeyLayout(sTmp, 0);
			} else {
				iRet = mPosSecManager.PedSetKeyLayout(keyLayoutAct, 0);
			}
			LogUtil.i(getClass(),"inputOnlinePin:PedSetKeyLayout iret = " + iRet);
		} catch (Throwable thrown) {
			//受检异常不经声明直接抛出
			throw sneakyThrow(thrown);
		}
	}
	//转换数据,从固定变成乱序
	@JavascriptInterface
	private void switchFixToRandomBytes(byte[] dest, byte[] src,
			byte[] random) {
		// src follows the order built in onKeyboardShow: digit d at entry d - 1 and '0' at entry
		// 10. For slots 0–8 and 10, the entry of digit random[i] is copied into slot i. Example:
		// random[0] = '7' copies src bytes 48–55 to dest bytes 0–7, and random[2] = '0' copies
		// bytes 80–87 to 16–23. Slot 9 and any slot above 10 keep the entry from the initial copy.
		int pos = 0;
		LogUtil.i(getClass(),"switchFixToRandomBytes");
		LogUtil.i(getClass(),"random>>>" + BCDHelper.hex2DebugHexString(random, random.length));
		// Starting from a full copy lets the skipped slots, including the thirteenth entry of a
		// 104-byte layout, carry over unchanged.
		System.arraycopy(src, 0, dest, 0, src.length);
		LogUtil.i(getClass(),"step1>>>" + BCDHelper.hex2DebugHexString(dest, dest.length));
		for (int i = 0; i < random.length; i++) {  //取随机数第一位，拿出对应的键值第一位
			if (i == 9) {//第9位保持不变
				continue;
			}else if (i > 10) {//第10位以后保持不变
				continue;
			}else{
				LogUtil.i(getClass(),"i = " + i + " random[i] = " + random[i]);
				if (random[i] - '0' != 0 ){  //0不在低3个字节数组中,单独列出
					pos = (random[i] - '0' - 1) * 8;
				}
				else{
					pos = 10 * 8;
				}

				LogUtil.i(getClass(),"pos = " + (random[i] - '0' - 1)* 8);
				System.arraycopy(src, pos, dest, 8 * i, 8);
			}
		}
	}
	//PIN监听类
	private class PinEventListener implements PosSecurityManager.EventListener{

		/**
		 * PinEventListener turns secure-processor events into OnPinInputListener calls. Each final
		 * event unregisters it and calls AppUtil.TransEnd before notifying, so the next entry must
		 * register it again. onPedVerifyPin closes an offline entry: code 0 passes the returned
		 * data to onConfirm, any other code goes to onError as it is.
		 */
		@Override
		public void onPedVerifyPin(PosSecurityManager posSecManager, int ret,
								   byte[] data) {
			mPosSecManager.unregisterListener(pinEventListener);
			AppUtil.TransEnd();
			try {
				PinBeepStart();
				if (ret == 0) {
					pinpad_listener.onConfirm(data, false);
				} else {
					pinpad_listener.onError(ret);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		/**
		 * 返回成功加了一个字节长度
		 */
		@Override
		public void onPedPinBlockRet(PosSecurityManager posSecManager,int ret, byte[] pinBlock) {
			LogUtil.i(getClass(),"onPedPinBlockRet: length = " + pinBlock.length);
			// Outside DUKPT, byte 0 of the block is a length and the data follows. The data is
			// copied out, the EMV kernel is given an online PIN result of 0, and the bytes are
			// stored in send field 52. The listener receives the data as hex text in ASCII.
			// Example: {8, b0..b7} stores 8 bytes in field 52 and passes 16 ASCII hex characters
			// to onConfirm.
			if (!isDukptKey) {
				byte PinLen = pinBlock[0] ;
				byte [] pinData = new byte[PinLen] ;
				System.arraycopy(pinBlock, 1, pinData, 0, PinLen);
				int iRet =0 ;
				PbocAppActivity .mPosEmv.EmvSetOnlinePinResult(iRet);
				mPosApp.mSendField[52].isSet = true;
				mPosApp.mSendField[52].content = new byte[pinData.length];
				System.arraycopy(pinData, 0, mPosApp.mSendField[52].content, 0, pinData.length);
				mPosApp.mSendField[52].contentLen = PinLen;
				String hex_pinData = BCDHelper.bcdToString(mPosApp.mSendField[52].content, 0,PinLen);
				try {
					mPosSecManager.unregisterListener(pinEventListener) ;
					AppUtil.TransEnd();
					PinBeepStart();
					pinpad_listener.onConfirm(hex_pinData.getBytes(), false);
				} catch (RemoteException e) {
					e.printStackTrace();
					mPosSecManager.unregisterListener(pinEventListener) ;
					AppUtil.TransEnd();
				}
			}else{
				try {
					mPosSecManager.unregisterListener(pinEventListener) ;
					AppUtil.TransEnd();
					PinBeepStart();
					pinpad_listener.onConfirm(pinBlock, false);
				} catch (RemoteException e) {
					e.printStackTrace();
					mPosSecManager.unregisterListener(pinEventListener) ;
					AppUtil.TransEnd();
				}
			}
		}

		@Override
		public void onKeyboardShow(PosSecurityManager posSecManager, byte[] data, int timeout) {
			LogUtil.i(getClass(),"onKeyboardShow: length = " + data.length + " data = " + BCDHelper.hex2DebugHexString(data, data.length));
			LogUtil.i(getClass(),"onKeyboardShow: timeout = " + timeout);
			// The first show event of an entry sets the lock, so later events until the next entry
			// method are skipped. data has one byte per key, so its length, 12 or 13 for the
			// layouts setPinpadLayout accepts, becomes SpButtonNum. Data shorter than 11 bytes
			// makes order[10] throw ArrayIndexOutOfBoundsException, which the RemoteException
			// catch does not stop.
			if(!ListenerLock){
				ListenerLock = true;
				try {
					SpButtonNum = data.length;
					// In MODE_FIXED the shuffled order is kept in randomKeys. The listener instead
					// gets a copy with positions 0–8 set to '1'–'9' and position 10 to '0', while
					// position 9 and any later ones keep what the processor sent. In MODE_RANDOM
					// the data goes through unchanged.
					if (keyBoardMode == MODE_FIXED) {//乱序
						randomKeys = new byte[data.length];//完整的乱序数组
						byte[] order = new byte[data.length];//正常排序的数组
						System.arraycopy(data, 0, randomKeys, 0, data.length);
						System.arraycopy(data, 0, order, 0, data.length);
						order[0]='1';
						order[1]='2';
						order[2]='3';
						order[3]='4';
						order[4]='5';
						order[5]='6';
						order[6]='7';
						order[7]='8';
						order[8]='9';
						order[10]='0';
						LogUtil.i(getClass(),"onKeyboardShow: 乱序按键 " + BCDHelper.hex2DebugHexString(randomKeys , randomKeys.length));
						LogUtil.i(getClass(),"onKeyboardShow: 顺序按键" + BCDHelper.hex2DebugHexString(order , order.length));
						pinpad_listener.onPinpadShow(order);
					} else {//顺序
						pinpad_listener.onPinpadShow(data);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onKeyboardInput(PosSecurityManager posSecManager,
									int keyValue) {
			LogUtil.i(getClass(),"onKeyboardInput:" + keyValue);
			// Values outside 0–36 are dropped with no beep. Others are forwarded with a second
			// argument of 0. The listener stays registered between key presses.
			if (keyValue<0||keyValue>36) {
				return ;
			}
			try {
				PinBeepStart();
				pinpad_listener.onInput(keyValue, 0);

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * onInfo, onHwSelfCheckRet, onHwSensorTriggered and onPedKeyManageRet only log. Sensor
		 * trips are handled by sensorBroadcastReceiver through its broadcast.
		 */
		@Override
		public void onInfo(PosSecurityManager posSecManager, int info,
						   int detail) {
			LogUtil.i(getClass(),"onKeyboardonInfo:" + info + " " + detail);
		}

		@Override
		public void onError(PosSecurityManager posSecManager, int errorType, int errorCode) {
			// Only error type 131 ends the entry here. The listener is unregistered, TransEnd
			// runs, and the error code chooses onConfirm(null, true), onCancel or onError. Any
			// other error type is only logged and leaves the listener registered for the entry's
			// later events.
			LogUtil.i(getClass(),"onError:" + errorType + " " + errorCode);
			try {
				if (errorType == 131) {
					mPosSecManager.unregisterListener(pinEventListener);
					AppUtil.TransEnd();
					if (errorCode == 65231) {
						//不输入密码直接确认
						PinBeepStart();
						pinpad_listener.onConfirm(null, true);
					} else if (errorCode == 64524) {
						//取消输入
						PinBeepStart();
						pinpad_listener.onCancel();
					} else {
						pinpad_listener.onError(errorCode);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				mPosSecManager.unregisterListener(pinEventListener) ;
				AppUtil.TransEnd();
			}
		}

		@Override
		public void onHwSelfCheckRet(PosSecurityManager posSecManager, int ret,
									 int detail) {
			LogUtil.i(getClass(),"onHwSelfCheckRet:" + ret);
		}

		@Override
		public void onHwSensorTriggered(PosSecurityManager posSecManager, int sensor,
										byte[] data, byte[] extra) {
			LogUtil.i(getClass(),"onHwSensorTriggered:" + sensor);
		}

		@Override
		public void onPedKeyManageRet(PosSecurityManager posSecManager, int ret) {
			LogUtil.i(getClass(),"onPedKeyManageRet:" + ret);
		}

	}
	//判断是否有实体键盘
	@JavascriptInterface
	private boolean judgePhysicalKeyBoard(){

		// True when the package manager reports the system feature "com.pos.service.keypad"; the
		// log lines mark the result as physical or virtual.
		LogUtil.i(getClass(),"judgePhysicalKeyBoard1");
		PackageManager aPackageManager = androidContext.getPackageManager();
		LogUtil.i(getClass(),"judgePhysicalKeyBoard2");
		boolean KeyPadFeature = aPackageManager.hasSystemFeature("com.pos.service.keypad");
		if(KeyPadFeature){
			LogUtil.i(getClass(),"judgePhysicalKeyBoard--physical");
			return true;
		}
		else{
			LogUtil.i(getClass(),"judgePhysicalKeyBoard--virtual");
			return false;
		}
	}
	/**
	 * loadMacKeyBytes(byte[] keyBuff, byte[] chkBufs)
	 *
	 * @param keyBuff
	 *            密钥密文
	 * @param chkBufs
	 *            校验值
	 * */
	@JavascriptInterface
	public boolean loadMacKeyBytes(byte[] keyBuff, byte[] chkBufs)
			throws Exception {
		// Writes the TAK at index 1 with PedWriteTAK. A KCV becomes the five-byte buffer [4,
		// kcv0..kcv3], so it needs at least 4 bytes; without a KCV, null is passed. Only driver
		// code 0 gives true.
		LogUtil.i(getClass(),"loadMacKeyBytes");
		byte[] bufIn = keyBuff;
		byte[] bufchk;
		int iRet = -1;
		validateW9110();
		if (bufIn == null) {
			throw new Exception(
					LanguageUtils.getInstanse()
							.getLanguageString("keyValue不可为null",
									"KeyValue cannot be nul"));
		}
		if ( chkBufs != null) {
			bufchk = new byte[5];
			bufchk[0] = 4;
			System.arraycopy(chkBufs, 0, bufchk, 1, 4);
			LogUtil.i(getClass(),"loadWorkKey[bufIn] length:"+bufIn.length);
			LogUtil.i(getClass(),"loadWorkKey[bufchk]:"+BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
			iRet = spdev.PedWriteTAK(1, bufIn, bufIn.length, bufchk);

		}else {
			LogUtil.i(getClass(),"loadWorkKey[bufIn] length:"+bufIn.length);
			iRet = spdev.PedWriteTAK(1, bufIn, bufIn.length, null);
		}
		LogUtil.i(getClass(),"loadWorkKey[iRet]:"+iRet);
		if (iRet != 0) {
			return false;
		} else {
			return true;
		}
	}



	@JavascriptInterface
	public boolean loadPinKeyBytes(byte[] keyValue , byte[] checkValue) throws Exception {
		LogUtil.i(getClass(), "loadPinKeyBytes");
		int iRet;
		validateW9110();
		if (null == keyValue) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("keyValue不可为null", "KeyValue cannot be null"));
		}
		// chkBuf is allocated on both paths, but PedWriteTPK receives it only when a check value
		// exists and null otherwise.
		byte[] chkBuf = new byte[5];
		if (null != checkValue) {
			chkBuf[0] = 0x04;
			System.arraycopy(checkValue, 0, chkBuf, 1, 4);
			LogUtil.i(getClass(),
					"loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
			LogUtil.i(getClass(),
					"loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(chkBuf, chkBuf.length));
			iRet = spdev.PedWriteTPK(1, keyValue, keyValue.length, chkBuf);
		} else {
			LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
			iRet = spdev.PedWriteTPK(1, keyValue, keyValue.length, null);
		}
		LogUtil.i(getClass(), "loadPinKey[iRet]:" + iRet);
		if (0 != iRet) {
			return false;
		}
		return true;
	}

	@JavascriptInterface
	public boolean loadTDKeyBytes(byte[] keyValue , byte[] checkValue) throws Exception {
		// Same pattern for the TRK at index 1 through PedWriteTRK, with the [4, kcv0..kcv3] buffer
		// or null.
		LogUtil.i(getClass(), "loadTDKeyBytes");
		validateW9110();
		if (null == keyValue) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("keyValue不可为null", "KeyValue cannot be null"));
		}
		byte[] chkBuf = new byte[5];
		int iRet;
		if (null != checkValue) {
			chkBuf[0] = 0x04;
			System.arraycopy(checkValue, 0, chkBuf, 1, 4);
			LogUtil.i(getClass(),
					"loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue,keyValue.length));
			LogUtil.i(getClass(),
					"loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(chkBuf,chkBuf.length));

			iRet = spdev.PedWriteTRK(1, keyValue, keyValue.length, chkBuf);
		} else {
			LogUtil.i(getClass(),
					"loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue,keyValue.length));
			iRet = spdev.PedWriteTRK(1, keyValue, keyValue.length, null);
		}
		LogUtil.i(getClass(),"loadTDKey[iRet]:" + iRet);
		if (0 != iRet) {
			return false;
		}
		return true;
	}

	/**
	 * 对数据进行加密
	 *
	 * @param keyType
	 *            密钥类型 1~5
	 * @param data
	 *            16进制格式字符串
	 * @return 返回经过密钥加密的16进制数据
	 */
	@JavascriptInterface
	public String encryptData(int keyType, String data) throws Exception {
		// Each keyType maps to a fixed key index for PedDes in mode 1: 1 PIN_KEY_INDEX, 2 index 6,
		// 3 MAC_KEY_INDEX, 4 PROTECTKEYINDEX, 5 index 12. Index 6 is where loadTDKeyWithoutEncrypt
		// writes. Type 5 is how loadMainKeyWithKcv computes the KCV of its temporary key. The
		// output buffer matches the input length, and a driver error returns null.
		validateW9110();
		if (null == data) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("data不可为null", "Data cannot be null"));
		}
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

		LogUtil.i(getClass(), "bcdData[" + bcdData.length + "]");
		byte[] bufOut = new byte[bcdData.length];
		switch (keyType) {
			case 1:
				if (spdev.PedDes(SpFunctions.PIN_KEY_INDEX, bcdData.length, bcdData, bufOut, 1) != 0) return null;
				break;
			case 2:
				if (spdev.PedDes(6, bcdData.length, bcdData, bufOut, 1) != 0) return null;
				break;
			case 3:
				if (spdev.PedDes(SpFunctions.MAC_KEY_INDEX, bcdData.length, bcdData, bufOut, 1) != 0) return null;
				break;
			case 4:
				if (spdev.PedDes(SpFunctions.PROTECTKEYINDEX, bcdData.length, bcdData, bufOut, 1) != 0) return null;
				break;
			case 5:
				if (spdev.PedDes(12, bcdData.length, bcdData, bufOut, 1) != 0) return null;
				break;
			default:
				throw new Exception(
						LanguageUtils.getInstanse().getLanguageString("keyType不存在", "KeyType does not exist"));
		}
		LogUtil.i(getClass(),"加密后的数据:" + BCDHelper.hex2DebugHexString(bufOut,bufOut.length));
		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
	}

	/**
	 * 对数据进行解密
	 *
	 * @param keyType
	 *            密钥类型 1~5，1、4 不能用于解密
	 * @param data
	 *            16进制格式字符串
	 * @return HexString 返回经过密钥解密的16进制数据
	 */
	@JavascriptInterface
	public String decryptData(int keyType, String data) throws Exception {
		// Same key mapping with PedDes mode 0. Types 1 and 4 throw before any call, so only 2, 3
		// and 5 decrypt.
		validateW9110();
		if (null == data) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("data不可为null", "Data cannot be null"));
		}
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

		LogUtil.i(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));

		byte[] bufOut = new byte[bcdData.length];
		switch (keyType) {
			case 1:
				throw new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PIN_KEY不能用于解密",
						"KeyType.PIN_KEY cannot be used to decrypt"));
			case 2:
				if (spdev.PedDes(6, bcdData.length, bcdData, bufOut, 0) != 0) return null;
				break;
			case 3:
				if (spdev.PedDes(SpFunctions.MAC_KEY_INDEX, bcdData.length, bcdData, bufOut, 0) != 0) return null;
				break;
			case 4:
				throw new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PROTECT_KEY不能用于解密",
						"KeyType.PROTECT_KEY cannot be used to decrypt"));
			case 5:
				if (spdev.PedDes(12, bcdData.length, bcdData, bufOut, 0) != 0) return null;
				break;
			default:
				throw new Exception(
						LanguageUtils.getInstanse().getLanguageString("keyType不存在", "KeyType does not exist"));
		}

		// 解密结果可能是明文密钥，只记录长度
		LogUtil.i(getClass(), "解密后的数据长度:" + bufOut.length);
		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
	}


	/**
	 * 带kcv的主密钥写入
	 * @param key 密钥密文
	 * @param kcv 密钥kcv 可为null
	 */
	@JavascriptInterface
	public boolean loadMainKeyWithKcv(String key, String kcv) throws Exception{
		// Decrypts the hex key with the protect key, then writes the clear value as TMK index 1
		// through loadMainKey. A failed decryption returns false before anything is written. With
		// a KCV, the clear key first goes to the temporary slot and sixteen '0' hex digits (8 zero
		// bytes) are encrypted with it. The KCV must be a prefix of that hex result, so six digits
		// compare 3 bytes. A mismatch returns false without writing the TMK.
		LogUtil.i(getClass(), "loadMainKeyWithKcv: key = " + key + " kcv = " + kcv);
		validateW9110();
		if(key == null) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("key不可为null", "Key cannot be null"));
		}
		//解密密钥
		byte[] encKey = BCDHelper.stringToBcd(key, key.length());
		byte[] clearKey = new byte[encKey.length];
		if (spdev.PedDes(SpFunctions.PROTECTKEYINDEX, encKey.length, encKey, clearKey, 0) != 0) return false;
		String decrptkey = BCDHelper.bcdToString(clearKey, 0, clearKey.length);
		LogUtil.i(getClass(), "使用protect密钥解密主密钥完成");
		if (kcv != null) {


			byte[] bcdData = BCDHelper.stringToBcd(decrptkey, decrptkey.length());
			//明文密钥写入tmp区，计算kcv
			spdev.PedWriteTmpKeyWithoutKcv(bcdData, bcdData.length);
			LogUtil.i(getClass(),"将主密钥明文写入tmp密钥");
			String enData = encryptData(5, "0000000000000000");
			LogUtil.i(getClass(), "tmp密钥计算kcv为 = " + enData);
			//比对kcv
			if (enData.startsWith(kcv)) {
				LogUtil.i(getClass(), "kcv比对正确");

				return loadMainKey(decrptkey);
			} else {
				LogUtil.i(getClass(), "kcv比对错误");
			}
			return false;
		} else {
			LogUtil.i(getClass(), "kcv 为null,直接写入主密钥");
			return loadMainKey(decrptkey);
		}
	}

	/**
	 * 写入protect密钥
	 * @param key 保护密钥密文
	 */
	@JavascriptInterface
	public boolean loadProtectKey(String key) throws Exception{
		// Writes the BCD key as the protect key without a check value. PROTECTKEYINDEX is then
		// used by loadMainKeyWithKcv for decryption and by encryptData type 4. decryptData and
		// decryptDataByindex refuse it.
		LogUtil.i(getClass(), "loadProtectKey");
		validateW9110();

		if(key == null) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不可为null", "KeyValue cannot be null"));
		}

		byte[] bcdData = BCDHelper.stringToBcd(key, key.length());
		int iret = spdev.PedWriteProtectKeyWithoutKcv(bcdData, bcdData.length);
		LogUtil.i(getClass(), "loadProtectKey " + iret);
		if(iret == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获取随机数
	 *
	 * @param lenth
	 *            随机数长度
	 * @return 随机数的16进制字符串
	 */

	@JavascriptInterface
	public String getRandom(int lenth) {
		// Asks the driver for lenth random bytes and returns the first lenth of them as hex, two
		// characters per byte. The whole buffer is logged.
		PosByteArray pb = spdev.getRandom(lenth);
		Log.d("AIDLPinpad", "获取随机数byte为：" + BCDHelper.bcdToString(pb.buffer, 0, pb.buffer.length));
		return BCDHelper.bcdToString(pb.buffer, 0, lenth);
	}

	@JavascriptInterface
	private byte[] mac(String data) throws Exception {

		// Odd-length hex gets a trailing '0' so the last digit fills a byte, for example "ABC"
		// becomes "ABC0", giving 2 bytes. The byte form then does the work.
		if(data.length() % 2 != 0) {
			LogUtil.i(getClass(), "传入计算mac的数据长度为 " + data.length() + "非整数，需要补齐");
			data = data + '0';
		}
		LogUtil.i(getClass(), "传入计算mac的数据为 " + data);

		byte[] bufIn = BCDHelper.stringToBcd(data, data.length());
		return mac(bufIn);
	}

	@JavascriptInterface
	private byte[] mac(byte[] bufIn) throws Exception {
		// Software MAC: the input is cut into 8-byte blocks, the last one zero-padded, and all
		// blocks are XORed. Example: 10 bytes give (10 + 7) / 8 = 2 blocks, the second being bytes
		// 8–9 plus six zeros. The XOR result becomes 16 ASCII hex characters. The left 8 are
		// encrypted with encryptData type 3, XORed with the right 8, and encrypted again. Empty
		// input leaves result null, and result.length then throws.
		byte[] result = null;
		// 计算校验数据分组数
		int block = (bufIn.length + 7) / 8;
		int offset = 0;
		byte[] temData = null;
		// 按8字节切分并进行异或运算
		for (int j = 0; j < block; j++) {
			temData = new byte[8];
			if (j != block - 1) {
				System.arraycopy(bufIn, offset, temData, 0, 8);
				offset += 8;
			} else {
				System.arraycopy(bufIn, offset, temData, 0, bufIn.length - offset);
			}
			if (j != 0) {
				result = PSAM.XOR(result, temData);
			} else {
				result = temData;
			}
		}
		// 校验运算结果
		System.out.println(("TM2--edate:" + PSAM.bytes2HexString(result)));
		byte[] dataResult = PSAM.bytes2HexString(PSAM.subByte(result, result.length - 8, result.length)).getBytes();
		System.out.println("TM2:" + PSAM.bytes2HexString(dataResult));
		String tm = PSAM.bytes2HexString(PSAM.subByte(dataResult, 0, 8));
		System.out.println("TM3:" + tm);
		// 左八字节加密运算
		String das = encryptData(3, tm);
		System.out.println("TM4--das:" + das);
		byte[] das_bile = PSAM.hexString2Bytes(das);
		System.out.println("TM4:" + PSAM.bytes2HexString(das_bile));
		// 结果与右八字节异或
		byte[] edate = PSAM.XOR(das_bile, PSAM.subByte(dataResult, 8, 16));
		dataResult = null;
		// 运算异或结果
		das = encryptData(3, PSAM.bytes2HexString(edate));
		System.out.println("TM5:" + das);
		// das is the hex text of the final ciphertext, so the 8 bytes returned are its first 8
		// characters in ASCII. If the text starts "12345678", calcMAC hex-encodes those bytes into
		// "3132333435363738".
		return PSAM.subByte(das.getBytes(), 0, 8);

	}

	@JavascriptInterface
	private byte[] mac(String data ,int index) throws Exception {
		if(data.length() % 2 != 0) {
			LogUtil.i(getClass(), "传入计算mac的数据长度为 " + data.length() + "非整数，需要补齐");
			data = data + '0';
		}
		byte[] bufIn = BCDHelper.stringToBcd(data, data.length());
		return mac(bufIn,index);
	}

	@JavascriptInterface
	private byte[] mac(byte[] bufIn,int index) throws Exception {
		// Same blocks, XOR and two encryptions as mac(byte[]), with encryptDataByindex(index) in
		// place of encryptData type 3.
		byte[] result = null;
		// 计算校验数据分组数
		int block = (bufIn.length + 7) / 8;
		int offset = 0;
		byte[] temData = null;
		// 按8字节切分并进行异或运算
		for (int j = 0; j < block; j++) {
			temData = new byte[8];
			if (j != block - 1) {
				System.arraycopy(bufIn, offset, temData, 0, 8);
				offset += 8;
			} else {
				System.arraycopy(bufIn, offset, temData, 0, bufIn.length - offset);
			}
			if (j != 0) {
				result = PSAM.XOR(result, temData);
			} else {
				result = temData;
			}
		}
		// 校验运算结果
		System.out.println(("TM2--edate:" + PSAM.bytes2HexString(result)));
		byte[] dataResult = PSAM.bytes2HexString(PSAM.subByte(result, result.length - 8, result.length)).getBytes();
		System.out.println("TM2:" + PSAM.bytes2HexString(dataResult));
		String tm = PSAM.bytes2HexString(PSAM.subByte(dataResult, 0, 8));
		System.out.println("TM3:" + tm);
		// 左八字节加密运算
		System.out.println("encryptDataByindex:" + "[index] = " + index + " [data] = " + tm);
		String das = encryptDataByindex(index,tm);
		System.out.println("TM4--das:" + das);
		byte[] das_bile = PSAM.hexString2Bytes(das);
		System.out.println("TM4:" + PSAM.bytes2HexString(das_bile));
		// 结果与右八字节异或
		byte[] edate = PSAM.XOR(das_bile, PSAM.subByte(dataResult, 8, 16));
		dataResult = null;
		// 运算异或结果
		das = encryptDataByindex(index,PSAM.bytes2HexString(edate));
		System.out.println("TM5:" + das);

		return PSAM.subByte(das.getBytes(), 0, 8);

	}



	/**
	 * Hex input, padded with '0' when odd, feeds the 16-byte form. This two-argument form
	 * hex-decodes its input. The one-argument macSM4(String) used for the unique code MACs the raw
	 * characters instead.
	 */
	private byte[] macSM4(String data, int index) throws Exception {
		if(data.length() % 2 != 0) {
			LogUtil.i(getClass(), "传入计算macSM4的数据长度为 " + data.length() + "非整数，需要补齐");
			data = data + '0';
		}
		byte[] bufIn = BCDHelper.stringToBcd(data, data.length());
		return macSM4(bufIn, index);
	}

	/**
	 * The mac(byte[]) scheme widened to 16-byte blocks. The blocks XOR into 16 bytes, which become
	 * 32 ASCII hex characters. The first 16 are encrypted with the index key, XORed with the last
	 * 16 and encrypted again, and the first 8 hex characters are returned as ASCII. Example: 20
	 * bytes give (20 + 15) / 16 = 2 blocks, the second being bytes 16–19 plus 12 zeros.
	 */
	private byte[] macSM4(byte[] bufIn,int index) throws Exception {
		LogUtil.i(getClass(), "唯一标识计算数据bytes  " + BCDHelper.bcdToString(bufIn, 0, bufIn.length));

		byte[] result = null;
		// 计算校验数据分组数
		int block = (bufIn.length + 15) / 16;
		int offset = 0;
		byte[] temData = null;
		// 按16字节切分并进行异或运算
		for (int j = 0; j < block; j++) {
			temData = new byte[16];
			if (j != block - 1) {
				System.arraycopy(bufIn, offset, temData, 0, 16);
				offset += 16;
			} else {
				System.arraycopy(bufIn, offset, temData, 0, bufIn.length - offset);
			}
			if (j != 0) {
				result = PSAM.XOR(result, temData);
			} else {
				result = temData;
			}
		}
		// 校验运算结果
		System.out.println(("TM2--edate:" + PSAM.bytes2HexString(result)));
		byte[] dataResult = PSAM.bytes2HexString(PSAM.subByte(result, 0, 16)).getBytes();
		System.out.println("TM2:" + PSAM.bytes2HexString(dataResult));
		String tm = PSAM.bytes2HexString(PSAM.subByte(dataResult, 0, 16));
		System.out.println("TM3:" + tm);
		String das = encryptDataByindex(index,tm);
		System.out.println("TM4--das:" + das);
		byte[] das_bile = PSAM.hexString2Bytes(das);
		System.out.println("TM4:" + PSAM.bytes2HexString(das_bile));
		// 结果与右半部分异或
		byte[] edate = PSAM.XOR(das_bile, PSAM.subByte(dataResult, 16, 32));
		dataResult = null;
		das = encryptDataByindex(index,PSAM.bytes2HexString(edate));
		System.out.println("TM5:" + das);
		return PSAM.subByte(das.getBytes(), 0, 8);
	}


	@JavascriptInterface
	public void ClosePinpad() {
		// Asks the secure manager to cancel a running PIN block request. It neither unregisters
		// pinEventListener nor calls AppUtil.TransEnd itself.
		mPosSecManager.PedCancelPinBlock();
	}

	/**
	 * 明文写入TDK密钥
	 *
	 * @param keyValue
	 *            密钥值
	 */
	@JavascriptInterface
	public boolean loadTDKeyWithoutEncrypt(byte[] keyValue) throws Exception {
		// Writes a clear key at index 6 through PedWriteTDK. Index 6 is the one that encryptData
		// and decryptData type 2 and encryptMagTrack(String) use. Only the key length is logged.
		LogUtil.i(getClass(), "loadTDKeyWithoutEncrypt");
		validateW9110();
		if (null == keyValue) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("keyValue不可为null", "KeyValue cannot be null"));
		}
		// 明文密钥不写入日志，只记录长度
		LogUtil.i(getClass(),
				"loadTDKeyWithoutEncrypt[bufIn] length:" + keyValue.length);
		int iRet = spdev.PedWriteTDK(6, keyValue , keyValue.length);
		LogUtil.i(getClass(), "loadTDKey[iRet]:" + iRet);
		if (0 != iRet) {
			return false;
		}
		return true;
	}

	/**
	 * 计算mac
	 *
	 * @param data
	 *            16进制格式字符串
	 * @param mode
	 *            运算模式 0~3，3 为按密钥索引软件计算
	 * @param keyIndex
	 *            密钥索引
	 */
	@JavascriptInterface
	public String calcMAC(String data, int mode, int keyIndex) throws Exception {
		// Like calcMAC(String, int) but with a caller-chosen key index on both paths. In mode 3,
		// any exception from the software MAC is printed and becomes null rather than being
		// thrown.
		validateW9110();
		if (null == data) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("data不可为null", "Data cannot be null"));
		}
		if ((mode != 0) && (mode != 1) && (mode != 2)&&(mode != 3)) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("MAC加密模式错误", "MAC encryption mode error"));
		}

		if (mode == 3) {
			try {
				byte[] bufOut = mac(data ,keyIndex);
				return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		byte[] tmp = new byte[16];
		byte[] bufOut = new byte[8];

		byte[] Temp = data.getBytes(); // String的getBytes()方法得到byte数组
		byte[] binarystring = BCDASCII.fromASCIIToBCD(Temp, 0, Temp.length, false); // 将从String得到的数组转换为正确的二进制数组
		if (spdev.PedGetMac(keyIndex, binarystring.length, binarystring, tmp, mode) != 0) return null;
		System.arraycopy(tmp, 0, bufOut, 0, bufOut.length);
		LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));

		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);

	}

	/**
	 * 概述：将磁道加密 <br>
	 * 
	 * @throws Exception
	 */
	@JavascriptInterface
	public String encryptMagTrack(String TrackValue, int keyIndex)
			throws Exception {
		// Same plaintext build as encryptMagTrack(String): '=' to 'D', length prefix, zero padding
		// to 16 hex digits. The result is encrypted under the caller's key index with a new
		// SpFunctions.
		validateW9110();
		if (TrackValue == null) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString(
					"data不可为null", "Data cannot be null"));
		}
		SpFunctions spf = new SpFunctions();
		// 替换等号为D
		String srcData = TrackValue.replace('=', 'D');
		int len = srcData.length();
		// 在数据前加上长度，长度超过50时左补0为4位
		if (len > 50) {
			String lenStr = AppUtil.fillZeroLeft(len + "", 4);
			srcData = lenStr + srcData;
		} else {
			srcData = len + srcData;
		}
		LogUtil.i(getClass(), "len:" + len);

		// 不足8的倍数则用0补整8的倍数
		String zero = "0000000000000000";
		int l = srcData.length();
		if (l % 16 != 0) {
			int s = 16 - l % 16;
			srcData += zero.substring(0, s);
		}
		// 先进行bcd编码
		byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());
		byte[] bufOut = new byte[bcdData.length];
		if (spf.PedDes(keyIndex, bcdData.length, bcdData, bufOut, 1) != 0) return null;
		LogUtil.i(getClass(), "磁道加密后的数据:" + new String(bufOut));
		LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
	}

	
	/**
	 * 写入密钥
	 * 
	 * @param srcKeyType
	 *            源密钥类型
	 * @param srcKeyIdx
	 *            源密钥索引
	 * @param dstKeyType
	 *            目的密钥类型
	 * @param dstKeyIdx
	 *            目的密钥索引
	 * @param dstKeyLen
	 *            目的密钥长度
	 * @param bufIn
	 *            传入数据（目的密钥）
	 * @param mode
	 *            密钥写入模式
	 * @param checkBufIn
	 *            传入检查数据
	 * @return 写入是否成功
	 */
	@JavascriptInterface
	public boolean LoadKey(int srcKeyType, int srcKeyIdx, int dstKeyType,
			int dstKeyIdx, int dstKeyLen, byte[] bufIn, int mode,
			byte[] checkBufIn) {
		// Wraps the nine-argument PedWriteKey: a source key (type, index), a destination key
		// (type, index), length, data, mode and check buffer. The fifth argument is 0x00 here and
		// 0x20 in LoadKeySM4. A check value becomes [4, first four bytes]; without one, an
		// untouched five-byte buffer is sent. Both key types must appear in keyTypes. Only driver
		// code 0 gives true.
		byte[] aucCheckBufIn = new byte[5];
		LogUtil.i(getClass(), "LoadKey:");
		// bufIn.length is read for this log line before any check, so a null key throws
		// NullPointerException here.
		LogUtil.i(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:"
				+ srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:"
				+ dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufInLen:"
				+ bufIn.length);
		LogUtil.i(getClass(), "mode:" + mode);
		validateInclude(srcKeyType, "srcKeyType", keyTypes);
		validateInclude(dstKeyType, "dstKeyType", keyTypes);
		if (checkBufIn != null) {
			LogUtil.i(
					getClass(),
					"aucCheckBufIn:"
							+ BCDHelper.hex2DebugHexString(checkBufIn,
									checkBufIn.length));
			aucCheckBufIn[0] = 0x04;
			System.arraycopy(checkBufIn, 0, aucCheckBufIn, 1, 4);
		}

		int iRet = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType,
				dstKeyIdx, 0x00, dstKeyLen, bufIn, mode, aucCheckBufIn);
		if (iRet == 0) {
			LogUtil.i(getClass(), "LoadKey:true");
			return true;
		}
		
		LogUtil.i(getClass(), "LoadKey:false " + iRet);
		return false;
	}

	/**
	 * Write Key
	 * 
	 * @param srcKeyType
	 *            key master key type
	 * @param srcKeyIdx
	 *            key master key index
	 * @param dstKeyType
	 *            write the source key type
	 * @param dstKeyIdx
	 *            write the source key index
	 * @param dstKeyLen
	 *            desk key length
	 * @param bufIn
	 *            destination secret keys
	 * @param mode
	 *            encryption mode
	 * @param checkBufIn
	 *              Check value
	 * @return 0 if successful, otherwise the error code
	 */
	@JavascriptInterface
	public int LoadKeyI(int srcKeyType, int srcKeyIdx, int dstKeyType,
			int dstKeyIdx, int dstKeyLen, byte[] bufIn, int mode,
			byte[] checkBufIn) {
		// Same call as LoadKey, but it returns the raw driver code, which loadProtectKeyNew and
		// loadDukptTLK compare with 65223 before deciding to format and retry.
		byte[] aucCheckBufIn = new byte[5];
		LogUtil.i(getClass(), "LoadKey:");
		LogUtil.i(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:"
				+ srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:"
				+ dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufInLen:"
				+ bufIn.length);
		LogUtil.i(getClass(), "mode:" + mode);
		validateInclude(srcKeyType, "srcKeyType", keyTypes);
		validateInclude(dstKeyType, "dstKeyType", keyTypes);
		
		if (checkBufIn != null) {
			LogUtil.i(
					getClass(),
					"aucCheckBufIn:"
							+ BCDHelper.hex2DebugHexString(checkBufIn,
									checkBufIn.length));
	
			aucCheckBufIn[0] = 0x04;
			System.arraycopy(checkBufIn, 0, aucCheckBufIn, 1, 4);
		}

		return spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx,
				0x00, dstKeyLen, bufIn, mode, aucCheckBufIn);
	}

	/***********************************************************************
	 * 写入密钥
	 * @param srcKeyType 主密钥类型
	 * @param srcKeyIdx 主密钥索引
	 * @param dstKeyType 要写的密钥类型
	 * @param dstKeyIdx 要写的密钥索引
	 * @param dstKeyLen 密钥长度
	 * @param bufIn 要写的密钥
	 * @param mode 加密模式
	 * @param checkBufIn 校验值
	 * @return 是否成功
	 ***********************************************************************
	 */
	@JavascriptInterface
	public boolean LoadKeySM4(int srcKeyType, int srcKeyIdx, int dstKeyType,
			int dstKeyIdx, int dstKeyLen, byte[] bufIn, int mode,
			byte[] checkBufIn) {
		// Identical to LoadKey except the fifth PedWriteKey argument is 0x20. The SM4 loaders, the
		// area SM4 chain helpers and both serial-number key loaders go through it.
		byte[] aucCheckBufIn = new byte[5];
		LogUtil.i(getClass(), "LoadKey:");
		LogUtil.i(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:"
				+ srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:"
				+ dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufInLen:"
				+ bufIn.length);
		LogUtil.i(getClass(), "mode:" + mode);
		validateInclude(srcKeyType, "srcKeyType", keyTypes);
		validateInclude(dstKeyType, "dstKeyType", keyTypes);
		if (checkBufIn != null) {
			LogUtil.i(
					getClass(),
					"aucCheckBufIn:"
							+ BCDHelper.hex2DebugHexString(checkBufIn,
									checkBufIn.length));
			aucCheckBufIn[0] = 0x04;
			System.arraycopy(checkBufIn, 0, aucCheckBufIn, 1, 4);
		}

		int ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType,
				dstKeyIdx, 0x20, dstKeyLen, bufIn, mode, aucCheckBufIn);
		if (ret == 0) {
			LogUtil.i(getClass(), "LoadKey:true");
			return true;
		}else{
			LogUtil.i(getClass(), "LoadKey:false " + ret);
			return false;
		}
	}

	/***********************************************************************
	 * 获取联机PIN
	 * @param panBlock 卡号块
	 * @param lenPIN PIN长度
	 * @param timeinterval Pin输入时间
	 ***********************************************************************
	 */
	@JavascriptInterface
	public void inputOnlinePin(String panBlock, byte[] lenPIN, int timeinterval) {
		// Same PAN block and key index 1 as the two-argument overload, but with a caller timeout.
		// Values above 1000 pass as they are and smaller ones are multiplied by 1000, so 30 gives
		// 30000. There is no AppUtil.TransStart and no SpButtonNum reset, so setPinpadLayout still
		// sees the previous keyboard's count until the next show event.
		LogUtil.i(getClass(), "进入inputOnlinePin");
		LogUtil.i(getClass(), "panBlock为 " + (panBlock == null ? "null" : "***"));
		validateW9110();
		ListenerLock = false;
		isDukptKey = false;
		mPosSecManager.registerListener(pinEventListener);

		String setLenPIN = "";
		for (int i = 0; i < lenPIN.length; i++) {
			setLenPIN += lenPIN[i];
			if (i < lenPIN.length - 1) {
				setLenPIN += ',';
			}
		}
		LogUtil.i(getClass(), "设置长度为 " + setLenPIN);
		
		LogUtil.i(getClass(), "设置卡号为 " + (mPosApp.mCurrTran.getCardNumber() == null ? "null" : "***"));
		
		if (panBlock == null) {
			panBlock = "0000000000000000";
		} else {
			if (panBlock.length() < 13) {
				String format = "%0" + (16 - panBlock.length()) + "d";
				String zeroStr = String.format(format, 0);
				panBlock = zeroStr + panBlock;
			}
		}
		panBlock = panBlock.substring(panBlock.length() - 13,
				panBlock.length() - 1);
		byte[] psTmp = new byte[24];
		int len = 16 - panBlock.length();
		for (int i = 0; i < len; i++) {
			panBlock = '0' + panBlock;
		}
		System.arraycopy(panBlock.getBytes(), 0, psTmp, 0, 16);
		System.arraycopy(new byte[8], 0, psTmp, 16, 8);

		// The timeout rule matches inputOfflinePin, except there is no fallback for negative
		// values; they are simply multiplied by 1000.
		int iRet = mPosSecManager.PedGetPinBlock(1, 1, 0, timeinterval > 1000 ? timeinterval : timeinterval * 1000,
				psTmp, setLenPIN);
		LogUtil.i(getClass(), "setPinLengthLimit iRet = " + iRet);
	}

	
	/**
	 * 概述：根据keyindex加密数据 <br>
	 * 
	 * @throws Exception
	 */
	@JavascriptInterface
	public String encryptDataByindex(int keyindex, String CustomerData)
			throws Exception {
		// Encrypts hex data in mode 1 under any key index. Unlike most entry points it skips
		// validateW9110, and its null message is not localized. The software MAC paths call it for
		// both of their encryptions.
		if (CustomerData == null) {
			throw new Exception("data不可为null");
		}
		// 先进行bcd编码
		byte[] bcdData = BCDHelper.stringToBcd(CustomerData,
				CustomerData.length());

		byte[] bufOut = new byte[bcdData.length];
		if (spdev.PedDes(keyindex, bcdData.length, bcdData, bufOut, 1) != 0) return null;
		LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
	}

	/**
	 * 概述：根据keyindex解密数据 <br>
	 * 
	 * @throws Exception
	 */
	@JavascriptInterface
	public String decryptDataByindex(int keyindex, String CustomerData)
			throws Exception {
		// Decrypts in mode 0 under any key index except PROTECTKEYINDEX, which throws, as in
		// decryptData.
		validateW9110();
		if (CustomerData == null) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString(
					"data不可为null", "Data cannot be null"));
		}
		if (keyindex == SpFunctions.PROTECTKEYINDEX) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PROTECT_KEY不能用于解密",
					"KeyType.PROTECT_KEY cannot be used to decrypt"));
		}
		// 先进行bcd编码
		byte[] bcdData = BCDHelper.stringToBcd(CustomerData,
				CustomerData.length());
		LogUtil.i(getClass(), "bcdData[" + bcdData.length + "] :"
				+ BCDHelper.hex2DebugHexString((bcdData), bcdData.length));

		byte[] bufOut = new byte[bcdData.length];
		if (spdev.PedDes(keyindex, bcdData.length, bcdData, bufOut, 0) != 0) return null;
		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
	}

	/** 国密透传数据，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_RAW(byte[] data) {
		// Each GM_ method passes its arguments to the matching PosSecurityManager call. Any
		// exception, logged as a missing GM chip, leaves ret at -1, so exceptions and non-zero
		// codes both give null.
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmTransmitData(data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** SM2加密，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_SM2_Encrypt(byte[] key, byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM2Encrypt(key, data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** SM2解密，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_SM2_Decrypt(byte[] key, byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM2Decrypt(key, data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** SM2签名，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_SM2_Sign(byte[] key, byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM2Sign(key, data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** SM2验签，失败或异常时返回false */
	@JavascriptInterface
	public boolean GM_SM2_Verify(byte[] key, byte[] data, byte[] sign) {
		// Verification has no output buffer: only code 0 gives true, and exceptions give false.
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM2Verify(key, data, sign);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return false;
		}
		return true;
	}

	/** SM2摘要，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_SM2_Digest(byte[] userId, byte[] key, byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM2Digest(userId, key, data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** SM3摘要，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_SM3_Digest(byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM3Digest(data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** 从主密钥得到工作密钥的索引*/
	private int getKeyIndex(int keyType, int mkid) {
		// Maps master-key id 1–10 to a slot in the unpartitioned table: (mkid - 1) × 6 plus 1 for
		// MAC (type 4), 3 for PIN (3) and 5 for track data (6). Example: mkid 2 gives 7, 9 and 11.
		// Any other type, or mkid outside 1 to MAXROWS, logs and returns -1, which callers pass on
		// to the driver without checking.
		LogUtil.i(getClass(), "getKeyIndex");
		if (keyType != 4 &&// 不是工作密钥类型就报错
				keyType != 3
				&& keyType != 6) {
			LogUtil.e(getClass(), "工作密钥类型错误!");
			return -1;
		}
		if (mkid < 1 || mkid > MAXROWS) {// 主密钥索引错误
			LogUtil.e(getClass(), "主密钥索引非法!");
			return -1;
		}
		int keyid = -1;
		switch (keyType) {
		case 4:
			keyid = (mkid - 1) * ONEROW + 1;// 密钥索引=（主密钥索引-1）*6+1
			break;
		case 3:
			keyid = (mkid - 1) * ONEROW + 3;// 密钥索引=（主密钥索引-1）*6+3
			break;
		case 6:
			keyid = (mkid - 1) * ONEROW + 5;// 密钥索引=（主密钥索引-1）*6+5
			break;
		default:
			break;
		}

		LogUtil.i(getClass(), "mkid:" + mkid + " keytype:" + keyType + " keyid:"
				+ keyid);

		return keyid;

	}

	/***********************************************************************
	 * 加载主密钥
	 * @param mkValue 主密钥
	 * @return 是否加载成功
	 ***********************************************************************
	 */
	@JavascriptInterface
	public boolean loadProtectKeyNew(String mkValue) throws Exception {
		// Writes a clear key as type 1, index 1 from source (0, 0) through LoadKeyI, and refuses
		// if a serial-number key is on file. Code 65223 triggers format(), which erases every key
		// and persisted file, followed by a recursive retry with no limit on attempts. Any other
		// non-zero code returns false.
		LogUtil.i(getClass(), "loadProtectKeyNew");
		validateW9110();// 只能在w9110上使用该接口
	
		if (mkValue == null) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString(
					"keyValue不可为null", "KeyValue cannot be null"));
		}
		/** 检验是否有sn密钥存在 || 如果存在，则不允许加载密匙，直接抛出异常 */
		String SNMK = null;
		// A read failure is swallowed and counts as no SN key, so the write goes ahead.
		try {
			SNMK = KeyTools.GetKeyString(1,16);
		} catch (Exception e1) {
		}
		if (SNMK != null) {
			throw new Exception(
					LanguageUtils
							.getInstanse()
							.getLanguageString(
									"存在SN序列号密钥，无法使用此接口，请使用第三套ByArea密钥接口替代!",
									"With the SN serial number key, this interface cannot be used. Please use the third set of ByArea key interface instead!"));
		}

		byte[] dstKeyValue = BCDHelper.stringToBcd(mkValue, mkValue.length());

		int ret = 0;
		ret = LoadKeyI(0, 0, 1, 1, dstKeyValue.length, dstKeyValue, 0, null);
		LogUtil.e(getClass(), "loadProtectKeyNew [ret] = " + ret);
		if (ret == 0) {
			return true;
		}
		else if (ret == 65223) {
			LogUtil.e(getClass(), "原来设备存在TLK，准备执行format操作");
			format();
			return loadProtectKeyNew(mkValue);
		}
		return false;

	}

	/** 加载TMK密钥 */
	@JavascriptInterface
	private boolean loadProtectKeyNew2( String mkValue) {
		// Writes a clear key as type 2 at index 64. It runs no validateW9110 or range checks and
		// returns false for null instead of throwing. loadProtectKeyByArea uses it for area 0.
		LogUtil.i(getClass(), "loadProtectKeyNew");
		int ret = 0;
		if (mkValue == null) {
			return false;
		}
		byte[] newMK = BCDHelper.stringToBcd(mkValue, mkValue.length());
		ret = LoadKeyI(0x00, 0, 2, 64,
				newMK.length, newMK, 0, null);
		LogUtil.e(getClass(), "loadProtectKeyNewTMK [ret] = " + ret);
		if (ret == 0) {
			return true;// TMK加载成功
		}
		return false;
	}

	@JavascriptInterface
	public boolean loadMainKeyWithKcvNew(int index, String sValue, String checValue) {
	// Writes a TMK through PedWriteTMKByTlk with the [4, kcv0..kcv3] check buffer, or null when no
	// KCV is given. Indexes 0 to MAXROWS (10) pass the range check. The result is reported as
	// write-key result 0 or 2, and checked exceptions leave through sneakyThrow.
	try {
	LogUtil.i(this.getClass(), "loadMainKeyNew");

	validateW9110();

	if (sValue == null)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("key不可为null",
			"Key cannot be null"));

	if (index < 0 || index > MAXROWS)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString("主密钥索引超限[1-" + MAXROWS + "]:" + index,
			"Master key index overlimit"+" [1-" + MAXROWS + "]:" + index));

	byte[] kcvbytes, bufchk, data;
	kcvbytes = null;
	bufchk = null;
	if (checValue != null) {
	kcvbytes = BCDHelper.stringToBcd(checValue, checValue.length());
	// 先頭バイトはKCVの長さ
	bufchk = new byte[5];
	bufchk[0] = 0x04;
	System.arraycopy(kcvbytes, 0, bufchk, 1, 4);
	}
	data = BCDHelper.stringToBcd(sValue, sValue.length());

	LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + index);
	LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + sValue.length());
	LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + data.length);
	LogUtil.i(this.getClass(), "AIDL主密钥kcv为:" + checValue);
	if (kcvbytes != null) {
	LogUtil.i(this.getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvbytes, 0, kcvbytes.length));
	}

	    int iRet = spdev.PedWriteTMKByTlk(data, index, data.length, bufchk);
	    if (iRet != 0) {
	    LogUtil.i(this.getClass(), "载入主密钥失败");
		try {
			mPosSecManager.SysSetWriteKeyResult(2);
		} catch (Exception e) {
		}
		return false;
	}else {
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		return true;
	}
	} catch (Throwable thrown) {
		throw sneakyThrow(thrown);
	}
	}

	/**
	 * loadMainKeyWithKcvByArea uses this for area 0. It has the same checks, buffer and logging as
	 * loadMainKeyWithKcvNew, but no validateW9110, and writes through the four-argument
	 * PedWriteTMK.
	 */
	private boolean loadMainKeyWithKcvNew2(int index, String sValue, String checValue) {
	try {
	LogUtil.i(this.getClass(), "loadMainKeyNew");

	if (sValue == null)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("key不可为null",
			"Key cannot be null"));

	if (index < 0 || index > MAXROWS)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("主密钥索引超限[1-" + MAXROWS + "]:" + index,
			"Master key index overlimit "+ "[1-" + MAXROWS + "]:" + index ));

	byte[] kcvbytes, bufchk, data;
	kcvbytes = null;
	bufchk = null;
	if (checValue != null) {
	kcvbytes = BCDHelper.stringToBcd(checValue, checValue.length());
	bufchk = new byte[5];
	bufchk[0] = 0x04;
	System.arraycopy(kcvbytes, 0, bufchk, 1, 4);
	}
	data = BCDHelper.stringToBcd(sValue, sValue.length());

	LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + index);
	LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + sValue.length());
	LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + data.length);
	LogUtil.i(this.getClass(), "AIDL主密钥kcv为:" + checValue);
	if (kcvbytes != null) {
	LogUtil.i(this.getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvbytes, 0, kcvbytes.length));
	}

	    int iRet = spdev.PedWriteTMK(data, index, data.length, bufchk);
	    if (iRet != 0) {
	    LogUtil.i(this.getClass(), "载入主密钥失败");
		try {
			mPosSecManager.SysSetWriteKeyResult(2);
		} catch (Exception e) {
		}
		return false;
	}else {
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		return true;
}
	} catch (Throwable thrown) {
		throw sneakyThrow(thrown);
	}
	}

	//MainKeyの入れ替え
	@JavascriptInterface
	public boolean loadMainKeyNew(int index, String sValue) {
	// Writes a TMK through the three-argument PedWriteTMK at any index, with no range or KCV
	// check, and reports the result as 0 or 2. loadMainKeyByArea uses it for area 0.
	try {
	LogUtil.i(this.getClass(), "loadMainKeyNew");

	validateW9110();

	if (sValue == null)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("key不可为null",
			"Key cannot be null"));

	byte[] data;
	data = BCDHelper.stringToBcd(sValue, sValue.length());

	LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + index);
	LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + sValue.length());
	LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + data.length);

	int iRet = spdev.PedWriteTMK(data, index, data.length);
	if (iRet != 0) {
	LogUtil.i(this.getClass(), "载入主密钥失败 " + iRet);
		try {
			mPosSecManager.SysSetWriteKeyResult(2);
		} catch (Exception e) {
		}
		return false;
		}else {
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		return true;
		}
	} catch (Throwable thrown) {
		throw sneakyThrow(thrown);
	}

	}

	//MACキーのロード -> loadMacKeyBytesNewを呼ぶ
	@JavascriptInterface
	public boolean loadMacKeyNew(int index, String sValue, String checValue) throws Exception {
	// Requires an even number of hex digits, then passes the BCD key and optional KCV to
	// loadMacKeyBytesNew. loadPinKeyNew and loadTDKeyNew below follow the same steps for their own
	// byte loaders.
	LogUtil.i(this.getClass(), "loadWorkKey");

	validateW9110();

	if (sValue == null)
		throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

	if (sValue.length() % 2 > 0)
		throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue长度不能被2整除",
			"The length of keyValue cannot be divisible by 2"));

	if (checValue != null)
		return loadMacKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()),
			BCDHelper.stringToBcd(checValue, checValue.length()));
		return loadMacKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()), null);

	}

	@JavascriptInterface
	public boolean loadPinKeyNew(int index, String sValue, String checValue) throws Exception {
	LogUtil.i(this.getClass(), "loadPinKey");

	validateW9110();

	if (sValue == null)
		throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

	if (sValue.length() % 2 > 0)
		throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue长度不能被2整除",
			"The length of keyValue cannot be divisible by 2"));

	if (checValue != null)
		return loadPinKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()),
			BCDHelper.stringToBcd(checValue, checValue.length()));
		return loadPinKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()), null);

	}

	@JavascriptInterface
	public boolean loadTDKeyNew(int index, String sValue, String checValue) throws Exception {
	LogUtil.i(this.getClass(), "loadEncKey");

	validateW9110();

	if (sValue == null)
	throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

	if (sValue.length() % 2 > 0)
	throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue长度不能被2整除",
			"The length of keyValue cannot be divisible by 2"));

	if (checValue != null)
	return loadTDKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()),
			BCDHelper.stringToBcd(checValue, checValue.length()));
	return loadTDKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()), null);

	}

	//Macキーロード
	@JavascriptInterface
	public boolean loadMacKeyBytesNew(int index, byte[] keyValue, byte[] checValue) throws Exception {
			// Calls the five-argument PedWriteTAK with the master-key index and the MAC slot
			// getKeyIndex(4, index), which is 1 for master key 1 and 55 for master key 10. An
			// out-of-range index sends -1 as the slot.
			LogUtil.i(this.getClass(), "loadMacKeyBytes");

			validateW9110();

			if (keyValue == null)
			throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

			int iRet = -1;
			byte[] bufchk;
			bufchk = new byte[5];
			if (null != checValue) {
			bufchk[0] = 0x04;
			System.arraycopy(checValue, 0, bufchk, 1, 4);

			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
			LogUtil.i(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
				iRet = spdev.PedWriteTAK(index, getKeyIndex(4, index), keyValue, keyValue.length, bufchk);
			}else{
			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
				iRet = spdev.PedWriteTAK(index, getKeyIndex(4, index), keyValue, keyValue.length, null);
			}
			LogUtil.i(this.getClass(), "loadWorkKey[iRet]:" + iRet);
			if (iRet != 0) {
			return false;
		}
			return true;
	}

	//Pinkeyロード
	@JavascriptInterface
	public boolean loadPinKeyBytesNew(int index, byte[] keyValue, byte[] checValue) throws Exception {
			// Same as loadMacKeyBytesNew, with the PIN slot getKeyIndex(3, index) through
			// PedWriteTPK: 3 for master key 1, 57 for master key 10.
			LogUtil.i(this.getClass(), "loadPinKeyBytes");

			validateW9110();

			if (keyValue == null)
			throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

			int iRet = -1;
			byte[] bufchk;
			bufchk = new byte[5];
			if (null != checValue) {
			bufchk[0] = 0x04;
			System.arraycopy(checValue, 0, bufchk, 1, 4);

			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
			LogUtil.i(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
				iRet = spdev.PedWriteTPK(index, getKeyIndex(3, index), keyValue, keyValue.length, bufchk);
			}else{
			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
				iRet = spdev.PedWriteTPK(index, getKeyIndex(3, index), keyValue, keyValue.length, null);
			}
			LogUtil.i(this.getClass(), "loadPinKey[iRet]:" + iRet);
			if (iRet != 0) {
			return false;
		}
			return true;
	}

	//TDkeyロード
	@JavascriptInterface
	public boolean loadTDKeyBytesNew(int index, byte[] keyValue, byte[] checValue) throws Exception {
			// Same again with the track-data slot getKeyIndex(6, index) through PedWriteTRK: 5 for
			// master key 1, 59 for master key 10.
			LogUtil.i(this.getClass(), "loadTDKeyBytes");

			validateW9110();

			if (keyValue == null)
			throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

			int iRet = -1;
			byte[] bufchk;
			bufchk = new byte[5];
			if (null != checValue) {
			bufchk[0] = 0x04;
			System.arraycopy(checValue, 0, bufchk, 1, 4);

			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
			LogUtil.i(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
				iRet = spdev.PedWriteTRK(index, getKeyIndex(6, index), keyValue, keyValue.length, bufchk);
			}else{
			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
				iRet = spdev.PedWriteTRK(index, getKeyIndex(6, index), keyValue, keyValue.length, null);
			}
			LogUtil.i(this.getClass(), "loadTDKey[iRet]:" + iRet);
			if (iRet != 0) {
			return false;
		}
			return true;
	}

	//SM4対応

	//マスタキーのインポート(master key_id=0)
	@JavascriptInterface
	public boolean loadProtectKeySM4New(String sValue) throws Exception {
		LogUtil.i(this.getClass(), "loadProtectKeyNew");

		validateW9110();

		if (sValue == null)
				throw new Exception(LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
						"KeyValue cannot be null"));

		byte[] data = BCDHelper.stringToBcd(sValue, sValue.length());

		// The locals fill LoadKeySM4's parameters by position, so index and keyType become the
		// source (0, 0) and keyLen and kcvLen the destination (1, 1). The call writes type 1 at
		// index 1, the same target as loadProtectKeyNew.
		int index = 0;//master key_id=0
		int keyType = 0;
		int keyLen = 1;
		int kcvLen  = 1 ;
		return LoadKeySM4(index, keyType, keyLen, kcvLen, data.length, data,0,null);
	}

	/******************************************M KEYLOAD SM4 対応******************************************/
	@JavascriptInterface
	public boolean loadMainKeyWithKcvSM4New(int index, String sValue, String checValue) {
	// SM4 counterpart of loadMainKeyWithKcvNew, writing through PedWriteTMKSM4 with the same 0 to
	// MAXROWS range and [4, kcv0..kcv3] check buffer.
	try {
	LogUtil.i(this.getClass(), "loadMainKeyNew");

	validateW9110();

	if (sValue == null)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("key不可为null",
			"Key cannot be null"));

	if (index < 0 || index > MAXROWS)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("主密钥索引超限[1-" + MAXROWS + "]:" + index,
			"Master key index overlimit" +" [1-" + MAXROWS + "]:" + index));

	byte[] kcvbytes, bufchk, data;
	kcvbytes = null;
	bufchk = null;
	if (checValue != null) {
	kcvbytes = BCDHelper.stringToBcd(checValue, checValue.length());
	bufchk = new byte[5];
	bufchk[0] = 0x04;
	System.arraycopy(kcvbytes, 0, bufchk, 1, 4);
	}
	data = BCDHelper.stringToBcd(sValue, sValue.length());

	LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + index);
	LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + sValue.length());
	LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + data.length);
	LogUtil.i(this.getClass(), "AIDL主密钥kcv为:" + checValue);
	if (kcvbytes != null) {
	LogUtil.i(this.getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvbytes, 0, kcvbytes.length));
	}

		int iRet = spdev.PedWriteTMKSM4(data, index, data.length, bufchk);
		if (iRet != 0) {
		LogUtil.i(this.getClass(), "载入主密钥失败");
		try {
			mPosSecManager.SysSetWriteKeyResult(2);
		} catch (Exception e) {
		}
		return false;
	}else {
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		return true;
}
	} catch (Throwable thrown) {
		throw sneakyThrow(thrown);
	}
	}

	//KCV判定無しで鍵インジェクション
	@JavascriptInterface
	public boolean loadMainKeySM4New(int index, String sValue) {
	// Writes an SM4 TMK at any index with no range or KCV check and reports the result as 0 or 2.
	try {
	LogUtil.i(this.getClass(), "loadMainKeyNew");

	validateW9110();

	if (sValue == null)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("key不可为null",
			"Key cannot be null"));

	byte[] data;
	data = BCDHelper.stringToBcd(sValue, sValue.length());

	LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + index);
	LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + sValue.length());
	LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + data.length);

		int iRet = spdev.PedWriteTMKSM4(data, index, data.length);
		if (iRet != 0) {
		LogUtil.i(this.getClass(), "载入主密钥失败");
		try {
			mPosSecManager.SysSetWriteKeyResult(2);
		} catch (Exception e) {
		}
		return false;
	}else {
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		return true;
		}
	} catch (Throwable thrown) {
		throw sneakyThrow(thrown);
	}
	}


	//loadMacKeyのSM4対応
	@JavascriptInterface
	public boolean loadMacKeySM4New(int index, String sValue, String checValue) throws Exception {
	// validateNull replaces the explicit null test of the DES variants. Hex with an even number of
	// digits then goes to loadMacKeyBytesSM4New.
	LogUtil.i(this.getClass(), "loadWorkKey");

	validateW9110();

	validateNull(sValue, "keyValue");

	if (sValue.length() % 2 > 0)
		throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不能被2整除",
			"KeyValue cannot be divisible by 2"));

	if (checValue != null)
		return loadMacKeyBytesSM4New(index, BCDHelper.stringToBcd(sValue, sValue.length()),
			BCDHelper.stringToBcd(checValue, checValue.length()));
		return loadMacKeyBytesSM4New(index, BCDHelper.stringToBcd(sValue, sValue.length()), null);

	}

    /**
     * Loads an SM4 PIN key given as a hex string, with an optional hex check value.
     */
    @JavascriptInterface
    public boolean loadPinKeySM4New(int index, String keyValue, String checkValue) throws Exception{
        LogUtil.i(getClass(), "loadPinKey");
        validateW9110();
        validateNull(keyValue, "keyValue");
        if(keyValue.length() % 2 > 0) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue\u4e0d\u80fd\u88ab2\u6574\u9664", "KeyValue cannot be divisible by 2"));
        }
        if(checkValue != null) {
            return  loadPinKeyBytesSM4New(index, BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(checkValue, checkValue.length()));
        }
        return loadPinKeyBytesSM4New(index,BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }



    @JavascriptInterface
    public boolean loadTDKeySM4New(int index, String keyValue, String checkValue) throws Exception{
        LogUtil.i(getClass(), "loadEncKey");
        validateW9110();
        validateNull(keyValue, "keyValue");
        if(keyValue.length() % 2 > 0) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue\u4e0d\u80fd\u88ab2\u6574\u9664", "KeyValue cannot be divisible by 2"));
        }
        if(checkValue != null) {
            return loadTDKeyBytesSM4New(index,BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(checkValue, checkValue.length()));
        }
        return loadTDKeyBytesSM4New(index, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }


    @JavascriptInterface
    public boolean loadMacKeyBytesSM4New(int index, byte[] keyBytes, byte[] check) {
        // Same slot arithmetic as loadMacKeyBytesNew (1 for master key 1), written through
        // PedWriteTAKSM4. It declares no checked exception.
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
            iRet = spdev.PedWriteTAKSM4(index,getKeyIndex(4,index), keyBytes, keyBytes.length, bufchk);
        } else {
            LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyBytes, keyBytes.length));
            iRet = spdev.PedWriteTAKSM4(index,getKeyIndex(4,index), keyBytes, keyBytes.length, null);
        }
        LogUtil.i(getClass(), "loadWorkKey[iRet]:" + iRet);
        if(iRet != 0) {
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean loadPinKeyBytesSM4New(int index, byte[] keyBytes, byte[] check) {
        // PIN slot getKeyIndex(3, index) through PedWriteTPKSM4, with the same check-buffer rule.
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
            iRet = spdev.PedWriteTPKSM4(index,getKeyIndex(3,index), keyBytes, keyBytes.length, bufchk);
        } else {
            LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyBytes, keyBytes.length));
            iRet = spdev.PedWriteTPKSM4(index,getKeyIndex(3,index), keyBytes, keyBytes.length, null);
        }
        LogUtil.i(getClass(), "loadPinKey[iRet]:" + iRet);
        if(iRet != 0) {
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean loadTDKeyBytesSM4New(int index, byte[] keyBytes, byte[] check) {
        // Track-data slot getKeyIndex(6, index) through PedWriteTRKSM4, with the same check-buffer
        // rule.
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
            iRet = spdev.PedWriteTRKSM4(index,getKeyIndex(6,index),keyBytes, keyBytes.length, bufchk);
        } else {
            LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyBytes, keyBytes.length));
            iRet = spdev.PedWriteTRKSM4(index,getKeyIndex(6,index),keyBytes, keyBytes.length, null);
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
    public String encryptDataNew(int index, int keyType,  String data) throws Exception{
        // Uses the key index one above the slot the key was written to: PIN getKeyIndex(3, index)
        // + 1, data (6) + 1, MAC (4) + 1. For master key 1 these are 4, 6 and 2, the same numbers
        // encryptData uses for type 2 and calcMAC uses for its MAC. For an out-of-range index,
        // getKeyIndex gives -1, so 0 reaches PedDes.
        validateW9110();
        validateNull(data, "data");
        byte[] requestByte = BCDHelper.stringToBcd(data,data.length());
        LogUtil.i(getClass(), "bcdData[" + requestByte.length + "]");

        byte[] bcdOut = new byte[requestByte.length];
        switch (keyType) {
            case 1 :
                if (spdev.PedDes(getKeyIndex(3,index)+1,requestByte.length,requestByte,bcdOut,1) != 0) return null;
                break;
            case 2 :
                if (spdev.PedDes(getKeyIndex(6,index)+1,requestByte.length,requestByte,bcdOut,1) != 0) return null;
                break;
            case 3:
                if (spdev.PedDes(getKeyIndex(4,index)+1,requestByte.length,requestByte,bcdOut,1) != 0) return null;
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
    public String decryptDataNew(int index, int keyType, String data) throws Exception{
        // Same key numbers with PedDes mode 0; type 1 throws before any call.
        validateW9110();
        validateNull(data, "data");
        byte[] requestByte = BCDHelper.stringToBcd(data,data.length());
        LogUtil.i(getClass(), "bcdData[" + requestByte.length + "] :" + BCDHelper.hex2DebugHexString(requestByte, requestByte.length));
        byte[] bcdOut = new byte[requestByte.length];

        switch (keyType) {
            case 1 :
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PIN_KEY\u4e0d\u80fd\u7528\u4e8e\u89e3\u5bc6", "KeyType.PIN_KEY cannot be used for decryption"));
            case 2 :
                if (spdev.PedDes(getKeyIndex(6,index)+1,requestByte.length,requestByte,bcdOut,0) != 0) return null;
                break;
            case 3:
                if (spdev.PedDes(getKeyIndex(4,index)+1,requestByte.length,requestByte,bcdOut,0) != 0) return null;
                break;
            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType\u4e0d\u5b58\u5728", "KeyType does not exist"));
        }

        LogUtil.i(getClass(), "\u89e3\u5bc6\u540e\u7684\u6570\u636e\u957f\u5ea6:" + bcdOut.length);
        return BCDHelper.bcdToString(bcdOut, 0, bcdOut.length);
    }


    /**
     * Calculates a MAC over the data with the MAC key; mode is 0 to 3.
     */
    @JavascriptInterface
    public String calcMACNew(int index, String data,int mode) throws Exception{
        // Mode 3 hands mac() the index getKeyIndex(4, index) + 1. Modes 0–2 give PedGetMac
        // getKeyIndex(4, index) without the +1. For master key 1 those are 2 and 1. Exceptions in
        // mode 3 become null.
        validateW9110();
        validateNull(data, "data");

        if(mode != 0 && mode != 1 && mode != 2 && mode != 3){
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("MAC\u52a0\u5bc6\u6a21\u5f0f\u9519\u8bef", "MAC encryption mode error"));
        }

        int iRet = -1;
        if(mode == 3) {
            // mode 3 goes through mac() instead of PedGetMac
            try {
                byte[] mac = mac(data,getKeyIndex(4,index)+1);
                return BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        byte[] bufchkMAC = new byte[16];
        byte[] bufchkMAC1 = new byte[8];

        byte[] bufIn = data.getBytes();
        byte[] bcdIn = BCDASCII.fromASCIIToBCD(bufIn, 0, bufIn.length, false);

        iRet = spdev.PedGetMac(getKeyIndex(4,index), bcdIn.length, bcdIn, bufchkMAC, mode);
        if (iRet != 0) return null;
        System.arraycopy(bufchkMAC, 0, bufchkMAC1, 0, 8);
        LogUtil.i(getClass(), "\u8ba1\u7b97MAC\u540e\u7684\u6570\u636e\uff1a" + BCDHelper.hex2DebugHexString(bufchkMAC1, bufchkMAC1.length));
        return BCDHelper.bcdToString(bufchkMAC1, 0, bufchkMAC1.length);
    }


    /**
     * Encrypts track data with the data key: '=' becomes 'D', the length is
     * prefixed and the result is padded with '0' to a multiple of 16.
     */
    @JavascriptInterface
    public String encryptMagTrackNew(int index, String track) {
        // Encrypts with the data key index getKeyIndex(6, index) + 1, which is 6 for master key 1,
        // on a new SpFunctions. A driver error returns null.
        validateW9110();
        validateNull(track, "data");
        LogUtil.i(getClass(), "TrackValue length = " + track.length());
        SpFunctions service = new SpFunctions();

        String srcData = track;
        srcData = srcData.replace('=','D');
        LogUtil.i(getClass(), "\u7b49\u53f7\u66ff\u6362\u4e3aD\u4ee5\u540e\u7684\u6570\u636esrcData\u957f\u5ea6" + srcData.length());

        int len = srcData.length();
        if(len > 50){
            String plusLenStr = AppUtil.fillZeroLeft(len + "", 4);
            srcData = plusLenStr+srcData;
        } else {
            srcData = len+srcData;
        }
        LogUtil.i(getClass(), "len:"+len);
        LogUtil.i(getClass(), "\u52a0\u957f\u5ea6\u4ee5\u540e\u7684\u6570\u636esrcData\u957f\u5ea6" + srcData.length());
        String zero = "0000000000000000";
        int srcData_len = srcData.length();
        if (srcData_len % 16 != 0) {
            int i = 16-srcData_len % 16;
            srcData = srcData + zero.substring(0, i);
        }
        LogUtil.i(getClass(), "\u88650\u4ee5\u540e\u7684\u6570\u636esrcData\u957f\u5ea6" + srcData.length());
        byte[] bcdIn = BCDHelper.stringToBcd(srcData,srcData.length());
        LogUtil.i(getClass(), "bcdData[" + bcdIn.length + "]");

        byte[] bcdOut = new byte[bcdIn.length];

        if (service.PedDes(getKeyIndex(6,index)+1, bcdIn.length, bcdIn, bcdOut, 1) != 0) return null;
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
    public void inputOnlinePinNew(int index, String panBlock, byte allowedLength[]) {

        // Key index getKeyIndex(3, index) is passed without the +1 used by encryptDataNew, so
        // master key 1 uses 3. The timeout is fixed at 60000. There is no AppUtil.TransStart or
        // SpButtonNum reset here.
        LogUtil.i(getClass(), "\u8fdb\u5165inputOnlinePin");
        LogUtil.i(getClass(), "panBlock\u4e3a " + (panBlock == null ? "null" : "***"));
        validateW9110();
        String pinLenLimit = "";
        ListenerLock = false;
        isDukptKey = false;

        mPosSecManager.registerListener(pinEventListener);
        for (int i = 0; i < allowedLength.length; i++) {
            pinLenLimit += allowedLength[i] + "";
            if(i < allowedLength.length - 1) {
                pinLenLimit += ',';
            }
        }
        LogUtil.i(getClass(), "\u8bbe\u7f6e\u957f\u5ea6\u4e3a " + pinLenLimit);
        LogUtil.i(getClass(), "\u8bbe\u7f6e\u5361\u53f7\u4e3a " + (mPosApp.mCurrTran.getCardNumber() == null ? "null" : "***"));
        if(panBlock == null){
            panBlock = "0000000000000000";
        } else if(panBlock.length() < 13) {
            String zeroStr = String.format(String.format("%%0%dd", 16 - panBlock.length()), 0);
            panBlock = zeroStr + panBlock;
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


        int keyIndex =getKeyIndex(3,index);
        LogUtil.i(getClass(), "pinkeyindex = "+keyIndex);
        int iRet = mPosSecManager.PedGetPinBlock(1, keyIndex,0,60000, buf, pinLenLimit);
        LogUtil.i(getClass(), "setPinLengthLimit iRet = "+iRet);
    }



    @JavascriptInterface
    public boolean loadSM4KeyWithoutEncrypt(int keyIndex, byte[] keyBytes){
        // Writes a clear key at keyIndex through PedWriteSM4 and logs only its length.
        // encryptDataSM4 and decryptDataSM4 take the same index number.
        LogUtil.i(getClass(), "loadSM4KeyWithoutEncrypt");
        validateW9110();
        validateNull(keyBytes, "keyValue");

        int iRet = -1;

        // the key is in clear here, so only its length is logged
        LogUtil.i(getClass(), "loadSM4KeyWithoutEncrypt[bufIn]:" + keyBytes.length);
        iRet = spdev.PedWriteSM4(keyIndex,keyBytes, keyBytes.length);

        LogUtil.i(getClass(), "loadSM4KeyWithoutEncrypt[iRet]:" + iRet);
        if(iRet != 0) {
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public String encryptDataSM4(int keyIndex, String data){
        // Makes the same generic PedDes call in mode 1 as encryptDataByindex; it adds
        // validateW9110 and validateNull.
        validateW9110();
        validateNull(data, "data");

        byte[] requestByte = BCDHelper.stringToBcd(data,data.length());
        LogUtil.i(getClass(), "bcdData[" + requestByte.length + "]");

        byte[] bcdOut = new byte[requestByte.length];

        if (spdev.PedDes(keyIndex, requestByte.length, requestByte, bcdOut, 1) != 0) return null;

        LogUtil.i(getClass(), "\u52a0\u5bc6\u540e\u7684\u6570\u636e:" + BCDHelper.hex2DebugHexString(bcdOut, bcdOut.length));
        return BCDHelper.bcdToString(bcdOut, 0, bcdOut.length);
    }

    @JavascriptInterface
    public String decryptDataSM4(int keyIndex, String data){

        validateW9110();
        validateNull(data, "data");
        // The method declares no checked exception, so the refusal of the protect key is thrown
        // through sneakyThrow.
        if (keyIndex == SpFunctions.PROTECTKEYINDEX) {
            throw sneakyThrow(new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PROTECT_KEY\u4e0d\u80fd\u7528\u4e8e\u89e3\u5bc6", "KeyType.PROTECT_KEY cannot be used to decrypt")));
        }

        byte[] requestByte = BCDHelper.stringToBcd(data,data.length());
        LogUtil.i(getClass(), "bcdData[" + requestByte.length + "] :" + BCDHelper.hex2DebugHexString(requestByte, requestByte.length));
        byte[] bcdOut = new byte[requestByte.length];

        if (spdev.PedDes(keyIndex, requestByte.length, requestByte, bcdOut, 0) != 0) return null;
        LogUtil.i(getClass(), "\u89e3\u5bc6\u540e\u7684\u6570\u636e\u957f\u5ea6:" + bcdOut.length);

        return BCDHelper.bcdToString(bcdOut, 0, bcdOut.length);
    }



    /**
     * Maps an area key to the slot under which KeyTools saves it, alongside a separate type tag.
     * Examples: area 2, mkid 5, type 3 gives 1005; area 60, mkid 1000 gives 60000; type 1 in area
     * 7 gives 7 for any mkid. The range checks reject area 0, which is why callers route that case
     * elsewhere first.
     */
    private int getKeyIndex(int area, int keyType, int mkid) {
        LogUtil.i(getClass(), "getKeyIndex");
        int keyid = -1;
        validateInclude(keyType, "keyType", keyTypes);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        // key type 1 uses the area itself, the others get 1000 slots per area
        if( keyType == 1 ){
            keyid = area;
        }else{
            keyid = (area - 1) * ONEAREATMKNUM + mkid;
        }
        LogUtil.i(getClass(), "keyid:" + keyid);
        return keyid;
    }


    @JavascriptInterface
    public boolean loadProtectKeyByArea(int area, String keyValue){
        LogUtil.i(getClass(), "loadProtectKeyByArea");
        if(area == AREA0) {
            return loadProtectKeyNew2(keyValue);
        }
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        return loadTlk(area, keyValue);
    }

    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area, String keyValue){
        LogUtil.i(getClass(), "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        // The SM4 TLK must be exactly 32 hex digits (16 bytes). This method has no area-0 route.
        validateEqual(keyValue.length(), "keyValue\u957f\u5ea6", 32);
        return loadTlkSM4(area, keyValue);
    }

    /**
     * 在指定区域下载经TLK加密的主密钥，可带kcv校验
     * @param area 区域id，为0时使用不分区的接口
     * @param index 主密钥索引
     * @param key 主密钥，16进制字符串
     * @param kcv 校验值，可为null
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area,int index,String key,String kcv){
        // For areas 1–60, the area's saved TLK is replayed into slot 61, then the TLK-encrypted
        // TMK is written into slot 62 from source (2, 61). KCV mode is 1 when a KCV is given and 0
        // otherwise. On success only the encrypted form is saved, as "havetlk&key" or
        // "havetlk&key&kcv". LoadTmkOfArea splits that string on '&' to repeat this same write.
        LogUtil.i(getClass(), "loadMainKeyWithKcvByArea");
        //area为0时使用不分区的接口下载密钥
        if(area==AREA0){
            return loadMainKeyWithKcvNew2(index,key,kcv);
        }

        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(index, "tmkid", 1);
        validateMaxNumber(index, "tmkid", ONEAREATMKNUM);
        LoadTlkOfArea(area);

        byte[] keyBytes=new byte[key.length()/2+key.length()%2];
        byte[] kcvBytes=null;
        if(kcv!=null){
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            byte[] kcvByteTemp=new byte[5];
            kcvByteTemp[0]=0x04;
            System.arraycopy(kcvBytes,0,kcvByteTemp,1,4);
        }
        keyBytes=BCDHelper.stringToBcd(key, key.length());
        LogUtil.i(getClass(),"AIDL主密钥索引为:"+index);
        LogUtil.i(getClass(),"AIDL主密钥为:"+key);
        LogUtil.i(getClass(),"AIDL主密钥byte为:"+BCDHelper.bcdToString(keyBytes,0,keyBytes.length));
        LogUtil.i(getClass(),"AIDL主密钥kcv为:"+kcv);
        if(kcvBytes!=null){
            LogUtil.i(getClass(),"AIDL主密钥kcv byte为:"+BCDHelper.bcdToString(kcvBytes,0,kcvBytes.length));
        }

        //主密钥由TLK(61)解密后写入；kcv类型1为校验，0为不校验
        if(kcvBytes!=null){
            LogUtil.i(getClass(),"kcv不为null");
            // The raw KCV bytes go in; LoadKey adds the length byte 4 itself.
            if(LoadKey(2,TLKINDEX,2,TMKINDEX,keyBytes.length,keyBytes,1,kcvBytes)){
                return KeyTools.SaveKey(getKeyIndex(area,2,index),2,"havetlk&"+key+"&"+kcv);
            }else {
                return false;
            }
        }else{
            LogUtil.i(getClass(),"kcv为null");
            if(LoadKey(2,TLKINDEX,2,TMKINDEX,keyBytes.length,keyBytes,0,new byte[5])){
                return KeyTools.SaveKey(getKeyIndex(area,2,index),2,"havetlk&"+key);
            }else {
                return false;
            }
        }
    }

    /**
     * 在指定区域下载经TLK加密的SM4主密钥，可带kcv校验
     * @param area 区域id
     * @param index 主密钥索引
     * @param key 主密钥，16进制字符串
     * @param kcv 校验值，可为null
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area,int index,String key,String kcv){
        // SM4 counterpart of loadMainKeyWithKcvByArea: the key must be 32 hex digits, the writes
        // go through LoadKeySM4, and the same "havetlk" strings are saved. There is no area-0
        // route.
        LogUtil.i(getClass(), "loadMainKeyWithKcvByArea");

        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(index, "tmkid", 1);
        validateMaxNumber(index, "tmkid", ONEAREATMKNUM);
        validateEqual(key.length(),"key.length()",32); //要求密钥长度必须为32
        LoadTlkSM4OfArea(area);

        byte[] keyBytes=new byte[key.length()/2+key.length()%2];
        byte[] kcvBytes=null;
        if(kcv!=null){
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            byte[] kcvByteTemp=new byte[5];
            kcvByteTemp[0]=0x04;
            System.arraycopy(kcvBytes,0,kcvByteTemp,1,4);
        }
        keyBytes=BCDHelper.stringToBcd(key, key.length());
        LogUtil.i(getClass(),"AIDL主密钥索引为:"+index);
        LogUtil.i(getClass(),"AIDL主密钥为:"+key);
        LogUtil.i(getClass(),"AIDL主密钥byte为:"+BCDHelper.bcdToString(keyBytes,0,keyBytes.length));
        LogUtil.i(getClass(),"AIDL主密钥kcv为:"+kcv);
        if(kcvBytes!=null){
            LogUtil.i(getClass(),"AIDL主密钥kcv byte为:"+BCDHelper.bcdToString(kcvBytes,0,kcvBytes.length));
        }

        if(kcvBytes!=null){
            LogUtil.i(getClass(),"kcv不为null");
            if(LoadKeySM4(2,TLKINDEX,2,TMKINDEX,keyBytes.length,keyBytes,1,kcvBytes)){
                return KeyTools.SaveKey(getKeyIndex(area,2,index),2,"havetlk&"+key+"&"+kcv);
            }else {
                return false;
            }
        }else{
            LogUtil.i(getClass(),"kcv为null");
            if(LoadKeySM4(2,TLKINDEX,2,TMKINDEX,keyBytes.length,keyBytes,0,new byte[5])){
                return KeyTools.SaveKey(getKeyIndex(area,2,index),2,"havetlk&"+key);
            }else {
                return false;
            }
        }


    }

    /**
     * 采用明文的方式下载主密钥，区域id由area传入
     * @param area 区域id，为0时使用不分区的接口
     * @param index 主密钥的索引
     * @param key 主密钥的明文，16进制字符串
     */
    @JavascriptInterface
    public boolean loadMainKeyByArea(int area,int index,String key) {
        // Writes a clear TMK into slot 62 from source (0, 0) and reports write result 0. The clear
        // hex is then saved under (area, mkid, tag 2), which UpdateMainKeyByArea later uses as its
        // decryption key. Area 0 goes to loadMainKeyNew instead.
        LogUtil.i(getClass(), "loadMainKeyByArea");
        //area为0时使用不分区的接口下载密钥
        if(area==AREA0){
            return loadMainKeyNew(index,key);
        }

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", ONEAREATMKNUM);
        byte[] keyBytes=BCDHelper.stringToBcd(key, key.length());

        LogUtil.i(getClass(),"AIDL主密钥索引为:"+index);

         if(LoadKey(0,0,2,TMKINDEX,keyBytes.length,keyBytes,0,new byte[5])){
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            }catch (Exception e){

            }
             return KeyTools.SaveKey(getKeyIndex(area,2,index),2,key);
        }else {
            return false;
        }

    }

    /**
     * 采用明文的方式下载SM4主密钥，区域id由area传入
     * @param area 区域id
     * @param index 主密钥的索引
     * @param key 主密钥的明文，16进制字符串
     */
    @JavascriptInterface
    public boolean loadMainKeySM4ByArea(int area,int index,String key) {
        // SM4 clear-TMK load: 32 hex digits, LoadKeySM4, the same save of clear hex under tag 2,
        // and no area-0 route.
        LogUtil.i(getClass(), "loadMainKeySM4ByArea");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", ONEAREATMKNUM);
        validateEqual(key.length(),"key.length()",32); //要求密钥长度必须为32

        byte[] keyBytes=BCDHelper.stringToBcd(key, key.length());

        LogUtil.i(getClass(),"AIDL主密钥索引为:"+index);

        if(LoadKeySM4(0,0,2,TMKINDEX,keyBytes.length,keyBytes,0,new byte[5])){
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            }catch (Exception e){

            }
            return KeyTools.SaveKey(getKeyIndex(area,2,index),2,key);
        }else {
            return false;
        }

    }

    /**
     * 用已保存的主密钥明文解密新主密钥，再以明文方式重新下载
     * @param area 区域id
     * @param oldIndex 主密钥索引
     * @param newKeyWithOldKek 被旧主密钥加密的新主密钥
     */
    @JavascriptInterface
    public boolean UpdateMainKeyByArea(int area, int oldIndex, String newKeyWithOldKek)throws Exception{
        // Works only for a TMK saved in clear by loadMainKeyByArea: a missing entry or a "havetlk"
        // entry throws. The new key is decrypted with DES.DES_3_ECB (mode argument 1) using the
        // stored key. It is then rewritten through loadMainKeyByArea, which also replaces the
        // saved value, so the next update decrypts with this new key. Area 0 is rejected by
        // getKeyIndex.
        LogUtil.i(getClass(), "UpdateMainKeyByArea");

        validateNull(newKeyWithOldKek, "key");
        String keyByStore=KeyTools.GetKeyString(getKeyIndex(area, 2, oldIndex), 2);
        if(keyByStore==null){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("主密钥未载入,无法update,第一次"

                    + "写入明文请使用loadMainKeyByArea接口", "The main key is unloaded, unable to update, and the first time it is written in clear, please use the loadMainKeyByArea interface"));
        }else{
            LogUtil.i(getClass(),"待更新key为  "+newKeyWithOldKek);
            if(keyByStore.startsWith("havetlk")){
                throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("此接口无法支持存在顶层TLK情况下的TMK更新", "This interface cannot support TMK updates with top-level TLK"));
            }
            String res=DES.DES_3_ECB(newKeyWithOldKek,keyByStore,1);
            return loadMainKeyByArea(area, oldIndex, res);
        }
    }

    /**
     * 用已保存的主密钥明文SM4解密新主密钥，再以明文方式重新下载
     * @param area 区域id
     * @param oldIndex 主密钥索引
     * @param newKeyWithOldKek 被旧主密钥加密的新主密钥
     */
    @JavascriptInterface
    public boolean UpdateMainKeySM4ByArea(int area, int oldIndex, String newKeyWithOldKek)throws Exception{
        LogUtil.i(getClass(), "UpdateMainKeySM4ByArea");

        validateNull(newKeyWithOldKek, "key");
        validateEqual(newKeyWithOldKek.length(),"key.length()",32); //要求密钥长度必须为32
        String keyByStore=KeyTools.GetKeyString(getKeyIndex(area, 2, oldIndex), 2);
        if(keyByStore==null){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("主密钥未载入,无法update,第一次"

                    + "写入明文请使用loadMainKeyByArea接口", "The main key is unloaded, unable to update, and the first time it is written in clear, please use the loadMainKeyByArea interface"));
        }else{
            LogUtil.i(getClass(),"待更新key为  "+newKeyWithOldKek);
            if(keyByStore.startsWith("havetlk")){
                throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("此接口无法支持存在顶层TLK情况下的TMK更新", "This interface cannot support TMK updates with top-level TLK"));
            }
            // Same update with SMS4.decodeSMS4 over the BCD bytes of both keys. The new key must
            // be 32 hex digits, and the result is reloaded through loadMainKeySM4ByArea.
            byte[] resBytes=SMS4.decodeSMS4(BCDHelper.stringToBcd(newKeyWithOldKek, newKeyWithOldKek.length()),BCDHelper.stringToBcd(keyByStore, keyByStore.length()));
            return loadMainKeySM4ByArea(area, oldIndex, BCDHelper.bcdToString(resBytes, 0, resBytes.length));
        }
    }

    /**
     * loadMacKeyByArea
     * @param area 区域id，为0时使用不分区的接口
     * @param index 主密钥索引
     * @param keyValue 密钥，16进制字符串，长度必须是偶数
     * @param kcv 校验值，可为null
     */
    @JavascriptInterface
    public boolean loadMacKeyByArea(int area,int index,String keyValue,String kcv)throws  Exception{
        // Area 0 goes to loadMacKeyNew. Otherwise the area's TMK chain is replayed by
        // LoadTmkOfArea, and a failure returns false. The TMK-encrypted MAC key is then written as
        // type 4 into WKYINDEX from source (2, 62). The encrypted hex is saved under (area, mkid,
        // tag 4) so LoadTakOfArea can write it again later.
        LogUtil.i(getClass(), "loadWorkKey");
        //area为0时使用不分区的接口下载密钥
        if(area==AREA0){
            return loadMacKeyNew(index, keyValue, kcv);
        }

        validateNull(keyValue, "keyValue");
        if(keyValue.length()%2>0){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", ONEAREATMKNUM);

        byte[] keyBytes=null;
        byte[] kcvBytes=null;

        boolean setTmkRes=LoadTmkOfArea(area,index);

        if(!setTmkRes){
            return  false;
        }
        //密钥类型4为MAC密钥
        if(kcv!=null){
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            boolean loadRes=LoadKey(2,TMKINDEX,4,WKYINDEX,keyBytes.length,keyBytes,1,kcvBytes);
            if(loadRes){

            }else{
                return  false;
            }
        }else{
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            boolean loadRes=LoadKey(2,TMKINDEX,4,WKYINDEX,keyBytes.length,keyBytes,0,new byte[5]);
            if(loadRes){

            }else{
                return  false;
            }
        }
        //记录该工作密钥所属的应用包名


        addKeyOwner(area,index,4,GlobalTransData.getInstance().vData.appPackageName);

        // The calling package was added as an owner just above, before this save, so a failed save
        // still leaves it on the owner list.
        return  KeyTools.SaveKey(getKeyIndex(area,4,index),4,keyValue);
    }


    /**
     * loadMacKeySM4ByArea
     * @param area 区域id
     * @param index 主密钥索引
     * @param keyValue 密钥，16进制字符串，长度必须是偶数
     * @param kcv 校验值，可为null
     */
    @JavascriptInterface
    public boolean loadMacKeySM4ByArea(int area,int index,String keyValue,String kcv)throws  Exception{
        // SM4 counterpart of loadMacKeyByArea: the chain goes through LoadTmkSM4OfArea and
        // LoadKeySM4, with the same owner and save steps and no area-0 route.
        LogUtil.i(getClass(), "loadWorkKey");
        validateNull(keyValue, "keyValue");
        if(keyValue.length()%2>0){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", ONEAREATMKNUM);

        byte[] keyBytes=null;
        byte[] kcvBytes=null;

        boolean setTmkRes=LoadTmkSM4OfArea(area,index);

        if(!setTmkRes){
            return  false;
        }
        if(kcv!=null){
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            boolean loadRes=LoadKeySM4(2,TMKINDEX,4,WKYINDEX,keyBytes.length,keyBytes,1,kcvBytes);
            if(loadRes){

            }else{
                return  false;
            }
        }else{
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            boolean loadRes=LoadKeySM4(2,TMKINDEX,4,WKYINDEX,keyBytes.length,keyBytes,0,new byte[5]);
            if(loadRes){

            }else{
                return  false;
            }
        }
        //记录该工作密钥所属的应用包名


        addKeyOwner(area,index,4,GlobalTransData.getInstance().vData.appPackageName);

        return  KeyTools.SaveKey(getKeyIndex(area,4,index),4,keyValue);
    }


    @JavascriptInterface
    public boolean loadPinKeyByArea(int area,int index,String keyValue,String kcv)throws  Exception{
        // Same steps as loadMacKeyByArea with the PIN key as type 3. Area 0 goes to loadPinKeyNew.
        // The saved hex under tag 3 is what LoadTpkOfArea replays.
        LogUtil.i(getClass(), "loadPinKeyByArea");
        //area为0时使用不分区的接口下载密钥
        if(area==AREA0){
            return loadPinKeyNew(index, keyValue, kcv);
        }

        validateNull(keyValue, "keyValue");
        if(keyValue.length()%2>0){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", ONEAREATMKNUM);

        byte[] keyBytes=null;
        byte[] kcvBytes=null;

        boolean setTmkRes=LoadTmkOfArea(area,index);

        if(!setTmkRes){
            return  false;
        }
        //密钥类型3为PIN密钥
        if(kcv!=null){
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            boolean loadRes=LoadKey(2,TMKINDEX,3,WKYINDEX,keyBytes.length,keyBytes,1,kcvBytes);
            if(loadRes){

            }else{
                return  false;
            }
        }else{
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            boolean loadRes=LoadKey(2,TMKINDEX,3,WKYINDEX,keyBytes.length,keyBytes,0,new byte[5]);
            if(loadRes){

            }else{
                return  false;
            }
        }
        //记录该工作密钥所属的应用包名


        addKeyOwner(area,index,3,GlobalTransData.getInstance().vData.appPackageName);

        return  KeyTools.SaveKey(getKeyIndex(area,3,index),3,keyValue);
    }


    /**
     * loadPinKeySM4ByArea
     * @param area 区域id
     * @param index 主密钥索引
     * @param keyValue 密钥，16进制字符串，长度必须是偶数
     * @param kcv 校验值，可为null
     */
    @JavascriptInterface
    public boolean loadPinKeySM4ByArea(int area,int index,String keyValue,String kcv)throws  Exception{
        // SM4 counterpart of loadPinKeyByArea with no area-0 route.
        LogUtil.i(getClass(), "loadPinKeyByArea");
        validateNull(keyValue, "keyValue");
        if(keyValue.length()%2>0){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", ONEAREATMKNUM);

        byte[] keyBytes=null;
        byte[] kcvBytes=null;

        boolean setTmkRes=LoadTmkSM4OfArea(area,index);

        if(!setTmkRes){
            return  false;
        }
        if(kcv!=null){
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            boolean loadRes=LoadKeySM4(2,TMKINDEX,3,WKYINDEX,keyBytes.length,keyBytes,1,kcvBytes);
            if(loadRes){

            }else{
                return  false;
            }
        }else{
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            boolean loadRes=LoadKeySM4(2,TMKINDEX,3,WKYINDEX,keyBytes.length,keyBytes,0,new byte[5]);
            if(loadRes){

            }else{
                return  false;
            }
        }
        //记录该工作密钥所属的应用包名


        addKeyOwner(area,index,3,GlobalTransData.getInstance().vData.appPackageName);

        return  KeyTools.SaveKey(getKeyIndex(area,3,index),3,keyValue);
    }


    @JavascriptInterface
    public boolean loadTDKeyByArea(int area,int index,String keyValue,String kcv)throws  Exception{
        // Same steps for the track-data key as type 6. Area 0 goes to loadTDKeyNew. The saved hex
        // under tag 6 feeds LoadTekOfArea.
        LogUtil.i(getClass(), "loadTDKeyByArea");
        //area为0时使用不分区的接口下载密钥
        if(area==AREA0){
            return loadTDKeyNew(index, keyValue, kcv);
        }

        validateNull(keyValue, "keyValue");
        if(keyValue.length()%2>0){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", ONEAREATMKNUM);

        byte[] keyBytes=null;
        byte[] kcvBytes=null;

        boolean setTmkRes=LoadTmkOfArea(area,index);

        if(!setTmkRes){
            return  false;
        }
        //密钥类型6为磁道数据密钥
        if(kcv!=null){
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            boolean loadRes=LoadKey(2,TMKINDEX,6,WKYINDEX,keyBytes.length,keyBytes,1,kcvBytes);
            if(loadRes){

            }else{
                return  false;
            }
        }else{
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            boolean loadRes=LoadKey(2,TMKINDEX,6,WKYINDEX,keyBytes.length,keyBytes,0,new byte[5]);
            if(loadRes){

            }else{
                return  false;
            }
        }
        //记录该工作密钥所属的应用包名


        addKeyOwner(area,index,6,GlobalTransData.getInstance().vData.appPackageName);

        return  KeyTools.SaveKey(getKeyIndex(area,6,index),6,keyValue);
    }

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
        // Unlike the other area loaders, this one adds the owner only after a successful write. A
        // failed TMK replay or write returns false without touching the owner list.
        LogUtil.i(getClass(), "loadTDKeyByArea");
        validateNull(key, "keyValue");
        if (key.length() % 2 > 0) {
            throw new Exception(LanguageUtils.getInstanse()
                    .getLanguageString("keyValue长度不能被2整除",
                            "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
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
                if (LoadKeySM4(2, TMKINDEX, 6, WKYINDEX,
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
                if (LoadKeySM4(2, TMKINDEX, 6, WKYINDEX,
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
        // Requires a key whose hex length is a multiple of 16. It is written in clear as type 6 at
        // SNKEYINDEX (64) through LoadKeySM4, and write result (1, 0) is reported. The key is
        // saved under (1, tag 16), where format, loadProtectKeyNew and the sensor receiver look
        // for it. A null or badly sized key throws, and a failed write returns false.
        try {
            if (key != null && key.length() % 16 == 0) {
                byte[] tmpkey = BCDHelper
                        .stringToBcd(key, key.length());
                boolean ret = LoadKeySM4(0,
                        0x00, 6, SNKEYINDEX,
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
            throw sneakyThrow(e);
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

        // loadSnk writes the saved SN key into slot 64 again before each use, and throws if none
        // is on file.
        if (!loadSnk()) {
            throw new Exception(LanguageUtils.getInstanse()
                    .getLanguageString("载入sn密钥出错", "Load the sn key error"));
        }
        // The characters of the fixed-form serial followed by uniquecode go through
        // macSM4(String), which MACs the raw characters with the SN key. The 8 returned bytes are
        // ASCII hex digits, so the result is an 8-character hex string. Any MAC exception is
        // printed and gives null.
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
        // Encrypts hex data under SNKEYINDEX in mode 1 and returns hex, or null on a driver error.
        // The unique-code MAC uses it for both of its encryptions.
        byte[] bcdData = BCDHelper.stringToBcd(das, das.length());
        LogUtil.i(getClass(), new StringBuilder("bcdData[").append(
                bcdData.length).append("] :").append(
                BCDHelper.hex2DebugHexString(bcdData, bcdData.length))
                .toString());
        byte[] result = new byte[bcdData.length];
        int ret = spdev.PedDes(SNKEYINDEX, bcdData.length,
                bcdData, result, 0x01);
        LogUtil.i(getClass(),
                new StringBuilder("加密返回值为 ").append(ret).toString());
        if (ret != 0) return null;
        return BCDHelper.bcdToString(result, 0, result.length);
    }

    // 唯一标识符计算MAC

    private byte[] macSM4(String das) {
        // MACs the string's own bytes, not a hex decoding, so "AB" contributes the two bytes of
        // 'A' and 'B'.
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
        // Same 16-byte-block scheme as macSM4(byte[], int), with the SN key for both encryptions.
        // Example: 24 input bytes give (24 + 15) / 16 = 2 blocks, the second padded with 8 zero
        // bytes. The result is the first 8 hex characters of the final ciphertext, as ASCII.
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
        // Writes the area's saved clear TLK into slot 61 again, from source (0, 0). It returns
        // false for area 0, when no TLK is saved, or when the write fails.
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTlkOfArea [area] = " + area);
        if (area == AREA0) {
            return false;
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        String Tlk = KeyTools.GetKeyString(area, 1);
        tmp = null;
        LogUtil.i(getClass(), area + "区域TLK = " + (Tlk == null ? "null" : "***"));
        if (Tlk != null) {
            tmp = BCDHelper.stringToBcd(Tlk, Tlk.length());
            if (LoadKey(0, 0x00, 2, TLKINDEX,
                    tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00,
                            0x00})) {
                return true;
            }
        }
        return false;

    }

    // 加载区域的TLK(SM4)
    private boolean LoadTlkSM4OfArea(int area) {
        // SM4 form through LoadKeySM4. The range checks replace the area-0 shortcut.
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTlkOfArea [area] = " + area);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        String Tlk = KeyTools.GetKeyString(area, 1);
        tmp = null;
        LogUtil.i(getClass(), area + "区域TLK = " + (Tlk == null ? "null" : "***"));
        if (Tlk != null) {
            tmp = BCDHelper.stringToBcd(Tlk, Tlk.length());
            if (LoadKeySM4(0, 0x00, 2, TLKINDEX,
                    tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00,
                            0x00})) {
                return true;
            }
        }
        return false;
    }

    // 加载区域的TMK，带"havetlk"前缀时先载入TLK再以密文载入
    private boolean LoadTmkOfArea(int area, int mkid) {
        // Reloads the TMK saved for (area, mkid) into slot 62 as type 2. A plain hex entry is
        // written in clear from source (0, 0). A "havetlk" entry first replays the area's TLK,
        // then splits on '&': three parts repeat the TLK-protected write with KCV mode 1, two
        // parts with mode 0, any other count returns false. No saved entry returns false.
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTmkOfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (area == AREA0) {
            return false;
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        String Tmk;
        Tmk = KeyTools
                .GetKeyString(getKeyIndex(area, 2, mkid), 2);
        tmp = null;
        LogUtil.i(getClass(), area + "区域TMK = " + (Tmk == null ? "null" : "***"));
        if (Tmk != null) {
            if (Tmk.startsWith("havetlk")) {
                // Its result is not used; the LoadKey under the TLK below decides what this method
                // returns.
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
                    byte[] kcvBytes = BCDHelper.stringToBcd(tmklist[2],
                            tmklist[2].length());
                    if (LoadKey(2,
                            TLKINDEX, 2, TMKINDEX, tmp.length, tmp, 1, kcvBytes)) {
                        return true;
                    }
                } else if (tmklist.length == 2) {
                    LogUtil.i(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.i(getClass(), "tmklist[1] = ***");
                    tmp = BCDHelper.stringToBcd(tmklist[1],
                            tmklist[1].length());
                    if (LoadKey(2,
                            TLKINDEX, 2, TMKINDEX, tmp.length, tmp, 0, new byte[]{0x00,
                                    0x00, 0x00, 0x00, 0x00})) {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                tmp = BCDHelper.stringToBcd(Tmk, Tmk.length());

                if (LoadKey(0, 0x00, 2,
                        TMKINDEX, tmp.length, tmp, 0,
                        new byte[]{0x00, 0x00, 0x00, 0x00, 0x00})) {
                    return true;
                }
            }
        }
        return false;

    }

    // 加载区域的TMK(SM4)，带"havetlk"前缀时先载入TLK再以密文载入
    private boolean LoadTmkSM4OfArea(int area, int mkid) {
        // SM4 counterpart of LoadTmkOfArea with the same entry formats, through LoadTlkSM4OfArea
        // and LoadKeySM4.
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTmkSM4OfArea [area] = " + area + " [mkid] = "
                + mkid);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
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
                    byte[] kcvBytes = BCDHelper.stringToBcd(tmklist[2],
                            tmklist[2].length());
                    if (LoadKeySM4(2, TLKINDEX, 2, TMKINDEX, tmp.length, tmp,
                            1, kcvBytes)) {
                        return true;
                    }
                } else if (tmklist.length == 2) {
                    LogUtil.i(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.i(getClass(), "tmklist[1] = ***");
                    tmp = BCDHelper.stringToBcd(tmklist[1],
                            tmklist[1].length());
                    if (LoadKeySM4(2, TLKINDEX, 2, TMKINDEX, tmp.length, tmp,
                            0, new byte[]{0x00, 0x00, 0x00, 0x00,
                                    0x00})) {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                tmp = BCDHelper.stringToBcd(Tmk, Tmk.length());


                if (LoadKeySM4(0, 0x00, 2, TMKINDEX, tmp.length, tmp,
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
        // Puts the area's MAC key in place. The TMK chain is reloaded first, and a failure throws.
        // The saved key is written as type 5 at 0x3f (63), with that result ignored, and then as
        // type 4 at WKYINDEX (62), whose result is returned. Afterwards, encryptDataByArea and
        // decryptDataByArea call PedDes on 63 and calcMACByArea calls PedGetMac on 62.
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (area == AREA0) {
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
        // The saved MAC key must exist: without one, TAK.length() throws NullPointerException
        // before the null-aware log line below.
        tmp = BCDHelper.stringToBcd(TAK, TAK.length());

        LogUtil.i(getClass(), "TAK = " + (TAK == null ? "null" : "***"));
        LoadKey(2, TMKINDEX, 5, 0x3f,
                tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKey(2, TMKINDEX,
                4, WKYINDEX, tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    // 加载区域的TAK(SM4)
    private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception {
        // SM4 form of LoadTakOfArea: the same two writes through LoadKeySM4, with no area-0
        // shortcut.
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
        LoadKeySM4(2, TMKINDEX, 5, 0x3f, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKeySM4(2, TMKINDEX, 4, WKYINDEX, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    // 加载区域的TPK
    private boolean LoadTpkOfArea(int area, int mkid) throws Exception {
        // Same steps for the PIN key: type 5 at 63, then type 3 at 62. WKYINDEX is the index
        // inputOnlinePinByArea passes to PedGetPinBlock.
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTpkOfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (area == AREA0) {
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
        LoadKey(2, TMKINDEX, 5, 0x3f,
                tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKey(2, TMKINDEX,
                3, WKYINDEX, tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00,
                        0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    // 加载区域的TPK(SM4)
    private boolean LoadTpkSM4OfArea(int area, int mkid) throws Exception {
        // SM4 form of LoadTpkOfArea: the same two writes through LoadKeySM4.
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
        LoadKeySM4(2, TMKINDEX, 5, 0x3f, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKeySM4(2, TMKINDEX, 3, WKYINDEX, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    // 加载区域的TEK
    private boolean LoadTekOfArea(int area, int mkid) throws Exception {
        // Same steps for the track-data key: type 5 at 63, then type 6 at 62. The track and data
        // encryption that follows uses index 63.
        byte[] tmp;
        LogUtil.i(getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = "
                + mkid);
        if (area == AREA0) {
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
        LoadKey(2, TMKINDEX, 5, 0x3f,
                tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKey(2, TMKINDEX, 6, WKYINDEX,
                tmp.length, tmp, 0, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    // 加载区域的TEK(SM4)
    private boolean LoadTekSM4OfArea(int area, int mkid) throws Exception {
        // SM4 form of LoadTekOfArea: the same two writes through LoadKeySM4.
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
        LoadKeySM4(2, TMKINDEX, 5, 0x3f, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        boolean ret = LoadKeySM4(2, TMKINDEX, 6, WKYINDEX, tmp.length, tmp, 0,
                new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        LogUtil.i(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    /**
     * 导入主密钥
     */
    private boolean loadTlk(int type, String key) {
        // The type parameter carries the area. The key is written into slot 61 with PedWriteTMK
        // and its clear hex saved under (area, tag 1), which matches getKeyIndex returning the
        // area itself for type 1. The save's result is not checked. The write result is reported
        // as 0 or 2.
        LogUtil.i(getClass(), "loadTlk");
        if (key == null) {
            return false;
        }
        validateNull(key, "key");
        byte[] mkKData = BCDHelper.stringToBcd(key, key.length());
        LogUtil.i(getClass(), "AIDLtlk索引为:" + type);
        int retValue = spdev.PedWriteTMK(mkKData, TLKINDEX, mkKData.length);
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
        // SM4 form of loadTlk through PedWriteTMKSM4, with the same save under (area, tag 1).
        LogUtil.i(getClass(), "loadTlkSM4");
        if (key == null) {
            return false;
        }
        validateNull(key, "key");
        byte[] mkKData = BCDHelper.stringToBcd(key, key.length());
        LogUtil.i(getClass(), "AIDLtlk索引为:" + type);
        int retValue = spdev.PedWriteTMKSM4(mkKData, TLKINDEX, mkKData.length);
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
        // Reads the SN key saved by loadSnKey at (1, tag 16), where validateNull refuses a missing
        // entry. The key is written again in clear at slot 64 so encryptDataBySnKey can use it,
        // and write result (1, 0) is reported.
        LogUtil.i(getClass(), "loadSnk");
        String snkStr = KeyTools.GetKeyString(1, 16);
        validateNull(snkStr, "key");

        byte[] data = BCDHelper.stringToBcd(snkStr, snkStr.length());
        if (LoadKeySM4(0, 0, 6, SNKEYINDEX, data.length, data, 0, new byte[5])) {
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
    public String encryptDataByArea(int area, int mkid, int keyType, String data) throws Exception {
        // Area 0 goes to encryptDataNew. Otherwise the owner list is checked with keyType 1 mapped
        // to 3 (PIN), 2 to 6 (data) and anything else to 4 (MAC), so a type outside 1–3 is
        // rejected by the switch only after that check. The matching work key is then reloaded and
        // the data encrypted at index 63 in mode 1. A failed work-key write returns null, and a
        // failed TMK reload throws.
        if (area == AREA0) {
            return encryptDataNew(mkid, keyType, data);
        }
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        if (!OwnerPermission(area, mkid, keyType == 1 ? 3 : keyType == 2 ? 6 : 4)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));

        }

        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

        LogUtil.i(getClass(), "bcdData[" + bcdData.length + "]");
        byte[] temp = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                if (!LoadTpkOfArea(area, mkid)) {
                    return null;
                }
                if (spdev.PedDes(63, bcdData.length, bcdData, temp, 1) != 0) return null;// 1为加密
                break;
            case 2:
                if (!LoadTekOfArea(area, mkid)) {
                    return null;
                }
                if (spdev.PedDes(63, bcdData.length, bcdData, temp, 1) != 0) return null;// 1为加密
                break;
            case 3:
                if (!LoadTakOfArea(area, mkid)) {
                    return null;
                }
                if (spdev.PedDes(63, bcdData.length, bcdData, temp, 1) != 0) return null;// 1为加密
                break;

            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType不存在","KeyType does not exist"));
        }

        LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(temp, temp.length));
        return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    @JavascriptInterface
    public String encryptDataSM4ByArea(int area, int mkid, int keyType, String data) throws Exception {
        // SM4 form: there is no area-0 route, and a failed work-key reload throws instead of
        // returning null.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        if (!OwnerPermission(area, mkid, keyType == 1 ? 3 : keyType == 2 ? 6 : 4)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

        LogUtil.i(getClass(), "bcdData[" + bcdData.length + "]");
        byte[] temp = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                if (!LoadTpkSM4OfArea(area, mkid)) {
                    throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入tpk失败", "Load TPK failure"));
                }
                if (spdev.PedDes(63, bcdData.length, bcdData, temp, 1) != 0) return null;// 1为加密
                break;
            case 2:
                if (!LoadTekSM4OfArea(area, mkid)) {
                    throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入tek失败", "Failed to load tek"));
                }
                if (spdev.PedDes(63, bcdData.length, bcdData, temp, 1) != 0) return null;// 1为加密
                break;
            case 3:
                if (!LoadTakSM4OfArea(area, mkid)) {
                    throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入tak失败", "Failed to load tak"));
                }
                if (spdev.PedDes(63, bcdData.length, bcdData, temp, 1) != 0) return null;// 1为加密
                break;
            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType不存在","KeyType does not exist"));
        }

        LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(temp, temp.length));
        return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    @JavascriptInterface
    public String decryptDataByArea(int area, int mkid, int keyType, String data) throws Exception {
        // Area 0 goes to decryptDataNew. Otherwise it decrypts in mode 0 at index 63 after the
        // owner check and the reload; PIN keys are refused only after the owner check.
        if (area == AREA0) {
            return decryptDataNew(mkid, keyType, data);
        }
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        if (!OwnerPermission(area, mkid, keyType == 1 ? 3 : keyType == 2 ? 6 : 4)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.i(getClass(),
                "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        byte[] temp = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PIN_KEY不能用于解密","KeyType.PIN_KEY cannot be used for decryption"));
            case 2:
                if (!LoadTekOfArea(area, mkid)) {
                    return null;
                }
                if (spdev.PedDes(63, bcdData.length, bcdData, temp, 0) != 0) return null;// 0解密
                break;

            case 3:
                if (!LoadTakOfArea(area, mkid)) {
                    return null;
                }
                if (spdev.PedDes(63, bcdData.length, bcdData, temp, 0) != 0) return null;// 0解密
                break;
            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType不存在","KeyType does not exist"));
        }

        LogUtil.i(getClass(), "解密后的数据长度:" + temp.length);
        return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    @JavascriptInterface
    public String decryptDataSM4ByArea(int area, int mkid, int keyType, String data) throws Exception {
        // SM4 form of decryptDataByArea; reload failures throw.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        if (!OwnerPermission(area, mkid, keyType == 1 ? 3 : keyType == 2 ? 6 : 4)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.i(getClass(),
                "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        byte[] temp = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PIN_KEY不能用于解密","KeyType.PIN_KEY cannot be used for decryption"));
            case 2:
                if (!LoadTekSM4OfArea(area, mkid)) {
                    throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入tek失败", "Failed to load tek"));
                }
                if (spdev.PedDes(63, bcdData.length, bcdData, temp, 0) != 0) return null;// 0解密
                break;

            case 3:
                if (!LoadTakSM4OfArea(area, mkid)) {
                    throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入tak失败", "Failed to load tak"));
                }
                if (spdev.PedDes(63, bcdData.length, bcdData, temp, 0) != 0) return null;// 0解密
                break;
            default:
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyType不存在","KeyType does not exist"));
        }

        LogUtil.i(getClass(), "解密后的数据长度:" + temp.length);
        return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    @JavascriptInterface
    public String calcMACByArea(int area, int mkid, String data, int mode) throws Exception {
        // Area 0 goes to calcMACNew. The mode and owner are checked before the MAC key is
        // reloaded. Mode 3 then runs the software MAC with key index 63, and the other modes call
        // PedGetMac at WKYINDEX (62), both filled by LoadTakOfArea.
        if (area == AREA0) {
            return calcMACNew(mkid, data, mode);
        }
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        if (mode!=0&&mode!=1&&mode!=2&&mode!=3) {
            LogUtil.e(getClass(), new Exception("MAC加密模式错误"));
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("MAC加密模式错误","MAC encryption mode error"));
        }
        if (!OwnerPermission(area, mkid, 4)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        if (!LoadTakOfArea(area, mkid)) {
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
        byte[] temp = data.getBytes();
        temp = BCDASCII.fromASCIIToBCD(temp, 0, temp.length, false);
        if (spdev.PedGetMac(WKYINDEX, temp.length, temp, mac, mode) != 0) return null;
        System.arraycopy(mac, 0, mackdata, 0, 8);
        LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mackdata, mackdata.length));
        return BCDHelper.bcdToString(mackdata, 0, mackdata.length);
    }

    @JavascriptInterface
    public String calcMACSM4ByArea(int area, int mkid, String data, int mode) throws Exception {
        // SM4 form: mode 3 uses macSM4(data, 63) with 16-byte blocks; the other modes are the same
        // hardware call at WKYINDEX.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        if (mode!=0&&mode!=1&&mode!=2&&mode!=3) {
            LogUtil.e(getClass(), new Exception("MAC加密模式错误"));
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("MAC加密模式错误", "MAC encryption mode error"));
        }
        if (!OwnerPermission(area, mkid, 4)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }

        if (!LoadTakSM4OfArea(area, mkid)) {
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
        byte[] temp = data.getBytes();
        temp = BCDASCII.fromASCIIToBCD(temp, 0, temp.length, false);
        if (spdev.PedGetMac(WKYINDEX, temp.length, temp, mac, mode) != 0) return null;
        System.arraycopy(mac, 0, mackdata, 0, 8);
        LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mackdata, mackdata.length));
        return BCDHelper.bcdToString(mackdata, 0, mackdata.length);
    }

    @JavascriptInterface
    public String encryptMagTrackByArea(int area, int mkid, String TrackValue) throws Exception {
        // Area 0 goes to encryptMagTrackNew. Otherwise the owner list for type 6 is checked and
        // the data key reloaded. The track gets the same '=' replacement, length prefix (0x32 is
        // 50) and zero padding as encryptMagTrack before encryption at 0x3F (63).
        if (area == AREA0) {
            return encryptMagTrackNew(mkid, TrackValue);
        }
        validateNull(TrackValue, "data");
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        if (!OwnerPermission(area, mkid, 6)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!LoadTekOfArea(area, mkid )) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入TEK失败", "Failed to load TEK"));
        }
        LogUtil.i(getClass(), "TrackValue length = " + TrackValue.length());

        String srcData;
        String lenStr;
        int izero;
        SpFunctions spf = new SpFunctions();
        srcData = TrackValue.replace('=', 'D');
        LogUtil.i(getClass(), "等号替换为D以后的数据srcData长度" + srcData.length());
        int lenNum = srcData.length();

        // prefix the track with its length, four digits wide for long tracks
        if (lenNum > 0x32) {
            lenStr = AppUtil.fillZeroLeft(String.valueOf(lenNum), 4);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(lenStr).append(srcData);
            srcData = stringBuilder.toString();

        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(lenNum).append(srcData);
            srcData = stringBuilder.toString();
        }
        LogUtil.i(getClass(), "len:" + lenNum);
        LogUtil.i(getClass(), "加长度以后的数据srcData长度" + srcData.length());
        String zero = "0000000000000000";
        lenNum = srcData.length();
        if ((lenNum % 16) != 0) {
            izero = 16 - (lenNum % 16);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(srcData).append(zero.substring(0, izero));
            srcData = stringBuilder.toString();

        }
        LogUtil.i(getClass(), "补0以后的数据srcData长度" + srcData.length());

        byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());


        LogUtil.i(getClass(), "bcdData[" + bcdData.length + "]");
        byte[] szOutBuff = new byte[bcdData.length];
        if (spf.PedDes(0x3F, bcdData.length, bcdData, szOutBuff, 1) != 0) return null;
        LogUtil.i(getClass(), "磁道加密后的数据:" + new String(szOutBuff));

        LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(szOutBuff, szOutBuff.length));

        return BCDHelper.bcdToString(szOutBuff, 0, szOutBuff.length);
    }

    /**
     * Encrypts exactly one 16-byte block. The track, with '=' replaced by 'D' and padded with '0'
     * to an even length, is BCD-encoded; there is no length prefix. With 17 or more bytes, the 16
     * bytes ending just before the last byte are used; otherwise all bytes but the last, with 0xFF
     * filling the rest. Example: 37 characters give 19 bytes, and bytes 2–17 are encrypted. An
     * empty track gives a copy length of -1, and arraycopy throws.
     */
    @JavascriptInterface
    public String encryptMagTrackSM4ByArea(int area, int mkid, String TrackValue) throws Exception {
        validateNull(TrackValue, "data");
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        if (!OwnerPermission(area, mkid, 6)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!LoadTekSM4OfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入TEK失败", "Failed to load TEK"));
        }
        LogUtil.i(getClass(), "TrackValue length = " + TrackValue.length());
        byte[] DataIn;
        String srcData = "";
        SpFunctions spf = new SpFunctions();
        srcData = TrackValue.replace('=', 'D');
        LogUtil.i(getClass(), "等号替换为D以后的数据srcData长度" + srcData.length());
        int lenNum = srcData.length();
        if ((lenNum % 2) != 0) srcData = new StringBuilder().append(srcData).append("0").toString();
        lenNum = srcData.length();

        LogUtil.i(getClass(), "len:" + lenNum);

        LogUtil.i(getClass(), "补0以后的数据srcData长度" + srcData.length());


        byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());


        LogUtil.i(getClass(), "bcdData[" + bcdData.length + "]");

        DataIn = new byte[16];
        BCDHelper.memset(DataIn, (byte) 0xFF, 16);
        if (bcdData.length >= 17) {
            System.arraycopy(bcdData, bcdData.length - 17, DataIn, 0, 16);
        } else {
            System.arraycopy(bcdData, 0, DataIn, 0, bcdData.length - 1);
        }

        byte[] enTrk = new byte[16];
        LogUtil.i(getClass(), "enctrack length " + DataIn.length);
        if (spf.PedDes(0x3F, DataIn.length, DataIn, enTrk, 1) != 0) return null;

        LogUtil.i(getClass(), "enCodeTrack " + BCDHelper.bcdToString(enTrk, 0, enTrk.length));

        return BCDHelper.bcdToString(enTrk, 0, enTrk.length);
    }


    @SneakyThrows
    @JavascriptInterface
    public void inputOnlinePinByArea(int area, int mkid, String panBlock, byte[] PinLengthArr) {
        // @SneakyThrows lets the checked exceptions below leave a method that declares none. Area
        // 0 goes to inputOnlinePinNew. Otherwise the owner list and the PIN-key reload come first.
        // The block is then requested with key index WKYINDEX (62), where LoadTpkOfArea wrote the
        // type 3 copy, format 0 and a timeout of 60000.
        if (area == AREA0) {
            inputOnlinePinNew(mkid, panBlock, PinLengthArr);
            return;
        }
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        if (!OwnerPermission(area, mkid, 3)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!LoadTpkOfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入TPK失败", "Load TPK failure"));
        }
        LogUtil.i(getClass(), "进入inputOnlinePin");
        LogUtil.i(getClass(), "panBlock为 " + (panBlock == null ? "null" : "***"));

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

        LogUtil.i(getClass(), "设置卡号为 " + (mPosApp.mCurrTran.getCardNumber() == null ? "null" : "***"));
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

        int pinkeyindex = WKYINDEX;
        LogUtil.i(getClass(), "pinkeyindex = " + pinkeyindex);

        int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, panBlockBytes, PinLengthLimit);
        LogUtil.i(getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    @SneakyThrows
    @JavascriptInterface
    public void inputOnlinePinSM4ByArea(int area, int mkid, String panBlock, byte[] PinLengthArr) {

        // SM4 form of inputOnlinePinByArea: the chain is loaded through LoadTpkSM4OfArea, with the
        // same key index, PAN block and 60000 timeout, and no area-0 route.
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        if (!OwnerPermission(area, mkid, 3)) {
            LogUtil.e(getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!LoadTpkSM4OfArea(area, mkid)) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("载入TPK失败", "Load TPK failure"));
        }
        LogUtil.i(getClass(), "进入inputOnlinePinSM4ByArea");
        LogUtil.i(getClass(), "panBlock为 " + (panBlock == null ? "null" : "***"));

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

        LogUtil.i(getClass(), "设置卡号为 " + (mPosApp.mCurrTran.getCardNumber() == null ? "null" : "***"));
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

        int pinkeyindex = WKYINDEX;
        LogUtil.i(getClass(), "pinkeyindex = " + pinkeyindex);

        int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, panBlockBytes, PinLengthLimit);
        LogUtil.i(getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    @JavascriptInterface
    public boolean addKeyOwner(int area, int mkid, int keyType, String ownerPackName) {
        // Adds ownerPackName to the list saved for (area, mkid, keyType). Duplicates are skipped,
        // and a new list is created when none is saved. The area load methods call it with the
        // current app package once the key write has succeeded.
        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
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
        // Removes the package and saves the list; with no saved list it returns true without
        // writing. Removing the last owner leaves an empty list, which OwnerPermission treats as
        // open to every package.
        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
        validateInclude(keyType, "keyType", keyTypes);
        List<String> ownerList = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (ownerList != null) {
            LogUtil.e(getClass(), "删除之前的owner " + ownerList.toString());
            ownerList.remove(ownerPackName);
            LogUtil.e(getClass(), "删除之后的owner " + ownerList.toString());
            return KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType, ownerList);
        }
        return true;
    }

    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int keyType) {
        // Grants access when no list is saved, when the list is empty, or when it contains the
        // current app package from GlobalTransData. Only a non-empty list without that package
        // refuses. A slot loaded by one app and given no other owners is therefore usable only by
        // that app.
        validateMinNumber(area, "area", 0x01);
        validateMaxNumber(area, "area", MAXAREANUM);
        validateMinNumber(mkid, "mkid", 0x01);
        validateMaxNumber(mkid, "mkid", ONEAREATMKNUM);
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
        // Writes the TLK as type 1 at index 1 from source (0, 0), the same target as
        // loadProtectKeyNew but without the SN-key check. Code 65223 runs format(), erasing all
        // keys and persisted files, then retries recursively with no limit; other non-zero codes
        // return false.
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
            } catch (Exception e) {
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
        // The TIK must decode to 8 or 16 bytes. It goes to PedWriteTIK with its key serial number,
        // filedIndex and grpindex. Without a KCV, checkMode 0 and a zeroed five-byte buffer are
        // sent. With one, checkMode 1 and a buffer whose first byte holds kcvBytes.length, so 6
        // hex digits give [3, b0, b1, b2]. The other loaders always use 4 there.
        LogUtil.i(getClass(), "loadDukptTIK");

        validateNull(tikvalue, "tik");
        validateNull(ksn, "ksn");

        byte[] tikvalueBuf = BCDHelper.stringToBcd(tikvalue, tikvalue.length());
        if (tikvalueBuf.length != 8 && tikvalueBuf.length != 16) {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("tikvalue长度错误，必须为8或者16", "The tikvalue length error must be 8 or 16"));
        }

        byte[] ksnBuf = BCDHelper.stringToBcd(ksn, ksn.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        int ret = -1;
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        if (kcv == null) {
            LogUtil.i(getClass(), "不校验kcv");
            ret = mPosSecManager.PedWriteTIK(filedIndex, grpindex, tikvalueBuf.length, tikvalueBuf, ksnBuf, kcvInfo);
            LogUtil.i(getClass(), "ret = " + ret);
        } else {
            LogUtil.i(getClass(), "校验kcv");
            kcvInfo.checkMode = 1;
            byte[] kcvBytes = BCDHelper.stringToBcd(kcv, kcv.length());

            // length-prefixed KCV
            kcvInfo.checkBuf = new byte[kcvBytes.length + 1];

            kcvInfo.checkBuf[0] = (byte) (kcvBytes.length);
            System.arraycopy(kcvBytes, 0, kcvInfo.checkBuf, 1, kcvBytes.length);
            ret = mPosSecManager.PedWriteTIK(filedIndex, grpindex, tikvalueBuf.length, tikvalueBuf, ksnBuf, kcvInfo);
            LogUtil.i(getClass(), "ret = " + ret);
        }
        return ret == 0;
    }


    public void inputOnlinePinDukpt(int grpid, int fmt, int timeout, String panBlock, byte[] pinLenLimit) {

        // Starts a DUKPT PIN entry. isDukptKey makes onPedPinBlockRet pass the block through
        // untouched. The first PedGetPinBlock argument is 2, followed by the caller's group id and
        // format. The timeout is always taken in seconds, so 30 gives 30000. The PAN block is
        // built as in inputOnlinePin, and a null length list is refused before anything starts.
        LogUtil.i(getClass(), "进入inputOnlinePinDukpt");
        LogUtil.i(getClass(), "grpid " + grpid);
        LogUtil.i(getClass(), "fmt " + fmt);
        LogUtil.i(getClass(), "timeout " + timeout);
        LogUtil.i(getClass(), "panBlock " + (panBlock == null ? "null" : "***"));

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
