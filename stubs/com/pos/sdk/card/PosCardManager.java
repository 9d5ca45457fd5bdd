package com.pos.sdk.card;

import android.os.Bundle;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the terminal's SDK: the card reader (contact slots 0..2, RF field, magstripe head,
 * memory-card slot). It works on the cards a run presents with PosPresentedCard.present(), a
 * method a real device lacks. Open masks: 1 ICC, 2 PICC, 4 MAG, 8 memory card; detected types
 * are the same bits. detectCard with timeout 0 answers at once (type, 0 none, &lt;0 error); with a
 * timeout it returns 0 and reports once through the EventListeners from its own thread
 * (onCardDetected, or onError 1 when the timeout passes).
 */
public class PosCardManager {

    public interface EventListener {
        void onCardDetected(PosCardManager manager, int cardType);

        void onError(PosCardManager manager, int error, int extra);

        void onInfo(PosCardManager manager, int what, int extra);
    }

    public static class Parameters {
    }

    private static final int ERR_NOT_OPEN = -1;
    private static final int ERR_PARAM = -2;
    private static final int ERR_NO_CARD = -3;
    private static final int ERR_AUTH = -4;
    private static final int ERR_CARD = -5;
    private static final int EVENT_TIMEOUT = 1;

    private static PosCardManager instance;

    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private Parameters parameters = new Parameters();
    private int openMask;
    private int iccSlot;
    private final int[] slotBaud = new int[3];
    private int detectGen;
    private PosPresentedCard sessionCard;
    private int m1AuthSector = -1;
    /** ISO 15693 state: 0 ready, 1 quiet, 2 selected. */
    private int viccState;

