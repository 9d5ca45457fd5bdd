/*
 * Drives card detection for a transaction on the EMV core and turns each detected card into PBOC
 * callbacks. SendMagCardInitCmd releases the device and registers the static event listener. It
 * then builds a detection mask from the current transaction's card-device settings and type,
 * initialises the EMV environment and starts EmvDevDetect with the configured timeout. The
 * listener hands an IC card to PbocAppActivity's handler and a contactless card to QPbocActivity
 * through dealWithPiccEvent. A magnetic card has its tracks read and reported directly. Failures
 * go out as onError with an Intent carrying state and code extras, and all shared state sits in
 * static fields alongside GlobalTransData.
 */
package com.tormerix.pboc;

import android.content.Intent;

import com.tormerix.define.CardType;
import com.tormerix.define.ConstParam;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.define.TransactionType;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;

public class comService {

    private static final String TAG = comService.class.getSimpleName();
    private static final String TESTTAG = "AIDLCOM";

    String cardNum = "";
    private SpFunctions spDev = null;

    private static comService instance = null;
    /**
     * Set in SendMagCardInitCmd and cleared by releaseDev. The magnetic-card branch of the
     * listener reads tracks through it, so that branch relies on SendMagCardInitCmd having run
     * first.
     */
    private static PosEmvCoreManager mPosEmv = null;

    /**
     * 交易流程数据类
     */
    private static GlobalTransData mApp = null;
    /**
     * Both activity singletons are fetched when the class loads, before getInstance has assigned
     * mApp.
     */
    private static PbocAppActivity pboc = PbocAppActivity.getInstance();
    private static QPbocActivity qpboc = QPbocActivity.getInstance();
    /**
     * Set on the first onCardDetected while it is false. As long as it stays true, later detection
     * events return at once, so a second card event cannot start a second flow. Nothing in this
     * class sets it back to false.
     */
    public static boolean ListenerLock = false;
    /**
     * 获取实例
     */
    public static comService getInstance() {
        // mApp is assigned and handed to QPbocActivity only on first creation; later calls return
        // the same instance.
        if (instance == null

                ) {
            LogUtil.i(comService.class, "实例化comService");
            mApp = GlobalTransData.getInstance();
            instance = new comService();
            qpboc.setPosApplication(mApp);
            LogUtil.i(comService.class, "获取comService");
        }
        LogUtil.i(comService.class, "初始化comService完成");
        return instance;
    }

    /**
     * 设备健状态回调监听
     */
    private static PosEmvCoreManager.EventListener mEmvEventListener = new PosEmvCoreManager.EventListener() {

        @Override
        public void onCardDetected(PosEmvCoreManager emvCoreManager, int type) {
            LogUtil.e(getClass(), "onCardDetected = " + type);

            if (ListenerLock) {
                LogUtil.i(getClass(), "unregisterListener");
                return;
            } else {
                ListenerLock = true;
            }

            // The detected type selects the medium: 1 is an IC contact card, 2 is contactless and
            // 4 is a magnetic stripe. Any other value only logs.
            switch (type) {
                //IC卡
                case 1: {


                    mApp.CardType = CardType.IC_CARD;
                    GlobalTransData.getInstance().vData.cardType = "icc";
                    mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
                    LogUtil.e(getClass(), "icc");
                    // 1.检测到IC卡，取消已经注册的事件监听
                    PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);

                    // 2.发送消息告知Activity界面提示已经发现IC卡
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, CardType.IC_CARD, null);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onStartPBOC);
                    // 3.业务流程中，当出现此事件时，应激活IC金融流程，转入IC卡处理流程
                    pboc.getHandler().sendEmptyMessage(1);

                }
                // Returns instead of breaking, so for IC cards the trailing log line is skipped.
                return;

                //非接设备
                case 2: {
                    mApp.CardType = CardType.RF_CARD;
                    GlobalTransData.getInstance().vData.cardType = "picc";
                    mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);

                    LogUtil.i(getClass(), "已检测到 PICC ");

                    // This contactless payload carries only the card type. Its Intent goes out
                    // with onFindingCard before the card itself is processed.
                    OutputRFCardPassInfo rfinfo = new OutputRFCardPassInfo(new Intent());
                    rfinfo.setRFCardType(CardType.RF_CARD);

