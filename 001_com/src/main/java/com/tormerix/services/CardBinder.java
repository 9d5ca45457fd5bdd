/*
 * Exposes the card-reader SDK to a WebView as JavaScript-callable methods. These methods open
 * readers, wait for a card, choose the active card and exchange commands with it. Most open
 * methods first close the previous session through removeCard, while the NotCloseOtherCard
 * variants keep it; then they call cardManager.detectCard, and all but those NotCloseOtherCard
 * variants call cardManager.open first. Methods that take a timeout and an OnDetectListener
 * register the shared listener field and report later through callbacklistener, while the
 * no-argument variants detect with timeout 0 and return the SDK code directly. The RF gain read in
 * the constructor is kept in DefaultRfRegisterA/B and written back after detection, because
 * ID-card detection lowers it to zero.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.ApduResult;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.interfaces.OnViccTransmitListener;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * One instance holds one reader session at a time. nowCardString, callbacklistener and the
 * listener registration are shared by all methods, so a second asynchronous open replaces the
 * callback target of the first.
 */
public class CardBinder extends BaseService {

    /**
     * Labels stored in nowCardString. Combined labels are plain concatenations: M1+MAG gives
     * "M1mag" and PSAM1+"38400" gives "psam138400".
     */
    private static final String MAG = "mag";
    private static final String CPU = "cpu";
    private static final String PSAM1 = "psam1";
    private static final String PSAM2 = "psam2";
    private static final String M1 = "M1";
    private static final String ISO15693 = "Iso15693";
    private static final String MEMORY = "Memory";
    /**
     * Label of the card that the last open or select call aimed at. It is only read by the log
     * lines of the transmit methods, so it never changes which SDK call is made.
     */
    private String nowCardString = "";
    /**
     * Card SDK entry point used for open, detect, switch, transmit and close; accessoryManager
     * below is used only to read and write the RF registers.
     */
    private PosCardManager cardManager = PosCardManager.getDefault();
    private PosAccessoryManager accessoryManager = PosAccessoryManager.getDefault();

    /**
     * Target of the shared listener's results. Every asynchronous open method overwrites it, and
     * it stays null until the first of them runs.
     */
    private OnDetectListener callbacklistener = null;
    /**
     * Cached result of the isCardInster() method, written and returned only there.
     */
    private boolean isCardInster = false;
    private CountDownLatch latch = null;

    /**
     * First argument to cardManager.open in most open methods. Other methods pass literals
     * instead: 7 in openAllAndDetect and openVicc, 6 in the M1_Mag pair, 8 in openMemoryAndDetect
     * and 3 in isCardInster.
     */
    private int MixCardOpenTag = 3;
    /**
     * Gains for type A and type B that are written back after detection. The value 0xF8 (248)
     * stays when the constructor cannot read the device's current value. setRFRegister writes them
     * under 0x3D and 0x3E, which are the same numbers (61 and 62 decimal) that the constructor
     * parses.
     */
    private int DefaultRfRegisterA = 0xf8;
    private int DefaultRfRegisterB = 0xf8;

    /**
     * Reads the reader's current RF register set once, so later restores put back the device's own
     * gain rather than the fixed 0xF8. Any exception during the read or the parsing is logged and
     * swallowed, which leaves both defaults at 0xF8.
     */
    public CardBinder(Context androidContext) {
        this.androidContext = androidContext;
        try {
            PosByteArray buffer = new PosByteArray();
            // Passes a null first argument and an empty PosByteArray for the SDK to fill; ret 0
            // means the read succeeded.
            int ret = accessoryManager.getRFRegister(null, buffer);
            LogUtil.e(getClass(), ("ret = " + ret));
            if (buffer != null) {
                LogUtil.e(getClass(), ("genRsp = " + BCDHelper.hex2DebugHexString(buffer.buffer, buffer.len)));
            }
            // Parsing runs only on a zero return with a filled buffer; in every other case the
            // 0xF8 defaults remain.
            if (ret == 0 && buffer.buffer != null) {
                // Read the current gain (register 0x27) for type A (tag 61) and type B (tag 62)
                PosTlv buffer_tlv = new PosTlv(buffer.buffer);
                // The response is two-level TLV: the value of each outer object is itself parsed
                // as a list of TLV objects. Only the inner tags 61 (0x3D) and 62 (0x3E) are used;
                // any other tag is stepped over.
                while (buffer_tlv.isValidObject()) {
                    PosTlv buffer_tlv_sub = new PosTlv(buffer_tlv.getData());
                    while (buffer_tlv_sub.isValidObject()) {
                        int tag = buffer_tlv_sub.getTag();
                        if (tag == 61 || tag == 62) {
                            byte[] data = buffer_tlv_sub.getData();
                            switch (tag) {
                                case 61:
                                    // The value is read as register/value byte pairs, and & 0xFF
                                    // turns each signed byte into 0..255. Example: data {0x26,
                                    // 0x10, 0x27, 0xF0} skips the 0x26 pair and sets
                                    // DefaultRfRegisterA to 0xF0 (240). If 0x27 appears more than
                                    // once, the last pair wins.
                                    for (int i = 0; i < data.length; i+=2) {
                                        if((data[i]&0xFF) == 0x27){
                                            DefaultRfRegisterA = data[i+1]&0xFF;
                                            LogUtil.e(getClass(), "DefaultRfRegisterA " + DefaultRfRegisterA);
                                        }
                                    }
                                    break;
                                case 62:
                                    // Same pair scan as for type A, storing the type B gain.
                                    for (int i = 0; i < data.length; i+=2) {
                                        if((data[i]&0xFF) == 0x27){
                                            DefaultRfRegisterB = data[i+1]&0xFF;
                                            LogUtil.e(getClass(), "DefaultRfRegisterB " + DefaultRfRegisterB);
                                        }
                                    }
                                    break;
                            }
                        }
                        // Each loop advances with nextObject before it checks isValidObject again.
                        buffer_tlv_sub.nextObject();
                    }
                    buffer_tlv.nextObject();
                }
            }
        } catch (Exception e) {
            // Reached on any failure, including a malformed TLV, and keeps whichever defaults were
            // already set.
            LogUtil.e(getClass(),"RF\u5bc4\u5b58\u5668\u83b7\u53d6\u5f02\u5e38\uff0c\u4f7f\u7528\u9ed8\u8ba4\u503c");
        }
    }

