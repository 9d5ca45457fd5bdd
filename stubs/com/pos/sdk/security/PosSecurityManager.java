package com.pos.sdk.security;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the terminal's SDK: the PIN entry device (PED) and its security chip.
 * <p>
 * Keys are kept by type (1 TLK, 2 TMK, 3 TPK, 4 TAK, 5 TDK, 6 TEK, 9 TTK) and index 1..100. A key
 * written under a parent key is decrypted with it (ECB, the parent's algorithm: DES/3DES or SM4),
 * and a KCV given is checked (the first bytes of the key's encryption of a zero block). PedCalDes
 * works with the data key at an index (the TDK there, else the TEK). Named key entries are kept as
 * given. DUKPT groups follow ANSI X9.24 (3DES). SM2/SM3/SM4 use BouncyCastle. Return codes: 0 =
 * success, otherwise a 16-bit error code.
 * <p>
 * PIN entry: PedGetPinBlock/PedVerifyPlainPin show a keyboard (onKeyboardShow: digits shuffled into
 * places 0..8 and 10, then CANCEL, CLEAR, ENTER at 9, 11, 12), report each key as the number of
 * digits entered (onKeyboardInput), and end with onPedPinBlockRet ([length, block...], for DUKPT
 * followed by the 10-byte KSN), onPedVerifyPin (offline: the card's SW1 SW2 to the VERIFY of the
 * plain PIN), or onError(131, code): 65231 confirmed without a PIN, 64524 cancelled, 65230 timed out.
 * <p>
 * A real device lacks pressKey, typePin and touch: a run uses them to play the person at the PIN pad.
 */
public class PosSecurityManager {

    public interface EventListener {
        void onPedVerifyPin(PosSecurityManager manager, int ret, byte[] data);

        void onPedPinBlockRet(PosSecurityManager manager, int ret, byte[] pinBlock);

        void onKeyboardShow(PosSecurityManager manager, byte[] keys, int timeout);

        void onKeyboardInput(PosSecurityManager manager, int keyValue);

        void onInfo(PosSecurityManager manager, int info, int detail);

        void onError(PosSecurityManager manager, int errorType, int errorCode);

        void onHwSelfCheckRet(PosSecurityManager manager, int ret, int detail);

        void onHwSensorTriggered(PosSecurityManager manager, int sensor, byte[] data, byte[] extra);

        void onPedKeyManageRet(PosSecurityManager manager, int ret);
    }

    public static final int ERR_PARAM = 65280;
    public static final int ERR_NO_KEY = 65281;
    public static final int ERR_KCV = 65282;
    public static final int ERR_NO_ENTRY = 65283;
    public static final int ERR_PIN_LENGTH = 65284;
    public static final int ERR_GM = 65285;
    /** A TLK is already in the device: it must be erased first. */
    public static final int ERR_TLK_EXISTS = 65223;

    public static final int ERROR_TYPE_PIN = 131;
    public static final int PIN_NO_PIN = 65231;
    public static final int PIN_CANCEL = 64524;
    public static final int PIN_TIMEOUT = 65230;

    public static final int KEY_CANCEL = 0x1B;
    public static final int KEY_CLEAR = 0x08;
    public static final int KEY_ENTER = 0x0D;

    private static final int TYPE_TLK = 1;
    private static final int TYPE_TPK = 3;
    private static final int TYPE_TAK = 4;
    private static final int TYPE_TDK = 5;
    private static final int TYPE_TEK = 6;
    private static final int ALGO_SM4 = 0x20;
    private static final int MAX_INDEX = 100;

    private static PosSecurityManager instance;

    private final SecureRandom random = new SecureRandom();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private final Map<Integer, Key> keys = new HashMap<Integer, Key>();
    private final Map<Integer, Dukpt> dukpt = new HashMap<Integer, Dukpt>();
    private final Map<String, byte[]> entries = new TreeMap<String, byte[]>();
    private Timer timer;
    private PinEntry entry;
    private byte[] keyLayout;
    private int firstKeyInterval;
    private int keyInterval;
    private int writeKeyResult;
    private final Map<Integer, Integer> pedWriteKeyResults = new HashMap<Integer, Integer>();
    private boolean appServiceState;

    private static final class Key {
        final byte[] value;
        final boolean sm4;

        Key(byte[] value, boolean sm4) {
            this.value = value;
            this.sm4 = sm4;
        }
    }

    private static final class Dukpt {
        final byte[] ipek;
        final byte[] ksn;

        Dukpt(byte[] ipek, byte[] ksn) {
            this.ipek = ipek;
            this.ksn = ksn;
        }
    }

    private static final class PinEntry {
        int keySystem;
        int keyIdx;
        byte[] pan;
        Set<Integer> lens;
        boolean offline;
        byte[] keyboard;
        final StringBuilder digits = new StringBuilder();
    }

    public static synchronized PosSecurityManager getDefault() {
        if (instance == null) {
            instance = new PosSecurityManager();
        }
        return instance;
    }

    public void registerListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    // ---------------------------------------------------------------- keys

    private static int slot(int type, int idx) {
        return (type << 16) | (idx & 0xFFFF);
    }

    public int PedWriteKey(PedKeyInfo info, PedKcvInfo kcv) {
        if (info == null || info.keyData == null || (info.algorithm != 0 && info.algorithm != ALGO_SM4)) {
            return ERR_PARAM;
        }
        boolean sm4 = info.algorithm == ALGO_SM4;
        int len = info.keyLen;
        if (len > info.keyData.length || (sm4 ? len != 16 : len != 8 && len != 16 && len != 24)
                || info.dstKeyType < 1 || info.dstKeyType > 9 || info.dstKeyIdx < 1 || info.dstKeyIdx > MAX_INDEX
                || (kcv != null && kcv.checkMode != 0 && kcv.checkMode != 1)) {
            return ERR_PARAM;
        }
        synchronized (this) {
            int dst = slot(info.dstKeyType, info.dstKeyIdx);
            if (info.dstKeyType == TYPE_TLK && keys.containsKey(dst)) {
                return ERR_TLK_EXISTS;
            }
            byte[] value = Arrays.copyOf(info.keyData, len);
            if (info.srcKeyType != 0) {
                Key parent = keys.get(slot(info.srcKeyType, info.srcKeyIdx));
                if (parent == null) {
                    return ERR_NO_KEY;
                }
                value = cipher(parent, value, false);
                if (value == null) {
                    return ERR_PARAM;
                }
            }
            Key key = new Key(value, sm4);
            int check = checkKcv(key, kcv);
            if (check != 0) {
                return check;
            }
            keys.put(dst, key);
            return 0;
        }
    }

    private int checkKcv(Key key, PedKcvInfo kcv) {
        if (kcv == null || kcv.checkMode == 0) {
            return 0;
        }
        byte[] buf = kcv.checkBuf;
        int bs = key.sm4 ? 16 : 8;
        if (buf == null || buf.length < 1 || buf[0] < 1 || buf[0] > bs || buf.length < 1 + buf[0]) {
            return ERR_PARAM;
        }
        byte[] zeroBlock = cipher(key, new byte[bs], true);
        return Arrays.equals(Arrays.copyOf(zeroBlock, buf[0]), Arrays.copyOfRange(buf, 1, 1 + buf[0])) ? 0 : ERR_KCV;
    }

    /** ECB without padding; null when the data is not whole blocks. */
    private static byte[] cipher(Key key, byte[] data, boolean encrypt) {
        int bs = key.sm4 ? 16 : 8;
        if (data == null || data.length == 0 || data.length % bs != 0) {
            return null;
        }
        if (key.sm4) {
            SM4Engine engine = new SM4Engine();
            engine.init(encrypt, new KeyParameter(key.value));
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i += bs) {
                engine.processBlock(data, i, out, i);
            }
            return out;
        }
        try {
            Cipher c;
            if (key.value.length == 8) {
                c = Cipher.getInstance("DES/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.value, "DES"));
            } else {
                byte[] k24 = new byte[24];
                System.arraycopy(key.value, 0, k24, 0, 16);
                System.arraycopy(key.value, key.value.length == 24 ? 16 : 0, k24, 16, 8);
                c = Cipher.getInstance("DESede/ECB/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int fill(PosByteArray out, byte[] data) {
        if (out == null) {
            return ERR_PARAM;
        }
        out.buffer = data;
        out.len = data.length;
        return 0;
    }

    /** Encrypts (mode 1) or decrypts (mode 0) with the data key at keyIdx: the TDK there, else the TEK. */
    public int PedCalDes(int keyIdx, int mode, byte[] data, PosByteArray out) {
        Key key;
        synchronized (this) {
            key = keys.get(slot(TYPE_TDK, keyIdx));
            if (key == null) {
                key = keys.get(slot(TYPE_TEK, keyIdx));
            }
        }
        if (key == null) {
            return ERR_NO_KEY;
        }
        byte[] result = (mode == 0 || mode == 1) ? cipher(key, data, mode == 1) : null;
        return result == null ? ERR_PARAM : fill(out, result);
    }

    /**
     * MAC with the TAK at keyIdx over the data padded with zeros to whole blocks. Mode 0: the XOR of
     * all blocks, encrypted once. Mode 1: CBC-MAC with the whole key. Mode 2: ANSI X9.19 (CBC under the
     * left half, then decrypt with the right half and encrypt with the left); SM4 and single-length
     * keys chain as mode 1.
     */
    public int PedGetMac(int keyIdx, int mode, byte[] data, PosByteArray out) {
        Key key;
        synchronized (this) {
            key = keys.get(slot(TYPE_TAK, keyIdx));
        }
        if (key == null) {
            return ERR_NO_KEY;
        }
        if (data == null || mode < 0 || mode > 2) {
            return ERR_PARAM;
        }
        int bs = key.sm4 ? 16 : 8;
        byte[] padded = Arrays.copyOf(data, Math.max(bs, (data.length + bs - 1) / bs * bs));
        boolean retail = mode == 2 && !key.sm4 && key.value.length > 8;
        Key chainKey = retail ? new Key(Arrays.copyOf(key.value, 8), false) : key;
        byte[] chain = new byte[bs];
        for (int i = 0; i < padded.length; i += bs) {
            for (int j = 0; j < bs; j++) {
                chain[j] ^= padded[i + j];
            }
            if (mode != 0) {
                chain = cipher(chainKey, chain, true);
            }
        }
        if (mode == 0) {
            chain = cipher(key, chain, true);
        } else if (retail) {
            chain = cipher(new Key(Arrays.copyOfRange(key.value, 8, 16), false), chain, false);
            chain = cipher(chainKey, chain, true);
        }
        return fill(out, chain);
    }

    public int PedErase() {
        synchronized (this) {
            keys.clear();
            dukpt.clear();
        }
        return 0;
    }

    public int PedGetRandom(int len, PosByteArray out) {
        if (len <= 0 || len > 1024) {
            return ERR_PARAM;
        }
        byte[] data = new byte[len];
        random.nextBytes(data);
        return fill(out, data);
    }

    public synchronized int PedSetIntervalTime(int firstInterval, int interval) {
        if (firstInterval < 0 || interval < 0) {
            return ERR_PARAM;
        }
        firstKeyInterval = firstInterval;
        keyInterval = interval;
        return 0;
    }

    public synchronized int PedSetKeyEntry(String name, byte[] data) {
        if (name == null || name.isEmpty() || data == null) {
            return ERR_PARAM;
        }
        entries.put(name, data.clone());
        return 0;
    }

    public synchronized int PedGetKeyEntry(String name, PosByteArray out) {
        byte[] data = name == null ? null : entries.get(name);
        return data == null ? ERR_NO_ENTRY : fill(out, data.clone());
    }

    public synchronized String[] PedListKeyEntry(String prefix) {
        List<String> names = new ArrayList<String>();
        for (String name : entries.keySet()) {
            if (prefix == null || name.startsWith(prefix)) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    public synchronized int PedDeleteKeyEntry(String name) {
        return name != null && entries.remove(name) != null ? 0 : ERR_NO_ENTRY;
    }

    /** Records the key-download result the app reports (type 1 = SN key). */
    public synchronized int PedSetWriteKeyResult(int type, int result) {
        pedWriteKeyResults.put(type, result);
        return 0;
    }

    public synchronized int SysSetWriteKeyResult(int result) {
        writeKeyResult = result;
        return 0;
    }

    public synchronized void SysSetAppServiceState(boolean inService) {
        appServiceState = inService;
    }

    /** Loads a DUKPT initial key (plain when srcIdx is 0, else encrypted under TLK srcIdx) and its KSN into a group. */
    public int PedWriteTIK(int srcIdx, int group, int len, byte[] tik, byte[] ksn, PedKcvInfo kcv) {
        if (tik == null || ksn == null || ksn.length != 10 || (len != 8 && len != 16) || len > tik.length) {
            return ERR_PARAM;
        }
        synchronized (this) {
            byte[] ipek = Arrays.copyOf(tik, len);
            if (srcIdx != 0) {
                Key tlk = keys.get(slot(TYPE_TLK, srcIdx));
                if (tlk == null) {
                    return ERR_NO_KEY;
                }
                ipek = cipher(tlk, ipek, false);
                if (ipek == null) {
                    return ERR_PARAM;
                }
            }
            if (ipek.length == 8) {
                ipek = concat(ipek, ipek);
            }
            int check = checkKcv(new Key(ipek, false), kcv);
            if (check != 0) {
                return check;
            }
            dukpt.put(group, new Dukpt(ipek, ksn.clone()));
            return 0;
        }
    }

    // ---------------------------------------------------------------- PIN entry

    public synchronized int PedSetKeyLayout(byte[] layout, int mode) {
        if (layout == null || (layout.length != 96 && layout.length != 104)) {
            return ERR_PARAM;
        }
        keyLayout = layout.clone();
        return 0;
    }

    /** keySystem 1: the TPK at keyIdx; 2: the DUKPT group keyIdx. format 0 = ISO 9564 format 0. */
    public int PedGetPinBlock(int keySystem, int keyIdx, int format, int timeoutMs, byte[] panBlock, String lens) {
        if (format != 0 || panBlock == null || panBlock.length < 16 || timeoutMs <= 0 || (keySystem != 1 && keySystem != 2)) {
            return ERR_PARAM;
        }
        synchronized (this) {
            if (keySystem == 1 ? !keys.containsKey(slot(TYPE_TPK, keyIdx)) : !dukpt.containsKey(keyIdx)) {
                return ERR_NO_KEY;
            }
        }
        PinEntry e = new PinEntry();
        e.keySystem = keySystem;
        e.keyIdx = keyIdx;
        e.pan = Arrays.copyOf(panBlock, 16);
        return startEntry(e, lens, timeoutMs);
    }

    /** Offline PIN: the PIN typed is verified by the IC card in the reader (VERIFY, plain PIN). */
    public int PedVerifyPlainPin(int algo, int slot, int timeoutMs, String lens) {
        if (timeoutMs <= 0) {
            return ERR_PARAM;
        }
        PinEntry e = new PinEntry();
        e.offline = true;
        return startEntry(e, lens, timeoutMs);
    }

    private int startEntry(final PinEntry e, String lens, int timeoutMs) {
        e.lens = new HashSet<Integer>();
        try {
            for (String s : lens.split(",")) {
                int n = Integer.parseInt(s.trim());
                if (n < 0 || n > 12) {
                    return ERR_PARAM;
                }
                e.lens.add(n);
            }
        } catch (RuntimeException ex) {
            return ERR_PARAM;
        }
        List<Byte> digits = new ArrayList<Byte>();
        for (byte d = '0'; d <= '9'; d++) {
            digits.add(d);
        }
        java.util.Collections.shuffle(digits, random);
        e.keyboard = new byte[13];
        for (int i = 0, d = 0; i < 11; i++) {
            e.keyboard[i] = i == 9 ? KEY_CANCEL : digits.get(d++);
        }
        e.keyboard[11] = KEY_CLEAR;
        e.keyboard[12] = KEY_ENTER;
        synchronized (this) {
            entry = e;
            if (timer == null) {
                timer = new Timer("ped-pin-timeout", true);
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (endEntry(e)) {
                        for (EventListener l : listeners) {
                            l.onError(PosSecurityManager.this, ERROR_TYPE_PIN, PIN_TIMEOUT);
                        }
                    }
                }
            }, timeoutMs);
        }
        for (EventListener l : listeners) {
            l.onKeyboardShow(this, e.keyboard.clone(), timeoutMs);
        }
        return 0;
    }

    private synchronized boolean endEntry(PinEntry e) {
        if (entry != e) {
            return false;
        }
        entry = null;
        return true;
    }

    public int PedCancelPinBlock() {
        PinEntry e;
        synchronized (this) {
            e = entry;
        }
        return e == null ? ERR_NO_ENTRY : press(e, KEY_CANCEL);
    }

    /** Not on a real device: presses a key of the PIN pad ('0'..'9', KEY_CANCEL, KEY_CLEAR, KEY_ENTER). */
    public static int pressKey(int key) {
        PosSecurityManager ped = getDefault();
        PinEntry e;
        synchronized (ped) {
            e = ped.entry;
        }
        return e == null ? ERR_NO_ENTRY : ped.press(e, key);
    }

    /** Not on a real device: types the digits and presses ENTER. */
    public static int typePin(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            int ret = pressKey(digits.charAt(i));
            if (ret != 0) {
                return ret;
            }
        }
        return pressKey(KEY_ENTER);
    }

    /**
     * Not on a real device: touches the screen at (x, y). The key hit is the one whose rectangle in
     * the layout given by PedSetKeyLayout (8 bytes per key: left, top, right, bottom, 16-bit big
     * endian, in the order of the keys shown) holds the point.
     */
    public static int touch(int x, int y) {
        PosSecurityManager ped = getDefault();
        byte[] layout;
        PinEntry e;
        synchronized (ped) {
            layout = ped.keyLayout;
            e = ped.entry;
        }
        if (e == null || layout == null) {
            return ERR_NO_ENTRY;
        }
        for (int i = 0; i * 8 < layout.length && i < e.keyboard.length; i++) {
            int[] r = new int[4];
            for (int j = 0; j < 4; j++) {
                r[j] = ((layout[i * 8 + 2 * j] & 0xFF) << 8) | (layout[i * 8 + 2 * j + 1] & 0xFF);
            }
            if (x >= r[0] && x < r[2] && y >= r[1] && y < r[3]) {
                return ped.press(e, e.keyboard[i]);
            }
        }
        return ERR_PARAM;
    }

    private int press(PinEntry e, int key) {
        int count;
        synchronized (this) {
            if (entry != e) {
                return ERR_NO_ENTRY;
            }
            if (key >= '0' && key <= '9') {
                if (e.digits.length() < 12) {
                    e.digits.append((char) key);
                }
            } else if (key == KEY_CLEAR) {
                e.digits.setLength(0);
            } else if (key == KEY_ENTER) {
                int n = e.digits.length();
                if (!e.lens.contains(n)) {
                    return ERR_PIN_LENGTH;
                }
                entry = null;
            } else if (key == KEY_CANCEL) {
                entry = null;
            } else {
                return ERR_PARAM;
            }
            count = e.digits.length();
        }
        if (key == KEY_CANCEL || (key == KEY_ENTER && count == 0)) {
            for (EventListener l : listeners) {
                l.onError(this, ERROR_TYPE_PIN, key == KEY_CANCEL ? PIN_CANCEL : PIN_NO_PIN);
            }
        } else if (key == KEY_ENTER) {
            finish(e);
        } else {
            for (EventListener l : listeners) {
                l.onKeyboardInput(this, count);
            }
        }
        return 0;
    }

    private void finish(PinEntry e) {
        String pin = e.digits.toString();
        if (e.offline) {
            byte[] plain = pinField(pin, 0x20, 8);
            byte[] apdu = concat(new byte[]{0x00, 0x20, 0x00, (byte) 0x80, 0x08}, plain);
            PosByteArray rsp = new PosByteArray();
            PosByteArray sw = new PosByteArray();
            int ret = PosCardManager.getDefault().transmitApduToCard(apdu, apdu.length, rsp, sw);
            byte[] swBytes = sw.buffer == null ? new byte[0] : sw.buffer;
            if (ret == 0 && swBytes.length == 2) {
                ret = ((swBytes[0] & 0xFF) << 8 | (swBytes[1] & 0xFF)) == 0x9000 ? 0 : (swBytes[0] & 0xFF) << 8 | (swBytes[1] & 0xFF);
            }
            for (EventListener l : listeners) {
                l.onPedVerifyPin(this, ret, swBytes);
            }
            return;
        }
        byte[] result;
        int error = 0;
        synchronized (this) {
            if (e.keySystem == 1) {
                Key tpk = keys.get(slot(TYPE_TPK, e.keyIdx));
                if (tpk == null) {
                    error = ERR_NO_KEY;
                    result = null;
                } else {
                    int bs = tpk.sm4 ? 16 : 8;
                    byte[] pinBlock = xor(pinField(pin, 0x00, bs), concat(new byte[bs - 8], bcd(e.pan)));
                    result = concat(new byte[]{(byte) bs}, cipher(tpk, pinBlock, true));
                }
            } else {
                Dukpt d = dukpt.get(e.keyIdx);
                byte[] key = d == null ? null : nextDukptKey(d);
                if (key == null) {
                    error = d == null ? ERR_NO_KEY : ERR_PARAM;
                    result = null;
                } else {
                    key[7] ^= (byte) 0xFF;
                    key[15] ^= (byte) 0xFF;
                    byte[] pinBlock = xor(pinField(pin, 0x00, 8), bcd(e.pan));
                    result = concat(concat(new byte[]{8}, cipher(new Key(key, false), pinBlock, true)), d.ksn.clone());
                }
            }
        }
        for (EventListener l : listeners) {
            if (result == null) {
                l.onError(this, ERROR_TYPE_PIN, error);
            } else {
                l.onPedPinBlockRet(this, 0, result.clone());
            }
        }
    }

    /** control nibble | length nibble | PIN digits, padded with F to len bytes. */
    private static byte[] pinField(String pin, int control, int len) {
        byte[] field = new byte[len];
        Arrays.fill(field, (byte) 0xFF);
        field[0] = (byte) (control | pin.length());
        for (int i = 0; i < pin.length(); i++) {
            int nibble = 2 + i;
            int v = pin.charAt(i) - '0';
            field[nibble / 2] = (byte) (nibble % 2 == 0 ? (field[nibble / 2] & 0x0F) | (v << 4) : (field[nibble / 2] & 0xF0) | v);
        }
        return field;
    }

    private static byte[] bcd(byte[] ascii) {
        byte[] out = new byte[ascii.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (((ascii[2 * i] - '0') << 4) | ((ascii[2 * i + 1] - '0') & 0x0F));
        }
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * ANSI X9.24 DUKPT: advances the 21-bit counter of the KSN (skipping values with more than ten
     * one bits) and derives the transaction key from the initial key; null when the counter is spent.
     */
    private static byte[] nextDukptKey(Dukpt d) {
        int counter = ((d.ksn[7] & 0x1F) << 16) | ((d.ksn[8] & 0xFF) << 8) | (d.ksn[9] & 0xFF);
        do {
            counter++;
        } while (Integer.bitCount(counter) > 10);
        if (counter > 0x1FFFFF) {
            return null;
        }
        d.ksn[7] = (byte) ((d.ksn[7] & 0xE0) | (counter >> 16));
        d.ksn[8] = (byte) (counter >> 8);
        d.ksn[9] = (byte) counter;
        byte[] reg = Arrays.copyOfRange(d.ksn, 2, 10);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        byte[] key = d.ipek.clone();
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                byte[] variant = key.clone();
                for (int i : new int[]{0, 1, 2, 3, 8, 9, 10, 11}) {
                    variant[i] ^= (byte) 0xC0;
                }
                key = concat(dukptHalf(variant, reg), dukptHalf(key, reg));
            }
        }
        return key;
    }

    private static byte[] dukptHalf(byte[] key, byte[] reg) {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return xor(cipher(new Key(Arrays.copyOf(key, 8), false), xor(reg, right), true), right);
    }

    // ---------------------------------------------------------------- GM chip (SM2/SM3)

    private static ECDomainParameters sm2() {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        return new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    /** A public key is X||Y (64 bytes) or 04||X||Y. */
    private static ECPoint publicPoint(ECDomainParameters dom, byte[] key) {
        return dom.getCurve().decodePoint(key.length == 64 ? concat(new byte[]{4}, key) : key);
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] p : parts) {
            digest.update(p, 0, p.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** The security chip answers GET CHALLENGE (00 84 00 00 Le) with Le random bytes; other commands with 6D00. */
    public int GmTransmitData(byte[] cmd, PosByteArray out) {
        if (cmd == null || cmd.length < 4) {
            return ERR_PARAM;
        }
        if (cmd[1] != (byte) 0x84) {
            return fill(out, new byte[]{0x6D, 0x00});
        }
        if (cmd.length != 5 || cmd[4] == 0) {
            return fill(out, new byte[]{0x67, 0x00});
        }
        byte[] challenge = new byte[cmd[4] & 0xFF];
        random.nextBytes(challenge);
        return fill(out, concat(challenge, new byte[]{(byte) 0x90, 0x00}));
    }

    /** SM2 encryption under the public key; the result is C1||C3||C2. */
    public int GmSM2Encrypt(byte[] key, byte[] data, PosByteArray out) {
        try {
            ECDomainParameters dom = sm2();
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicPoint(dom, key), dom), random));
            return fill(out, engine.processBlock(data, 0, data.length));
        } catch (Exception e) {
            return ERR_GM;
        }
    }

    public int GmSM2Decrypt(byte[] key, byte[] data, PosByteArray out) {
        try {
            ECDomainParameters dom = sm2();
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, key), dom));
            return fill(out, engine.processBlock(data, 0, data.length));
        } catch (Exception e) {
            return ERR_GM;
        }
    }

    /** Signs the 32-byte digest e (from GmSM2Digest) with the private key; the result is r||s. */
    public int GmSM2Sign(byte[] key, byte[] data, PosByteArray out) {
        if (key == null || data == null || data.length != 32) {
            return ERR_GM;
        }
        ECDomainParameters dom = sm2();
        BigInteger n = dom.getN();
        BigInteger d = new BigInteger(1, key);
        BigInteger e = new BigInteger(1, data);
        if (d.signum() <= 0 || d.compareTo(n.subtract(BigInteger.ONE)) >= 0) {
            return ERR_GM;
        }
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger r = e.add(dom.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return fill(out, concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s)));
            }
        }
    }

    /** Verifies the signature r||s of the 32-byte digest e with the public key: 0 when it holds. */
    public int GmSM2Verify(byte[] key, byte[] data, byte[] sign) {
        try {
            ECDomainParameters dom = sm2();
            BigInteger n = dom.getN();
            BigInteger r = new BigInteger(1, Arrays.copyOf(sign, 32));
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(sign, 32, 64));
            BigInteger t = r.add(s).mod(n);
            if (sign.length != 64 || data.length != 32 || r.signum() == 0 || r.compareTo(n) >= 0
                    || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
                return ERR_GM;
            }
            ECPoint p = dom.getG().multiply(s).add(publicPoint(dom, key).multiply(t)).normalize();
            BigInteger v = new BigInteger(1, data).add(p.getAffineXCoord().toBigInteger()).mod(n);
            return v.equals(r) ? 0 : ERR_GM;
        } catch (Exception e) {
            return ERR_GM;
        }
    }

    /** e = SM3(Z || data) with Z = SM3(ENTL || userId || a || b || xG || yG || xA || yA). */
    public int GmSM2Digest(byte[] userId, byte[] key, byte[] data, PosByteArray out) {
        try {
            ECDomainParameters dom = sm2();
            ECPoint q = publicPoint(dom, key).normalize();
            int bits = userId.length * 8;
            byte[] z = sm3(new byte[]{(byte) (bits >> 8), (byte) bits}, userId,
                    dom.getCurve().getA().getEncoded(), dom.getCurve().getB().getEncoded(),
                    dom.getG().getAffineXCoord().getEncoded(), dom.getG().getAffineYCoord().getEncoded(),
                    q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
            return fill(out, sm3(z, data));
        } catch (Exception e) {
            return ERR_GM;
        }
    }

    public int GmSM3Digest(byte[] data, PosByteArray out) {
        return data == null ? ERR_GM : fill(out, sm3(data));
    }

    // ---------------------------------------------------------------- not reached by any job here

    public int PedDukptDes(int algoMode, int keyType, byte[] data, int mode, byte[] ksn, PosByteArray ksnOut,
            PosByteArray out) {
        throw new UnsupportedOperationException("PedDukptDes: no job of this project uses it");
    }

    public int PedDukptIncreaseKsn(int group) {
        throw new UnsupportedOperationException("PedDukptIncreaseKsn: no job of this project uses it");
    }

    public int PedGetDukptKsn(int group, PosByteArray out) {
        throw new UnsupportedOperationException("PedGetDukptKsn: no job of this project uses it");
    }

    public int PedGetKcv(int keyType, int keyIdx, PedKcvInfo kcv, PosByteArray out) {
        throw new UnsupportedOperationException("PedGetKcv: no job of this project uses it");
    }

    public int PedGetMacDukpt(int group, int mode, byte[] data, PosByteArray mac, PosByteArray ksn) {
        throw new UnsupportedOperationException("PedGetMacDukpt: no job of this project uses it");
    }

    public int PedVerifyCipherPin(int algo, int keyMode, int timeoutMs, String lens, PedRsaPinKey key) {
        throw new UnsupportedOperationException("PedVerifyCipherPin: no job of this project uses it");
    }

    public int PedWriteKeyVar(int srcKeyType, int srcKeyIdx, byte[] data) {
        throw new UnsupportedOperationException("PedWriteKeyVar: no job of this project uses it");
    }

    public int SysHwSelfCheck(int item) {
        throw new UnsupportedOperationException("SysHwSelfCheck: no job of this project uses it");
    }
}