                    //1.检测到NFC卡,取消注册事件监听
                    PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                    //2.发送消息告知Activity界面提示已经发现NFC卡
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, CardType.RF_CARD, rfinfo.getIntent());

                    // Any exception from the contactless flow becomes onError with state PBOC and
                    // code 65297, so the caller still receives an ending event.
                    try {
                        dealWithPiccEvent();
                    } catch (Exception e) {

                        LogUtil.i(getClass(), "dealWithPiccEvent检测到异常 ");
                        Intent intent = new Intent();
                        intent.putExtra("state", "PBOC");
                        intent.putExtra("code", 65297);
                        PbocCallbackHandler.getInstence().notifyResult(
                                PbocCallbackHandler.onError
                                , intent);

                    }
                }
                break;
                //磁条卡
                case 4: {

                    LogUtil.e(getClass(), "检测到磁条卡");

                    mApp.CardType = CardType.MAG_CARD;
                    GlobalTransData.getInstance().vData.cardType = "mag";

                    // hastracks[i] records whether track i+1 was read. tracks holds each track's
                    // raw bytes as a string and stays null for an absent track.
                    boolean[] hastracks = {false, false, false};
                    Intent magintent = new Intent();
                    OutputMagCardInfo outputMagCardInfo = new OutputMagCardInfo(magintent);

                    hastracks[0] = false;
                    hastracks[1] = false;
                    hastracks[2] = false;


                    String[] tracks = new String[3];

                    //处理一磁道数据
                    LogUtil.e(getClass(), "处理一磁道数据");
                    // Track 1 is optional; a null result just leaves hastracks[0] false.
                    byte[] track1value = mPosEmv.EmvReadMagData(1);

                    if (track1value != null) {
                        tracks[0] = new String(track1value);
                        hastracks[0] = true;


                        LogUtil.e(getClass(), "一磁道数据长度为：" + track1value.length);
                    }


                    //处理二磁道数据
                    LogUtil.e(getClass(), "处理二磁道数据");
                    byte[] track2value = mPosEmv.EmvReadMagData(2);

                    // Track 2 supplies the PAN, service code and expiry. Without it, the device is
                    // released and all three flags are forced false, even if track 1 was read.
                    // onFindingCard is then sent with only that flag array, and break leaves the
                    // switch.
                    if (track2value == null) {


                        mPosEmv.EmvDevRelease();
                        hastracks[0] = false;
                        hastracks[1] = false;
                        hastracks[2] = false;
                        outputMagCardInfo.setHasTracks(hastracks);

                        PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, CardType.MAG_CARD, outputMagCardInfo.getIntent());



                        break;
                    }


                    tracks[1] = new String(track2value);
                    LogUtil.e(getClass(), "获取二磁道数据, 磁道数据长度为:" + track2value.length);

                    outputMagCardInfo.setTrack2HexString(new String(track2value));
                    outputMagCardInfo.setServiceCode(DoCardInfoHelper.getMagCardServerCode(track2value));
                    outputMagCardInfo.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(track2value));

                    hastracks[1] = true;

                    LogUtil.i(getClass(), "Comservice::track2value length = " + track2value.length);

                    // Track 3 is optional in the same way as track 1.
                    byte[] track3value = mPosEmv.EmvReadMagData(3);
                    if (track3value == null) {
                        hastracks[2] = false;

                    } else {
                        outputMagCardInfo.setTrack3HexString(new String(track3value));
                        hastracks[2] = true;

                        tracks[2] = new String(track3value);
                    }

                    outputMagCardInfo.setHasTracks(hastracks);
                    // The card number is parsed from track 2 several times. The formatCardNum(...,
                    // true) result is what gets logged and stored as MaskedPAN, while the
                    // unformatted number goes to the transaction and to vData.
                    LogUtil.i(getClass(), "磁条卡cardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2value, track2value.length), true));

                    outputMagCardInfo.setPAN(DoCardInfoHelper.GetCardNumber(track2value, track2value.length));
                    LogUtil.i(getClass(), "磁条卡maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2value, track2value.length), true));
                    outputMagCardInfo.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2value, track2value.length), true));
                    mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(track2value, track2value.length));

                    outputMagCardInfo.setHasTracks(hastracks);
                    outputMagCardInfo.setTracks(tracks);

                    PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);

                    // vData receives the card number and is passed to ServiceManager.verifyData
                    // before onFindingCard is queued.
                    GlobalTransData.getInstance().vData.cardNo = outputMagCardInfo.getPAN();
                    ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, CardType.MAG_CARD, outputMagCardInfo.getIntent());


                }
                break;
                default:
                    break;
            }
            LogUtil.i(getClass(), "unregisterListener");

        }

        @Override
        public void onInfo(PosEmvCoreManager emvCoreManager, int type, int code) {
            LogUtil.i(getClass(), "onInfo");
        }

        @Override
        public void onError(final PosEmvCoreManager emvCoreManager, final int code, final int type) {

            LogUtil.e(getClass(), "onError = " + code);

            Intent intent = new Intent();

            // Every code unregisters the listener, resets CardType to unknown and sends onError
            // with state PBOC. Code 1 reports -8, and every other code reports 170.
            switch (code) {
                case 1: {


                    PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                    mApp.CardType = CardType.CARD_TYPE_UNKNOWN;


                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", -8);

                    LogUtil.e(getClass(), "PosEmvErrCode.EXCEPTION_ERR");



                    PbocCallbackHandler.getInstence().notifyResult(
                            PbocCallbackHandler.onError
                            , intent);

                }
                break;
                case 2: {

                    PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                    mApp.CardType = CardType.CARD_TYPE_UNKNOWN;


                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", 170);

                    LogUtil.e(getClass(), "PosEmvErrCode.EXCEPTION_ERR");

                    PbocCallbackHandler.getInstence().notifyResult(
                            PbocCallbackHandler.onError
                            , intent);

                }
                break;
                default: {

                    PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                    mApp.CardType = CardType.CARD_TYPE_UNKNOWN;


                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", 170);

                    LogUtil.e(getClass(), "PosEmvErrCode.EXCEPTION_ERR");

                    PbocCallbackHandler.getInstence().notifyResult(
                            PbocCallbackHandler.onError
                            , intent);

                }

                break;
            }


            LogUtil.i(getClass(), "unregisterListener");
        }
    };

    /*SendMagCardInitCmd函数说明
     * 执行交易时，通知底层进行执行EMV设备初始化命令，使进入寻卡状态
     * 寻卡设备由当前交易的卡设备配置决定，超时时间取 SearchCardTimeout（秒）
     * 返回 EmvDevDetect 的结果，非0时取消事件监听
     */
    public int SendMagCardInitCmd() {


        LogUtil.i(getClass(), "SendMagCardInitCmd>>>");

        //Note 本次寻卡前，需对设备进行释放。
        releaseDev();

        // releaseDev has just left mPosEmv null in every case, so this always fetches the default
        // manager afresh.
        if (mPosEmv == null) {
            mPosEmv = PosEmvCoreManager.getDefault();
        }

        LogUtil.i(getClass(), "registerListener");

        // The listener is registered before detection starts. It is removed again by the listener
        // on a handled event, or below when detection fails to start.
        PosEmvCoreManager.getDefault().registerListener(mEmvEventListener);

        // devmode is a bit mask with 1 for IC, 2 for magnetic and 4 for contactless. For example,
        // magnetic plus IC gives 2|1 = 3.
        int devmode = 0;
        LogUtil.i(getClass(), "进入设备检测----寻卡");
        // 磁条卡
        if (mApp.mCurrTran.getCardDevice().isMagCardUsed()) {
            LogUtil.i(getClass(), "isMagCardUsed");
            devmode |= 2;
            LogUtil.i(getClass(), "DevMode = " + devmode);

        }
        // IC卡
        if (mApp.mCurrTran.getCardDevice().isICCardUsed()) {
            LogUtil.i(getClass(), "isICCardUsed");
            devmode |= 1;
            LogUtil.i(getClass(), "DevMode = " + devmode);
        }

        // 非接卡
        if (mApp.mCurrTran.getCardDevice().isRFCardUsed()) {
            LogUtil.i(getClass(), "isRFCardUsed");
            devmode |= 4;
            LogUtil.i(getClass(), "DevMode = " + devmode);
        }

        LogUtil.i(getClass(), "DevMode = " + devmode);

        // A transaction with no device enabled searches with all three bits set, which is 7.
        if (devmode == 0) {
            // 设置了0自动检测全部开启的设备
            devmode = 7;
        }
        /**
         * 不在以下交易类型中时，关闭非接检测
         */
        if (GlobalTransData.getInstance().mCurrTran.getType() != TransactionType.FUN_SALE
                && GlobalTransData.getInstance().mCurrTran.getType() != TransactionType.FUN_SALEVOID
                && GlobalTransData.getInstance().mCurrTran.getType() != TransactionType.FUN_REFUND
                && GlobalTransData.getInstance().mCurrTran.getType() != TransactionType.FUN_UPCASH_SALE_CL
                && GlobalTransData.getInstance().mCurrTran.getType() != TransactionType.FUN_UPCASH_QUERY_BALANCE
                && GlobalTransData.getInstance().mCurrTran.getType() != TransactionType.FUN_UPCASH_QUERY_DETAIL
                && GlobalTransData.getInstance().mCurrTran.getType() != TransactionType.FUN_UPCASH_OFFLINE_REFUND
        ) {
            // For types outside this list, clearing bit 4 leaves only contact and magnetic search;
            // for example, 7 becomes 3.
            devmode &= ~4;
        }


        // The environment is initialised before the terminal attributes are read and changed, and
        // before detection starts.
        mPosEmv.EmvEnvInit();

        /**
         * 不支持电子现金时，修改终端交易属性的前两个字节
         */
        if (!mApp.mCurrTran.isbSupportEc()) {
            // Only the first two bytes of the terminal transaction attributes are replaced with
            // fixed values; the remaining bytes are written back as read.
            byte[] attr = mPosEmv.QPbocGetTerminalTransAttr();
            attr[0] = (byte) 0x36;
            attr[1] = (byte) 0x80;
            mPosEmv.QPbocSetTerminalTransAttr(attr);
        }

        LogUtil.i(getClass(), "EmvGetTermInfo = " + mPosEmv.EmvGetTermInfo().toString());
        LogUtil.i(getClass(), "QPbocGetTerminalTransAttr = " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr()
                , mPosEmv.QPbocGetTerminalTransAttr().length));

        // SearchCardTimeout is in seconds, so a value of 60 becomes 60000 for EmvDevDetect.
        int timeout = GlobalTransData.getInstance().SearchCardTimeout * 1000;


        // 设备检测
        int ret = mPosEmv.EmvDevDetect(devmode, timeout);
        LogUtil.i(getClass(), "EmvDevDetect() >>>> ret :" + ret);
        // 操作失败, 不回调
        if (ret != 0) {
            PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
        }
        // The caller receives ret unchanged. On 0, the outcome arrives later through
        // mEmvEventListener.
        return ret;
    }

    //设备释放
    public void releaseDev() {
        // A second call finds mPosEmv null and does nothing.
        if (mPosEmv != null) {
            mPosEmv.EmvDevRelease();
            mPosEmv = null;
        }
    }

    /**
     * Chooses one of two contactless paths by transaction type. The listed void and refund types
     * take the simple flow and report their result here. Every other type runs preprocessing with
     * the amount and then the full flow, which reports through QPbocActivity.
     */
    public static void dealWithPiccEvent() {
        LogUtil.i(comService.class, "dealWithPiccEvent");

        /******************************************简易流程********************************************/
        if ((mApp.mCurrTran.getType() == TransactionType.FUN_SALEVOID)
                || (mApp.mCurrTran.getType() == TransactionType.FUN_REFUND)
                || (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_OFFLINE_REFUND)
                || (mApp.mCurrTran.getType() == TransactionType.FUN_STAGE_REFUND)) {
            LogUtil.i(comService.class, "走简易流程");
            int ret = qpboc.DoQPbocSimpleFlow();

            // A result of 0 sends onConfirmCardInfo with the card data the simple flow read. Any
            // other result goes out as onError with code 143 and the raw result in err_code.
            if (ret == 0) {
                OutputCardInfoData outputCardInfoData = QPbocActivity.outputCardInfoData;
                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCardInfo, outputCardInfoData.getIntent());
            } else { //卡片初始化失败时
                Intent intent = new Intent();
                intent.putExtra("state", "activate_rf_card");
                intent.putExtra("code", 143);
                intent.putExtra("err_code", ret);
                PbocCallbackHandler.getInstence().notifyResult(
                        PbocCallbackHandler.onError
                        , intent);
            }

        } else {
            LogUtil.i(comService.class, "不走简易流程");
            // A missing amount is replaced with "0" so that DoPreProc always receives a non-null
            // string.
            if (mApp.mCurrTran.getAmt() == null) {
                mApp.mCurrTran.setAmt("0");
            }

            qpboc.DoPreProc(mApp.mCurrTran.getAmt());    // 设置金额，预处理
            qpboc.DoQPbocFlowWithoutHandler();
        }
    }
}