    /**
     * Asynchronous detection on slot 1. It closes any previous session, registers the shared
     * listener, opens with MixCardOpenTag and detects for up to timeout. On success the result
     * arrives through listener, which restores the RF gain and unregisters itself.
     */
    @JavascriptInterface
    public void openPsamAndDetect(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openPsamAndDetect");
        // removeCard unregisters any earlier listener, restores the gain and closes the reader, so
        // each open starts from a closed session.
        removeCard();
        int ret = -1;
        // Registered before detectCard, so the listener is already in place when a detection event
        // is raised.
        cardManager.registerListener(listener);
        // Stored before detectCard as well; the listener forwards to whichever callback was stored
        // last.
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        // This method passes slot 1, the PSAM2 methods pass 2 and the CPU methods pass 0.
        openParam.putInt("icccard-slot", 1);
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        // The label is set even when detection fails, since it only feeds the transmit logs.
        nowCardString = PSAM1;
        // When detectCard returns nonzero, the registration is dropped here and not left to a
        // callback. The gain was already restored by removeCard.
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous variant. It registers no listener, gives detectCard timeout 0, restores the
     * gain, and returns the SDK code from detectCard without interpreting it.
     */
    @JavascriptInterface
    public int openPsamAndDetect() {
        LogUtil.i(getClass(), "openPsamAndDetect");
        removeCard();
        int ret = -1;
        Bundle openParam = new Bundle();
        openParam.putInt("icccard-slot", 1);
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM1;
        // Restores the saved gain here, because no listener callback runs in the synchronous path
        // to do it.
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Same flow as the asynchronous openPsamAndDetect, but on slot 2 and with the label "psam2".
     */
    @JavascriptInterface
    public void openPsam2AndDetect(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openPsam2AndDetect");
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        openParam.putInt("icccard-slot", 2);
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM2;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous slot-2 variant: timeout 0, gain restored, and the detectCard code returned.
     */
    @JavascriptInterface
    public int openPsam2AndDetect() {
        LogUtil.i(getClass(), "openPsam2AndDetect");
        removeCard();
        int ret = -1;
        Bundle openParam = new Bundle();
        openParam.putInt("icccard-slot", 2);
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM2;
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Like openPsamAndDetect with icccard-baudrate 19 added to the open parameters. Every method
     * that passes 19 also appends "38400" to the label, giving for example "psam138400".
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openPsamAndDetectBy38400");
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        openParam.putInt("icccard-slot", 1);
        openParam.putInt("icccard-baudrate",19);
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM1+"38400";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous form of the slot-1 baud-rate variant; it returns the detectCard code after
     * restoring the gain.
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400() {
        LogUtil.i(getClass(), "openPsamAndDetectBy38400");
        removeCard();
        int ret = -1;
        Bundle openParam = new Bundle();
        openParam.putInt("icccard-slot", 1);
        openParam.putInt("icccard-baudrate",19);
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM1+"38400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Slot-2 version of the baud-rate flow, with the label "psam238400".
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openPsam2AndDetectBy38400");
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        openParam.putInt("icccard-slot", 2);
        openParam.putInt("icccard-baudrate",19);
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM2+"38400";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous slot-2 baud-rate variant with timeout 0.
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400() {
        LogUtil.i(getClass(), "openPsam2AndDetectBy38400");
        removeCard();
        int ret = -1;
        Bundle openParam = new Bundle();
        openParam.putInt("icccard-slot", 2);
        openParam.putInt("icccard-baudrate",19);
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM2+"38400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * M1 detection. open gets an empty bundle, and the same bundle object then carries
     * picccard-mode 109 into detectCard.
     */
    @JavascriptInterface
    public void openM1AndDetect(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openM1AndDetect");
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        // Put into the bundle after open has been called, and before the bundle is passed to
        // detectCard.
        openParam.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(openParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = M1;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous M1 variant. It passes null instead of a bundle to open and detects with
     * picccard-mode 109 and timeout 0.
     */
    @JavascriptInterface
    public int openM1AndDetect() {
        LogUtil.i(getClass(), "openM1AndDetect");
        removeCard();
        int ret = -1;
        Bundle openParam = new Bundle();
        ret = cardManager.open(MixCardOpenTag, null);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        openParam.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(openParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = M1;
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Contact slot 0 plus contactless detection. Here picccard-mode is the String "a,b,m", while
     * most other methods pass an int.
     */
    @JavascriptInterface
    public void openCPUAndDetect(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openCPUAndDetect");
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        openParam.putInt("icccard-slot", 0);
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = CPU;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Opens with 7 instead of MixCardOpenTag and sets neither a slot nor the reset option, only
     * picccard-mode "a,b,m". The result arrives through the listener, and the label is "cpu".
     */
    @JavascriptInterface
    public void openAllAndDetect(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openCPUAndDetect");
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        ret = cardManager.open(7, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = CPU;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous CPU variant. It does not assign nowCardString, so the label from the previous
     * call stays, and it does not log the detect result.
     */
    @JavascriptInterface
    public int openCPUAndDetect() {
        LogUtil.i(getClass(), "openCPUAndDetect2");
        removeCard();
        int ret = -1;
        Bundle openParam = new Bundle();
        openParam.putInt("icccard-slot", 0);
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putString("picccard-mode", "a,b,m");
        ret = cardManager.detectCard(detectParam, 0);
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * ID-card detection with picccard-mode 1. On success the gain stays at 0 until the listener's
     * onCardDetected or onError writes the defaults back.
     */
    @JavascriptInterface
    public void openIDCardAndDetect(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openIDCardAndDetect");
        removeCard();
        // RF gain is set to 0 for ID card detection and restored to the defaults afterwards
        setRFRegister(0,0);
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("picccard-mode", 1);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = CPU;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
            // After a nonzero detectCard result no listener callback restores the gain, so it is
            // restored here together with the unregister.
            setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        }
    }

    /**
     * Synchronous ID-card variant. The gain is 0 only around the timeout-0 detectCard call and is
     * restored before the method returns.
     */
    @JavascriptInterface
    public int openIDCardAndDetect() {
        LogUtil.i(getClass(), "openIDCardAndDetect");
        removeCard();
        setRFRegister(0,0);
        int ret = -1;
        Bundle openParam = new Bundle();
        ret = cardManager.open(MixCardOpenTag, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("picccard-mode", 1);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = CPU;
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Opens with 6 and magcard-fetch-data-type 1, then detects with picccard-mode 109; the label
     * becomes "M1mag".
     */
    @JavascriptInterface
    public void openM1_MagAndDetect(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openM1_MagAndDetect");
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        openParam.putInt("magcard-fetch-data-type", 1);
        ret = cardManager.open(6, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = M1+MAG;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous form of the M1_Mag flow: timeout 0, gain restored, and the detectCard code
     * returned.
     */
    @JavascriptInterface
    public int openM1_MagAndDetect() {
        LogUtil.i(getClass(), "openM1_MagAndDetect");
        removeCard();
        int ret = -1;
        Bundle openParam = new Bundle();
        openParam.putInt("magcard-fetch-data-type", 1);
        ret = cardManager.open(6, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = M1+MAG;
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Skips removeCard and open, so whatever session is open stays open and only detectCard runs.
     * The slot is given in the detect bundle rather than in the open bundle.
     */
    @JavascriptInterface
    public void openPsamAndDetectNotCloseOtherCard(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openPsamAndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        detectParam.putInt("icccard-slot", 1);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM1;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous form of the slot-1 detect-only flow; the gain is restored after detectCard.
     */
    @JavascriptInterface
    public int openPsamAndDetectNotCloseOtherCard() {
        LogUtil.i(getClass(), "openPsamAndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        detectParam.putInt("icccard-slot", 1);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM1;
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Detect-only flow on slot 2, leaving the current session open.
     */
    @JavascriptInterface
    public void openPsam2AndDetectNotCloseOtherCard(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openPsam2AndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        detectParam.putInt("icccard-slot", 2);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM2;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous slot-2 detect-only variant.
     */
    @JavascriptInterface
    public int openPsam2AndDetectNotCloseOtherCard() {
        LogUtil.i(getClass(), "openPsam2AndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        detectParam.putInt("icccard-slot", 2);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM2;
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }
    /**
     * Detect-only flow on slot 1 with icccard-baudrate 19 in the detect bundle, labelled
     * "psam138400".
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400NotCloseOtherCard(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        detectParam.putInt("icccard-slot", 1);
        detectParam.putInt("icccard-baudrate",19);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM1+"38400";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous slot-1 baud-rate detect-only variant.
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400NotCloseOtherCard() {
        LogUtil.i(getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        detectParam.putInt("icccard-slot", 1);
        detectParam.putInt("icccard-baudrate",19);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM1+"38400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Detect-only flow on slot 2 with icccard-baudrate 19, labelled "psam238400".
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400NotCloseOtherCard(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        detectParam.putInt("icccard-slot", 2);
        detectParam.putInt("icccard-baudrate",19);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM2+"38400";
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous slot-2 baud-rate detect-only variant.
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400NotCloseOtherCard() {
        LogUtil.i(getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");
        int ret = -1;
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        detectParam.putInt("icccard-slot", 2);
        detectParam.putInt("icccard-baudrate",19);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = PSAM2+"38400";
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Unlike the other NotCloseOtherCard methods, this one calls open with MixCardOpenTag. It
     * still skips removeCard, so the previous session is not closed first, and the return value of
     * open is overwritten without being logged.
     */
    @JavascriptInterface
    public void openM1AndDetectNotCloseOtherCard(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openM1AndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        ret = cardManager.open(MixCardOpenTag, openParam);
        Bundle detectParam = new Bundle();
        detectParam.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = M1;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Makes no open call. A single bundle carries picccard-mode 109 and icccard-reset-after-detect
     * 0 to detectCard.
     */
    @JavascriptInterface
    public int openM1AndDetectNotCloseOtherCard() {
        LogUtil.i(getClass(), "openM1AndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle openParam = new Bundle();
        openParam.putInt("picccard-mode", 109);
        openParam.putInt("icccard-reset-after-detect", 0);
        ret = cardManager.detectCard(openParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = M1;
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Sets only the reset option: no slot and no picccard-mode are passed to detectCard.
     */
    @JavascriptInterface
    public void openIccAndDetectNotCloseOtherCard(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openIccAndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = CPU;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous form; it returns the detectCard code after restoring the gain.
     */
    @JavascriptInterface
    public int openIccAndDetectNotCloseOtherCard() {
        LogUtil.i(getClass(), "openIccAndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = CPU;
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Sets only picccard-mode 0 and leaves the current session open.
     */
    @JavascriptInterface
    public void openPiccAndDetectNotCloseOtherCard(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openPiccAndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;

        Bundle detectParam = new Bundle();

        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = CPU;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous form of the picccard-mode 0 detect-only flow.
     */
    @JavascriptInterface
    public int openPiccAndDetectNotCloseOtherCard() {
        LogUtil.i(getClass(), "openPiccAndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle detectParam = new Bundle();
        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = CPU;
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Detects only with picccard-mode 109 and makes no open call with 6, unlike
     * openM1_MagAndDetect; the label is still "M1mag".
     */
    @JavascriptInterface
    public void openM1_MagAndDetectNotCloseOtherCard(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openM1_MagAndDetectNotCloseOtherCard");
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;

        Bundle detectParam = new Bundle();
        detectParam.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = M1+MAG;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Synchronous form with timeout 0.
     */
    @JavascriptInterface
    public int openM1_MagAndDetectNotCloseOtherCard() {
        LogUtil.i(getClass(), "openM1_MagAndDetectNotCloseOtherCard");
        int ret = -1;
        Bundle detectParam = new Bundle();
        detectParam.putInt("picccard-mode", 109);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = M1+MAG;
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return ret;
    }

    /**
     * Calls switchCard with 4 and sets the label to "mag" only on a zero return. On failure the
     * label keeps its previous value and false is returned. The select methods use switchCard
     * codes 4, 3, 0, 1 and 2.
     */
    @JavascriptInterface
    public boolean selectMag() {
        LogUtil.i(getClass(), "selectMag");
        int ret = -1;
        Bundle param = new Bundle();
        ret = cardManager.switchCard(4, param);
        if (ret != 0) {
            return false;
        } else {
            nowCardString = MAG;
            return true;
        }
    }

    /**
     * switchCard with 3; on success the label becomes "cpupicc".
     */
    @JavascriptInterface
    public boolean selectPicc() {
        LogUtil.i(getClass(), "selectPicc");
        int ret = -1;
        Bundle param = new Bundle();
        ret = cardManager.switchCard(3, param);
        if (ret != 0) {
            return false;
        } else {
            nowCardString = CPU+"picc";
            return true;
        }
    }

    /**
     * switchCard with 0; on success the label becomes "cpu".
     */
    @JavascriptInterface
    public boolean selectCpu() {
        LogUtil.i(getClass(), "selectCpu");
        int ret = -1;
        Bundle param = new Bundle();
        ret = cardManager.switchCard(0, param);
        if (ret != 0) {
            return false;
        } else {
            nowCardString = CPU;
            return true;
        }
    }

    /**
     * switchCard with 1; on success the label becomes "psam1".
     */
    @JavascriptInterface
    public boolean selectPsam() {
        LogUtil.i(getClass(), "selectPsam");
        int ret = -1;
        Bundle param = new Bundle();
        ret = cardManager.switchCard(1, param);
        if (ret != 0) {
            return false;
        } else {
            nowCardString = PSAM1;
            return true;
        }
    }

    /**
     * switchCard with 1 plus icccard-baudrate 19 in the parameters; on success the label becomes
     * "psam138400".
     */
    @JavascriptInterface
    public boolean selectPsamBy38400() {
        LogUtil.i(getClass(), "selectPsamBy38400");
        int ret = -1;
        Bundle param = new Bundle();
        param.putInt("icccard-baudrate",19);
        ret = cardManager.switchCard(1, param);
        if (ret != 0) {
            return false;
        } else {
            nowCardString = PSAM1+"38400";
            return true;
        }
    }

    /**
     * switchCard with 2; on success the label becomes "psam2".
     */
    @JavascriptInterface
    public boolean selectPsam2() {
        LogUtil.i(getClass(), "selectPsam2");
        int ret = -1;
        Bundle param = new Bundle();
        ret = cardManager.switchCard(2, param);
        if (ret != 0) {
            return false;
        } else {
            nowCardString = PSAM2;
            return true;
        }
    }

    /**
     * switchCard with 2 plus icccard-baudrate 19; on success the label becomes "psam238400".
     */
    @JavascriptInterface
    public boolean selectPsam2By38400() {
        LogUtil.i(getClass(), "selectPsam2By38400");
        int ret = -1;
        Bundle param = new Bundle();
        param.putInt("icccard-baudrate",19);
        ret = cardManager.switchCard(2, param);
        if (ret != 0) {
            return false;
        } else {
            nowCardString = PSAM2+"38400";
            return true;
        }
    }

    /**
     * Sends the command to the active card and reports within the same call. onSuccess gets the
     * whole rsp holder and the status-word array, and onError is called on any nonzero result. The
     * parameter listener shadows the field of the same name, so these calls go to the caller's
     * OnApduCmdListener. send must be non-null, since send.length is read.
     */
    @JavascriptInterface
    public void transmitApduToCard(byte[] send, OnApduCmdListener listener) {
        PosByteArray rsp = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        LogUtil.i(getClass(), (">>>>  apdu with " + nowCardString));
        int ret = cardManager.transmitApduToCard(send, send.length, rsp, sw);
        LogUtil.i(getClass(), ("transmitApduToCard = " + ret));
        if (ret == 0) {
            // The raw response buffer is passed on. Use sw.len and not the array length if
            // the buffer can be larger than the data.
            listener.onSuccess(rsp, sw.buffer);
        } else {
            listener.onError();
        }
    }

    /**
     * Returns an ApduResult that wraps the response and status-word holders, or null on any
     * nonzero SDK result. EmvGetData treats that null as failure.
     */
    @JavascriptInterface
    public ApduResult transmitApduToCard(byte[] send) {
        PosByteArray rsp = new PosByteArray();
        PosByteArray sw = new PosByteArray();

        LogUtil.i(getClass(), (">>>>  apdu with " + nowCardString));
        int ret = cardManager.transmitApduToCard(send, send.length, rsp, sw);
        LogUtil.i(getClass(), ("transmitApduToCard = " + ret));
        if (ret == 0) {
            return new ApduResult(rsp, sw);
        } else {
            return null;
        }
    }

    /**
     * Sends a GET DATA (80 CA) command for the given tag and returns the value field of the response.
     */
    public byte[] EmvGetData(int tag) {
        // Builds a four-byte command with no further bytes. For example, tag 0x9F36 becomes 80 CA
        // 9F 36. Only the low 16 bits of tag are used, since the shift and the casts keep bits
        // 15..8 and 7..0.
        byte[] cmdbuf = new byte[4];
        cmdbuf[0] = (byte) 0x80;
        cmdbuf[1] = (byte) 0xCA;
        cmdbuf[2] = (byte) (tag >> 8);
        cmdbuf[3] = (byte) tag;
        LogUtil.e(getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));

        // Goes through the synchronous transmitApduToCard, so the command reaches whichever card
        // was last opened or selected.
        ApduResult apduResult = transmitApduToCard(cmdbuf);
        if (apduResult != null) {
            LogUtil.e(getClass(), "[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            PosByteArray rsp = apduResult.getRep();
            if (rsp.buffer == null) {
                return null;
            }
            // Bounds both the reported length and the real array size, so a len larger than the
            // array cannot push the copy out of range.
            int available = Math.min(rsp.len, rsp.buffer.length);
            // The response is read as two tag bytes, one length byte at index 2 and the value from
            // index 3, so fewer than 3 bytes gives null.
            if (available < 3) {
                return null;
            }
            // Read as a signed byte, so a length of 0x80 or more becomes negative and the next
            // check rejects it. Example: a response 9F 36 02 00 1A with len 5 gives dataLen 2 and
            // available 5, passes 2 <= 2, and returns {00, 1A}.
            int dataLen = rsp.buffer[2];
            // The value must fit in the bytes after the three-byte header. A dataLen of 3 with 5
            // bytes available fails, since 3 > 5 - 3.
            if (dataLen < 0 || dataLen > available - 3) {
                return null;
            }
            byte[] emv_data = new byte[dataLen];
            System.arraycopy(rsp.buffer, 3, emv_data, 0, dataLen);
            return emv_data;
        } else {
            return null;
        }
    }


    /**
     * Fills the caller's list through the SDK and returns the SDK code unchanged.
     */
    @JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> cardInfoList) {
        return cardManager.getCardInfoList(cardInfoList);
    }

    /**
     * Fills cardInfo for cardType and returns the SDK code.
     */
    @JavascriptInterface
    public int getCardInfo(int cardType, PosCardInfo cardInfo) {
        return cardManager.getCardInfo(cardType, cardInfo);
    }

    /**
     * Fills idcard through SidCardGetSidInfo and returns the SDK code.
     */
    @JavascriptInterface
    public int getIdCardInfo(PosByteArray idcard) {
        return cardManager.SidCardGetSidInfo(idcard);
    }

    /**
     * Uses SidCardTransmitCmd, which has no status-word output, so onSuccess gets null for sw. The
     * listener parameter shadows the field, as in transmitApduToCard.
     */
    @JavascriptInterface
    public void transmitApduToIdCard(byte[] send, OnApduCmdListener listener) {
        PosByteArray rsp = new PosByteArray();
        LogUtil.i(getClass(), (">>>>  apdu with " + nowCardString));
        int ret = cardManager.SidCardTransmitCmd(send, rsp);
        LogUtil.i(getClass(), ("transmitApduToCard = " + ret));
        if (ret == 0) {
            listener.onSuccess(rsp, null);
        } else {
            listener.onError();
        }
    }

    /**
     * Synchronous form: returns the filled response holder on a zero result and null otherwise.
     */
    @JavascriptInterface
    public PosByteArray transmitApduToIdCard(byte[] send) {
        PosByteArray rsp = new PosByteArray();

        LogUtil.i(getClass(), (">>>>  apdu with " + nowCardString));
        int ret = cardManager.SidCardTransmitCmd(send, rsp);
        LogUtil.i(getClass(), ("transmitApduToCard = " + ret));
        if (ret == 0) {
            return rsp;
        } else {
            return null;
        }
    }

    /**
     * Direct pass-through to the SDK. Nothing in this class checks beforehand that an M1 card was
     * detected; the returned code comes straight from the SDK.
     */
    @JavascriptInterface
    public int M1CardKeyAuth(int mode, int blockIndex, byte[] cardKeys, byte[] card_uuid) {
        return cardManager.M1CardKeyAuth(mode, blockIndex, cardKeys, card_uuid);
    }

    /**
     * Fills apdursp with the block data and returns the SDK code.
     */
    @JavascriptInterface
    public int M1CardReadBlock(int blockIndex, PosByteArray apdursp) {
        return cardManager.M1CardReadBlock(blockIndex, apdursp);
    }

    /**
     * Writes write_data to the block and returns the SDK code.
     */
    @JavascriptInterface
    public int M1CardWriteBlock(int blockIndex, byte[] write_data) {
        return cardManager.M1CardWriteBlock(blockIndex, write_data);
    }

    /**
     * Passes the mode, value and block indexes to the SDK as given.
     */
    @JavascriptInterface
    public int M1CardOperateBlock(int operateMode, int value, int sourceBlock, int OperateBlock) {
        return cardManager.M1CardOperateBlock(operateMode, value, sourceBlock, OperateBlock);
    }

    /**
     * Opens with 7 like openAllAndDetect but detects with an empty bundle. The label "Iso15693" is
     * set before detectCard runs.
     */
    @JavascriptInterface
    public void openVicc(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openVicc");
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        ret = cardManager.open(7, openParam);
        LogUtil.i(getClass(), "open VICC " + ret);
        nowCardString = ISO15693;
        Bundle detectParam = new Bundle();
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Makes no detection call. It sends command and send through ViccCardTransmitCmd and reports
     * within the same call: onSuccess with the filled response or onError on a nonzero code.
     */
    @JavascriptInterface
    public void DetectISO15963CardAndTransmit(int command, byte[] send, final OnViccTransmitListener listener) {
        PosByteArray viccRsp = new PosByteArray();
        int ret = cardManager.ViccCardTransmitCmd(command, send, viccRsp);
        LogUtil.i(getClass(), ("DetectISO15963CardAndTransmit = " + ret));
        if (ret == 0) {
            listener.onSuccess(viccRsp);
        } else {
            listener.onError();
        }
    }

    /**
     * Opens with 8 and detects with an empty bundle; the result arrives through the shared
     * listener and the label is "Memory".
     */
    @JavascriptInterface
    public void openMemoryAndDetect(int timeout, final OnDetectListener callbacklistener) {
        LogUtil.i(getClass(), "openMemoryAndDetect");
        removeCard();
        int ret = -1;
        cardManager.registerListener(listener);
        this.callbacklistener = callbacklistener;
        Bundle openParam = new Bundle();
        ret = cardManager.open(8, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        ret = cardManager.detectCard(detectParam, timeout);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = MEMORY;
        if (ret != 0) {
            cardManager.unregisterListener(listener);
        }
    }

    /**
     * Sends raw bytes through MemoryCardTransmitCmd; the 4442 helpers below build their TLV
     * commands and use the same SDK call.
     */
    @JavascriptInterface
    public void transmitApduToMemoryCard(byte[] send, OnApduCmdListener listener) {
        PosByteArray rsp = new PosByteArray();
        LogUtil.i(getClass(), (">>>>  apdu with " + nowCardString));
        int ret = cardManager.MemoryCardTransmitCmd(send, rsp);
        LogUtil.i(getClass(), ("transmitApduToMemoryCard = " + ret));
        if (ret == 0) {
            listener.onSuccess(rsp, null);
        } else {
            listener.onError();
        }
    }

    /**
     * Synchronous form: returns the response holder on a zero result and null otherwise.
     */
    @JavascriptInterface
    public PosByteArray transmitApduToMemoryCard(byte[] send) {
        PosByteArray rsp = new PosByteArray();

        LogUtil.i(getClass(), (">>>>  apdu with " + nowCardString));
        int ret = cardManager.MemoryCardTransmitCmd(send, rsp);
        LogUtil.i(getClass(), ("transmitApduToMemoryCard = " + ret));
        if (ret == 0) {
            return rsp;
        } else {
            return null;
        }
    }


    // TLV tags of memory card commands
    private final int CARDTYPETAG = 0x0010;
    private final int CMDTYPETAG = 0x0011;
    private final int CARDAREATAG = 0x0012;
    private final int OPERADDRESSTAG = 0x0015;
    private final int OPERADDRESSLENTAG = 0x0016;
    private final int OPERDATATAG = 0x0017;

    /**
     * Card-type value sent under CARDTYPETAG; every 4442 helper below sends CARDTYPESLE4442.
     */
    private final int CARDTYPESLE4428 = 0x06;
    private final int CARDTYPESLE4442 = 0x07;

    /**
     * Public area codes for the readArea and writeArea arguments, each sent as one byte under
     * CARDAREATAG.
     */
    public static final int CARDAREAMM = 0x00;
    public static final int CARDAREAPM = 0x01;
    public static final int CARDAREASM = 0x02;

    /**
     * Command codes sent as one byte under CMDTYPETAG. The helpers below use VERIFY, UPDATE, READ,
     * WRITE and PAC.
     */
    private final int CMD_CLOSE = 0x00;
    private final int CMD_OPEN = 0x01;
    private final int CMD_READ = 0x02;
    private final int CMD_WRITE = 0x03;
    private final int CMD_VERIFY = 0x04;
    private final int CMD_UPDATE = 0x05;
    private final int CMD_PAC = 0x06;
    private final int CMD_AUTH = 0x07;
    private final int CMD_CONFIG = 0x08;
    private final int CMD_STATUS = 0x09;

    /**
     * Sends card type, CMD_VERIFY and the password under OPERDATATAG. The result depends only on
     * the SDK return code; the response content is not examined.
     */
    @JavascriptInterface
    public boolean VerifyMemory4442(byte[] verifyPwd) {
        LogUtil.i(getClass(), ("VerifyMemory4442 :" + BCDHelper.hex2DebugHexString(verifyPwd, verifyPwd.length)));
        int ret = -1;
        PosByteArray rsp = new PosByteArray();
        int offset = 0;
        // Commands are assembled in a 1024-byte scratch buffer. The return value of each TLVAppend
        // call becomes the write position of the next one, so the items follow one another in call
        // order.
        byte[] cmd = new byte[1024];
        byte[] temp;

        offset = AppUtil.TLVAppend((short) CARDTYPETAG, new byte[]{CARDTYPESLE4442}, 0, cmd, offset, 1);
        offset = AppUtil.TLVAppend((short) CMDTYPETAG, new byte[]{CMD_VERIFY}, 0, cmd, offset, 1);
        // Copies the password into an array of exactly its length before appending it under
        // OPERDATATAG.
        temp = new byte[verifyPwd.length];
        System.arraycopy(verifyPwd, 0, temp, 0, verifyPwd.length);
        offset = AppUtil.TLVAppend((short) OPERDATATAG, temp, 0, cmd, offset, temp.length);

        LogUtil.i(getClass(), (">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd, offset)));
        // Trimmed to offset bytes, so only the encoded items are sent and not the rest of the
        // 1024-byte buffer.
        temp = new byte[offset];
        System.arraycopy(cmd, 0, temp, 0, offset);

        ret = cardManager.MemoryCardTransmitCmd(temp, rsp);
        LogUtil.i(getClass(), ("MemoryCardTransmitCmd = " + ret));
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same structure as VerifyMemory4442 but with CMD_UPDATE, sending setMemory under OPERDATATAG;
     * true means only that the SDK returned 0.
     */
    @JavascriptInterface
    public boolean updateMemory4442(byte[] setMemory) {
        LogUtil.i(getClass(), ("updateMemory4442 :" + BCDHelper.hex2DebugHexString(setMemory, setMemory.length)));
        int ret = -1;
        PosByteArray rsp = new PosByteArray();
        int offset = 0;
        byte[] cmd = new byte[1024];
        byte[] temp;

        offset = AppUtil.TLVAppend((short) CARDTYPETAG, new byte[]{CARDTYPESLE4442}, 0, cmd, offset, 1);
        offset = AppUtil.TLVAppend((short) CMDTYPETAG, new byte[]{CMD_UPDATE}, 0, cmd, offset, 1);
        temp = new byte[setMemory.length];
        System.arraycopy(setMemory, 0, temp, 0, setMemory.length);
        offset = AppUtil.TLVAppend((short) OPERDATATAG, temp, 0, cmd, offset, temp.length);

        LogUtil.i(getClass(), (">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd, offset)));
        temp = new byte[offset];
        System.arraycopy(cmd, 0, temp, 0, offset);

        ret = cardManager.MemoryCardTransmitCmd(temp, rsp);
        LogUtil.i(getClass(), ("MemoryCardTransmitCmd = " + ret));
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads readLen bytes from readArea starting at readOffset. Items are appended in the order
     * card type, command, area, address, length.
     */
    @JavascriptInterface
    public byte[] readMemory4442(int readOffset, int readLen, int readArea) {
        LogUtil.i(getClass(), ("readMemory4442  readoffset:" + readOffset + " len:" + readLen + " area:" + readArea ));
        // The length travels as one byte, so 256 or more cannot be encoded and 255 is the largest
        // accepted value.
        if (readLen >= 256) {
            LogUtil.i(getClass(), ("readMemory4442\u51fa\u9519\uff0c\u8bfb\u53d6\u6570\u636e\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc7256\u5b57\u8282"));
            return null;
        }

        int ret = -1;
        PosByteArray rsp = new PosByteArray();
        int offset = 0;
        byte[] cmd = new byte[1024];
        byte[] temp;

        offset = AppUtil.TLVAppend((short) CARDTYPETAG, new byte[]{CARDTYPESLE4442}, 0, cmd, offset, 1);
        offset = AppUtil.TLVAppend((short) CMDTYPETAG, new byte[]{CMD_READ}, 0, cmd, offset, 1);
        // readArea and readOffset are cast to byte without range checks, so only their low 8 bits
        // are sent. An offset of 300, for instance, is sent as 44.
        offset = AppUtil.TLVAppend((short) CARDAREATAG, new byte[]{(byte) readArea}, 0, cmd, offset, 1);
        offset = AppUtil.TLVAppend((short) OPERADDRESSTAG, new byte[]{(byte) readOffset}, 0, cmd, offset, 1);
        offset = AppUtil.TLVAppend((short) OPERADDRESSLENTAG, new byte[]{(byte) readLen}, 0, cmd, offset, 1);

        LogUtil.i(getClass(), (">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd, offset)));
        temp = new byte[offset];
        System.arraycopy(cmd, 0, temp, 0, offset);

        ret = cardManager.MemoryCardTransmitCmd(temp, rsp);
        LogUtil.i(getClass(), ("MemoryCardTransmitCmd = " + ret));
        if (ret == 0) {
            // The whole response buffer is returned, not trimmed to rsp.len.
            return rsp.buffer;
        } else {
            return null;
        }
    }

    /**
     * Writes setMemory at writeOffset in writeArea. Items are appended as card type, command,
     * area, address and data, with no separate length item.
     */
    @JavascriptInterface
    public boolean writeMemory4442(int writeOffset, byte[] setMemory, int writeArea) {
        LogUtil.i(getClass(), ("writeMemory4442  writeoffset:" + writeOffset + " area:" + writeArea + " writedata:" + BCDHelper.hex2DebugHexString(setMemory, setMemory.length)));
        // Data of 256 bytes or more is refused here. writeOffset and writeArea also keep only
        // their low 8 bits once they are cast to byte.
        if (setMemory.length >= 256) {
            LogUtil.i(getClass(), ("readMemory4442\u51fa\u9519\uff0c\u5199\u6570\u636e\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc7256\u5b57\u8282"));
            return false;
        }
        int ret = -1;
        PosByteArray rsp = new PosByteArray();
        int offset = 0;
        byte[] cmd = new byte[1024];
        byte[] temp;

        offset = AppUtil.TLVAppend((short) CARDTYPETAG, new byte[]{CARDTYPESLE4442}, 0, cmd, offset, 1);
        offset = AppUtil.TLVAppend((short) CMDTYPETAG, new byte[]{CMD_WRITE}, 0, cmd, offset, 1);
        offset = AppUtil.TLVAppend((short) CARDAREATAG, new byte[]{(byte) writeArea}, 0, cmd, offset, 1);
        offset = AppUtil.TLVAppend((short) OPERADDRESSTAG, new byte[]{(byte) writeOffset}, 0, cmd, offset, 1);
        temp = new byte[setMemory.length];
        System.arraycopy(setMemory, 0, temp, 0, setMemory.length);
        offset = AppUtil.TLVAppend((short) OPERDATATAG, temp, 0, cmd, offset, temp.length);


        LogUtil.i(getClass(), (">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd, offset)));
        temp = new byte[offset];
        System.arraycopy(cmd, 0, temp, 0, offset);

        ret = cardManager.MemoryCardTransmitCmd(temp, rsp);
        LogUtil.i(getClass(), ("MemoryCardTransmitCmd = " + ret));
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends only card type and CMD_PAC. On success it returns the first response byte
     * sign-extended, so 0x85 comes back as -123, and 0xFF comes back as -1, the same value used
     * for a failed transmit.
     */
    @JavascriptInterface
    public int pacMemory4442() {
        LogUtil.i(getClass(), ("pacMemory4442:"));
        int ret = -1;
        PosByteArray rsp = new PosByteArray();
        int offset = 0;
        byte[] cmd = new byte[1024];
        byte[] temp;

        offset = AppUtil.TLVAppend((short) CARDTYPETAG, new byte[]{CARDTYPESLE4442}, 0, cmd, offset, 1);
        offset = AppUtil.TLVAppend((short) CMDTYPETAG, new byte[]{CMD_PAC}, 0, cmd, offset, 1);

        LogUtil.i(getClass(), (">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd, offset)));
        temp = new byte[offset];
        System.arraycopy(cmd, 0, temp, 0, offset);

        ret = cardManager.MemoryCardTransmitCmd(temp, rsp);
        LogUtil.i(getClass(), ("MemoryCardTransmitCmd = " + ret));
        if (ret == 0) {
            return rsp.buffer[0];
        } else {
            return -1;
        }
    }


    /**
     * Sends a fixed five-byte command on the ID-card channel and returns the raw response holder,
     * or null on a nonzero code. Being private, it can only be called from this class.
     */
    @JavascriptInterface
    private PosByteArray setApduTime() {
        LogUtil.i(getClass(), ("setApduTime:"));
        int ret = -1;
        PosByteArray rsp = new PosByteArray();
        byte[] cmd = new byte[]{0x67, 0x03, 0x1F, (byte) 0xFE, 0x00};

        LogUtil.i(getClass(), (">>>>  cmd " + BCDHelper.hex2DebugHexString(cmd, cmd.length)));

        ret = cardManager.SidCardTransmitCmd(cmd, rsp);
        LogUtil.i(getClass(), ("SidCardTransmitCmd = " + ret));
        if (ret == 0) {
            return rsp;
        } else {
            return null;
        }
    }


    /**
     * Returns the SDK reset code unchanged.
     */
    @JavascriptInterface
    public int resetCard() {
        return cardManager.resetCard();
    }

    /**
     * Unregisters the listener before closing, so no event from the closed session reaches
     * callbacklistener. It then restores the saved gain and returns the close code. Every closing
     * open method and isCardInster call this first.
     */
    @JavascriptInterface
    public int removeCard() {
        cardManager.unregisterListener(listener);
        setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
        return cardManager.close();
    }

    /**
     * Closes any session, opens with 3 on slot 0 and polls detectCard with timeout 0. A result of
     * 1 or more counts as present, and 0 or a negative code counts as absent. The reader stays
     * open afterwards and no listener is registered.
     */
    @JavascriptInterface
    public boolean isCardInster() {
        LogUtil.i(getClass(), "isCardInster");
        removeCard();
        int ret = -1;
        Bundle openParam = new Bundle();
        openParam.putInt("icccard-slot", 0);
        ret = cardManager.open(3, openParam);
        LogUtil.i(getClass(), "open\u5361\u7247\u76d1\u542c " + ret);
        Bundle detectParam = new Bundle();
        detectParam.putInt("icccard-reset-after-detect", 0);
        detectParam.putInt("picccard-mode", 0);
        ret = cardManager.detectCard(detectParam, 0);
        LogUtil.i(getClass(), "detectCard\u5361\u7247\u76d1\u542c " + ret);
        nowCardString = CPU;
        if (ret >= 1) {
            isCardInster = true;
        } else {
            isCardInster = false;
        }
        return isCardInster;
    }

    /**
     * Writes register 0x27 (gain) for type A (0x3D) and type B (0x3E).
     * @param A_GAIN
     * @param B_GAIN
     */
    @JavascriptInterface
    public void setRFRegister(int A_GAIN,int B_GAIN){
        // Both writes always happen and their return values are ignored. The methods of this class
        // pass (0,0) only for ID-card detection and pass the saved defaults everywhere else.
        accessoryManager.setRFRegister(0x3D, 0x27, A_GAIN);
        accessoryManager.setRFRegister(0x3E, 0x27, B_GAIN);
    }

    /**
     * Hands the parameters object to the SDK as is.
     */
    @JavascriptInterface
    public void setParams(PosCardManager.Parameters param){
        cardManager.setParameters(param);
    }

    /**
     * Returns the SDK's current parameters object.
     */
    @JavascriptInterface
    public PosCardManager.Parameters getParams(){
        return cardManager.getParameters();
    }


    /**
     * A single event listener shared by every asynchronous open method. Its callbacks read the
     * outer listener field to unregister this same instance.
     */
    private PosCardManager.EventListener listener = new PosCardManager.EventListener() {
        @Override
        public void onCardDetected(PosCardManager manager, int cardType) {
            // The gain is restored first, so a card found during ID-card detection at gain 0 does
            // not leave the reader at zero gain.
            setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
            LogUtil.i(getClass(), "onCardDetected =  " + cardType);
            // Unregistered before the caller is notified, so an open started from inside onSuccess
            // registers afresh.
            cardManager.unregisterListener(listener);
            LogUtil.i(getClass(), "\u8fd4\u56de\u5bfb\u5361\u7ed3\u679c");
            // callbacklistener is the one stored by the most recent asynchronous open call.
            callbacklistener.onSuccess(cardType);
        }

        @Override
        public void onError(PosCardManager manager, int error, int extra) {
            // The error path also restores the gain and unregisters before notifying, matching
            // onCardDetected.
            setRFRegister(DefaultRfRegisterA,DefaultRfRegisterB);
            LogUtil.i(getClass(), ("onError =  " + error + " " + extra));
            cardManager.unregisterListener(listener);
            // Error code 1 gets the timeout message and every other code the generic error
            // message, each chosen by the current language setting.
            if (error == 1) {
                callbacklistener.onError(error, LanguageUtils.getInstanse().getLanguageString("\u5bfb\u5361\u8d85\u65f6", "Find card timeout"));
            } else {
                callbacklistener.onError(error, LanguageUtils.getInstanse().getLanguageString("\u5bfb\u5361\u51fa\u9519", "Find card error"));
            }
        }

        @Override
        public void onInfo(PosCardManager manager, int what, int extra) {
            // Info events are only logged; they neither unregister the listener nor reach
            // callbacklistener.
            LogUtil.i(getClass(), ("onInfo =  " + what + " " + extra));
        }
    };

}
