/*
 * Singleton wrapper around PosCardManager for opening card modules, detecting cards and sending
 * APDUs. Synchronous detection returns detectCard's code directly. Asynchronous detection stores
 * the caller's OnDetectListener in one shared field and registers an internal event listener. That
 * listener unregisters itself on a detection or an error and then forwards the result. Because the
 * field is shared, only the most recent async detect call receives the event.
 */
package com.tormerix.services;

import android.os.Bundle;

import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * 卡服务类
 */

public class CardService {
    /**
     * Obtained once, when the instance is created, and used by every method.
     */
    private PosCardManager cardManager = PosCardManager.getDefault();
    private static CardService instance = null;

    private CardService() {

    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static CardService getInstance() {
        if (instance == null) {
            instance = new CardService();
        }
        return instance;
    }

    /**
     * 打开所有模块
     */
    public void openAll() {
        LogUtil.i(this.getClass(), "openAll");

        Bundle arg = new Bundle();
        // openAll and openPsam build the same slot and baud-rate bundle and differ only in the
        // module code passed to open.
        arg.putInt("icccard-slot", 1);
        arg.putInt("icccard-baudrate", 0x13);
        cardManager.open(7, arg);
    }

    /**
     * 打开psam模块
     */
    public void openPsam() {
        LogUtil.i(this.getClass(), "openPsam");
        Bundle arg = new Bundle();
        arg.putInt("icccard-slot", 1);
        arg.putInt("icccard-baudrate", 0x13);
        cardManager.open(1, arg);
    }

    /**
     * 打开Cpu模块
     */
    public void openCpu() {
        LogUtil.i(this.getClass(), "openCpu");
        Bundle bundle = new Bundle();
        cardManager.open(2, bundle);
    }

    /**
     * 打开M1模块
     */
    public void openM1() {
        LogUtil.i(this.getClass(), "openM1");
        Bundle bundle = new Bundle();
        // Same call as openCpu: module code 2 with an empty bundle.
        cardManager.open(2, bundle);
    }

    /**
     * 重置卡
     */
    public int resetCard() {
        LogUtil.i(this.getClass(), "resetCard");
        int ret = cardManager.resetCard();
        LogUtil.i(this.getClass(), "ret = " + ret);
        return ret;
    }

    /**
     * 获取卡片基本信息
     */
    public int getCardInfo(int cardtype, PosCardInfo cardInfo) {
        LogUtil.i(this.getClass(), "getCardInfo [cardtype]" + cardtype);
        // The manager fills the caller's cardInfo. It must be non-null, because its toString is
        // logged right after the call.
        int ret = cardManager.getCardInfo(cardtype, cardInfo);
        LogUtil.i(this.getClass(), "getCardInfo [ret]" + ret);
        LogUtil.i(this.getClass(), "getCardInfo [cardInfo]" + cardInfo.toString());
        return ret;
    }

    /**
     * 关闭所有的卡模块
     */
    public void closeAll() {
        LogUtil.i(this.getClass(), "closeAll");
        cardManager.close();
    }

    /**
     * 选择picc卡
     */
    public boolean selectPicc() {
        LogUtil.i(this.getClass(), "selectPicc");
        Bundle params = new Bundle();

        int result = cardManager.switchCard(3, params);
        // A switchCard result of 0 means success; any other value, negative included, gives false.
        if (result != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 选择psam卡
     */
    public boolean selectPsam() {
        LogUtil.i(this.getClass(), "selectPsam");
        Bundle params = new Bundle();
        params.putInt("icccard-baudrate", 0x13);

        int result = cardManager.switchCard(1, params);
        if (result != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 监测psam卡（异步方法）
     *
     * @param timeout
     * @param callbacklistener
     */
    public void detectPsam(int timeout, OnDetectListener callbacklistener) {
        LogUtil.i(this.getClass(), "detectPsam");
        // Replaces any listener left by an earlier async detect, so a pending earlier caller is
        // never notified.
        this.callbacklistener = callbacklistener;
        cardManager.registerListener(listener);

        Bundle params = new Bundle();
        params.putInt("icccard-reset-after-detect", 0);
        cardManager.detectCard(params, timeout);
    }

    /**
     * 监测psam卡（同步方法）
     */
    public int detectPsam() {
        LogUtil.i(this.getClass(), "detectPsam syn");
        Bundle params = new Bundle();
        params.putInt("icccard-reset-after-detect", 0);
        // The timeout argument is 0 here, and the manager's return code is handed back unchanged.
        int ret = cardManager.detectCard(params, 0);
        LogUtil.i(this.getClass(), "detectPsam syn ret =" + ret);
        return ret;
    }

    public void detectCPU(int timeout, OnDetectListener callbacklistener) {
        LogUtil.i(this.getClass(), "detectCPU");
        this.callbacklistener = callbacklistener;
        cardManager.registerListener(listener);
        Bundle params = new Bundle();
        params.putInt("icccard-reset-after-detect", 0);
        // The async CPU detect uses modes "a,b", while the synchronous variant below also adds
        // "0,1".
        params.putString("picccard-mode", "a,b");
        cardManager.detectCard(params, timeout);
    }

    /**
     * 检测cpu卡（同步方法）
     */
    public int detectCPU() {
        LogUtil.i(this.getClass(), "detectCPU syn");
        Bundle params = new Bundle();
        params.putInt("icccard-reset-after-detect", 0);
        params.putString("picccard-mode", "0,1,a,b");
        int ret = cardManager.detectCard(params, 0);
        LogUtil.i(this.getClass(), "detectCPU syn ret =" + ret);
        return ret;
    }

    public void detectM1(int timeout, OnDetectListener callbacklistener) {
        LogUtil.i(this.getClass(), "detectM1");
        this.callbacklistener = callbacklistener;
        cardManager.registerListener(listener);
        Bundle params = new Bundle();
        params.putString("picccard-mode", "m");
        cardManager.detectCard(params, timeout);
    }

    /**
     * 检测M1卡（同步方法）
     */
    public int detectM1() {
        LogUtil.i(this.getClass(), "detectM1 syn");
        Bundle params = new Bundle();
        params.putString("picccard-mode", "m");
        int ret = cardManager.detectCard(params, 0);
        LogUtil.i(this.getClass(), "detectM1 syn ret =" + ret);
        return ret;
    }

    /**
     * 透传APDU指令到卡
     *
     * @param apduCmd
     */
    public void transmitApduToCard(byte[] apduCmd, OnApduCmdListener listener) {
        LogUtil.i(this.getClass(), "transmitApduToCard");
        PosByteArray rep = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        // The manager fills rep with the response data and sw with the status bytes.
        int ret = cardManager.transmitApduToCard(apduCmd, apduCmd.length, rep, sw);
        LogUtil.i(this.getClass(), "transmitApduToCard = " + ret);
        if (ret == 0) {
            if (sw.len > 0) {
                LogUtil.i(this.getClass(), "sw = " + BCDHelper.bcdToString(sw.buffer, 0, sw.len));
            }
            if (rep.len > 0) {
                LogUtil.i(this.getClass(), "rep = " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
            }
            // rep is passed whole, but sw is passed as its raw buffer, which is not trimmed to
            // sw.len. On failure onError gets no code.
            listener.onSuccess(rep, sw.buffer);
        } else {
            listener.onError();
        }
    }

    public boolean isCardInsert(){
        Bundle params = new Bundle();
        params.putString("picccard-mode", "0,1,a,b,m");
        int ret = cardManager.detectCard(params, 0);
        LogUtil.i(this.getClass(), "detectCard卡片监听 " + ret);
        // Any return of 1 or more counts as a card present. For example, 0 or a negative error
        // code gives false.
        if(ret>=1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Shared by detectPsam, detectCPU and detectM1. A detection or an error unregisters it before
     * the client is called, so each async detect yields one callback. onInfo only logs and leaves
     * it registered.
     */
    private PosCardManager.EventListener listener = new PosCardManager.EventListener() {

        @Override
        public void onCardDetected(PosCardManager cardManager,
                                   int cardType) {
            LogUtil.i(this.getClass(), "onCardDetected =  " + cardType);
            CardService.this.cardManager.unregisterListener(listener);
            CardService.this.callbacklistener.onSuccess(cardType);
        }

        @Override
        public void onError(PosCardManager cardManager, int errorCode,
                            int exCode) {
            LogUtil.i(this.getClass(), "onError =  " + errorCode + " " + exCode);
            CardService.this.cardManager.unregisterListener(listener);
            // Error code 1 is reported as a timeout and every other code as a general find-card
            // error. Both messages are picked in the current language by LanguageUtils.
            if (errorCode == 1) {
                CardService.this.callbacklistener.onError(errorCode, LanguageUtils.getInstanse().getLanguageString("\u5bfb\u5361\u8d85\u65f6", "Find card timeout"));
            } else {
                CardService.this.callbacklistener.onError(errorCode, LanguageUtils.getInstanse().getLanguageString("\u5bfb\u5361\u51fa\u9519", "Find card error"));
            }

        }

        @Override
        public void onInfo(PosCardManager cardManager, int infoCode,
                           int exCode) {
            LogUtil.i(this.getClass(), "onInfo =  " + infoCode + " " + exCode);
        }
    };
    // 客户端传进来的回调监听
    private OnDetectListener callbacklistener = null;

}
