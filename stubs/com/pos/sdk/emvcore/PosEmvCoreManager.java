/*
 * Runs every kernel step against the presented card's stored data and never exchanges APDUs with a
 * card, unlike a real EMV kernel, which sends SELECT, GET PROCESSING OPTIONS, READ RECORD and
 * GENERATE AC commands to it.
 */
package com.pos.sdk.emvcore;

import com.pos.sdk.card.PosPresentedCard;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the terminal's SDK: the EMV/PBOC kernel, one shared instance (getDefault).
 * It answers from the card presented to the card-reader stand-in (PosPresentedCard: its kind,
 * tracks and EMV block: applications, TLV data, CVM list (tag 8E), log records, EC balance) and
 * from its own terminal state: the AIDs and CA keys loaded with EmvAddTermSptApp / EmvAddCapk
 * (EmvEnvInit keeps them), the term info and parameters, the amount given.
 * - The application list is the card's applications that the terminal supports.
 * - Tags are looked up by (tag & 0xFFFF).
 * - A transaction goes online when the term info forces it (contactless: the TTQ asks for an
 *   online cryptogram) or the amount is above the application's floor limit (an EC card also goes
 *   online when its balance does not cover the amount); it is declined when the TVR meets the
 *   application's TAC-denial or the card's IAC-denial (9F0E); else it approves offline. The online
 *   result follows the host's answer.
 * - Offline data authentication succeeds when a CA key for the card's RID and index (8F) is loaded.
 * Cryptograms are not the card's key-based MACs: they are SHA-1 digests of the transaction data.
 * Every method here is one a real kernel has; a run presents cards through PosPresentedCard.
 */
public class PosEmvCoreManager {

    public static final int SUPPORT_ICC = 0x01;
    public static final int SUPPORT_PICC = 0x02;
    public static final int SUPPORT_QPBOC = 0x04;

    /** Card detection events (onCardDetected type: 1 IC, 2 RF, 4 magnetic stripe). */
    public interface EventListener {
        void onCardDetected(PosEmvCoreManager manager, int type);

        void onInfo(PosEmvCoreManager manager, int type, int code);

        void onError(PosEmvCoreManager manager, int code, int type);
    }

    private static final int ERR_TIMEOUT = 1;
    private static final int RET_ONLINE = -31;
    private static final int RET_DECLINE = -11;
    private static final int RET_NEXT_CVM = -99;
    private static final int RET_NO_APP = -6;
    private static final int RET_CMD_ERR = -2;
    private static final int RET_BLACKLIST = -70004;
    private static final int RET_NEED_PIN = -70005;
    private static final int RET_QPBOC = -70008;
    private static final int RET_STD_PBOC = -70009;
    private static final int RET_OFF_TO_ONLINE = -70010;
    private static final int RET_OTHER_CHANNEL = -70001;

    private static final byte CID_AAC = 0x00;
    private static final byte CID_TC = 0x40;
    private static final byte CID_ARQC = (byte) 0x80;

    private static final byte[] COUNTRY = {0x01, 0x56};
    private static final byte[] CURRENCY = {0x01, 0x56};

    private static PosEmvCoreManager instance;

    public static synchronized PosEmvCoreManager getDefault() {
        if (instance == null) {
            instance = new PosEmvCoreManager();
        }
        return instance;
    }

    // terminal state (kept by EmvEnvInit)
    private final List<PosEmvAppList> termApps = new ArrayList<PosEmvAppList>();
    private final List<PosEmvCapk> capks = new ArrayList<PosEmvCapk>();
    private final List<byte[]> exceptionFiles = new ArrayList<byte[]>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private PosTermInfo termInfo = new PosTermInfo();
    private PosEmvParam termPara = new PosEmvParam();
    private byte[] ttq = {0x26, 0x00, 0x00, (byte) 0x80};
    private int termFunc = SUPPORT_ICC | SUPPORT_PICC | SUPPORT_QPBOC;
    private int transSeq;
    private int detectGen;
    private final SecureRandom random = new SecureRandom();

    // transaction state (EmvEnvInit clears it)
    private PosPresentedCard card;
    private final List<Integer> candAids = new ArrayList<Integer>();
    private final List<PosEmvAppList> candApps = new ArrayList<PosEmvAppList>();
    private PosEmvAppList selApp;
    private final Map<Integer, byte[]> tlv = new HashMap<Integer, byte[]>();
    private long amount;
    private byte[] tvr = new byte[5];
    private byte[] tsi = new byte[2];
    private int pendingCvm;
    private int pendingCvmResult;
    /** CVM list entries already performed. */
    private int cvmDone;
    private byte[] scriptResult;