    public static synchronized PosCardManager getDefault() {
        if (instance == null) {
            instance = new PosCardManager();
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

    public void setParameters(Parameters params) {
        parameters = params;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public synchronized int open(int cardMask, Bundle params) {
        if (cardMask <= 0 || (cardMask & ~0xF) != 0) {
            return ERR_PARAM;
        }
        int ret = applyIccParams(params);
        if (ret != 0) {
            return ret;
        }
        openMask |= cardMask;
        return 0;
    }

    public synchronized int close() {
        detectGen++;
        openMask = 0;
        iccSlot = 0;
        slotBaud[0] = slotBaud[1] = slotBaud[2] = 0;
        activate(null);
        return 0;
    }

    /** Powers the current card down (contact deactivation / contactless removal). */
    public synchronized int removeCard(Bundle params) {
        detectGen++;
        PosPresentedCard card = PosPresentedCard.current();
        activate(null);
        return card == null ? ERR_NO_CARD : 0;
    }

    private int applyIccParams(Bundle params) {
        if (params == null) {
            return 0;
        }
        if (params.containsKey("icccard-slot")) {
            int slot = params.getInt("icccard-slot", -1);
            if (slot < 0 || slot > 2) {
                return ERR_PARAM;
            }
            iccSlot = slot;
        }
        if (params.containsKey("icccard-baudrate")) {
            slotBaud[iccSlot] = params.getInt("icccard-baudrate");
        }
        return 0;
    }

    /** picccard-mode as tokens ("0" CPU A/B, "a", "b", "m" M1, "1" ID card), or null = default polling. */
    private static Set<String> piccModes(Bundle params) {
        if (params == null || !params.containsKey("picccard-mode")) {
            return null;
        }
        Object mode = params.get("picccard-mode");
        Set<String> modes = new HashSet<String>();
        if (mode instanceof String) {
            for (String m : ((String) mode).split(",")) {
                modes.add(m.trim());
            }
        } else if (mode instanceof Integer) {
            int m = (Integer) mode;
            modes.add(m <= 9 ? String.valueOf(m) : String.valueOf((char) m));
        }
        return modes;
    }

    public int detectCard(Bundle params, final int timeoutMs) {
        final int gen;
        final Set<String> modes = piccModes(params);
        synchronized (this) {
            if (openMask == 0) {
                return ERR_NOT_OPEN;
            }
            if (timeoutMs < 0) {
                return ERR_PARAM;
            }
            int ret = applyIccParams(params);
            if (ret != 0) {
                return ret;
            }
            gen = ++detectGen;
            if (timeoutMs == 0) {
                return poll(modes);
            }
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (true) {
                    int type;
                    synchronized (PosCardManager.this) {
                        if (gen != detectGen) {
                            return;
                        }
                        type = poll(modes);
                        if (type == 0 && System.currentTimeMillis() >= deadline) {
                            type = -EVENT_TIMEOUT;
                        }
                        if (type != 0) {
                            detectGen++;
                        }
                    }
                    if (type > 0) {
                        for (EventListener l : listeners) {
                            l.onCardDetected(PosCardManager.this, type);
                        }
                        return;
                    } else if (type < 0) {
                        for (EventListener l : listeners) {
                            l.onError(PosCardManager.this, EVENT_TIMEOUT, 0);
                        }
                        return;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "PosCardManager-detect");
        t.setDaemon(true);
        t.start();
        return 0;
    }

    /** Looks for a card in the opened modules; activates it and returns its type, or 0. */
    private int poll(Set<String> modes) {
        int[] order = {1, 2, 4, 8};
        for (int type : order) {
            if ((openMask & type) == 0) {
                continue;
            }
            for (PosPresentedCard card : PosPresentedCard.all()) {
                if (matches(card, type, iccSlot, modes)) {
                    activate(card);
                    return type;
                }
            }
        }
        return 0;
    }

    private boolean matches(PosPresentedCard card, int type, int slot, Set<String> modes) {
        switch (type) {
            case 1:
                return card.slot == slot
                        && card.kind == (slot == 0 ? PosPresentedCard.KIND_CONTACT_CPU : PosPresentedCard.KIND_PSAM)
                        && answersAtRate(card);
            case 2:
                if (card.kind == PosPresentedCard.KIND_ID_CARD) {
                    return modes != null && modes.contains("1");
                }
                if (!card.isRf() || rfGain(card.kind == PosPresentedCard.KIND_CONTACTLESS_CPU && card.rfType == 'b' ? 0x3E : 0x3D) == 0) {
                    return false;
                }
                if (modes == null) {
                    return true;
                }
                if (card.kind == PosPresentedCard.KIND_CONTACTLESS_CPU) {
                    return modes.contains("0") || modes.contains(String.valueOf(card.rfType));
                }
                return card.kind == PosPresentedCard.KIND_M1 && modes.contains("m");
            case 4:
                return card.kind == PosPresentedCard.KIND_MAGSTRIPE;
            default:
                return card.kind == PosPresentedCard.KIND_SLE4442 && card.slot == 0;
        }
    }

    private boolean answersAtRate(PosPresentedCard card) {
        return card.baudRate == 0 || card.baudRate == slotBaud[card.slot];
    }

    /** Register 0x27 (gain) of tag 0x3D (type A) / 0x3E (type B) as the accessory reports it; -1 if unknown. */
    private static int rfGain(int typeTag) {
        PosByteArray out = new PosByteArray();
        if (PosAccessoryManager.getDefault().getRFRegister(null, out) != 0 || out.buffer == null) {
            return -1;
        }
        int gain = -1;
        for (PosTlv outer = new PosTlv(out.buffer); outer.isValidObject(); outer.nextObject()) {
            for (PosTlv inner = new PosTlv(outer.getData()); inner.isValidObject(); inner.nextObject()) {
                byte[] pairs = inner.getData();
                for (int i = 0; inner.getTag() == typeTag && i + 1 < pairs.length; i += 2) {
                    if ((pairs[i] & 0xFF) == 0x27) {
                        gain = pairs[i + 1] & 0xFF;
                    }
                }
            }
        }
        return gain;
    }

    /** Makes card the one the reader talks to; a new card starts a fresh session. */
    private void activate(PosPresentedCard card) {
        if (card != sessionCard) {
            sessionCard = card;
            m1AuthSector = -1;
            viccState = 0;
            if (card != null) {
                card.pscVerified = false;
            }
        }
        PosPresentedCard.setCurrent(card);
    }

    public synchronized int switchCard(int index, Bundle params) {
        int type = index <= 2 ? 1 : index == 3 ? 2 : index == 4 ? 4 : 0;
        if (type == 0 || index < 0) {
            return ERR_PARAM;
        }
        if ((openMask & type) == 0) {
            return ERR_NOT_OPEN;
        }
        if (type == 1) {
            iccSlot = index;
            if (params != null && params.containsKey("icccard-baudrate")) {
                slotBaud[index] = params.getInt("icccard-baudrate");
            }
        }
        for (PosPresentedCard card : PosPresentedCard.all()) {
            if (matches(card, type, iccSlot, null) || (type == 2 && card.isRf())) {
                activate(card);
                return 0;
            }
        }
        return ERR_NO_CARD;
    }

    /** Cold reset of the current card (or of the card in the opened contact slot). */
    public synchronized int resetCard() {
        PosPresentedCard card = PosPresentedCard.current();
        if (card == null && (openMask & 1) != 0) {
            for (PosPresentedCard c : PosPresentedCard.all()) {
                if (matches(c, 1, iccSlot, null)) {
                    card = c;
                }
            }
        }
        if (card == null || (card.isContact() && !answersAtRate(card))) {
            return ERR_NO_CARD;
        }
        sessionCard = null;
        activate(card);
        return 0;
    }

    private static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    private static int fill(PosByteArray out, byte[] data, int off, int len) {
        if (out != null) {
            out.buffer = new byte[len];
            System.arraycopy(data, off, out.buffer, 0, len);
            out.len = len;
        }
        return 0;
    }

    private static boolean isCpu(PosPresentedCard card) {
        return card.kind == PosPresentedCard.KIND_CONTACT_CPU || card.kind == PosPresentedCard.KIND_PSAM
                || card.kind == PosPresentedCard.KIND_CONTACTLESS_CPU;
    }

    /** Sends an APDU to the current card: rspData = response data, sw = SW1 SW2 (6D00 for a command the card does not know). */
    public synchronized int transmitApduToCard(byte[] cmd, int cmdLen, PosByteArray rspData, PosByteArray sw) {
        if (cmd == null || cmdLen < 4 || cmdLen > cmd.length) {
            return ERR_PARAM;
        }
        PosPresentedCard card = PosPresentedCard.current();
        if (card == null || !isCpu(card)) {
            return ERR_NO_CARD;
        }
        if (card.isContact() && !answersAtRate(card)) {
            return ERR_CARD;
        }
        String rsp = card.apdus.get(hex(cmd, 0, cmdLen));
        if (rsp == null && (cmd[0] & 0xFF) == 0x80 && (cmd[1] & 0xFF) == 0xCA) {
            // GET DATA answers from the card's EMV data objects: tag(2) len(1) value, or 6A88.
            byte[] v = card.emvTlv.get((cmd[2] & 0xFF) << 8 | (cmd[3] & 0xFF));
            rsp = v == null ? "6A88" : hex(cmd, 2, 2) + String.format("%02X", v.length) + hex(v, 0, v.length) + "9000";
        }
        byte[] r = unhex(rsp == null ? "6D00" : rsp);
        if (r.length < 2) {
            return ERR_CARD;
        }
        fill(rspData, r, 0, r.length - 2);
        return fill(sw, r, r.length - 2, 2);
    }

    private PosPresentedCard cardOfType(int cardType) {
        if ((openMask & cardType) == 0) {
            return null;
        }
        PosPresentedCard cur = PosPresentedCard.current();
        if (cur != null && (cardType == 1 ? cur.isContact() && cur.kind != PosPresentedCard.KIND_SLE4442
                : cardType == 2 ? cur.isRf() : cur.kind == PosPresentedCard.KIND_MAGSTRIPE)) {
            return cur;
        }
        for (PosPresentedCard card : PosPresentedCard.all()) {
            if (matches(card, cardType, iccSlot, null) || (cardType == 2 && card.isRf())) {
                return card;
            }
        }
        return null;
    }

    /**
     * Type 1: mAttribute = ATR. Type 2: mAttribute = [type letter, 0, uid length, uid, 43 len ATS],
     * mSerialNum = UID. Type 4: mSerialNum = the track given in the info. Returns the data length (&gt;0).
     */
    public synchronized int getCardInfo(int cardType, PosCardInfo info) {
        if (info == null || (cardType != 1 && cardType != 2 && cardType != 4)) {
            return ERR_PARAM;
        }
        PosPresentedCard card = cardOfType(cardType);
        if (card == null) {
            return ERR_NO_CARD;
        }
        info.mCardType = cardType;
        if (cardType == 1) {
            if (card.atr == null) {
                return ERR_CARD;
            }
            info.mAttribute = card.atr.clone();
            return info.mAttribute.length;
        } else if (cardType == 2) {
            if (card.uid == null) {
                return ERR_CARD;
            }
            int atsLen = card.ats == null ? 0 : card.ats.length;
            byte[] a = new byte[3 + card.uid.length + (atsLen > 0 ? 2 + atsLen : 0)];
            a[0] = (byte) (card.kind == PosPresentedCard.KIND_CONTACTLESS_CPU ? Character.toUpperCase(card.rfType)
                    : card.kind == PosPresentedCard.KIND_M1 ? 'M' : card.kind == PosPresentedCard.KIND_ISO15693 ? 'V' : 'I');
            a[2] = (byte) card.uid.length;
            System.arraycopy(card.uid, 0, a, 3, card.uid.length);
            if (atsLen > 0) {
                a[3 + card.uid.length] = 0x43;
                a[4 + card.uid.length] = (byte) atsLen;
                System.arraycopy(card.ats, 0, a, 5 + card.uid.length, atsLen);
            }
            info.mAttribute = a;
            info.mSerialNum = card.uid.clone();
            return a.length;
        }
        if (info.mTrack < 1 || info.mTrack > 3 || card.tracks[info.mTrack - 1] == null || info.mDataType == 2) {
            return ERR_CARD;
        }
        info.mSerialNum = card.tracks[info.mTrack - 1].getBytes(StandardCharsets.US_ASCII);
        return info.mSerialNum.length;
    }

    /** Adds the info of every card in the opened modules (contact, contactless, magstripe track 2); returns the count. */
    public synchronized int getCardInfoList(List<PosCardInfo> out) {
        if (out == null) {
            return ERR_PARAM;
        }
        int n = 0;
        for (int type : new int[]{1, 2, 4}) {
            PosCardInfo info = new PosCardInfo(type, type == 4 ? 1 : 0, 2, null, null);
            if (getCardInfo(type, info) > 0) {
                out.add(info);
                n++;
            }
        }
        return n;
    }

    // ---- second-generation ID card ----

    private PosPresentedCard current(int kind) {
        PosPresentedCard card = PosPresentedCard.current();
        return card != null && card.kind == kind ? card : null;
    }

    public synchronized int SidCardGetSidInfo(PosByteArray out) {
        PosPresentedCard card = current(PosPresentedCard.KIND_ID_CARD);
        if (card == null || card.idInfo == null) {
            return ERR_NO_CARD;
        }
        return fill(out, card.idInfo, 0, card.idInfo.length);
    }

    public synchronized int SidCardTransmitCmd(byte[] cmd, PosByteArray rsp) {
        PosPresentedCard card = current(PosPresentedCard.KIND_ID_CARD);
        if (card == null) {
            return ERR_NO_CARD;
        }
        if (cmd == null || cmd.length == 0) {
            return ERR_PARAM;
        }
        String r = card.apdus.get(hex(cmd, 0, cmd.length));
        if (r == null) {
            return ERR_CARD;
        }
        byte[] b = unhex(r);
        return fill(rsp, b, 0, b.length);
    }

    // ---- Mifare Classic (M1) ----

    private PosPresentedCard m1Card(int block) {
        PosPresentedCard card = current(PosPresentedCard.KIND_M1);
        return card != null && block >= 0 && block < card.m1Blocks.length ? card : null;
    }

    /** keyMode 0x41 key A / 0x42 key B; key and uid must match the card. */
    public synchronized int M1CardKeyAuth(int keyMode, int block, byte[] key, byte[] uid) {
        PosPresentedCard card = m1Card(block);
        m1AuthSector = -1;
        if (card == null) {
            return ERR_NO_CARD;
        }
        if ((keyMode != 0x41 && keyMode != 0x42) || key == null || key.length != 6) {
            return ERR_PARAM;
        }
        if (uid == null || !java.util.Arrays.equals(uid, card.uid)) {
            return ERR_AUTH;
        }
        byte[] trailer = card.m1Blocks[block / 4 * 4 + 3];
        int off = keyMode == 0x41 ? 0 : 10;
        for (int i = 0; i < 6; i++) {
            if (trailer[off + i] != key[i]) {
                return ERR_AUTH;
            }
        }
        m1AuthSector = block / 4;
        return 0;
    }

    private PosPresentedCard m1Authed(int block) {
        PosPresentedCard card = m1Card(block);
        return card != null && block / 4 == m1AuthSector ? card : null;
    }

    public synchronized int M1CardReadBlock(int block, PosByteArray out) {
        PosPresentedCard card = m1Authed(block);
        if (card == null) {
            return ERR_AUTH;
        }
        byte[] data = card.m1Blocks[block].clone();
        if (block % 4 == 3) {
            java.util.Arrays.fill(data, 0, 6, (byte) 0);
        }
        return fill(out, data, 0, 16);
    }

    public synchronized int M1CardWriteBlock(int block, byte[] data) {
        PosPresentedCard card = m1Authed(block);
        if (card == null) {
            return ERR_AUTH;
        }
        if (data == null || data.length != 16) {
            return ERR_PARAM;
        }
        if (block == 0) {
            return ERR_CARD;
        }
        System.arraycopy(data, 0, card.m1Blocks[block], 0, 16);
        return 0;
    }

    private static int valueOf(byte[] b) {
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /** opMode 0xC1 increment, 0xC0 decrement, 0xC2 restore: value block src (+/- value) is transferred to dst. */
    public synchronized int M1CardOperateBlock(int opMode, int value, int srcBlock, int dstBlock) {
        PosPresentedCard card = m1Authed(srcBlock);
        if (card == null || m1Authed(dstBlock) == null) {
            return ERR_AUTH;
        }
        byte[] src = card.m1Blocks[srcBlock];
        int v = valueOf(src);
        byte[] inv = java.util.Arrays.copyOfRange(src, 4, 8);
        byte[] copy = java.util.Arrays.copyOfRange(src, 8, 12);
        if (srcBlock % 4 == 3 || valueOf(inv) != ~v || valueOf(copy) != v) {
            return ERR_CARD;
        }
        if (opMode == 0xC1) {
            v += value;
        } else if (opMode == 0xC0) {
            v -= value;
        } else if (opMode != 0xC2) {
            return ERR_PARAM;
        }
        if (dstBlock == 0 || dstBlock % 4 == 3) {
            return ERR_CARD;
        }
        byte[] dst = new byte[16];
        for (int i = 0; i < 4; i++) {
            dst[i] = dst[8 + i] = (byte) (v >> (8 * i));
            dst[4 + i] = (byte) ~(v >> (8 * i));
        }
        System.arraycopy(src, 12, dst, 12, 4);
        card.m1Blocks[dstBlock] = dst;
        return 0;
    }

    // ---- ISO 15693 ----

    /** command = Card15693Modes value; data starts with the block number (and the count - 1 for multiple-block commands). */
    public synchronized int ViccCardTransmitCmd(int command, byte[] data, PosByteArray rsp) {
        PosPresentedCard card = current(PosPresentedCard.KIND_ISO15693);
        if (card == null) {
            return ERR_NO_CARD;
        }
        byte[] d = data == null ? new byte[0] : data;
        int nBlocks = card.viccBlocks.length;
        int size = nBlocks == 0 ? 0 : card.viccBlocks[0].length;
        int first = d.length > 0 ? d[0] & 0xFF : -1;
        int count = command == 0x06 || command == 0x07 || command == 0x10 ? (d.length > 1 ? (d[1] & 0xFF) + 1 : -1) : 1;
        boolean blockCmd = command >= 0x03 && command <= 0x07 || command == 0x10;
        if (blockCmd && (first < 0 || count < 1 || first + count > nBlocks)) {
            return ERR_PARAM;
        }
        if (viccState == 1 && command != 0x08 && command != 0x09) {
            return ERR_CARD;
        }
        byte[] out = new byte[0];
        switch (command) {
            case 0x01:
                out = new byte[1 + card.uid.length];
                out[0] = card.dsfid;
                System.arraycopy(card.uid, 0, out, 1, card.uid.length);
                break;
            case 0x02:
                viccState = 1;
                break;
            case 0x03:
            case 0x06:
                out = new byte[count * size];
                for (int i = 0; i < count; i++) {
                    System.arraycopy(card.viccBlocks[first + i], 0, out, i * size, size);
                }
                break;
            case 0x04:
            case 0x07:
                int off = command == 0x04 ? 1 : 2;
                if (d.length != off + count * size) {
                    return ERR_PARAM;
                }
                for (int i = 0; i < count; i++) {
                    if (card.viccLocked[first + i]) {
                        return ERR_CARD;
                    }
                }
                for (int i = 0; i < count; i++) {
                    System.arraycopy(d, off + i * size, card.viccBlocks[first + i], 0, size);
                }
                break;
            case 0x05:
                card.viccLocked[first] = true;
                break;
            case 0x08:
                if (!java.util.Arrays.equals(d, card.uid)) {
                    return ERR_CARD;
                }
                viccState = 2;
                break;
            case 0x09:
                viccState = 0;
                break;
            case 0x0A:
            case 0x0C:
                if (d.length != 1 || (command == 0x0A ? card.afiLocked : card.dsfidLocked)) {
                    return d.length != 1 ? ERR_PARAM : ERR_CARD;
                }
                if (command == 0x0A) {
                    card.afi = d[0];
                } else {
                    card.dsfid = d[0];
                }
                break;
            case 0x0B:
                card.afiLocked = true;
                break;
            case 0x0D:
                card.dsfidLocked = true;
                break;
            case 0x0F:
                out = new byte[5 + card.uid.length];
                out[0] = 0x07;
                System.arraycopy(card.uid, 0, out, 1, card.uid.length);
                out[1 + card.uid.length] = card.dsfid;
                out[2 + card.uid.length] = card.afi;
                out[3 + card.uid.length] = (byte) (nBlocks - 1);
                out[4 + card.uid.length] = (byte) (size - 1);
                break;
            case 0x10:
                out = new byte[count];
                for (int i = 0; i < count; i++) {
                    out[i] = (byte) (card.viccLocked[first + i] ? 1 : 0);
                }
                break;
            default:
                return ERR_PARAM;
        }
        return fill(rsp, out, 0, out.length);
    }

    // ---- memory card (SLE4442), TLV commands: 10 type, 11 command, 12 area, 15 address, 16 length, 17 data ----

    private static Map<Integer, byte[]> parseTlv(byte[] cmd) {
        Map<Integer, byte[]> tlv = new HashMap<Integer, byte[]>();
        int p = 0;
        while (cmd != null && p + 1 < cmd.length) {
            int tag = cmd[p++] & 0xFF;
            int len = cmd[p++] & 0xFF;
            if (len == 0x81 && p < cmd.length) {
                len = cmd[p++] & 0xFF;
            } else if (len == 0x82 && p + 1 < cmd.length) {
                len = (cmd[p] & 0xFF) << 8 | (cmd[p + 1] & 0xFF);
                p += 2;
            }
            if (p + len > cmd.length) {
                return null;
            }
            tlv.put(tag, java.util.Arrays.copyOfRange(cmd, p, p + len));
            p += len;
        }
        return tlv;
    }

    private static int tlvByte(Map<Integer, byte[]> tlv, int tag, int def) {
        byte[] v = tlv.get(tag);
        return v == null || v.length == 0 ? def : v[0] & 0xFF;
    }

    public synchronized int MemoryCardTransmitCmd(byte[] tlvCmd, PosByteArray rsp) {
        PosPresentedCard card = current(PosPresentedCard.KIND_SLE4442);
        if (card == null) {
            return ERR_NO_CARD;
        }
        Map<Integer, byte[]> tlv = parseTlv(tlvCmd);
        if (tlv == null || tlvByte(tlv, 0x10, -1) != 0x07 || !tlv.containsKey(0x11)) {
            return ERR_PARAM;
        }
        int area = tlvByte(tlv, 0x12, 0);
        int addr = tlvByte(tlv, 0x15, 0);
        byte[] data = tlv.get(0x17);
        byte[] out = new byte[0];
        switch (tlvByte(tlv, 0x11, -1)) {
            case 0x00:
                card.pscVerified = false;
                break;
            case 0x01:
                out = card.atr == null ? out : card.atr;
                break;
            case 0x02:
                out = card.memRead(area, addr, tlvByte(tlv, 0x16, 0));
                if (out == null) {
                    return ERR_PARAM;
                }
                break;
            case 0x03: {
                int ret = card.memWrite(area, addr, data);
                if (ret != 0) {
                    return ret;
                }
                break;
            }
            case 0x04:
                if (data == null || data.length != 3) {
                    return ERR_PARAM;
                }
                if (card.errorCounter <= 0) {
                    return ERR_CARD;
                }
                if (!java.util.Arrays.equals(data, card.psc)) {
                    card.errorCounter--;
                    card.pscVerified = false;
                    return ERR_AUTH;
                }
                card.errorCounter = 3;
                card.pscVerified = true;
                break;
            case 0x05:
                if (data == null || data.length != 3) {
                    return ERR_PARAM;
                }
                if (!card.pscVerified) {
                    return ERR_AUTH;
                }
                System.arraycopy(data, 0, card.psc, 0, 3);
                break;
            case 0x06:
                out = new byte[]{(byte) card.errorCounter};
                break;
            default:
                return ERR_PARAM;
        }
        return fill(rsp, out, 0, out.length);
    }
}