    private PosEmvCoreManager() {
    }

    public void registerListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    // ------------------------------------------------------------------ environment and detection

    public synchronized int EmvEnvInit() {
        card = null;
        candAids.clear();
        candApps.clear();
        selApp = null;
        tlv.clear();
        amount = 0;
        tvr = new byte[5];
        tsi = new byte[2];
        pendingCvm = 0;
        pendingCvmResult = 0;
        cvmDone = 0;
        scriptResult = null;
        return 0;
    }

    /**
     * Starts card search: devmode bits 1 IC, 2 magnetic stripe, 4 contactless. Calls
     * onCardDetected once on its own thread, or onError(ERR_TIMEOUT) when no card came in time.
     */
    public int EmvDevDetect(final int devmode, final int timeoutMs) {
        if ((devmode & 7) == 0 || timeoutMs < 0) {
            return -1;
        }
        final int gen;
        synchronized (this) {
            gen = ++detectGen;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (true) {
                    PosPresentedCard found = null;
                    int type = 0;
                    for (PosPresentedCard c : PosPresentedCard.all()) {
                        type = detectType(c, devmode);
                        if (type != 0) {
                            found = c;
                            break;
                        }
                    }
                    boolean timeout = found == null && System.currentTimeMillis() >= deadline;
                    synchronized (PosEmvCoreManager.this) {
                        if (gen != detectGen) {
                            return;
                        }
                        if (found != null || timeout) {
                            detectGen++;
                            if (found != null) {
                                card = found;
                                PosPresentedCard.setCurrent(found);
                            }
                        }
                    }
                    if (found != null) {
                        for (EventListener l : listeners) {
                            l.onCardDetected(PosEmvCoreManager.this, type);
                        }
                        return;
                    }
                    if (timeout) {
                        for (EventListener l : listeners) {
                            l.onError(PosEmvCoreManager.this, ERR_TIMEOUT, devmode);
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
        }).start();
        return 0;
    }

    private static int detectType(PosPresentedCard c, int devmode) {
        if (c.kind == PosPresentedCard.KIND_CONTACT_CPU && c.slot == 0 && (devmode & 1) != 0) {
            return 1;
        }
        if (c.kind == PosPresentedCard.KIND_CONTACTLESS_CPU && (devmode & 4) != 0) {
            return 2;
        }
        if (c.kind == PosPresentedCard.KIND_MAGSTRIPE && (devmode & 2) != 0) {
            return 4;
        }
        return 0;
    }

    /** Stops a running card search; the data read from the card stays. */
    public synchronized int EmvDevRelease() {
        detectGen++;
        return 0;
    }

    public synchronized byte[] EmvReadMagData(int track) {
        if (card == null || card.kind != PosPresentedCard.KIND_MAGSTRIPE || track < 1 || track > 3
                || card.tracks[track - 1] == null) {
            return null;
        }
        return card.tracks[track - 1].getBytes();
    }

    // ------------------------------------------------------------------ terminal parameters

    public synchronized int EmvSetTransChannel(int ch) {
        return 0;
    }

    public synchronized int EmvSetTermFunc(int func) {
        termFunc = func;
        return 0;
    }

    public synchronized PosTermInfo EmvGetTermInfo() {
        return copy(termInfo);
    }

    public synchronized int EmvSetTermInfo(PosTermInfo info) {
        if (info == null) {
            return -1;
        }
        termInfo = copy(info);
        return 0;
    }

    public synchronized PosEmvParam EmvGetTermPara() {
        return copy(termPara);
    }

    public synchronized int EmvSetTermPara(PosEmvParam para) {
        if (para == null) {
            return -1;
        }
        termPara = copy(para);
        return 0;
    }

    public synchronized byte[] QPbocGetTerminalTransAttr() {
        return ttq.clone();
    }

    public synchronized int QPbocSetTerminalTransAttr(byte[] attr) {
        if (attr == null) {
            return -1;
        }
        System.arraycopy(attr, 0, ttq, 0, Math.min(attr.length, ttq.length));
        return 0;
    }

    public synchronized int EmvAddTermSptApp(PosEmvAppList app) {
        if (app == null || app.AidLen <= 0 || app.AidLen > 16) {
            return -1;
        }
        EmvDelTermSptApp(app.AID, app.AidLen);
        termApps.add(copy(app));
        return 0;
    }

    public synchronized int EmvDelTermSptApp(byte[] aid, int len) {
        for (int i = 0; i < termApps.size(); i++) {
            PosEmvAppList a = termApps.get(i);
            if (a.AidLen == len && startsWith(aid, a.AID, len)) {
                termApps.remove(i);
                return 0;
            }
        }
        return -1;
    }

    public synchronized int EmvDelAllTermSptApp() {
        termApps.clear();
        return 0;
    }

    /** Adds a CA key whose checksum (SHA-1 over RID | index | modulus | exponent) is right. */
    public synchronized int EmvAddCapk(PosEmvCapk capk) {
        if (capk == null || capk.ModulLen <= 0 || capk.ModulLen > capk.Modul.length
                || capk.ExponentLen <= 0 || capk.ExponentLen > capk.Exponent.length) {
            return -1;
        }
        byte[] sum = sha1(capk.RID, new byte[]{capk.KeyID}, Arrays.copyOf(capk.Modul, capk.ModulLen),
                Arrays.copyOf(capk.Exponent, capk.ExponentLen));
        if (!startsWith(capk.CheckSum, sum, 20)) {
            return -1;
        }
        EmvDelCapk(capk.KeyID, capk.RID);
        PosEmvCapk c = new PosEmvCapk();
        c.RID = capk.RID.clone();
        c.KeyID = capk.KeyID;
        c.ModulLen = capk.ModulLen;
        c.Modul = capk.Modul.clone();
        c.ExponentLen = capk.ExponentLen;
        c.Exponent = capk.Exponent.clone();
        c.CheckSum = capk.CheckSum.clone();
        c.ExpDate = capk.ExpDate.clone();
        c.HashInd = capk.HashInd;
        c.ArithInd = capk.ArithInd;
        capks.add(c);
        return 0;
    }

    public synchronized int EmvDelCapk(byte index, byte[] rid) {
        for (int i = 0; i < capks.size(); i++) {
            if (capks.get(i).KeyID == index && startsWith(rid, capks.get(i).RID, 5)) {
                capks.remove(i);
                return 0;
            }
        }
        return -1;
    }

    public synchronized int EmvDelAllCapk() {
        capks.clear();
        return 0;
    }

    /** An exception-file entry: PAN digits as BCD in bytes 0..10, their byte count in byte 11. */
    public synchronized int EmvAddExceptionFile(byte[] bin) {
        if (bin == null || bin.length < 12 || bin[11] <= 0 || bin[11] > 11) {
            return -1;
        }
        exceptionFiles.add(bin.clone());
        return 0;
    }

    public synchronized int EmvDelAllExceptionFile() {
        exceptionFiles.clear();
        return 0;
    }

    // ------------------------------------------------------------------ application selection

    /** Builds the candidate list: the card's applications that a loaded AID supports. */
    public synchronized int EmvCreateAppList(int readlog) {
        candAids.clear();
        candApps.clear();
        selApp = null;
        if (card == null || (card.kind != PosPresentedCard.KIND_CONTACT_CPU
                && card.kind != PosPresentedCard.KIND_CONTACTLESS_CPU)) {
            return RET_CMD_ERR;
        }
        for (int i = 0; i < card.emvAids.length; i++) {
            byte[] aid = hex(card.emvAids[i]);
            for (PosEmvAppList a : termApps) {
                boolean match = a.SelFlag == 1 ? aid.length == a.AidLen && startsWith(aid, a.AID, a.AidLen)
                        : aid.length >= a.AidLen && startsWith(aid, a.AID, a.AidLen);
                if (match) {
                    candAids.add(i);
                    PosEmvAppList c = copy(a);
                    c.AID = Arrays.copyOf(aid, 16);
                    c.AidLen = (byte) aid.length;
                    candApps.add(c);
                    break;
                }
            }
        }
        return candAids.isEmpty() ? RET_NO_APP : 0;
    }

    public synchronized int EmvGetAppListNum() {
        return candAids.size();
    }

    public synchronized PosEmvAppList[] EmvGetReadyAppList() {
        PosEmvAppList[] list = new PosEmvAppList[candApps.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = copy(candApps.get(i));
        }
        return list;
    }

    public synchronized String EmvGetAppName(int index) {
        if (index < 0 || index >= candAids.size()) {
            return null;
        }
        int i = candAids.get(index);
        return i < card.emvLabels.length ? card.emvLabels[i] : null;
    }

    public synchronized int EmvSelectApp(int index, int flag) {
        if (index < 0 || index >= candAids.size()) {
            return -4;
        }
        selApp = candApps.get(index);
        byte[] aid = Arrays.copyOf(selApp.AID, selApp.AidLen);
        tlv.put(0x4F, aid);
        tlv.put(0x84, aid);
        tlv.put(0x9F09, selApp.Version.clone());
        tlv.put(0x9F1A, COUNTRY.clone());
        tlv.put(0x5F2A, CURRENCY.clone());
        tlv.put(0x9F33, Arrays.copyOf(termPara.Capability, 3));
        tlv.put(0x9F40, Arrays.copyOf(termPara.ExCapability, 5));
        tlv.put(0x9F35, new byte[]{0x22});
        String label = EmvGetAppName(index);
        if (label != null) {
            try {
                tlv.put(0x50, label.getBytes("GBK"));
            } catch (UnsupportedEncodingException e) {
                tlv.put(0x50, label.getBytes());
            }
        }
        return 0;
    }

    public synchronized int EmvSelectAppForLog(int index, int a, int b) {
        return EmvSelectApp(index, 0);
    }

    // ------------------------------------------------------------------ contact transaction

    public synchronized int EmvPreProc(String amt) {
        Long v = parseAmount(amt);
        if (v == null) {
            return -1;
        }
        amount = v;
        return 0;
    }

    public synchronized int EmvInputAmt(String amt, String other) {
        Long v = parseAmount(amt);
        Long o = parseAmount(other == null || other.isEmpty() ? "0" : other);
        if (v == null || o == null) {
            return -1;
        }
        amount = v;
        tlv.put(0x9F02, bcd(v, 6));
        tlv.put(0x9F03, bcd(o, 6));
        return 0;
    }

    /** GET PROCESSING OPTIONS: the card counts a transaction (ATC); the terminal data is set. */
    public synchronized int EmvGetProcOpt() {
        if (selApp == null) {
            return -1;
        }
        startTransaction();
        return 0;
    }

    public synchronized int EmvReadRecordData() {
        if (selApp == null) {
            return -1;
        }
        if (cardTag(0x5A) == null || cardTag(0x57) == null || cardTag(0x5F24) == null) {
            tvr[0] |= 0x20;
            return -1;
        }
        return 0;
    }

    public synchronized int EmvCheckException() {
        if (onExceptionFile()) {
            tvr[0] |= 0x10;
            return RET_BLACKLIST;
        }
        return 0;
    }

    /** Offline data authentication: needs the CA key named by the card's RID and index 8F. */
    public synchronized int EmvCardAuth() {
        if (selApp == null) {
            return -1;
        }
        // Only the presence of 8F and a matching loaded key decides the outcome; no issuer or ICC
        // public key certificate is recovered and no signature is checked, unlike EMV offline data
        // authentication, which sets the SDA or DDA failed bit when signature verification fails.
        if (cardTag(0x8F) == null) {
            tvr[0] |= (byte) 0x80;
        } else if (caKey() == null) {
            tvr[0] |= 0x08;
        }
        tsi[0] |= (byte) 0x80;
        return 0;
    }

    public synchronized int EmvProcRestric() {
        if (selApp == null) {
            return -1;
        }
        restrictions();
        return 0;
    }

    /** The card's CVM list (8E) as method codes, 0-terminated; returns their count. */
    public synchronized int EmvGetCvmList(byte[] out) {
        byte[] list = cardTag(0x8E);
        int n = 0;
        for (int i = 8; list != null && i + 1 < list.length && n < out.length - 1; i += 2) {
            out[n++] = (byte) (list[i] & 0x3F);
        }
        out[n] = 0;
        return n;
    }

    public synchronized int EmvSetOnlinePinResult(int result) {
        return setCvmResult(0x02, result);
    }

    public synchronized int EmvSetPlainVerifyResult(int result) {
        return setCvmResult(0x01, result);
    }

    public synchronized int EmvSetCertVerifyResult(int result) {
        return setCvmResult(0x20, result);
    }

    private int setCvmResult(int cvm, int result) {
        pendingCvm = cvm;
        pendingCvmResult = result;
        return 0;
    }

    /** PIN try counter (card tag 9F17), -1 when the card keeps none. */
    public synchronized int EmvCheckPinCnt() {
        byte[] cnt = cardTag(0x9F17);
        return cnt == null ? -1 : cnt[0] & 0xFF;
    }

    /** Ends the current CVM: 0 done, -99 it failed and the next one is to be tried. */
    public synchronized int EmvDoHolderVerify() {
        int cvm = pendingCvm == 0 ? 0x1F : pendingCvm == 0x20 ? 0x20 : askedPin(pendingCvm);
        boolean ok = pendingCvmResult == 0;
        tlv.put(0x9F34, new byte[]{(byte) cvm, 0x00, (byte) (ok ? 0x02 : 0x01)});
        tsi[0] |= 0x40;
        pendingCvm = 0;
        pendingCvmResult = 0;
        // A failed result leaves the card's PIN try counter (9F17) unchanged, so EmvCheckPinCnt
        // keeps returning the same value, whereas an EMV card decrements that counter on each
        // wrong offline PIN.
        if (!ok) {
            tvr[2] |= (byte) 0x80;
            return RET_NEXT_CVM;
        }
        if (cvm == 0x02) {
            tvr[2] |= 0x04;
        }
        return 0;
    }

    /** A PIN result answers the PIN method (01 offline plaintext, 02 online) the CVM list asks for next. */
    private int askedPin(int given) {
        byte[] list = new byte[64];
        for (int i = cvmDone, n = EmvGetCvmList(list); i < n; i++) {
            if (list[i] == 0x01 || list[i] == 0x02) {
                cvmDone = i + 1;
                return list[i];
            }
        }
        return given;
    }

    public synchronized int EmvRiskManagement() {
        // Only the floor-limit check runs, and FloorLimitCheck itself is not consulted; Threshold,
        // TargetPer, MaxTargetPer and VelocityCheck are ignored, so the random-selection and
        // velocity bits of the TVR are never set here, unlike EMV terminal risk management.
        if (selApp != null && amount > selApp.FloorLimit) {
            tvr[3] |= (byte) 0x80;
        }
        tsi[0] |= 0x08;
        return 0;
    }

    /** Terminal action analysis and the first GENERATE AC: 0 TC, -31 ARQC (online), -11 AAC. */
    public synchronized int EmvTransProc() {
        if (selApp == null) {
            return -1;
        }
        if (termInfo.bForcedOnline == 1) {
            tvr[3] |= 0x08;
        }
        tsi[0] |= 0x20;
        // Terminal action analysis here checks only TAC-Denial and the card's IAC-Denial;
        // TACOnline, TACDefault and the card's IAC-Online (9F0F) and IAC-Default (9F0D) are never
        // read, unlike EMV, where a TVR bit that matches the online codes also leads to an ARQC.
        if (denied()) {
            generateAc(CID_AAC);
            return RET_DECLINE;
        }
        if (termInfo.bForcedOnline == 1 || (tvr[3] & 0x80) != 0 || !ecCovers(termInfo.bTermEcSpt == 1)) {
            generateAc(CID_ARQC);
            return RET_ONLINE;
        }
        generateAc(CID_TC);
        spendEc(termInfo.bTermEcSpt == 1);
        return 0;
    }

    /**
     * The host's answer: onlineResult 0 = accepted (second GENERATE AC gives TC, returns 0),
     * anything else = rejected (AAC, returns -11). ARPC and issuer scripts are taken in.
     */
    public synchronized int EmvOnlineTrans(int onlineResult, byte[] rspCode, byte[] authCode, int pin,
                                           byte[] arpc, int arpcLen, byte[] script, int scriptLen) {
        if (selApp == null) {
            return -1;
        }
        if (rspCode != null) {
            tlv.put(0x8A, Arrays.copyOf(rspCode, 2));
        }
        if (arpc != null && arpcLen > 0) {
            tlv.put(0x91, Arrays.copyOf(arpc, Math.min(arpcLen, arpc.length)));
            tsi[0] |= 0x10;
        }
        if (script != null && scriptLen > 0) {
            runScripts(Arrays.copyOf(script, Math.min(scriptLen, script.length)));
        }
        // The ARPC is only stored and authCode and pin are ignored, so no issuer authentication
        // takes place and the outcome rests on onlineResult alone; under EMV the card checks the
        // ARPC and may still decline at the second GENERATE AC.
        if (onlineResult == 0) {
            generateAc(CID_TC);
            return 0;
        }
        generateAc(CID_AAC);
        return RET_DECLINE;
    }

    public synchronized byte[] EmvGetScriptResult() {
        return scriptResult == null ? null : scriptResult.clone();
    }

    public synchronized int EmvReadEcBalance() {
        return card == null || card.emvEcBalance < 0 ? -1 : (int) card.emvEcBalance;
    }

    /** Log record index1 (1 = newest) of the card, null after the last. */
    public synchronized String EmvReadCardLog(int index1) {
        if (card == null || index1 < 1 || index1 > card.emvLogs.size()) {
            return null;
        }
        return card.emvLogs.get(index1 - 1);
    }

    /** Data of a tag (tag & 0xFFFF): the transaction's data first, then the card's. */
    public synchronized byte[] EmvGetTlvData(int tag) {
        int t = tag & 0xFFFF;
        if (t == 0x95) {
            return tvr.clone();
        }
        if (t == 0x9B) {
            return tsi.clone();
        }
        if (t == 0x9F66) {
            return ttq.clone();
        }
        if (t == 0x9F79 && card != null && card.emvEcBalance >= 0) {
            return bcd(card.emvEcBalance, 6);
        }
        byte[] v = tlv.get(t);
        if (v == null) {
            v = cardTag(t);
        }
        return v == null ? null : v.clone();
    }

    // ------------------------------------------------------------------ contactless (qPBOC)

    public synchronized long QPbocGetAvailableOffSpdAmt() {
        return card == null || card.emvEcBalance < 0 ? -1 : card.emvEcBalance;
    }

    /** GPO over the RF field; -70008: the card does qPBOC (it returns 9F6C); -70009: go on as standard PBOC. */
    public synchronized int QPbocTerminalProcess() {
        if (selApp == null) {
            return RET_OTHER_CHANNEL;
        }
        startTransaction();
        return cardTag(0x9F6C) != null && (termFunc & SUPPORT_QPBOC) != 0 ? RET_QPBOC : RET_STD_PBOC;
    }

    /** qPBOC GPO: 1 TC (offline), 2 ARQC (online), 0 AAC (declined). */
    public synchronized int QPbocTrans() {
        if (selApp == null) {
            return RET_OTHER_CHANNEL;
        }
        restrictions();
        if ((ttq[1] & 0x80) != 0) {
            tvr[3] |= 0x08;
        }
        if (amount > selApp.FloorLimit) {
            tvr[3] |= (byte) 0x80;
        }
        if (denied()) {
            generateAc(CID_AAC);
            return 0;
        }
        if ((ttq[1] & 0x80) != 0 || amount > selApp.FloorLimit || !ecCovers(true)) {
            generateAc(CID_ARQC);
            return 2;
        }
        generateAc(CID_TC);
        spendEc(true);
        return 1;
    }

    /** Card-holder verification: -70005 when the amount needs an online PIN the card asks for. */
    public synchronized int QPbocDoCvm() {
        byte[] ctq = cardTag(0x9F6C);
        boolean cvmNeeded = selApp != null && selApp.IfTermDoCvmMoneyLimitExist == 1
                && amount > selApp.TermDoCvmMoneyLimit;
        if (cvmNeeded && ctq != null && (ctq[0] & 0x80) != 0) {
            tlv.put(0x9F34, new byte[]{0x02, 0x00, 0x00});
            return RET_NEED_PIN;
        }
        tlv.put(0x9F34, new byte[]{0x1F, 0x00, 0x02});
        return 0;
    }

    /**
     * Reads the card's records: 80 (use the contact interface) when no CA key for the card's index
     * is loaded, so fDDA cannot succeed, and the card's CTQ (9F6C byte 1 bit 0x10) asks to switch
     * interface then on a reader that supports contact.
     */
    public synchronized int QPbocReadRecordData() {
        if (selApp == null || cardTag(0x5A) == null || cardTag(0x57) == null) {
            return -1;
        }
        byte[] ctq = cardTag(0x9F6C);
        if (ctq != null && (ctq[0] & 0x10) != 0 && caKey() == null && (termFunc & SUPPORT_ICC) != 0) {
            return 80;
        }
        return onExceptionFile() ? RET_BLACKLIST : 0;
    }

    public synchronized int QPbocReadPanByReadRecord() {
        return selApp != null && cardTag(0x5A) != null ? 0 : -1;
    }

    /** fDDA: 0 when the CA key for the card's RID and index is loaded. */
    public synchronized int QPbocFdda() {
        // No dynamic signature is verified: success needs only 8F and a loaded key, unlike fDDA,
        // which checks the card's signature over data that includes the terminal's unpredictable
        // number.
        if (cardTag(0x8F) == null || caKey() == null) {
            tvr[0] |= 0x08;
            return -1;
        }
        tsi[0] |= (byte) 0x80;
        return 0;
    }

    /** After a failed fDDA: -70010 go online unless the reader is offline-only (TTQ), else -70001. */
    public synchronized int QPbocIfOffToOnline() {
        return (ttq[0] & 0x08) == 0 ? RET_OFF_TO_ONLINE : RET_OTHER_CHANNEL;
    }

    // ------------------------------------------------------------------ helpers

    private void startTransaction() {
        byte[] un = new byte[4];
        random.nextBytes(un);
        tlv.put(0x9F37, un);
        String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        tlv.put(0x9A, hex(now.substring(0, 6)));
        tlv.put(0x9F21, hex(now.substring(6)));
        tlv.put(0x9C, new byte[]{termInfo.bTransType == 2 ? 0x00 : termInfo.bTransType});
        tlv.put(0x9F41, bcd(++transSeq, 4));
        if (!tlv.containsKey(0x9F02)) {
            tlv.put(0x9F02, bcd(amount, 6));
        }
        byte[] atc = cardTag(0x9F36);
        int next = (atc == null ? 0 : ((atc[0] & 0xFF) << 8 | (atc[1] & 0xFF))) + 1;
        card.emvTlv.put(0x9F36, new byte[]{(byte) (next >> 8), (byte) next});
    }

    /** Processing restrictions: application version, expiry and effective dates. */
    private void restrictions() {
        byte[] ver = cardTag(0x9F08);
        if (ver != null && !Arrays.equals(ver, selApp.Version)) {
            tvr[1] |= (byte) 0x80;
        }
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        byte[] exp = cardTag(0x5F24);
        if (exp != null && hexOf(exp).compareTo(today) < 0) {
            tvr[1] |= 0x40;
        }
        byte[] eff = cardTag(0x5F25);
        if (eff != null && hexOf(eff).compareTo(today) > 0) {
            tvr[1] |= 0x20;
        }
    }

    /** TVR meets TAC-denial or the card's IAC-denial. */
    private boolean denied() {
        byte[] iac = cardTag(0x9F0E);
        for (int i = 0; i < 5; i++) {
            int mask = selApp.TACDenial[i] | (iac != null && i < iac.length ? iac[i] : 0);
            if ((tvr[i] & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    /** An EC card (9F74) spends offline only what its balance and the EC limit cover. */
    private boolean ecCovers(boolean ecTerminal) {
        if (!ecTerminal || cardTag(0x9F74) == null) {
            return true;
        }
        return card.emvEcBalance >= amount && (selApp.ucECTTLFlg != 1 || amount < selApp.ulECTTLVal);
    }

    private void spendEc(boolean ecTerminal) {
        if (ecTerminal && cardTag(0x9F74) != null && card.emvEcBalance >= amount) {
            card.emvEcBalance -= amount;
        }
    }

    private void generateAc(byte cid) {
        // The card here always returns the cryptogram type the terminal asked for, whereas under
        // EMV a card may answer a GENERATE AC with a lower one, for example an AAC to a TC
        // request, after its own risk checks.
        tlv.put(0x9F27, new byte[]{cid});
        tlv.put(0x9F26, Arrays.copyOf(sha1(tlv.get(0x9F02), tlv.get(0x9F37), tlv.get(0x9A), tvr,
                cardTag(0x9F36), cardTag(0x5A), tlv.get(0x84), new byte[]{cid}), 8));
    }

    /** Issuer scripts (71/72 templates): each gives 1 result byte (0x20 done) and its 9F18 id. */
    private void runScripts(byte[] data) {
        List<byte[]> results = new ArrayList<byte[]>();
        int total = 0;
        for (int[] t : parseTlv(data, 0, data.length)) {
            if (t[0] != 0x71 && t[0] != 0x72) {
                continue;
            }
            byte[] r = new byte[5];
            int commands = 0;
            for (int[] in : parseTlv(data, t[1], t[1] + t[2])) {
                if (in[0] == 0x9F18 && in[2] == 4) {
                    System.arraycopy(data, in[1], r, 1, 4);
                } else if (in[0] == 0x86) {
                    commands++;
                }
            }
            // Script commands (86) are only counted and never sent to a card, and any script with
            // at least one command is reported as successfully performed (0x20); under EMV each
            // command goes to the card, and a failing one gives a 0x1X result.
            r[0] = (byte) (commands > 0 ? 0x20 : 0x00);
            if (commands == 0) {
                tvr[4] |= (byte) (t[0] == 0x71 ? 0x20 : 0x10);
            }
            results.add(r);
            total += 5;
        }
        tsi[0] |= 0x04;
        scriptResult = new byte[total];
        for (int i = 0; i < results.size(); i++) {
            System.arraycopy(results.get(i), 0, scriptResult, i * 5, 5);
        }
    }

    /** BER-TLV elements of data[from..to): {tag, value offset, value length}; stops at bad data. */
    private static List<int[]> parseTlv(byte[] data, int from, int to) {
        List<int[]> out = new ArrayList<int[]>();
        int i = from;
        while (i < to) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F && i < to) {
                tag = (tag << 8) | (data[i++] & 0xFF);
            }
            if (i >= to) {
                break;
            }
            int len = data[i++] & 0xFF;
            if (len == 0x81 && i < to) {
                len = data[i++] & 0xFF;
            } else if (len == 0x82 && i + 1 < to) {
                len = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            }
            if (i + len > to) {
                break;
            }
            out.add(new int[]{tag, i, len});
            i += len;
        }
        return out;
    }

    private PosEmvCapk caKey() {
        byte[] index = cardTag(0x8F);
        if (index == null || selApp == null) {
            return null;
        }
        for (PosEmvCapk k : capks) {
            if (k.KeyID == index[0] && startsWith(selApp.AID, k.RID, 5)) {
                return k;
            }
        }
        return null;
    }

    private boolean onExceptionFile() {
        byte[] pan = cardTag(0x5A);
        if (pan == null) {
            return false;
        }
        for (byte[] e : exceptionFiles) {
            if (pan.length >= e[11] && startsWith(pan, e, e[11])) {
                return true;
            }
        }
        return false;
    }

    private byte[] cardTag(int tag) {
        return card == null ? null : card.emvTlv.get(tag);
    }

    private static Long parseAmount(String amt) {
        if (amt == null || !amt.matches("\\d{1,12}")) {
            return null;
        }
        return Long.parseLong(amt);
    }

    private static byte[] bcd(long value, int bytes) {
        String s = String.format("%0" + (bytes * 2) + "d", value);
        return hex(s.substring(s.length() - bytes * 2));
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    private static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    private static boolean startsWith(byte[] a, byte[] prefix, int len) {
        if (a == null || prefix == null || a.length < len || prefix.length < len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) {
                if (p != null) {
                    md.update(p);
                }
            }
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static PosTermInfo copy(PosTermInfo s) {
        PosTermInfo d = new PosTermInfo();
        d.bForcedOnline = s.bForcedOnline;
        d.bTermEcSpt = s.bTermEcSpt;
        d.bSurportPSESel = s.bSurportPSESel;
        d.bBypassPIN = s.bBypassPIN;
        d.bTransType = s.bTransType;
        d.bHolderConfirm = s.bHolderConfirm;
        d.bExceptionFile = s.bExceptionFile;
        return d;
    }

    private static PosEmvParam copy(PosEmvParam s) {
        PosEmvParam d = new PosEmvParam();
        d.Capability = s.Capability.clone();
        d.ExCapability = s.ExCapability.clone();
        d.MerchName = s.MerchName.clone();
        return d;
    }

    private static PosEmvAppList copy(PosEmvAppList s) {
        PosEmvAppList d = new PosEmvAppList();
        d.AID = s.AID.clone();
        d.AidLen = s.AidLen;
        d.SelFlag = s.SelFlag;
        d.Version = s.Version.clone();
        d.FloorLimit = s.FloorLimit;
        d.Threshold = s.Threshold;
        d.MaxTargetPer = s.MaxTargetPer;
        d.TargetPer = s.TargetPer;
        d.TACDefault = s.TACDefault.clone();
        d.TACOnline = s.TACOnline.clone();
        d.TACDenial = s.TACDenial.clone();
        d.dDOL = s.dDOL.clone();
        d.ucECTSIFlg = s.ucECTSIFlg;
        d.ucECTSIVal = s.ucECTSIVal;
        d.ucECTTLFlg = s.ucECTTLFlg;
        d.ulECTTLVal = s.ulECTTLVal;
        d.IfContactlessOfflineTransMoneyLimitExist = s.IfContactlessOfflineTransMoneyLimitExist;
        d.ContactlessOfflineTransMoneyLimit = s.ContactlessOfflineTransMoneyLimit;
        d.IfContactlessTransMoneyLimitExist = s.IfContactlessTransMoneyLimitExist;
        d.ContactlessTransMoneyLimit = s.ContactlessTransMoneyLimit;
        d.IfTermDoCvmMoneyLimitExist = s.IfTermDoCvmMoneyLimitExist;
        d.TermDoCvmMoneyLimit = s.TermDoCvmMoneyLimit;
        d.OnlinePinSpt = s.OnlinePinSpt;
        d.RandTransSel = s.RandTransSel;
        d.VelocityCheck = s.VelocityCheck;
        d.FloorLimitCheck = s.FloorLimitCheck;
        d.TermLeastTransLimit = s.TermLeastTransLimit;
        return d;
    }
}
