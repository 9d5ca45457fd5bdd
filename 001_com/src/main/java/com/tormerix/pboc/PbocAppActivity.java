/*
 * Runs a contact chip card through an EMV transaction on the PosEmvCoreManager kernel as a chain
 * of steps. A Handler on the main looper runs one step per message ID, and each step either posts
 * the next ID or raises a PbocCallbackHandler callback and waits. ProcIcc sets the terminal info
 * and parameters and builds the candidate application list. The message steps then select the
 * application, read records, authenticate the card, walk the CVM list and run risk management,
 * ending offline or handing field 55 out for online authorisation. State is shared through static
 * singletons: the kernel in mPosEmv and the transaction in GlobalTransData's mCurrTran, whose
 * IcResult text decides in the final step whether the result counts as approved. getHandler,
 * setIUserSel and setRespData expose the handler and the inputs that the selection step and the
 * online-response step read.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tormerix.define.ConstParam;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputECBalance;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.PBOCTransactionResult;
import com.tormerix.define.TransactionType;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.RWIniFile;
import com.tormerix.utils.StringUtil;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Instances come from getInstance, which keeps one in the static instance field. Per-transaction
 * EMV state such as the CVM cursor, the application names and the online result lives in instance
 * fields. The kernel handle and the transaction holder are static and shared by all callers.
 */
public class PbocAppActivity{
    private static String TAG = "PbocAppActivity";
    private static String TESTTAG = "AIDLPBOC";
    /**
     * Shared kernel handle used by every step. It is set by getInstance or setEmvInstance.
     * getInstance calls EmvEnvInit only when it creates the handle itself.
     */
    public static PosEmvCoreManager mPosEmv = null;
    public static String TransCash;
    public static String BackCash;

    /**
     * Index into the application list that message 2 passes to the kernel's selection call.
     * setIUserSel stores it, turning negative values into 0.
     */
    private int iUseSel;
    /**
     * Display names of the candidate applications, filled by doAppSel. A null slot marks the end
     * of the filled prefix that getAppList and getAppList2 return.
     */
    private String appNames[] = new String[32];

    public static int transtypeselect;

    /**
     * Cursor into pCvmType. It is reset to 0 after processing restrictions in message 5, and each
     * message 6 post-increments it, so each pass reads the next CVM entry.
     */
    private int NowType = 0;
    /**
     * CVM codes the kernel writes through EmvGetCvmList. A 0 entry ends the walk in message 6. A
     * walk that reads past the 32nd entry throws, and the handler reports that as error 65297.
     */
    private byte pCvmType[] = new byte[32];

    byte[] Info1 = new byte[512];
    byte[] Info2 = new byte[512];
    byte[] Info3 = new byte[512];

    byte[] pmagbuf = new byte[100];

    /**
     * Cleared for each new CVM entry in message 6. Message 7 sets it on the first PIN request of
     * that entry, which is why only later requests get retry text.
     */
    private int TryFlag = 0;

    /**
     * Online outcome passed to EmvOnlineTrans. It is 0 when the host response code is one of the
     * mapped accepted codes and 3 otherwise. A value of 3 also makes the final IcResultRsp -99,
     * whatever the kernel returned.
     */
    private int onlineResult = 0;

    private int iLogIndex = 0;

    /**
     * Fetched from the kernel once, in ProcIcc, and then reused across transactions. Message 3
     * edits bTermEcSpt on this same object and writes it back, so ProcIcc must have run first or
     * message 3 throws.
     */
    PosTermInfo termInfo = null;

    private static PbocAppActivity instance = null;

    /**
     * Public marker. Message 7 sets it to 7, and message 12 sets it to 9000 when EmvTransProc
     * returns 6, where the flow stops without posting another message.
     */
    public int pintype = 0;

    /**
     * Set to 1 only for FUN_UPCASH_QUERY_DETAIL. It is passed to EmvCreateAppList, and it makes
     * every selection call use EmvSelectAppForLog instead of EmvSelectApp.
     */
    private int readlog = 0;

    /**
     * Global transaction holder. mCurrTran carries the amount, type, flags and results from step
     * to step, and mSendField and mRecvField hold message fields such as 55 and 11.
     */
    private static GlobalTransData mApp = null;

    /**
     * Host response set by setRespData. Message 9000 and doAfterOnlineProcess both wrap it in
     * InputPBOCOnlineData, so it must be set before either of them runs.
     */
    private Intent respData = null;

    /**
     * Lazily creates the transaction holder, then this singleton, then the kernel, and initialises
     * the kernel only when it is created here. Building the instance also builds the handler
     * field, whose initializer reads GlobalTransData's mContext. That context must therefore be
     * set before the first call, or the Handler constructor fails.
     */
    public static PbocAppActivity getInstance() {
        if (mApp == null) {
            LogUtil.i(PbocAppActivity.class,"获取posapplication");
            mApp = GlobalTransData.getInstance();
        }
        if (instance == null) {
            LogUtil.i(PbocAppActivity.class,"实例化PbocAppActivity");
            instance = new PbocAppActivity();
        }
        if (mPosEmv == null) {
            LogUtil.i(PbocAppActivity.class,"初始化emv内核");
            mPosEmv = PosEmvCoreManager.getDefault();
            mPosEmv.EmvEnvInit();
        }

        return instance;
    }

    /**
     * Adopts the given manager only when no kernel is held yet; an existing non-null mPosEmv is
     * kept even if a different manager is passed. A null argument ends with the default kernel,
     * freshly initialised, replacing whatever was held.
     */
    public void setEmvInstance(PosEmvCoreManager posmanager) {
        if (mPosEmv == null) {
            mPosEmv = posmanager;
        }
        if (posmanager == null) {
            mPosEmv = PosEmvCoreManager.getDefault();
            mPosEmv.EmvEnvInit();
        }
    }


    public void setRespData(Intent data) {
        respData = data;
    }

    /**
     * Clamps negative indexes to 0, so -1 selects the first application. No upper bound is checked
     * here.
     */
    public void setIUserSel(int iusesel) {
        if (iusesel >= 0)
            this.iUseSel = iusesel;
        else
            this.iUseSel = 0;
    }

    /**
     * First step of a chip transaction, called from message 1. It configures the kernel for the
     * current transaction type and amount, then builds the candidate application list. It posts
     * 102 to start selection, 9998 for a magnetic-stripe fallback, or 9999 to end with an error
     * text.
     */
    public void ProcIcc() {
        int iret;

        mPosEmv.EmvSetTransChannel(1);

        // The terminal info is loaded only on the first transaction. Later transactions reuse the
        // same object and overwrite the fields set below, so any field not set here keeps its
        // earlier value.
        if (termInfo == null)
            termInfo = mPosEmv.EmvGetTermInfo();

        // A transaction that supports electronic cash is not forced online and any other is. The
        // flag is stored on mCurrTran first and then copied into bForcedOnline as 1 or 0.
        if (mApp.mCurrTran.isbSupportEc()) {
            LogUtil.i(getClass(),"设置不强制联机");
            mApp.mCurrTran.setbForceOnline(false);
        } else {
            LogUtil.i(getClass(),"设置强制联机");
            mApp.mCurrTran.setbForceOnline(true);
        }

        if (mApp.mCurrTran.isbForceOnline())
            termInfo.bForcedOnline = 1;
        else
            termInfo.bForcedOnline = 0;

        termInfo.bTermEcSpt = 1;
        termInfo.bSurportPSESel = 1;
        termInfo.bBypassPIN = 1;
        // bTransType gets a default first, the two load flags may replace it, and the switch on
        // the transaction type runs last. A type matched in the switch therefore wins over both
        // load flags, and an unmatched type keeps the earlier value.
        termInfo.bTransType = 2;

        if (GlobalTransData.getInstance().ifEMV_LOAD_SPEC)
            termInfo.bTransType = -109;
        else if (GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC)
            termInfo.bTransType = -108;

        termInfo.bHolderConfirm = 1;

        switch (mApp.mCurrTran.getType()) {
            case TransactionType.FUN_PREAUTH:
                termInfo.bTransType = -110;
                break;
            case TransactionType.FUN_QUERYBALANCE:
                termInfo.bTransType = 0x10;
                break;
            case TransactionType.FUN_EC_TRANSFER_CASH:
            case TransactionType.FUN_EC_TRANSDER_CASH_VOID:
                termInfo.bTransType = -111;
                break;
            case TransactionType.FUN_EC_TRANSFER_FROM:
                termInfo.bTransType = -109;
                break;
            case TransactionType.FUN_EC_TRANSFER_NOFROM:
                termInfo.bTransType = -108;
                break;
            default:
                break;
        }

        LogUtil.i(getClass(),"设置到EMV内核的termInfo1:" + termInfo.toString());
        mPosEmv.EmvSetTermInfo(termInfo);
        LogUtil.i(getClass(),"终端参数1:" + mPosEmv.EmvGetTermInfo().toString());

        // The kernel parameters are read, patched in place and written back by EmvSetTermPara. The
        // write happens inside the try block, so an encoding failure leaves the kernel with its
        // previous parameters.
        PosEmvParam param = mPosEmv.EmvGetTermPara();
        param.ExCapability[3] |= 0x40;
        param.Capability[1] = (byte) 0xE9;
        param.Capability[1] |= (byte) 0x20;

        //合作商户名
        String merchantName = mApp.mTerm.getMerchantName();
        byte[] merchantNameBytes = null;
        try {
            // The merchant name is encoded as GB2312. MerchName is space-filled first, so a
            // shorter name ends in space padding. The encoded name must fit in MerchName: a longer
            // one makes arraycopy throw IndexOutOfBoundsException, which this catch does not
            // handle.
            merchantNameBytes = merchantName.getBytes("gb2312");

            byte[] space = " ".getBytes("gb2312");
            Arrays.fill(param.MerchName, space[0]);

            System.arraycopy(merchantNameBytes, 0, param.MerchName, 0, merchantNameBytes.length);
            mPosEmv.EmvSetTermPara(param);
            LogUtil.i(getClass(),"emv内核参数:" + mPosEmv.EmvGetTermPara().toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LogUtil.i(getClass()," >>11mApp.mCurrTran.isCashCollection() : " + mApp.mCurrTran.isCashCollection());
        // Cash-collection transactions use the fixed return amount from ConstParam. Message 1
        // applies the same override just before calling here, so both see the same amount.
        if (mApp.mCurrTran.isCashCollection()) {
            LogUtil.i(getClass(),"金额的为 ：" + ConstParam.CashCollectionReturnAmt);
            mApp.mCurrTran.setAmt(ConstParam.CashCollectionReturnAmt);
        }
        LogUtil.i(getClass()," 111 交易金额  mApp.mCurrTran.getAmt()  : " + mApp.mCurrTran.getAmt());
        // The amount string is reformatted with AppUtil.transAmtFormat2 for the kernel. Message 3
        // uses the same formatting when it hands the amount over with EmvInputAmt.
        String amtAfterProc = AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt());

        LogUtil.i(getClass(),"amtAfterProc : " + amtAfterProc);

        // The pre-processing return code is only recorded. The flow goes on to build the
        // application list whatever it is.
        int preProcRet = mPosEmv.EmvPreProc(amtAfterProc);
        LogUtil.i(getClass(),"iiret  :" + preProcRet);


        // Each kernel return code is pushed to the Pboc service as its last error code. If the
        // service cannot be reached, the exception is only printed and the EMV flow continues.
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(preProcRet);
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        // readlog is recomputed on every transaction, so a previous detail query does not leave
        // log mode on.
        readlog = 0;
        if (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_DETAIL) {
            readlog = 1;
            iLogIndex = 0;
        }

        LogUtil.i(getClass(),"readlog = " + readlog);

        LogUtil.i(getClass(),"EmvGetAppListNum() = " + mPosEmv.EmvGetAppListNum());
        // The list is built in log mode for detail queries. A negative result means no usable
        // list. The current count is logged first, only for diagnosis.
        iret = mPosEmv.EmvCreateAppList(readlog);
        LogUtil.i(getClass(),"mPosEmv.EmvCreateAppList() >>>> ret :" + iret);
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Codes -1, -2, -4 and -6 send the card to magnetic-stripe fallback: the fallback flag is
        // set and message 9998 reports error 65281. Any other negative code stores ProcErr's text
        // and the code, and ends through 9999.
        if (iret < 0) {
            if (iret == -1 || iret == -2 || iret == -6 || iret == -4) {
                LogUtil.e(getClass(),"pls use the magcard");

                mApp.mCurrTran.setFallBack(true);

                // The text is stored even for fallback. For example, -6 gives ProcErr's "no
                // application found, please use the magnetic stripe card" message.
                mApp.mCurrTran.setIcResult(ProcErr(iret));

                handler.sendEmptyMessage(9998);

                return;
            } else {
                //读卡失败
                mApp.mCurrTran.setIcResult(ProcErr(iret));
                mApp.mCurrTran.setIcResultRsp(iret);

                handler.sendEmptyMessage(9999);

                return;
            }
        }

        // Set on each successful run before 102 is posted, so doAppSel's automatic selection of a
        // lone application is tried on its first pass.
        firstSel = true;
        handler.sendEmptyMessage(102);

        return;
    }

    /**
     * Cleared by message 2 after a failed selection. doAppSel then offers the list even when only
     * one application exists.
     */
    private boolean firstSel = false;


    /**
     * Runs as message 102. With no applications it reports error 771. With exactly one on the
     * first pass it selects it directly and posts 100. Otherwise it fills appNames and passes the
     * list out through onSelectApplication. Any exception inside is reported as error 65297.
     */
    public void doAppSel() {
        String str;
        int i;
        int iret = -3;
        byte[] appName = new byte[100];
        String currencysymbol;
        try {


            int appnum = mPosEmv.EmvGetAppListNum();
            LogUtil.i(getClass(),"appnum = " + appnum);
            int flag = 0;
            int tempIndex = 0;

            if (appnum == 0) {   // 应用列表不存在
                LogUtil.e(getClass(),"no app in Applist");

                mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("应用列表不存在", "The application list does not exist"));
                Intent data = new Intent();
                data.putExtra("state", "PBOC");
                data.putExtra("code", 771);
                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data, null);

                return;
            }
            else if ((appnum == 1) && (firstSel)) {
                // Log mode selects through EmvSelectAppForLog, which is the same choice message 2
                // makes for the index the user picked.
                if (readlog == 0)
                    iret = mPosEmv.EmvSelectApp(0, 0);
                else
                    iret = mPosEmv.EmvSelectAppForLog(0, 1, 0);

                try {
                    ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // A -4 and any other non-zero return from the automatic selection are reported the
                // same way, as error 771, and no further message is posted.
                if (iret == -4) {
                    Intent data = new Intent();
                    data.putExtra("state", "PBOC");
                    data.putExtra("code", 771);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data, null);

                    return;
                }

                if (iret != 0) {
                    Intent data = new Intent();
                    data.putExtra("state", "PBOC");
                    data.putExtra("code", 771);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data, null);

                    return;
                }

                handler.sendEmptyMessage(100);

                return;
            }

            PosEmvAppList list[] = mPosEmv.EmvGetReadyAppList();
            int count = 0;
            int outdexcount = 0;
            if (list != null) {
                LogUtil.i(getClass(),"EMV_APPLIST-------1");
                String temp = "A000000333";
                for (int appIndex = 0; appIndex < list.length; appIndex++) {
                    String aid = BCDHelper.bcdToString(list[appIndex].AID, 0, 5);
                    if (temp.equals(aid)) {
                        LogUtil.i(getClass(),"EMV_APPLIST(i = " + appIndex + ")" );
                        count++;
                        tempIndex = appIndex;
                    }
                }

            }

            // All 32 slots are cleared first because getAppList stops at the first null. Without
            // this, names left from an earlier, longer list would follow the new ones.
            for (int slot = 0; slot < 32; slot++) {
                appNames[slot] = null;
            }
            // appNames holds 32 names. More than 32 applications throws inside the try and is
            // reported as code 65297.
            for (i = 0; i < appnum; i++) {
                Arrays.fill(appName, (byte) 0);
                currencysymbol = null;
                str = mPosEmv.EmvGetAppName(i);
                LogUtil.i(getClass(),"EmvGetAppName(i = " + i + ")" + " name:" + str);

                // A missing name gets a localized placeholder ending in its index, so index 2
                // becomes "Default Settings: application2" in English. This keeps nulls out of the
                // prefix, which would otherwise cut the list short.
                if (str == null) {
                    appNames[i] = LanguageUtils.getInstanse().getLanguageString("默认设置:应用", "Default Settings: application") + Integer.toString(i);
                } else {
                    appNames[i] = str;
                }
            }

            // With at most 32 applications, getAppList2 returns exactly appnum names here, because
            // each of the first appnum slots was filled and the rest are null.
            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onSelectApplication, getAppList2());
            return;

        } catch (Exception e) {
            LogUtil.e(getClass(),"PBOC流程出错" + e.getMessage());
            Intent data = new Intent();
            data.putExtra("state", "PBOC");
            data.putExtra("code", 65297);

            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);

            return;
        }
    }

    /**
     * Returns the filled prefix of appNames, up to the first null slot.
     */
    public String[] getAppList() {
        int i = 0;
        for (i = 0; i < appNames.length; i++) {
            if (appNames[i] == null)
                break;
        }
        // For example, slots {"A","B",null,...} stop the scan at 2 and give a two-element copy. A
        // completely full array gives all 32 names.
        String tmp[] = new String[i];
        for (i = 0; i < tmp.length; i++) {
            tmp[i] = appNames[i];
        }
        return tmp;
    }

    /**
     * Applies the same first-null prefix rule as getAppList, returned as a new ArrayList in slot
     * order for the selection callback.
     */
    public List<String> getAppList2() {
        int i = 0;
        LogUtil.i(getClass(),"准备传递Applist---21");
        List<String> tmp = new ArrayList<String>();
        for (i = 0; i < appNames.length; i++) {
            if (appNames[i] == null)
                break;
        }
        LogUtil.i(getClass(),"准备传递Applist---22  i = " + i);

        int count = i;
        for (i = 0; i < count; i++) {
            LogUtil.i(getClass(),"provinces[i] = " + appNames[i]);

            tmp.add(appNames[i]);
        }
        LogUtil.i(getClass(),"准备传递Applist---23");
        return tmp;
    }

    /**
     * Reads card log entries 1 through 10 in order and stops at the first null, so at most ten
     * entries come back. The detail info on mCurrTran is set to null before reading and to the
     * finished list afterwards.
     */
    private List<String> getLastTenDetailInquiryInfo() {
        LogUtil.i(getClass(),"getLastTenDetailInquiryInfo() >>>>>");
        String log = null;
        mApp.mCurrTran.setDetailInquiryInfo(null);
        List<String> getLogList = new ArrayList<String>();

        for (int i = 1; i < 11; i++) {
            try {
                log = mPosEmv.EmvReadCardLog(i);
            } catch (Exception e) {
                LogUtil.i(getClass(),"读取日志出现异常 = " + e.getMessage());
            }

            System.out.println("%%%5pboc读取数据:" + log);
            if (log == null) {
                LogUtil.i(getClass(),"log is null ....");
                break;
            }
            getLogList.add(log);
        }

        mApp.mCurrTran.setDetailInquiryInfo(getLogList);

        LogUtil.i(getClass(),"end getLastTenDetailInquiryInfo()");

        return getLogList;
    }

    /**
     * Maps a kernel return code to localized text for IcResult. Codes 0 and 5 give the approval
     * text. Message 9999 and retResults treat a result as approved only when IcResult equals that
     * same text, so any new approving code must map to it. Unlisted codes get the generic
     * "terminated" text.
     */
    public String ProcErr(int iret) {
        String msg = null;
        LogUtil.e(getClass(),"in ProcErr,ret=" + iret);
        switch (iret) {
            case 0:
            case 5:
                msg = LanguageUtils.getInstanse().getLanguageString("批准", "approval");
                break;
            case -2:
                msg = LanguageUtils.getInstanse().getLanguageString("IC 卡命令错误,交易终止", "IC card command error, transaction terminated");
                break;
            case -3:
                msg = LanguageUtils.getInstanse().getLanguageString("IC 卡已被锁,交易终止", "The IC card has been locked and the transaction terminated");
                break;
            case -4:
            case -9:
            case -29:
                LogUtil.i(getClass()," %%%% 发生错误，交易终止");
                msg = LanguageUtils.getInstanse().getLanguageString("发生错误,交易终止", "An error occurred and the transaction terminated");
                break;
            case -5://应用被锁定
                msg = LanguageUtils.getInstanse().getLanguageString("应用被锁定", "Application locked");
                break;
            case -6://No app,请使用磁条卡进行操作
                msg = LanguageUtils.getInstanse().getLanguageString("没有找到应用,请使用磁条卡进行操作", "No application is found, please use the magnetic stripe card for operation");
                break;
            case -7:
                msg = LanguageUtils.getInstanse().getLanguageString("交易被取消,交易终止", "The transaction was cancelled and the transaction terminated");
                break;
            case -8:
                msg = LanguageUtils.getInstanse().getLanguageString("超时,交易终止", "Timeout, trade terminates");
                break;
            case -10:
                msg = LanguageUtils.getInstanse().getLanguageString("交易不被接受", "Trading is not acceptable");
                break;
            case -11:
                msg = LanguageUtils.getInstanse().getLanguageString("交易拒绝", "Trading is not acceptable");
                break;
            case -1: //请使用磁条卡进行操作
                msg = LanguageUtils.getInstanse().getLanguageString("读卡错误,请使用磁条卡进行操作", "Read card error, please use the magnetic stripe card to operate");
                break;
            case -19: //无交易日志
                msg = LanguageUtils.getInstanse().getLanguageString("无交易日志", "No transaction log");
                break;
            case -20: //记录文件不存在
                msg = LanguageUtils.getInstanse().getLanguageString("记录文件不存在", "The record file does not exist");
                break;
            case -70004:  //该卡被列入黑名单
                msg = LanguageUtils.getInstanse().getLanguageString("该卡被列入黑名单", "The card was blacklisted");
                break;
            case -70022: //余额不足
                msg = LanguageUtils.getInstanse().getLanguageString("余额不足，交易失败", "The balance was insufficient and the transaction failed");
                break;
            default:
                msg = LanguageUtils.getInstanse().getLanguageString("交易终止", "Trading terminates");
                break;
        }

        return msg;
    }

    /**
     * Each message ID is one step of the flow, and all steps run on the main looper, so steps
     * never overlap. A step ends by posting the next ID or by raising a callback and waiting. The
     * whole dispatch sits in one try block, so an unchecked exception from any step, such as a
     * missing tag buffer or a bad number string, becomes error 65297.
     */
    private Handler handler = new Handler(GlobalTransData.getInstance().mContext.getMainLooper()) {
        private Intent intent;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.i(getClass(), "msg.what = " + msg.what);
            try {
                // Message 1 starts a transaction: it reapplies the cash-collection amount, runs
                // ProcIcc, and marks the card as used even when ProcIcc has posted an error.
                if (msg.what == 1) {
                    LogUtil.e(getClass(), "Begin Icc");
                    LogUtil.i(getClass(), " >>22mApp.mCurrTran.isCashCollection() : " + mApp.mCurrTran.isCashCollection());
                    if (mApp.mCurrTran.isCashCollection()) {
                        LogUtil.i(getClass(), "金额的为：" + ConstParam.CashCollectionReturnAmt);
                        mApp.mCurrTran.setAmt(ConstParam.CashCollectionReturnAmt);
                    }
                    LogUtil.i(getClass(), " >>22mApp.mCurrTran.setAmt: " + mApp.mCurrTran.getAmt());
                    ProcIcc();
                    mApp.mCurrTran.setbHasUseCard(true);
                    return;
                }
                if (msg.what == 102) {
                    doAppSel();
                    return;
                }
                // Message 2 selects the application at iUseSel, in log mode when readlog is 1. If
                // the kernel throws, the flow ends through 9999 with IcResultRsp -5.
                if (msg.what == 2) {
                    LogUtil.i(getClass(), "选择的应用为 = " + iUseSel);
                    int iret;
                    try {
                        if (readlog == 0)
                            iret = mPosEmv.EmvSelectApp(iUseSel, 0);
                        else
                            iret = mPosEmv.EmvSelectAppForLog(iUseSel, 1, 0);
                    } catch (Exception e) {
                        mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("IC卡交互异常", "IC card interaction exception"));
                        mApp.mCurrTran.setIcResultRsp(-5);
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A non-zero selection result clears firstSel and runs 102 again, so the list
                    // is rebuilt and offered to the user instead of being auto-selected.
                    if (iret != 0) {
                        firstSel = false;
                        handler.sendEmptyMessage(102);
                        return;
                    }
                    handler.sendEmptyMessage(100);
                    return;
                }
                // Message 100 routes after selection: detail queries go to the log reader (3000),
                // balance queries go to the electronic-cash balance (2000), and a positive amount
                // continues to 3. Otherwise the caller is asked for an amount through
                // onRequestAmount. A non-numeric amount makes parseLong throw, which ends as error
                // 65297.
                if (msg.what == 100) {
                    LogUtil.e(getClass(), "mApp.mCurrTran.isbNeedAmt(): " + mApp.mCurrTran.isbNeedAmt());
                    if (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_DETAIL) {
                        handler.sendEmptyMessage(3000);
                        return;
                    }
                    if (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_BALANCE) {
                        handler.sendEmptyMessage(2000);
                        return;
                    }
                    if (mApp.mCurrTran.getAmt() != null && Long.parseLong(mApp.mCurrTran.getAmt()) > 0L) {
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestAmount);
                    return;
                }
                // Message 3 completes terminal setup for the selected application and starts
                // processing. aid is read only when the transaction does not support electronic
                // cash. Otherwise it stays empty, and the application check and the scheme-code
                // mapping below match nothing.
                if (msg.what == 3) {
                    String aid = "";
                    termInfo.bTermEcSpt = 0;
                    if (mApp.mCurrTran.isbSupportEc()) {
                        LogUtil.i(getClass(), "设置支持电子现金为1");
                        termInfo.bTermEcSpt = 1;
                    } else {
                        // An application whose AID starts with A000000333010106 switches
                        // electronic-cash support on even though the transaction did not request
                        // it.
                        byte[] aidData = mPosEmv.EmvGetTlvData(0x4F);
                        if (aidData != null) {
                            aid = BCDHelper.bcdToString(aidData, 0, aidData.length);
                            if (aid.startsWith("A000000333010106")) {
                                LogUtil.e(getClass(), "Only Ec Business");
                                termInfo.bTermEcSpt = 1;
                            }
                        }
                    }
                    LogUtil.i(getClass(), "设置到EMV内核的termInfo2:" + termInfo.toString());
                    mPosEmv.EmvSetTermInfo(termInfo);
                    LogUtil.i(getClass(), "终端参数2:" + mPosEmv.EmvGetTermInfo().toString());
                    // That exact AID is refused with IcResultRsp -5 unless the transaction is one
                    // of the three listed sale types or a transfer.
                    if ("A000000333010106".equals(aid) && mApp.mCurrTran.getType() != TransactionType.FUN_SALE
                            && mApp.mCurrTran.getType() != TransactionType.FUN_UPCASH_SALE
                            && mApp.mCurrTran.getType() != TransactionType.FUN_UPCASH_SALE_CL
                            && !mApp.mCurrTran.isbTransfer()) {
                        mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("不支持该应用", "The application is not supported"));
                        mApp.mCurrTran.setIcResultRsp(-5);
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    // The five prefixes are distinct ten-digit strings, so at most one scheme code
                    // is set. An AID matching none of them leaves the credit code as it was.
                    if (aid.startsWith("A000000003")) {
                        mApp.mCurrTran.setCreditCode("VIS");
                    }
                    if (aid.startsWith("A000000004")) {
                        mApp.mCurrTran.setCreditCode("MCC");
                    }
                    if (aid.startsWith("A000000005")) {
                        mApp.mCurrTran.setCreditCode("MAE");
                    }
                    if (aid.startsWith("A000000065")) {
                        mApp.mCurrTran.setCreditCode("JCB");
                    }
                    if (aid.startsWith("A000000333")) {
                        mApp.mCurrTran.setCreditCode("CUP");
                    }
                    LogUtil.i(getClass(), "设置到EMV内核的金额为:" + AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()));
                    // The amount is handed to the kernel and then cleared on mCurrTran. Message
                    // 100 treats a null amount as missing.
                    mPosEmv.EmvInputAmt(AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()), "");
                    mApp.mCurrTran.setAmt(null);
                    LogUtil.i(getClass(), "终端参数3:" + mPosEmv.EmvGetTermInfo().toString());
                    // Any non-zero result from EmvGetProcOpt, -5 included, stores ProcErr's text
                    // and the code and ends through 9999. Zero continues to record reading (51).
                    int iret = mPosEmv.EmvGetProcOpt();
                    LogUtil.i(getClass(), "EmvGetProcOpt() >>>>   ret : " + iret);
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (iret != 0) {
                        if (iret == -5) {
                            mApp.mCurrTran.setIcResult(ProcErr(iret));
                            mApp.mCurrTran.setIcResultRsp(iret);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        mApp.mCurrTran.setIcResult(ProcErr(iret));
                        mApp.mCurrTran.setIcResultRsp(iret);
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    LogUtil.i(getClass(), "终端参数4:" + mPosEmv.EmvGetTermInfo().toString());
                    handler.sendEmptyMessage(51);
                    return;
                }
                // Message 51 reads the card records and copies the card data into mCurrTran, the
                // verification data and an OutputCardInfoData. It ends by raising
                // onConfirmCardInfo and posts no further message; card authentication is message
                // 5.
                if (msg.what == 51) {
                    LogUtil.e(getClass(), "goto PbocIccReadAppData ");
                    int iret = mPosEmv.EmvReadRecordData();
                    LogUtil.i(getClass(), " mPosEmv.EmvReadRecordData()  >>>> ret : " + iret);
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (iret < 0) {
                        LogUtil.e(getClass(), "readRecordAppData error:" + iret);
                        mApp.mCurrTran.setIcResult(ProcErr(iret));
                        mApp.mCurrTran.setIcResultRsp(iret);
                        Toast.makeText(GlobalTransData.getInstance().mContext, mApp.mCurrTran.getIcResult(), Toast.LENGTH_SHORT);
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    OutputCardInfoData cardInfo = new OutputCardInfoData(new Intent());
                    // The PAN arrives as hex digits with trailing F padding removed. It is stored
                    // plain on mCurrTran and in the verification data, and in both plain and
                    // masked form on the card info.
                    byte[] panData = mPosEmv.EmvGetTlvData(0x5A);
                    String pan = AppUtil.removeTailF(BCDHelper.bcdToString(panData, 0, panData.length));
                    mApp.mCurrTran.setCardNumber(pan);
                    cardInfo.setPAN(pan);
                    GlobalTransData.getInstance().vData.cardNo = pan;
                    cardInfo.setMaskedPAN(DoCardInfoHelper.formatCardNum(pan, true));
                    // Whether tag 9F74 is present decides electronic-cash handling. A plain sale
                    // becomes the electronic-cash sale type when the tag exists, and is switched
                    // back when it does not, so later steps and setF55_BILL see the corrected
                    // type.
                    if (mPosEmv.EmvGetTlvData(0x9F74) != null) {
                        LogUtil.i(getClass(), "有电子现金发卡行授权码");
                        mApp.mCurrTran.setbEcBusiness(true);
                        if (mApp.mCurrTran.getType() == TransactionType.FUN_SALE) {
                            mApp.mCurrTran.setType(TransactionType.FUN_UPCASH_SALE);
                        }
                    } else {
                        LogUtil.i(getClass(), "没有电子现金发卡行授权码");
                        mApp.mCurrTran.setbEcBusiness(false);
                        if (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_SALE) {
                            mApp.mCurrTran.setType(TransactionType.FUN_SALE);
                        }
                    }
                    // For electronic cash the kernel is told to check the exception file by
                    // setting bExceptionFile on a fresh copy of the terminal info. A non-zero
                    // check result ends the transaction with ProcErr's text.
                    if (mApp.mCurrTran.isbEcBusiness()) {
                        LogUtil.i(getClass(), "电子现金检查异常文件");
                        PosTermInfo info = mPosEmv.EmvGetTermInfo();
                        info.bExceptionFile = 1;
                        LogUtil.i(getClass(), "设置到EMV内核的termInfo3:" + info.toString());
                        mPosEmv.EmvSetTermInfo(info);
                        int checkRet = mPosEmv.EmvCheckException();
                        LogUtil.i(getClass(), "电子现金检查异常文件ret = " + checkRet);
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(checkRet);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (checkRet != 0) {
                            LogUtil.e(getClass(), "readRecordAppData error:" + checkRet);
                            mApp.mCurrTran.setIcResult(ProcErr(checkRet));
                            mApp.mCurrTran.setIcResultRsp(checkRet);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                    }
                    // The expiry is stored on mCurrTran as hex digits in card order. The card info
                    // gets the first two bytes swapped, so bytes 25 12 31 become "1225", and gets
                    // null when fewer than two bytes exist.
                    byte[] expDate = mPosEmv.EmvGetTlvData(0x5F24);
                    LogUtil.e(getClass(), " " + BCDHelper.bcdToString(expDate, 0, expDate.length));
                    mApp.mCurrTran.setCardExpDate(BCDHelper.bcdToString(expDate, 0, expDate.length));
                    if (expDate != null) {
                        if (expDate.length >= 2) {
                            // 有效期转换为月在前
                            byte[] expSwap = new byte[2];
                            expSwap[0] = expDate[1];
                            expSwap[1] = expDate[0];
                            cardInfo.setExpiredDate(BCDHelper.bcdToString(expSwap, 0, expSwap.length));
                        } else {
                            cardInfo.setExpiredDate(null);
                        }
                    } else {
                        cardInfo.setExpiredDate(null);
                    }
                    // The card sequence number is stored as hex digits, or as null on both targets
                    // when the tag is absent.
                    byte[] csn = mPosEmv.EmvGetTlvData(0x5F34);
                    if (csn != null) {
                        LogUtil.e(getClass(), "  " + BCDHelper.bcdToString(csn, 0, csn.length));
                        mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(csn, 0, csn.length));
                        cardInfo.setCardSN(BCDHelper.bcdToString(csn, 0, csn.length));
                    } else {
                        mApp.mCurrTran.setCardSeqNo(null);
                        cardInfo.setCardSN(null);
                    }
                    // mCurrTran keeps the full hex string of track 2 as ASCII bytes, F padding
                    // included. The card info gets it with the trailing F characters removed.
                    byte[] track2Data = mPosEmv.EmvGetTlvData(0x57);
                    String track2 = BCDHelper.bcdToString(track2Data, 0, track2Data.length);
                    mApp.mCurrTran.setTrack2(track2.getBytes());
                    // 去掉尾部填充的F
                    int length;
                    // The loop scans back from the end while the character is 'F'. For example,
                    // "123456D2512FF" stops at length 11 and becomes "123456D2512"; a string made
                    // only of F's becomes empty.
                    for (length = track2.length(); length > 0 && track2.charAt(length - 1) == 'F'; length--) {
                    }
                    String track = track2.substring(0, length);
                    LogUtil.e(getClass(), "磁道数据长度为:" + track.length());
                    cardInfo.setTrack(track);
                    cardInfo.setTrackHexString(track);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCardInfo, cardInfo.getIntent());
                    return;
                }
                // Message 5 runs card authentication and then processing restrictions.
                // Authentication must return exactly 0, while processing restrictions accepts any
                // non-negative value. Either failure stores ProcErr's text and the code and ends
                // through 9999.
                if (msg.what == 5) {
                    LogUtil.e(getClass(), "goto PbocIccCardAuth ");
                    int iret = mPosEmv.EmvCardAuth();
                    LogUtil.i(getClass(), " mPosEmv.EmvCardAuth()  >>>> ret : " + iret);
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (iret != 0) {
                        if (iret == -11) {
                            LogUtil.e(getClass(), "交易拒绝:" + ProcErr(iret));
                        }
                        mApp.mCurrTran.setIcResult(ProcErr(iret));
                        mApp.mCurrTran.setIcResultRsp(iret);
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    iret = mPosEmv.EmvProcRestric();
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (iret < 0) {
                        if (iret == -11) {
                            LogUtil.e(getClass(), "交易拒绝:" + ProcErr(iret));
                        }
                        mApp.mCurrTran.setIcResult(ProcErr(iret));
                        mApp.mCurrTran.setIcResultRsp(iret);
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    // The CVM walk restarts at entry 0 with the kernel's current list, and message
                    // 6 takes it from there.
                    NowType = 0;
                    mPosEmv.EmvGetCvmList(pCvmType);
                    handler.sendEmptyMessage(6);
                    return;
                }
                // Message 6 handles one CVM entry per pass. FUN_EC_TRANSFER_FROM skips the walk
                // entirely, before any entry is read.
                if (msg.what == 6) {
                    LogUtil.e(getClass(), "bigin to PbocHolderVerifyInitial");
                    LogUtil.e(getClass(), "NowType:" + NowType);
                    LogUtil.e(getClass(), "pCvmType[NowType]:" + pCvmType[NowType]);
                    // Type 288 skips cardholder verification entirely and goes on to risk
                    // management (message 12).
                    if (mApp.mCurrTran.getType() == TransactionType.FUN_EC_TRANSFER_FROM) {
                        handler.sendEmptyMessage(12);
                        return;
                    }
                    TryFlag = 0;
                    // The entry is read before NowType advances, so posting 6 again moves to the
                    // next entry. Case 0 ends the walk without posting anything.
                    switch (pCvmType[NowType++]) {
                        case 0:
                            return;
                        // Code 1 asks the caller for a PIN with the first callback argument false,
                        // and code 2 with true. Electronic-cash transfer cash and its void, and a
                        // no-from transfer on read count 1, instead report a result of 0 to the
                        // kernel and go straight to holder verification (11).
                        case 1:
                            if (mApp.mCurrTran.getType() == TransactionType.FUN_EC_TRANSFER_CASH) {
                                mPosEmv.EmvSetPlainVerifyResult(0);
                                handler.sendEmptyMessage(11);
                                return;
                            }
                            if (mApp.mCurrTran.getType() == TransactionType.FUN_EC_TRANSDER_CASH_VOID) {
                                mPosEmv.EmvSetPlainVerifyResult(0);
                                handler.sendEmptyMessage(11);
                                return;
                            }
                            if (mApp.mCurrTran.getType() == TransactionType.FUN_EC_TRANSFER_NOFROM && mApp.mCurrTran.getReadcount() == 1) {
                                mPosEmv.EmvSetPlainVerifyResult(0);
                                handler.sendEmptyMessage(11);
                                return;
                            }
                            LogUtil.e(getClass(), "need plainverify!");
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN, false, 3);
                            return;
                        case 2:
                            if (mApp.mCurrTran.getType() == TransactionType.FUN_EC_TRANSFER_CASH) {
                                mPosEmv.EmvSetOnlinePinResult(0);
                                handler.sendEmptyMessage(11);
                                return;
                            }
                            if (mApp.mCurrTran.getType() == TransactionType.FUN_EC_TRANSDER_CASH_VOID) {
                                mPosEmv.EmvSetOnlinePinResult(0);
                                handler.sendEmptyMessage(11);
                                return;
                            }
                            if (mApp.mCurrTran.getType() == TransactionType.FUN_EC_TRANSFER_NOFROM && mApp.mCurrTran.getReadcount() == 1) {
                                mPosEmv.EmvSetOnlinePinResult(0);
                                handler.sendEmptyMessage(11);
                                return;
                            }
                            LogUtil.e(getClass(), "need online pin verify!");
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN, true, 3);
                            return;
                        // This code only logs and posts nothing, so the flow waits at this entry.
                        case 4:
                            LogUtil.e(getClass(), "需要脱机密文PIN!");
                            return;
                        // Codes 30 and 31 need no input and go straight to holder verification.
                        case 30: {
                            handler.sendEmptyMessage(11);
                            return;
                        }
                        case 31: {
                            handler.sendEmptyMessage(11);
                            return;
                        }
                        // Certificate check. A missing type or number reports -1 to the kernel and
                        // continues with 11. Otherwise the type digits pick a localized label and
                        // the caller confirms through onConfirmCertInfo.
                        case 32: {
                            // 持卡人证件验证
                            byte[] certType = mPosEmv.EmvGetTlvData(0x9F62);
                            if (certType == null) {
                                mPosEmv.EmvSetCertVerifyResult(-1);
                                handler.sendEmptyMessage(11);
                                return;
                            }
                            // The type bytes are read as decimal digits, so bytes 02 give 2 and
                            // the "Passport:" label. A type outside 0 to 5 keeps only the leading
                            // prompt, and a non-digit value throws, which becomes error 65297.
                            int type = Integer.parseInt(BCDHelper.bcdToString(certType, 0, certType.length));
                            byte[] certNo = mPosEmv.EmvGetTlvData(0x9F61);
                            if (certNo == null) {
                                mPosEmv.EmvSetCertVerifyResult(-1);
                                handler.sendEmptyMessage(11);
                                return;
                            }
                            // The certificate number is taken as text in the platform default
                            // charset, not as hex digits.
                            String certNum = new String(certNo, 0, certNo.length);
                            String certMsg = LanguageUtils.getInstanse().getLanguageString("请核对证件,", "Please check the documents,");
                            switch (type) {
                                case 0:
                                    certMsg += LanguageUtils.getInstanse().getLanguageString("身份证:", "Id card:");
                                    break;
                                case 1:
                                    certMsg += LanguageUtils.getInstanse().getLanguageString("军官证:", "Certificate of officers:");
                                    break;
                                case 2:
                                    certMsg += LanguageUtils.getInstanse().getLanguageString("护照:", "Passport:");
                                    break;
                                case 3:
                                    certMsg += LanguageUtils.getInstanse().getLanguageString("入境证:", "The entry card:");
                                    break;
                                case 4:
                                    certMsg += LanguageUtils.getInstanse().getLanguageString("临时身份证:", "Temporary identity card:");
                                    break;
                                case 5:
                                    certMsg += LanguageUtils.getInstanse().getLanguageString("其它证件:", "Other documents:");
                                    break;
                                default:
                                    break;
                            }
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCertInfo, certMsg, certNum);
                            return;
                        }
                        // Unknown codes are passed over: posting 6 again reads the next entry.
                        default: {
                            handler.sendEmptyMessage(6);
                            return;
                        }
                    }
                }
                // Message 7 prepares the next PIN prompt from the kernel's remaining-try count. A
                // count of 1 reports -22 to the kernel and goes to holder verification without
                // prompting. Otherwise the first prompt of an entry gets empty text, and later
                // prompts say "last chance" for count 2, ask for the offline PIN for count 4, and
                // report a wrong PIN for any other count.
                if (msg.what == 7) {
                    pintype = 7;
                    int cnt = mPosEmv.EmvCheckPinCnt();
                    String pinMsg = "";
                    LogUtil.e(getClass(), "pin cnt:" + cnt);
                    if (cnt == 1) {
                        mPosEmv.EmvSetPlainVerifyResult(-22);
                        handler.sendEmptyMessage(11);
                        return;
                    }
                    if (TryFlag == 0) {
                        TryFlag++;
                    } else if (cnt == 2) {
                        pinMsg = LanguageUtils.getInstanse().getLanguageString("密码错误,请重新输入,这是最后一次机会", "Password error, please re-enter, this is the last chance");
                    } else if (cnt == 4) {
                        pinMsg = LanguageUtils.getInstanse().getLanguageString("请输入脱机Pin", "Please enter the offline Pin");
                    } else {
                        pinMsg = LanguageUtils.getInstanse().getLanguageString("密码错误,请重新输入", "Password error, please re-enter");
                    }
                    LogUtil.e(getClass(), "go pboc.PbocVerifyPlainPin");
                    mApp.mCurrTran.setPwdInputMsg(pinMsg);
                    return;
                }
                // Messages 8 and 9 are accepted and do nothing.
                if (msg.what == 8 || msg.what == 9) {
                    return;
                }
                // Message 11 lets the kernel evaluate the current CVM. A return of -99 posts 6 so
                // the next entry is tried. Any other negative value ends through 9999. Zero or
                // positive continues to risk management (12).
                if (msg.what == 11) {
                    LogUtil.e(getClass(), "begin to PbocHolderVerify");
                    int iret = mPosEmv.EmvDoHolderVerify();
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (iret == -99) {
                        handler.sendEmptyMessage(6);
                        return;
                    }
                    if (iret < 0) {
                        if (iret == -11) {
                            LogUtil.e(getClass(), "交易拒绝:" + ProcErr(iret));
                        }
                        mApp.mCurrTran.setIcResult(ProcErr(iret));
                        mApp.mCurrTran.setIcResultRsp(iret);
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    LogUtil.e(getClass(), " PbocHolderVerify ok");
                    handler.sendEmptyMessage(12);
                    return;
                }
                // Message 12 runs terminal risk management and then the transaction decision. Each
                // return value below selects a different ending.
                if (msg.what == 12) {
                    mPosEmv.EmvRiskManagement();
                    LogUtil.e(getClass(), "Emv Trans Proc");
                    int iret = mPosEmv.EmvTransProc();
                    LogUtil.e(getClass(), "Emv Trans Proc:ret = " + iret);
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A return of 6 pauses the flow: pintype becomes 9000, the same number as the
                    // online-response step, and nothing is posted.
                    if (iret == 6) {
                        pintype = 9000;
                        return;
                    }
                    // Offline approval: the verification data is sent, a beep sounds, response
                    // code "00" is stored, and ProcErr(0) sets the approval text that 9999 checks.
                    if (iret == 0) {
                        LogUtil.e(getClass(), "交易结束:" + ProcErr(iret));
                        ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
                        ServiceManager.getInstence().getBeeper().beep(500, 1500, 1);
                        mApp.mCurrTran.setF39RetCode("00");
                        mApp.mCurrTran.setIcResult(ProcErr(iret));
                        mApp.mCurrTran.setIcResultRsp(iret);
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    // -31 prepares online processing. setF55_BILL runs first because the IC data
                    // and the reversal data below read its bytes back from mSendField[55]. aaData
                    // collects the cryptogram, the first byte of DF31, the card sequence number
                    // and the masked PAN.
                    if (iret == -31) {
                        OutputPBOCAAData aaData = new OutputPBOCAAData(new Intent());
                        LogUtil.e(getClass(), "准备联机!");
                        byte[] aid = mPosEmv.EmvGetTlvData(0x4F);
                        setF55_BILL();
                        byte[] tc = mPosEmv.EmvGetTlvData(0x9F26);
                        if (tc != null) {
                            aaData.setTCData(BCDHelper.bcdToString(tc, 0, tc.length));
                        }
                        byte[] aaResult = mPosEmv.EmvGetTlvData(0xDF31);
                        if (aaResult != null) {
                            LogUtil.e(getClass(), "[0xDF31]: " + BCDHelper.bcdToString(aaResult, 0, aaResult.length));
                            aaData.setAAResult(aaResult[0]);
                        }
                        byte[] csn = mPosEmv.EmvGetTlvData(0x5F34);
                        if (csn != null) {
                            aaData.setCardSeqNum(BCDHelper.bcdToString(csn, 0, csn.length));
                        }
                        aaData.setICData(BCDHelper.bcdToString(mApp.mSendField[55].content, 0, mApp.mSendField[55].contentLen));
                        byte[] maskedPan = mPosEmv.EmvGetTlvData(0x5A);
                        if (maskedPan != null) {
                            aaData.setMaskedPAN(DoCardInfoHelper.formatCardNum(AppUtil.removeTailF(BCDHelper.bcdToString(maskedPan, 0, maskedPan.length)), true));
                        }
                        // When the kernel has a script result, the reversal data is field 55
                        // followed directly by that result, both as hex digits.
                        byte[] scriptResult = mPosEmv.EmvGetScriptResult();
                        if (scriptResult != null) {
                            aaData.setReversalData(BCDHelper.bcdToString(mApp.mSendField[55].content, 0, mApp.mSendField[55].contentLen) + BCDHelper.bcdToString(scriptResult, 0, scriptResult.length));
                        }
                        // Only AIDs longer than 8 bytes are tested. When their first 8 bytes equal
                        // A000000333010106 and the transaction is not a transfer, it is declined
                        // with IcResultRsp -1.
                        if (aid != null && aid.length > 8 && "A000000333010106".equals(BCDHelper.bcdToString(aid, 0, 8))
                                && !mApp.mCurrTran.isbTransfer()) {
                            mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("交易拒绝", "Transaction declined to"));
                            mApp.mCurrTran.setIcResultRsp(-1);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        // An electronic-cash transaction going online is turned back into a plain
                        // sale with the flag cleared, so steps after this one treat it as a normal
                        // sale.
                        if (mApp.mCurrTran.isbEcBusiness()) {
                            mApp.mCurrTran.setType(TransactionType.FUN_SALE);
                            mApp.mCurrTran.setbEcBusiness(false);
                        }
                        ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onAARequestOnlineProcess, aaData.getIntent());
                        return;
                    }
                    if (iret == -11) {
                        LogUtil.e(getClass(), "交易拒绝:" + ProcErr(iret));
                        mApp.mCurrTran.setIcResult(ProcErr(iret));
                        mApp.mCurrTran.setIcResultRsp(iret);
                        handler.sendEmptyMessage(9999);
                        return;
                    }
                    LogUtil.e(getClass(), "交易异常:" + ProcErr(iret));
                    mApp.mCurrTran.setIcResult(ProcErr(iret));
                    mApp.mCurrTran.setIcResultRsp(iret);
                    handler.sendEmptyMessage(9999);
                    return;
                }
                // Message 9000 applies the host response in respData to the kernel, refreshes the
                // TVR stored in saved field-55 files, reads the balance for transfers and posts
                // 9999 with a result. doAfterOnlineProcess does the same response handling but
                // finishes with retResults instead.
                if (msg.what == 9000) {
                    InputPBOCOnlineData inputPBOCOnlineData = new InputPBOCOnlineData(respData);
                    LogUtil.i(getClass(), "mApp.mCurrTran.getF39RetCode(): " + mApp.mCurrTran.getF39RetCode());
                    String RspCode = inputPBOCOnlineData.getResponseCode();
                    LogUtil.e(getClass(), "RspCode = " + RspCode);
                    LogUtil.e(getClass(), "联机后处理---1");
                    // Response codes 00, 10, 11, A2, A4, A5 and A6 give onlineResult 0 and are
                    // sent as "00". Code 01 also gives 0 but is sent unchanged. Any other code
                    // gives 3, so "A4" becomes "00" with 0, while "05" stays "05" with 3.
                    if ("01".equals(RspCode)) {
                        byte[] panData = mPosEmv.EmvGetTlvData(0x5A);
                        new String(panData, 0, panData.length);
                        onlineResult = 0;
                    } else if (("00".equals(RspCode)) || ("10".equals(RspCode)) || ("11".equals(RspCode))) {
                        onlineResult = 0;
                        RspCode = "00";
                    } else if ("A2".equals(RspCode) || "A4".equals(RspCode) || "A5".equals(RspCode) || "A6".equals(RspCode)) {
                        onlineResult = 0;
                        RspCode = "00";
                    } else {
                        onlineResult = 3;
                    }
                    LogUtil.e(getClass(), "联机后处理---2");
                    byte[] authCode = null;
                    // The authorisation data and the IC data arrive as hex text and are packed
                    // into bytes with stringToBcd. A null string leaves the array null and its
                    // length 0.
                    if (inputPBOCOnlineData.getAuthCode() != null) {
                        LogUtil.e(getClass(), "压缩ARPC " + inputPBOCOnlineData.getAuthCode());
                        authCode = BCDHelper.stringToBcd(inputPBOCOnlineData.getAuthCode(), inputPBOCOnlineData.getAuthCode().length());
                    }
                    byte[] script = null;
                    if (inputPBOCOnlineData.getICData() != null) {
                        LogUtil.e(getClass(), "压缩脚本数据  " + inputPBOCOnlineData.getICData());
                        script = BCDHelper.stringToBcd(inputPBOCOnlineData.getICData(), inputPBOCOnlineData.getICData().length());
                    }
                    LogUtil.e(getClass(), "联机后处理---3");
                    int authCodelen = 0;
                    int scriptlen = 0;
                    if (authCode != null) {
                        LogUtil.e(getClass(), "ARPC:" + BCDHelper.bcdToString(authCode, 0, authCode.length));
                        authCodelen = authCode.length;
                    }
                    if (script != null) {
                        LogUtil.e(getClass(), "Script:" + BCDHelper.hex2DebugHexString(script, script.length));
                        scriptlen = script.length;
                        // The script bytes are only checked for 0x71 or 0x72 to choose a log
                        // message. The result does not change the flow.
                        if (!BCDHelper.ifContain(script, (byte) 0x71) && !BCDHelper.ifContain(script, (byte) 0x72)) {
                            LogUtil.e(getClass(), "Script数据不包含脚本数据，请核实！");
                        } else {
                            LogUtil.e(getClass(), "Script包含脚本数据，onTransactionResult回调之后，请调用ServiceManager.getInstence().getPboc().getScriptResult()获取脚本执行结果！");
                        }
                    }
                    byte[] aRspCode = null;
                    if (RspCode != null)
                        aRspCode = RspCode.getBytes();
                    LogUtil.e(getClass(), "联机后处理---4");
                    LogUtil.e(getClass(), "onlineResult = " + onlineResult);
                    LogUtil.e(getClass(), "rspCode = " + BCDHelper.hex2DebugHexString(aRspCode, aRspCode == null ? 0 : aRspCode.length));
                    if (authCode != null) {
                        LogUtil.e(getClass(), "authCode = " + BCDHelper.bcdToString(authCode, 0, authCode.length));
                    } else {
                        LogUtil.e(getClass(), "authCode = null");
                    }
                    LogUtil.e(getClass(), "authCodelen = " + authCodelen);
                    if (script != null) {
                        LogUtil.e(getClass(), "script = " + BCDHelper.bcdToString(script, 0, script.length));
                    } else {
                        LogUtil.e(getClass(), "script = null");
                    }
                    LogUtil.e(getClass(), "scriptlen = " + scriptlen);
                    LogUtil.e(getClass(), "rspCode2 = " + BCDHelper.hex2DebugHexString(aRspCode, aRspCode == null ? 0 : aRspCode.length));
                    // The kernel gets the online outcome, the response code as ASCII bytes (null
                    // when there is none), the packed authorisation data and the packed script,
                    // each with its length.
                    int iret = mPosEmv.EmvOnlineTrans(onlineResult, aRspCode, "".getBytes(), 0, authCode, authCodelen, script, scriptlen);
                    LogUtil.i(getClass(), " mPosEmv.EmvOnlineTrans() >>>>> ret :" + iret);
                    try {
                        ServiceManager.getInstence().getPboc().setLastErrCode(iret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //更新脚本结果文件中的TVR
                    byte[] checkIC = mPosEmv.EmvGetTlvData(0x95);
                    // In the saved script-result record, the first "9505" and the 10 hex digits
                    // after it (14 characters) are cut out, and "9505" plus the first 10 hex
                    // digits of the current TVR are appended. For example, "9F270180" +
                    // "95050080000000" + "82027C00" becomes "9F27018082027C009505" followed by the
                    // new TVR digits. A missing file, a missing field55 or no "9505" leaves the
                    // record as it is.
                    HashMap<String, String> orgSendData = new HashMap<String, String>();
                    orgSendData = RWIniFile.getOrgSendData("/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat");
                    LogUtil.i(getClass(), ">>>>>script data >>>>" + orgSendData);
                    if (orgSendData != null) {
                        LogUtil.i(getClass(), ">>>>>script data f55>>>>");
                        String recv55 = orgSendData.get("field55");
                        if (recv55 != null) {
                            int index = recv55.indexOf("9505");
                            if (index >= 0) {
                                recv55 = recv55.substring(0, index) + recv55.substring(index + 14);
                                recv55 = recv55 + "9505" + BCDHelper.bcdToString(checkIC, 0, checkIC.length).substring(0, 10);
                                RWIniFile.updateOfflineRecord(0, "/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat", "field55", recv55);
                            }
                        }
                    }
                    if (orgSendData != null) {
                        orgSendData.clear();
                    }

                    //冲正数据55域替换
                    orgSendData = RWIniFile.getOrgSendData("/data/data/com.android.cuppos_aidl/reverse.dat");
                    // The reversal record gets the same TVR move and refresh, so its stored field
                    // 55 carries the TVR as it stands after the online step.
                    if (orgSendData != null) {
                        String recv55 = orgSendData.get("field55");
                        if (recv55 != null) {
                            int index = recv55.indexOf("9505");
                            if (index >= 0) {
                                recv55 = recv55.substring(0, index) + recv55.substring(index + 14);
                                recv55 = recv55 + "9505" + BCDHelper.bcdToString(checkIC, 0, checkIC.length).substring(0, 10);
                                RWIniFile.updateOfflineRecord(0, "/data/data/com.android.cuppos_aidl/reverse.dat", "field55", recv55);
                            }
                        }
                    }
                    // For transfers the electronic-cash balance is read after the online step and
                    // stored on mCurrTran as a decimal string.
                    if (mApp.mCurrTran.isbTransfer()) {
                        int balance = mPosEmv.EmvReadEcBalance();
                        mApp.mCurrTran.setBalance(balance + "");
                    }
                    // The final step hex-encodes mCurrTran's issuer script into the approved
                    // result, so the wrapped script result stored here is what the caller
                    // receives.
                    byte[] scriptresult = mPosEmv.EmvGetScriptResult();
                    if (scriptresult != null)
                        LogUtil.e(getClass(), "scriptresult: " + BCDHelper.bcdToString(scriptresult, 0, scriptresult.length));
                    else
                        LogUtil.e(getClass(), "criptresult  is null... ");
                    byte[] abuf = new byte[256];
                    int templen = 0;
                    if (scriptresult != null) {
                        // The script result is wrapped as tag DF31; only the bytes written are stored.
                        templen = AppUtil.TLVAppend((short) 0xDF31, scriptresult, 0, abuf, 0, scriptresult.length);
                    }
                    if (scriptresult != null) {
                        mApp.mCurrTran.setIssuerScript(Arrays.copyOf(abuf, templen));
                    }
                    // For transfers, either bit 0x20 or bit 0x10 in the fifth TVR byte fails the
                    // transaction with IcResultRsp -1. A void of transfer cash also sets reverse
                    // flag 106, and a revoke adds the ATC to the reversal file as a "9F3602" TLV.
                    if (mApp.mCurrTran.isbTransfer()) {
                        byte[] tvr = mPosEmv.EmvGetTlvData(0x95);
                        if (tvr != null && ((tvr[4] & 0x20) == 0x20 || (tvr[4] & 0x10) == 0x10)) {
                            String voucher = new String(mApp.mRecvField[11].content);
                            LogUtil.i(getClass(), "Voucher: " + voucher);
                            if (mApp.mCurrTran.getType() == TransactionType.FUN_EC_TRANSDER_CASH_VOID)
                                mApp.mTran.setReverseFlag("106");
                            byte[] atc = mPosEmv.EmvGetTlvData(0x9F36);
                            if (mApp.mCurrTran.isRevoke()) {
                                RWIniFile.AddItemToReverseFile("atc", "9F3602" + BCDHelper.bcdToString(atc, 0, atc.length));
                            }
                            mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("交易失败", "Transaction failure"));
                            mApp.mCurrTran.setIcResultRsp(-1);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                    }
                    LogUtil.i(getClass(), "  ret :" + iret);
                    if (iret == 0) {
                        String arqctlv = "";
                        byte[] adata = mPosEmv.EmvGetTlvData(0x9F26);
                        if (adata != null) {
                            arqctlv += "9F2608";
                            arqctlv += BCDHelper.bcdToString(adata, 0, adata.length);
                        }
                        adata = mPosEmv.EmvGetTlvData(0x9F27);
                        String cidTlv = arqctlv + "9F2701" + BCDHelper.bcdToString(adata, 0, adata.length);
                        adata = mPosEmv.EmvGetTlvData(0x95);
                        if (adata != null) {
                            byte tvrByte = adata[4];
                        }
                    } else if (iret == -11 && onlineResult == 0) {
                        if (mApp.mCurrTran.isRevoke()) {
                            mPosEmv.EmvGetTlvData(0x9F36);
                        }
                        if (authCode == null) {
                            mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("交易失败,请联系发卡行", "If the transaction fails, please contact the issuing bank"));
                            mApp.mCurrTran.setIcResultRsp(-1);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                        byte[] adata = mPosEmv.EmvGetTlvData(0x95);
                        if (adata != null && (adata[4] & 0x40) == 0x40) {
                            mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("交易失败,请联系发卡行", "If the transaction fails, please contact the issuing bank"));
                            mApp.mCurrTran.setIcResultRsp(-1);
                            handler.sendEmptyMessage(9999);
                            return;
                        }
                    }
                    // Otherwise the kernel code decides, with ProcErr's text and the code stored.
                    // The exception is a rejected host response (onlineResult 3), which stores -99
                    // so the caller can tell a host refusal from a kernel code.
                    mApp.mCurrTran.setIcResult(ProcErr(iret));
                    if (onlineResult == 3) {
                        mApp.mCurrTran.setIcResultRsp(-99);
                    } else {
                        mApp.mCurrTran.setIcResultRsp(iret);
                    }
                    handler.sendEmptyMessage(9999);
                    return;
                }
                // Message 9998 reports error 65281 for the magnetic-stripe fallback set up in
                // ProcIcc, and marks the fallback flag again.
                if (msg.what == 9998) {
                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", 65281);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
                    mApp.mCurrTran.setFallBack(true);
                    return;
                }
                // Message 2000 reads the electronic-cash balance. A negative value is reported as
                // error 65292 and nothing else is returned.
                if (msg.what == 2000) {
                    int balance = mPosEmv.EmvReadEcBalance();
                    LogUtil.i(getClass(), "balance:" + balance);
                    if (balance < 0) {
                        Intent intent = new Intent();
                        intent.putExtra("state", "PBOC");
                        intent.putExtra("code", 65292);
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
                        return;
                    }
                    LogUtil.i(getClass(), "获取电子现金货币代码及第二货币信息");
                    OutputECBalance ecBalance = new OutputECBalance(new Intent());
                    mApp.mCurrTran.setBalance(String.valueOf(balance));
                    // The currency tag is read through ServiceManager's card service rather than
                    // the kernel's TLV store. "0156" is used when that tag is absent.
                    byte[] currency = ServiceManager.getInstence().getCard().EmvGetData(0x9F51);
                    if (currency != null) {
                        LogUtil.i(getClass(), "9F51tagbytes:" + BCDHelper.hex2DebugHexString(currency, currency.length));
                        ecBalance.setECBalance(BCDHelper.bcdToString(currency, 0, currency.length), balance);
                    } else {
                        LogUtil.i(getClass(), "9F51获取为null");
                        ecBalance.setECBalance("0156", balance);
                    }
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onReadECBalance, ecBalance.getIntent());
                    return;
                }
                // Message 3000 returns up to ten card log entries, indexed from 0, through
                // onReadCardOfflineRecord.
                if (msg.what == 3000) {
                    OutputOfflineRecord record = new OutputOfflineRecord(new Intent());
                    LogUtil.i(getClass(), "开始读取交易明细数据");
                    LogUtil.i(getClass(), "iLogIndex :" + iLogIndex);
                    List<String> logs = getLastTenDetailInquiryInfo();
                    for (int i = 0; i < logs.size(); i++) {
                        record.addRecord(i, logs.get(i));
                    }
                    record.setRecordSize(logs.size());
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onReadCardOfflineRecord, record.getIntent());
                    return;
                }
                // Any ID not handled above stops here. Only 9999 falls through to the result
                // report.
                if (msg.what != 9999) {
                    return;
                }
                // Message 9999 is the end of every result path. It reads the result tags the
                // kernel holds as hex digits, decoding only the application label and apn as GBK
                // text; an absent tag leaves its value null. It then stores TVR and TSI on
                // mCurrTran.
                byte[] tvrData = mPosEmv.EmvGetTlvData(0x95);
                String tvr = null;
                if (tvrData != null) {
                    tvr = BCDHelper.bcdToString(tvrData, 0, tvrData.length);
                }
                byte[] tsiData = mPosEmv.EmvGetTlvData(0x9B);
                String tsi = null;
                if (tsiData != null) {
                    tsi = BCDHelper.bcdToString(tsiData, 0, tsiData.length);
                }
                byte[] tcData = mPosEmv.EmvGetTlvData(0x9F26);
                String tc = null;
                if (tcData != null) {
                    tc = BCDHelper.bcdToString(tcData, 0, tcData.length);
                }
                byte[] aidData = mPosEmv.EmvGetTlvData(0x84);
                String aid = null;
                if (aidData != null) {
                    aid = BCDHelper.bcdToString(aidData, 0, aidData.length);
                }
                byte[] atcData = mPosEmv.EmvGetTlvData(0x9F36);
                String atc = null;
                if (atcData != null) {
                    atc = BCDHelper.bcdToString(atcData, 0, atcData.length);
                }
                byte[] labelData = mPosEmv.EmvGetTlvData(0x50);
                String appLabel = null;
                if (labelData != null) {
                    try {
                        appLabel = new String(labelData, "GBK");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                byte[] apnData = mPosEmv.EmvGetTlvData(0xFF21);
                String apn = null;
                if (apnData != null) {
                    try {
                        apn = new String(apnData, "GBK");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                byte[] iadData = mPosEmv.EmvGetTlvData(0x9F10);
                String iad = null;
                if (iadData != null) {
                    iad = BCDHelper.bcdToString(iadData, 0, iadData.length);
                }
                byte[] aipData = mPosEmv.EmvGetTlvData(0x82);
                String aip = null;
                if (aipData != null) {
                    aip = BCDHelper.bcdToString(aipData, 0, aipData.length);
                }
                byte[] csnData = mPosEmv.EmvGetTlvData(0x5F34);
                String csn = null;
                if (csnData != null) {
                    csn = BCDHelper.bcdToString(csnData, 0, csnData.length);
                }
                byte[] unprData = mPosEmv.EmvGetTlvData(0x9F37);
                String unpr = null;
                if (unprData != null) {
                    unpr = BCDHelper.bcdToString(unprData, 0, unprData.length);
                }
                byte[] cvmrData = mPosEmv.EmvGetTlvData(0x9F34);
                String cvmr = null;
                if (cvmrData != null) {
                    cvmr = BCDHelper.bcdToString(cvmrData, 0, cvmrData.length);
                }
                byte[] termCapData = mPosEmv.EmvGetTlvData(0x9F33);
                String termCap = null;
                if (termCapData != null) {
                    termCap = BCDHelper.bcdToString(termCapData, 0, termCapData.length);
                }
                mApp.mCurrTran.setTvr(tvr);
                mApp.mCurrTran.setTsi(tsi);
                LogUtil.i(getClass(), "  ### TRACE ###   mApp.mCurrTran.getIcResult() :" + mApp.mCurrTran.getIcResult());
                // Approval is decided by comparing IcResult with ProcErr's approval text, so both
                // must be produced under the same language setting. An approved result carries the
                // tag values as intent extras, the first 8 cryptogram bytes, the issuer script
                // when present and reversal data from setReverseF55.
                if (mApp.mCurrTran.getIcResult().equals(LanguageUtils.getInstanse().getLanguageString("批准", "approval"))) {
                    Intent intent = new Intent();
                    intent.putExtra("TC", tc);
                    intent.putExtra("TVR", tvr);
                    intent.putExtra("AID", aid);
                    intent.putExtra("ATC", atc);
                    intent.putExtra("TSI", tsi);
                    LogUtil.i(getClass(), "APP_LABEL = " + appLabel);
                    intent.putExtra("APP_LABEL", appLabel);
                    intent.putExtra("APN", apn);
                    intent.putExtra("IAD", iad);
                    intent.putExtra("AIP", aip);
                    intent.putExtra("CSN", csn);
                    intent.putExtra("Unpr Num", unpr);
                    intent.putExtra("CVMR", cvmr);
                    intent.putExtra("Term Cap", termCap);
                    OutputPBOCResult outputData = new OutputPBOCResult(intent);
                    outputData.setResult(0);
                    byte[] outdata = mPosEmv.EmvGetTlvData(0x9F26);
                    if (outdata != null) {
                        LogUtil.i(getClass(), "0x9F26[outdata]:" + outdata);
                        outputData.setTCData(BCDHelper.bcdToString(outdata, 0, 8));
                    }
                    LogUtil.i(getClass(), "[getIssuerScript]:" + mApp.mCurrTran.getIssuerScript());
                    if (mApp.mCurrTran.getIssuerScript() != null) {
                        outputData.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0, mApp.mCurrTran.getIssuerScript().length));
                    }
                    LogUtil.i(getClass(), "onTransactionResult----11");
                    byte[] revers55 = setReverseF55();
                    outputData.setReversalData(BCDHelper.bcdToString(revers55, 0, revers55.length));
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.APPROVED, outputData.getIntent());
                } else {
                    // Any other IcResult is reported as TERMINATED with an empty intent, whatever
                    // code was stored.
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.TERMINATED, new Intent());
                }
                return;
            } catch (Exception e) {
                LogUtil.e(getClass(), "PBOC流程出错" + e.getMessage());
                Intent intent = new Intent();
                intent.putExtra("state", "PBOC");
                intent.putExtra("code", 65297);
                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
                return;
            }
        }
    };

    /**
     * Applies the host response in respData outside the handler, as message 9000 does, and ends
     * with retResults on the given intent. It differs from 9000 in three ways: it refuses a
     * transfer that got no IC data, it adds the post-recharge balance to the receipt text, and it
     * saves the wrapped script result to the script-result file and, for a revoke, to the reversal
     * file.
     */
    public void doAfterOnlineProcess(Intent intent) {
        int iret;

        InputPBOCOnlineData inputPBOCOnlineData = new InputPBOCOnlineData(this.respData);

        LogUtil.i(getClass(),"mApp.mCurrTran.getF39RetCode(): " + mApp.mCurrTran.getF39RetCode());
        String RspCode = inputPBOCOnlineData.getResponseCode();
        int pin = 0;

        LogUtil.e(getClass(),"RspCode = " + RspCode);

        String pan = null;
        // Uses the same response-code mapping as message 9000, so, for example, "10" is sent as
        // "00" with onlineResult 0.
        if ("01".equals(RspCode)) {
            byte[] panData = mPosEmv.EmvGetTlvData(0x5A);
            pan = new String(panData, 0, panData.length);
            onlineResult = 0;
        } else if (("00".equals(RspCode)) || ("10".equals(RspCode)) || ("11".equals(RspCode))) {
            onlineResult = 0;
            RspCode = "00";
        } else if ("A2".equals(RspCode) || "A4".equals(RspCode) || "A5".equals(RspCode) ||"A6".equals(RspCode) ) {
            onlineResult = 0;
            RspCode = "00";
        } else {
            onlineResult = 3;
        }

        byte[] authCode = null;
        byte[] script = null;
        int authCodelen = 0;
        int scriptlen = 0;
        // Null authorisation data or IC data leaves that array null. Its length stays 0 for the
        // kernel call.
        if (inputPBOCOnlineData.getAuthCode() == null) {
        } else {
            authCode = BCDHelper.stringToBcd(inputPBOCOnlineData.getAuthCode(), inputPBOCOnlineData.getAuthCode().length());
        }

        if (inputPBOCOnlineData.getICData() == null) {
        } else {
            script = BCDHelper.stringToBcd(inputPBOCOnlineData.getICData(), inputPBOCOnlineData.getICData().length());
        }

        //脚本数据为空时返回失败
        if (script == null && mApp.mCurrTran.isbTransfer()) {
            mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("交易拒绝", "Transaction declined to"));
            mApp.mCurrTran.setIcResultRsp(-1);
            retResults(intent);
            return;
        }



        if (authCode != null) {
            LogUtil.e(getClass(),"ARPC:" + BCDHelper.bcdToString(authCode, 0, authCode.length));
            authCodelen = authCode.length;
        }

        if (script != null) {
            LogUtil.e(getClass(),"Script:" + BCDHelper.bcdToString(script, 0, script.length));
            scriptlen = script.length;
        }

        byte[] aRspCode = null;
        if (RspCode != null)
            aRspCode = RspCode.getBytes();

        // Apart from pin being 0, this is the same kernel call message 9000 makes.
        iret = mPosEmv.EmvOnlineTrans(onlineResult, aRspCode, "".getBytes(), pin, authCode, authCodelen, script,scriptlen);

        LogUtil.i(getClass()," mPosEmv.EmvOnlineTrans() >>>>> ret :" + iret);


        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // The receipt extension is read here and written back after the optional balance line, so
        // for non-transfers it is stored unchanged.
        String printbuf = mApp.mCurrTran.getPrintbufExt();


        //更新脚本结果文件中的TVR
        byte[] checkIC = mPosEmv.EmvGetTlvData(0x95);
        // This is the same TVR move and refresh as in message 9000: the first "9505" entry (14
        // characters) is cut out and a new one with the current TVR's 10 hex digits is appended.
        HashMap<String, String> orgSendData = new HashMap<String, String>();
        orgSendData = RWIniFile.getOrgSendData("/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat");
        LogUtil.i(getClass(),">>>>>script data >>>>" + orgSendData);
        if (orgSendData != null) {
            LogUtil.i(getClass(),">>>>>script data f55>>>>");
            String recv55 = orgSendData.get("field55");
            if (recv55 != null) {
                int index = recv55.indexOf("9505");
                if (index >= 0) {
                    recv55 = recv55.substring(0, index) + recv55.substring(index + 14);
                    recv55 = recv55 + "9505" + BCDHelper.bcdToString(checkIC, 0, checkIC.length).substring(0, 10);
                    RWIniFile.updateOfflineRecord(0, "/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat", "field55", recv55);
                }
            }
        }
        if (orgSendData != null) {
            orgSendData.clear();
        }

        //冲正数据55域替换
        orgSendData = RWIniFile.getOrgSendData("/data/data/com.android.cuppos_aidl/reverse.dat");
        // The reversal record's field 55 gets the same TVR refresh.
        if (orgSendData != null) {
            String recv55 = orgSendData.get("field55");
            if (recv55 != null) {
                int index = recv55.indexOf("9505");
                if (index >= 0) {
                    recv55 = recv55.substring(0, index) + recv55.substring(index + 14);
                    recv55 = recv55 + "9505" + BCDHelper.bcdToString(checkIC, 0, checkIC.length).substring(0, 10);
                    RWIniFile.updateOfflineRecord(0, "/data/data/com.android.cuppos_aidl/reverse.dat", "field55", recv55);
                }
            }
        }

        // For transfers the new balance is stored and a localized "card balance after recharge"
        // line, formatted by AppUtil.transAmtFormat, is added to the receipt text.
        if (mApp.mCurrTran.isbTransfer()) {
            int balance = mPosEmv.EmvReadEcBalance();
            mApp.mCurrTran.setBalance(balance + "");
            printbuf += LanguageUtils.getInstanse().getLanguageString("充值后卡片余额:" + AppUtil.transAmtFormat(mApp.mCurrTran.getBalance()) + "\r\n", "Recharge the card balance:" + AppUtil.transAmtFormat(mApp.mCurrTran.getBalance()) + "\r\n");
        }
        mApp.mCurrTran.setPrintbufExt(printbuf);

        byte[] scriptresult = mPosEmv.EmvGetScriptResult();
        if (scriptresult != null)
            LogUtil.e(getClass(),"scriptresult: " + BCDHelper.bcdToString(scriptresult, 0, scriptresult.length));
        else
            LogUtil.e(getClass(),"criptresult  is null... ");

        byte[] abuf = new byte[256];
        int templen = 0;

        if (scriptresult != null) {
            templen = AppUtil.TLVAppend((short) 0xDF31, scriptresult, 0, abuf, 0, scriptresult.length);
        }
        if (scriptresult != null) {
            mApp.mCurrTran.setIssuerScript(Arrays.copyOf(abuf, templen));
        }

        // The DF31-wrapped script result is written as hex text to the IC script result file and,
        // for a revoke, to the reversal file as well.
        if (scriptresult != null) {
            RWIniFile.AddItemToICScriptResultFile("scriptresult", BCDHelper.bcdToString(abuf, 0, templen));
            if (mApp.mCurrTran.isRevoke()) {
                RWIniFile.AddItemToReverseFile("scriptresult", BCDHelper.bcdToString(abuf, 0, templen));
            }
        }

        // This is the same transfer TVR check as in message 9000. Bit 0x20 or 0x10 in the fifth
        // byte fails with IcResultRsp -1 and finishes through retResults.
        if (mApp.mCurrTran.isbTransfer()) {
            byte[] tvr = mPosEmv.EmvGetTlvData(0x95);
            if (tvr != null && ((tvr[4] & 0x20) == 0x20 || (tvr[4] & 0x10) == 0x10)) {

                String voucher = new String(mApp.mRecvField[11].content);
                LogUtil.i(getClass(),"Voucher: " + voucher);

                if (mApp.mCurrTran.getType() == TransactionType.FUN_EC_TRANSDER_CASH_VOID)
                    mApp.mTran.setReverseFlag("106");

                byte[] atc = mPosEmv.EmvGetTlvData(0x9F36);
                if (mApp.mCurrTran.isRevoke()) {
                    String logInfo = "";
                    String infoNo = "9F3602";
                    logInfo += infoNo;
                    logInfo += BCDHelper.bcdToString(atc, 0, atc.length);
                    RWIniFile.AddItemToReverseFile("atc", logInfo);
                }

                mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("交易失败", "Transaction failure"));
                mApp.mCurrTran.setIcResultRsp(-1);
                retResults(intent);

                return;
            }
        }
        LogUtil.i(getClass(),"  ret :" + iret);
        if (iret == 0) {

            String voucher = null;
            if (mApp.mRecvField[11].content != null) {
                voucher = new String(mApp.mRecvField[11].content);
            }

            String arqctlv = "";

            byte[] adata = mPosEmv.EmvGetTlvData(0x9F26);
            if (adata != null) {
                arqctlv += "9F2608";
                arqctlv += BCDHelper.bcdToString(adata, 0, adata.length);
            }

            adata = mPosEmv.EmvGetTlvData(0x9F27);
            arqctlv += "9F2701";//CID标签
            arqctlv += BCDHelper.bcdToString(adata, 0, adata.length);

            adata = mPosEmv.EmvGetTlvData(0x95);
            if (adata != null) {
                if ((adata[4] & 0x40) == 0x40) {
                    SaveARPCFailSucBusi(voucher);
                    String arpctlv = "";
                    if (authCode != null) {
                        arpctlv += "9F2608";
                        arpctlv += BCDHelper.bcdToString(authCode, 0, 8);
                    }
                    arpctlv += "9F270140";
                } else {
                    SaveARPCSucBusi(voucher);
                }
            }

        } else if (iret == -11) {
            // Null-checked like the receive field above: field 11 is not always set.
            String voucher = mApp.mSendField[11].content == null ? null : new String(mApp.mSendField[11].content);

            // When the host accepted but the kernel declined, a revoke stores the ATC for the
            // reversal and, unless it was electronic cash, sets reverse flag 106. Missing
            // authorisation data, or bit 0x40 in the fifth TVR byte, then fails with IcResultRsp
            // -1.
            if (onlineResult == 0) {

                if (mApp.mCurrTran.isRevoke()) {
                    byte[] atc = mPosEmv.EmvGetTlvData(0x9F36);
                    if (atc != null) {
                        String logInfo = "";
                        String infoNo = "9F3602";
                        logInfo += infoNo;
                        logInfo += BCDHelper.bcdToString(atc, 0, atc.length);
                        RWIniFile.AddItemToReverseFile("atc", logInfo);
                    }
                }

                LogUtil.e(getClass(),"mApp.mCurrTran.getType():" + mApp.mCurrTran.getType());
                LogUtil.e(getClass(),"mApp.mCurrTran.isRevoke():" + mApp.mCurrTran.isRevoke());
                LogUtil.e(getClass(),"mApp.mCurrTran.isbEcBusiness():" + mApp.mCurrTran.isbEcBusiness());
                LogUtil.e(getClass(),"mApp.mCurrTran.isbTransfer():" + mApp.mCurrTran.isbTransfer());

                if (mApp.mCurrTran.isRevoke() && !mApp.mCurrTran.isbEcBusiness()) {
                    mApp.mTran.setReverseFlag("106");
                }
                if (authCode == null) {
                    mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("交易失败,请联系发卡行", "If the transaction fails, please contact the issuing bank"));
                    mApp.mCurrTran.setIcResultRsp(-1);
                    retResults(intent);

                    return;
                } else {
                    byte[] adata = mPosEmv.EmvGetTlvData(0x95);
                    if (adata != null && (adata[4] & 0x40) == 0x40) {
                        mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("交易失败,请联系发卡行", "If the transaction fails, please contact the issuing bank"));
                        mApp.mCurrTran.setIcResultRsp(-1);
                        retResults(intent);

                        return;
                    }
                }
            }
        }


        // As in message 9000, a rejected host response stores -99 instead of the kernel code,
        // while the text still comes from ProcErr.
        mApp.mCurrTran.setIcResult(ProcErr(iret));

        if (onlineResult == 3) {
            mApp.mCurrTran.setIcResultRsp(-99);
        } else
            mApp.mCurrTran.setIcResultRsp(iret);

        retResults(intent);
    }

    /**
     * Stores the first 5 TVR bytes and the first 2 TSI bytes as hex digits on mCurrTran. It then
     * fills an OutputPBOCResult over the given intent when the result counts as approved.
     */
    public void retResults(Intent data) {
        byte[] TVR = mPosEmv.EmvGetTlvData(0x95);
        String TVR_st = BCDHelper.bcdToString(TVR, 0, 5);

        byte[] tsi = mPosEmv.EmvGetTlvData(0x9B);
        String tsiStr = BCDHelper.bcdToString(tsi, 0, 2);

        mApp.mCurrTran.setTvr(TVR_st);
        mApp.mCurrTran.setTsi(tsiStr);

        LogUtil.i(getClass(),"  ### TRACE ###   mApp.mCurrTran.getIcResult() :" + mApp.mCurrTran.getIcResult());
        // The same approval test as in message 9999: IcResult must equal ProcErr's approval text
        // under the current language.
        if (mApp.mCurrTran.getIcResult().equals(LanguageUtils.getInstanse().getLanguageString("批准", "approval"))) {

            OutputPBOCResult outputData = new OutputPBOCResult(data);
            {
                outputData.setResult(0);

                byte[] outdata = mPosEmv.EmvGetTlvData(0x9F26);
                outputData.setTCData(BCDHelper.bcdToString(outdata, 0, 8));

                if (mApp.mCurrTran.getIssuerScript() != null) {
                    outputData.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0, mApp.mCurrTran.getIssuerScript().length));
                }

                RWIniFile.getOrgSendData("/data/data/com.android.cuppos_aidl/reverse.dat");

                byte[] revers55 = setReverseF55();

                byte[] tmp = new byte[revers55.length * 2];
                // The reversal TLV bytes are expanded to ASCII hex, two characters per byte, which
                // is why tmp is twice as long as revers55.
                BCDASCII.fromBCDToASCII(revers55, 0, tmp, 0, tmp.length, true);
                outputData.setReversalData(new String(tmp, 0, tmp.length));
            }
        }
    }

    /**
     * Exposes the step handler so message IDs can be posted to it from outside this class.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Gives the last two lowercase hex digits of content. For example, 10 gives "00a" and then
     * "0a", and 300 gives "0012c" and then "2c", so values above 255 keep only their low byte.
     */
    public String i2hexStr(int content) {
        String read = "00" + Integer.toHexString(content);
        int start = read.length() - 2;
        return read.substring(start);
    }

    /**
     * Builds field 55 as a hex string of TLVs in a fixed tag order. Most entries use fixed length
     * headers, such as "9F3704" before the 4-byte value, so the kernel values are taken to have
     * those lengths; only 9F10 computes its length byte from the data. Tags 9F74 and 8A are only
     * logged.
     */
    public String getField55(StringBuilder requestfield, StringBuilder responsefield) {

        LogUtil.i(getClass(),"getField55...");

        String field55 = "";
        int j = 0;

        byte[] data = mPosEmv.EmvGetTlvData(0x9F26);//[8]应用密文
        field55 += ("9F2608");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        data = mPosEmv.EmvGetTlvData(0x9F27);//[1]密文信息数据
        field55 += ("9F2701");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        data = mPosEmv.EmvGetTlvData(0x9F10);//[n]发卡行应用数据
        // The length header comes from the actual IAD size, so 32 bytes give "9F1020" and 18 bytes
        // give "9F1012".
        field55 += ("9F10" + i2hexStr(data.length));
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        data = mPosEmv.EmvGetTlvData(0x9F37);//[4]不可预知数
        field55 += ("9F3704");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        data = mPosEmv.EmvGetTlvData(0x9F36);//[2]ATC
        field55 += ("9F3602");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        data = mPosEmv.EmvGetTlvData(0x95);//[5]终端验证结果
        field55 += ("9505");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        data = mPosEmv.EmvGetTlvData(0x9A);//[3]交易日期
        field55 += ("9A03");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        data = mPosEmv.EmvGetTlvData(0x9C);//[1]交易类型
        field55 += ("9C01");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        data = mPosEmv.EmvGetTlvData(0x9f02);//[6]授权金额
        field55 += ("9F0206");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        data = mPosEmv.EmvGetTlvData(0x5F2A);//[2]交易币种代码
        field55 += ("5F2A02");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        data = mPosEmv.EmvGetTlvData(0x82);//[2]应用交互特征
        field55 += ("8202");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        // The country code entry is a fixed constant and is not read from the kernel.
        field55 += ("9F1A020156");    //默认中国

        data = mPosEmv.EmvGetTlvData(0x9f03);//[6]其他金额

        // An absent other amount is sent as "9F0306" followed by twelve zero digits, that is six
        // zero bytes.
        if (data == null) {
            //其他金额为空上送000000
            field55 += ("9F0306000000000000");
        } else {
            field55 += ("9F0306");
            field55 += (BCDHelper.bcdToString(data, 0, data.length));
        }


        data = mPosEmv.EmvGetTlvData(0x9f33);//[3]终端性能
        field55 += ("9F3303");
        field55 += (BCDHelper.bcdToString(data, 0, data.length));

        byte[] tagValue = mPosEmv.EmvGetTlvData(0x9f74);

        if (tagValue != null) {
            LogUtil.i(getClass(),"0x9F74: " + BCDHelper.hex2DebugHexString(tagValue, tagValue.length));

        } else {
            LogUtil.i(getClass(),"0x9F74 is null");
        }

        tagValue = mPosEmv.EmvGetTlvData(0x8A);
        if (tagValue != null) {
            LogUtil.i(getClass(),"0x8A : " + BCDHelper.hex2DebugHexString(tagValue, tagValue.length));
            LogUtil.i(getClass(),"0x8A" + tagValue.toString());
        } else {
            LogUtil.i(getClass(),"0x8A is null");
        }

        return field55;
    }

    /**
     * Builds binary field 55 for the online request in a 256-byte buffer. Each AppUtil.TLVAppend
     * result is used as the next write offset and, at the end, as the total length. Only the
     * listed transaction types are handled; any other returns -1 and leaves mSendField[55]
     * untouched.
     */
    public int setF55_BILL() {

        LogUtil.i(getClass(),"setF55_BILL...");

        byte[] byte55 = new byte[256];
        byte[] appCryp = null;
        byte[] IAD = null;
        byte[] CID = null;
        byte[] overcid;
        byte[] ATC = null;
        byte[] TVR = null;
        byte[] transDate;
        byte[] transType;
        byte[] transAmount;
        byte[] amountOther;

        byte[] currencyCode;
        byte[] appInter;
        byte[] termConuCode;
        byte[] unpredNum;
        byte[] appVersionNo;
        byte[] transSeqCounter;
        byte[] termCapab;
        byte[] dfName;

        byte[] termType;

        byte[] authResCode;
        byte[] ecAuthCode;

        byte[] ifdSerialNo;
        byte[] cvmResult = null;

        byte[] issuerAuth;
        byte[] issuerScript1;
        byte[] issuerScript2;
        byte[] scriptResult;

        byte[] scriptID;
        int i = 0;
        int funType;


        {
            funType = mApp.mCurrTran.getType();
        }
        LogUtil.i(getClass(),"funType = " + funType);
        // The switch reads the type again rather than funType, and both give the same value here.
        switch (mApp.mCurrTran.getType()) {
            case TransactionType.FUN_SALE:
            case TransactionType.FUN_SALEVOID:
            case TransactionType.FUN_REFUND:
            case TransactionType.FUN_PREAUTH:
            case TransactionType.FUN_STAGE_SALE:
            case TransactionType.FUN_FIND_SIGN_REQUEST:
            case TransactionType.FUN_FIND_CHECK:
            case TransactionType.FUN_FIND_COLLECTION:
            case TransactionType.FUN_UPCASH_SALE_CL:
            case TransactionType.FUN_UPCASH_SALE:
            case TransactionType.FUN_QUERYBALANCE:
            case TransactionType.FUN_EC_TRANSFER_CASH:
            case TransactionType.FUN_EC_TRANSFER_FROM:
            case TransactionType.FUN_EC_TRANSFER_NOFROM:
            case TransactionType.FUN_EC_TRANSDER_CASH_VOID:
                LogUtil.i(getClass()," %%%%     mPosEmv : " + mPosEmv);
                appCryp = new byte[8];

                appCryp = mPosEmv.EmvGetTlvData(0x9F26);
                if (appCryp != null) {
                    LogUtil.i(getClass(),"0x9F26[appCryp]:" + BCDHelper.hex2DebugHexString(appCryp, appCryp.length));
                    // Fixed lengths are passed for fixed-size tags: 8 for the cryptogram, 4 for
                    // the unpredictable number, 2 for ATC, 5 for TVR and so on. Variable tags such
                    // as 9F10 use their actual length.
                    i = AppUtil.TLVAppend((short) 0x9F26, appCryp, 0, byte55, i, 8);
                }

                IAD = mPosEmv.EmvGetTlvData(0x9F10);
                if (IAD != null) {
                    LogUtil.i(getClass(),"0x9F10[IAD]:" + BCDHelper.bcdToString(IAD, 0, IAD.length));
                    i = AppUtil.TLVAppend((short) 0x9F10, IAD, 0, byte55, i, IAD.length);
                }

                CID = mPosEmv.EmvGetTlvData(0x9F27);
                if (CID != null) {
                    LogUtil.i(getClass(),"1>>>>0x9F27[CID]:" + BCDHelper.bcdToString(CID, 0, CID.length));
                    i = AppUtil.TLVAppend((short) 0x9F27, CID, 0, byte55, i, 1);
                } else {
                    if (IAD != null) {
                        // 卡片未返回CID时由IAD推导
                        overcid = new byte[1];
                        // For example, an IAD byte 4 of 0x90 gives (0x90 & 0x30) >> 4 = 1, so the
                        // CID becomes 0x40. The IAD must have at least five bytes.
                        overcid[0] = transCID(IAD[4]);
                        LogUtil.i(getClass(),"2>>>>0x9F27[CID]:" + BCDHelper.bcdToString(overcid, 0, overcid.length));
                        i = AppUtil.TLVAppend((short) 0x9F27, overcid, 0, byte55, i, 1);
                    }
                }

                unpredNum = mPosEmv.EmvGetTlvData(0x9F37);
                if (unpredNum != null) {
                    LogUtil.i(getClass(),"0x9F37[unpredNum]:" + BCDHelper.bcdToString(unpredNum, 0, unpredNum.length));
                    i = AppUtil.TLVAppend((short) 0x9F37, unpredNum, 0, byte55, i, 4);
                }

                ATC = new byte[2];
                ATC = mPosEmv.EmvGetTlvData(0x9F36);
                if (ATC != null) {
                    LogUtil.i(getClass(),"0x9F36[ATC]:" + BCDHelper.bcdToString(ATC, 0, ATC.length));
                    i = AppUtil.TLVAppend((short) 0x9F36, ATC, 0, byte55, i, 2);
                }

                TVR = mPosEmv.EmvGetTlvData(0x95);
                if (TVR != null) {
                    LogUtil.i(getClass(),"0x95[TVR]:" + BCDHelper.bcdToString(TVR, 0, TVR.length));
                    i = AppUtil.TLVAppend((short) 0x0095, TVR, 0, byte55, i, 5);
                }

                transDate = mPosEmv.EmvGetTlvData(0x9A);
                if (transDate != null) {
                    LogUtil.i(getClass(),"0x9A[transDate]: " + BCDHelper.hex2DebugHexString(transDate, transDate.length));
                    i = AppUtil.TLVAppend((short) 0x009A, transDate, 0, byte55, i, 3);
                }

                transType = mPosEmv.EmvGetTlvData(0x9C);
                if (transType != null) {
                    LogUtil.i(getClass(),"0x9C[transType]:" + BCDHelper.bcdToString(transType, 0, transType.length));
                    i = AppUtil.TLVAppend((short) 0x009C, transType, 0, byte55, i, 1);
                }

                transAmount = mPosEmv.EmvGetTlvData(0x9F02);
                if (transAmount != null) {
                    LogUtil.i(getClass(),"0x9F02[transAmount]:" + BCDHelper.bcdToString(transAmount, 0, transAmount.length));
                    i = AppUtil.TLVAppend((short) 0x9F02, transAmount, 0, byte55, i, 6);
                } else {
                    LogUtil.i(getClass(),"0x9F02 is null");
                    transAmount = "000000".getBytes();
                }

                currencyCode = mPosEmv.EmvGetTlvData(0x5F2A);
                if (currencyCode != null) {
                    LogUtil.i(getClass(),"0x5F2A[currencyCode]:" + BCDHelper.bcdToString(currencyCode, 0, currencyCode.length));
                    i = AppUtil.TLVAppend((short) 0x5F2A, currencyCode, 0, byte55, i, 2);
                }

                appInter = mPosEmv.EmvGetTlvData(0x82);
                if (appInter != null) {
                    LogUtil.i(getClass(),"0x82[appInter]:" + BCDHelper.bcdToString(appInter, 0, appInter.length));
                    i = AppUtil.TLVAppend((short) 0x0082, appInter, 0, byte55, i, 2);
                }

                termConuCode = mPosEmv.EmvGetTlvData(0x9F1A);
                if (termConuCode != null) {
                    LogUtil.i(getClass(),"0x9F1A[terCounCode]:" + BCDHelper.bcdToString(termConuCode, 0, termConuCode.length));
                    i = AppUtil.TLVAppend((short) 0x9F1A, termConuCode, 0, byte55, i, 2);
                }

                // A missing other amount is sent as six zero bytes rather than being left out,
                // which matches getField55.
                amountOther = mPosEmv.EmvGetTlvData(0x9F03);
                if (amountOther == null) {
                    amountOther = new byte[6];
                }
                LogUtil.i(getClass(),"0x9F03[amountOther]:" + BCDHelper.bcdToString(amountOther, 0, amountOther.length));

                i = AppUtil.TLVAppend((short) 0x9F03, amountOther, 0, byte55, i, 6);

                termCapab = new byte[3];
                termCapab = mPosEmv.EmvGetTlvData(0x9F33);
                LogUtil.i(getClass(),"0x9F33[terCapab]:" + BCDHelper.bcdToString(termCapab, 0, termCapab.length));
                i = AppUtil.TLVAppend((short) 0x9F33, termCapab, 0, byte55, i, 3);

                // Electronic-cash transactions append 9F1E, 84, 9F09, 9F41, 9F34, 9F35, 9F74, 9F63
                // and 8A. Others append 9F34, 9F35, 9F1E, 84, 9F09, 9F41, 91, 71, 72, DF31 and
                // 9F63. Absent tags are skipped except where a default value is written.
                if (mApp.mCurrTran.isbEcBusiness()) {
                    ifdSerialNo = mPosEmv.EmvGetTlvData(0x9f1e);
                    if (ifdSerialNo != null) {
                        LogUtil.i(getClass(),"0x9F1E[DataOut]:" + BCDHelper.bcdToString(ifdSerialNo, 0, ifdSerialNo.length));
                        i = AppUtil.TLVAppend((short) 0x9F1E, ifdSerialNo, 0, byte55, i, ifdSerialNo.length);
                    }

                    dfName = mPosEmv.EmvGetTlvData(0x84);
                    if (dfName != null) {
                        LogUtil.i(getClass(),"0x84[DataOut]:" + BCDHelper.bcdToString(dfName, 0, dfName.length));
                        i = AppUtil.TLVAppend((short) 0x0084, dfName, 0, byte55, i, dfName.length);
                    }

                    appVersionNo = mPosEmv.EmvGetTlvData(0x9F09);
                    if (appVersionNo != null) {
                        LogUtil.i(getClass(),"0x9F09[DataOut]:" + BCDHelper.bcdToString(appVersionNo, 0, appVersionNo.length));
                        i = AppUtil.TLVAppend((short) 0x9F09, appVersionNo, 0, byte55, i, appVersionNo.length);
                    }

                    transSeqCounter = mPosEmv.EmvGetTlvData(0x9F41);
                    if (transSeqCounter != null) {
                        LogUtil.i(getClass(),"0x9F41[DataOut]:" + BCDHelper.bcdToString(transSeqCounter, 0, transSeqCounter.length));
                        i = AppUtil.TLVAppend((short) 0x9F41, transSeqCounter, 0, byte55, i, transSeqCounter.length);
                    }

                    cvmResult = mPosEmv.EmvGetTlvData(0x9F34);
                    if (cvmResult != null) {
                        LogUtil.i(getClass(),"0x9F34[DataOut]:" + BCDHelper.bcdToString(cvmResult, 0, cvmResult.length));
                        i = AppUtil.TLVAppend((short) 0x9F34, cvmResult, 0, byte55, i, cvmResult.length);
                    }

                    termType = mPosEmv.EmvGetTlvData(0x9F35);
                    if (termType != null) {
                        LogUtil.i(getClass(),"0x9F35[DataOut]:" + BCDHelper.bcdToString(termType, 0, termType.length));
                        i = AppUtil.TLVAppend((short) 0x9F35, termType, 0, byte55, i, termType.length);
                    }

                    ecAuthCode = mPosEmv.EmvGetTlvData(0x9f74);
                    if (ecAuthCode != null) {
                        LogUtil.i(getClass(),"0x9F74[DataOut]:" + BCDHelper.bcdToString(ecAuthCode, 0, ecAuthCode.length));
                        i = AppUtil.TLVAppend((short) 0x9F74, ecAuthCode, 0, byte55, i, ecAuthCode.length);
                    }

                    scriptID = mPosEmv.EmvGetTlvData(0x9f63);
                    if (scriptID != null) {
                        LogUtil.i(getClass(),"0x9F63[DataOut]:" + BCDHelper.bcdToString(scriptID, 0, scriptID.length));
                        i = AppUtil.TLVAppend((short) 0x9F63, scriptID, 0, byte55, i, scriptID.length);
                    }

                    authResCode = mPosEmv.EmvGetTlvData(0x8A);
                    if (authResCode != null) {
                        LogUtil.i(getClass(),"0x8A[authResCode]:" + BCDHelper.bcdToString(authResCode, 0, authResCode.length));
                        // 8A goes in with 2 bytes, and when the tag is absent the ASCII text "Y1"
                        // is used as its value.
                        i = AppUtil.TLVAppend((short) 0x008A, authResCode, 0, byte55, i, 2);
                    } else {
                        authResCode = "Y1".getBytes();
                        i = AppUtil.TLVAppend((short) 0x008A, authResCode, 0, byte55, i, 2);
                    }
                } else {
                    cvmResult = mPosEmv.EmvGetTlvData(0x9F34);
                    if (cvmResult != null) {
                        LogUtil.i(getClass(),"0x9F34[DataOut]:" + BCDHelper.bcdToString(cvmResult, 0, cvmResult.length));
                        i = AppUtil.TLVAppend((short) 0x9F34, cvmResult, 0, byte55, i, cvmResult.length);

                    } else {
                        // Without a CVM result the non-electronic-cash field still carries 9F34,
                        // as three zero bytes.
                        i = AppUtil.TLVAppend((short) 0x9F34, new byte[3], 0, byte55, i, 3);
                    }

                    termType = mPosEmv.EmvGetTlvData(0x9F35);
                    if (termType != null) {
                        LogUtil.i(getClass(),"0x9F35[DataOut]:" + BCDHelper.bcdToString(termType, 0, termType.length));
                        i = AppUtil.TLVAppend((short) 0x9F35, termType, 0, byte55, i, termType.length);
                    }

                    ifdSerialNo = mPosEmv.EmvGetTlvData(0x9f1e);
                    if (ifdSerialNo != null) {
                        LogUtil.i(getClass(),"0x9F1E[DataOut]:" + BCDHelper.bcdToString(ifdSerialNo, 0, ifdSerialNo.length));
                        i = AppUtil.TLVAppend((short) 0x9F1E, ifdSerialNo, 0, byte55, i, ifdSerialNo.length);
                    }

                    dfName = mPosEmv.EmvGetTlvData(0x84);
                    if (dfName != null) {
                        LogUtil.i(getClass(),"0x84[DataOut]:" + BCDHelper.bcdToString(dfName, 0, dfName.length));
                        i = AppUtil.TLVAppend((short) 0x0084, dfName, 0, byte55, i, dfName.length);
                    }

                    appVersionNo = mPosEmv.EmvGetTlvData(0x9F09);
                    if (appVersionNo != null) {
                        LogUtil.i(getClass(),"0x9F09[DataOut]:" + BCDHelper.bcdToString(appVersionNo, 0, appVersionNo.length));
                        i = AppUtil.TLVAppend((short) 0x9F09, appVersionNo, 0, byte55, i, appVersionNo.length);
                    }

                    transSeqCounter = mPosEmv.EmvGetTlvData(0x9F41);
                    if (transSeqCounter != null) {
                        LogUtil.i(getClass(),"0x9F41[DataOut]:" + BCDHelper.bcdToString(transSeqCounter, 0, transSeqCounter.length));
                        i = AppUtil.TLVAppend((short) 0x9F41, transSeqCounter, 0, byte55, i, transSeqCounter.length);
                    }

                    issuerAuth = mPosEmv.EmvGetTlvData(0x91);
                    if (issuerAuth != null) {
                        LogUtil.i(getClass(),"0x91[DataOut]:" + BCDHelper.bcdToString(issuerAuth, 0, issuerAuth.length));
                        i = AppUtil.TLVAppend((short) 0x0091, issuerAuth, 0, byte55, i, issuerAuth.length);
                    }

                    issuerScript1 = mPosEmv.EmvGetTlvData(0x71);
                    if (issuerScript1 != null) {
                        LogUtil.i(getClass(),"0x71[DataOut]:" + BCDHelper.bcdToString(issuerScript1, 0, issuerScript1.length));
                        i = AppUtil.TLVAppend((short) 0x0071, issuerScript1, 0, byte55, i, issuerScript1.length);
                    }

                    issuerScript2 = mPosEmv.EmvGetTlvData(0x72);
                    if (issuerScript2 != null) {
                        LogUtil.i(getClass(),"0x72[DataOut]:" + BCDHelper.bcdToString(issuerScript2, 0, issuerScript2.length));
                        i = AppUtil.TLVAppend((short) 0x0072, issuerScript2, 0, byte55, i, issuerScript2.length);
                    }

                    scriptResult = mPosEmv.EmvGetTlvData(0xdf31);
                    if (scriptResult != null) {
                        LogUtil.i(getClass(),"0xDF31[DataOut]:" + BCDHelper.bcdToString(scriptResult, 0, scriptResult.length));
                        i = AppUtil.TLVAppend((short) 0xdf31, scriptResult, 0, byte55, i, scriptResult.length);
                    }

                    scriptID = mPosEmv.EmvGetTlvData(0x9f63);
                    if (scriptID != null) {
                        LogUtil.i(getClass(),"0x9F63[DataOut]:" + BCDHelper.bcdToString(scriptID, 0, scriptID.length));
                        i = AppUtil.TLVAppend((short) 0x9F63, scriptID, 0, byte55, i, scriptID.length);
                    }
                }

                // Only the i bytes actually written are copied out of the buffer to form the
                // field.
                byte[] field55 = new byte[i];

                System.arraycopy(byte55, 0, field55, 0, field55.length);

                LogUtil.i(getClass(),"Field55: " + BCDHelper.hex2DebugHexString(field55, field55.length));

                // parseF55 only logs, so every handled type returns 0 once the field is stored.
                int iret = parseF55(field55);
                mApp.mSendField[55].isSet = true;
                mApp.mSendField[55].content = field55;
                mApp.mSendField[55].contentLen = field55.length;

                return iret;

            default:
                return -1;
        }
    }

    /**
     * Walks the buffer as consecutive TLVs and logs each one. AppUtil.TLVParse's result is read as
     * tag, value offset and value length. It validates nothing for the caller and returns 0
     * whenever it returns.
     */
    public int parseF55(byte[] input) {

        LogUtil.i(getClass(),"parseF55 ..");

        LogUtil.i(getClass(),"F55 len = " + input.length);

        for (int j = 0; j < input.length; ) {
            short[] tlv = AppUtil.TLVParse(input, j);
            // The walk stops on a null result, a result without exactly three entries, or a value
            // that would run past the end of input.
            if ((tlv == null) || (tlv.length != 3) || (input.length < tlv[1] + tlv[2]))
                break;

            byte[] value = new byte[tlv[2]];
            System.arraycopy(input, tlv[1], value, 0, value.length);
            LogUtil.i(getClass(),"TLVParse [" + StringUtil.toHexString(AppUtil.shortToByte2(tlv[0]), false) + "]" + "[" + tlv[2] + "]" + "[" + StringUtil.toHexString(value) + "]");
            // The next TLV starts right after this value, so a value at offset 3 with length 8
            // moves j to 11.
            j = tlv[1] + tlv[2];
        }


        return 0;
    }

    /**
     * Maps bits 5 and 4 of an IAD byte to a CID value: 0 gives 0x00, 1 gives 0x40, 2 gives 0x80
     * and 3 gives 0x20. The two-bit mask leaves no other case; for example, 0xA0 gives (0xA0 &
     * 0x30) >> 4 = 2, so 0x80.
     */
    public byte transCID(byte icc) {
        byte ret = 0x00;
        switch ((byte) ((icc & 0x30) >> 4)) {
            case 0x00:
                ret = 0;
                break;
            case 0x01:
                ret = 0x40;
                break;
            case 0x02:
                ret = (byte) 0x80;
                break;
            case 0x03:
                ret = 0x20;
                break;
        }

        return ret;
    }


    /**
     * Builds receipt lines from kernel tags, labelling the cryptogram ARQC when flag is 1 and TC
     * otherwise. Absent tags are left out, except the CSN, which falls back to "001  ". For
     * electronic cash it reads the balance and appends the serial number and balance lines.
     */
    public String getIcBusinessPrintBuf(int flag) {
        String printbuf = "";

        byte[] buf = null;
        String balance = "0";
        // A PbocFlowFlag of 1 returns an empty string before any tag is read.
        if (mApp.mCurrTran.getPbocFlowFlag() == 1)

            return "";

        buf = mPosEmv.EmvGetTlvData(0x9F26);
        if (buf != null) {
            if (flag == 1) {
                printbuf += ("ARQC:" + BCDHelper.bcdToString(buf, 0, buf.length) + "\r\n");
            } else {
                printbuf += ("TC:" + BCDHelper.bcdToString(buf, 0, buf.length) + "\r\n");
            }
        }

        buf = mPosEmv.EmvGetTlvData(0x4f);
        if (buf != null) {
            printbuf += ("AID:" + BCDHelper.bcdToString(buf, 0, buf.length) + "\r\n");
        }

        buf = null;
        // The CSN line reads tag DF32, not the 5F34 sequence number that the electronic-cash block
        // uses.
        buf = mPosEmv.EmvGetTlvData(0xdf32);

        LogUtil.i(getClass(),"CSN:" + buf);
        if (buf != null) {
            printbuf += ("CSN:" + BCDHelper.bcdToString(buf, 0, buf.length));
        } else
            printbuf += ("CSN:" + "001  ");

        buf = null;
        buf = mPosEmv.EmvGetTlvData(0x9f34);
        LogUtil.i(getClass(),"CVM:" + buf);

        if (buf != null) {
            printbuf += ("CVM:" + BCDHelper.bcdToString(buf, 0, buf.length) + "\r\n");
        }

        buf = mPosEmv.EmvGetTlvData(0x9f36);
        if (buf != null) {
            printbuf += ("ATC:" + BCDHelper.bcdToString(buf, 0, buf.length) + "  ");
        }

        buf = mPosEmv.EmvGetTlvData(0x9f37);
        if (buf != null) {
            printbuf += ("UNPR NO:" + BCDHelper.bcdToString(buf, 0, buf.length) + "\r\n");
        }

        buf = mPosEmv.EmvGetTlvData(0x82);
        if (buf != null) {
            printbuf += ("AIP:" + BCDHelper.bcdToString(buf, 0, buf.length) + " ");
        }

        buf = mPosEmv.EmvGetTlvData(0x9f33);
        if (buf != null) {
            printbuf += ("TermCap:" + BCDHelper.bcdToString(buf, 0, buf.length) + "\r\n");
        }

        buf = mPosEmv.EmvGetTlvData(0x9f10);
        if (buf != null) {
            printbuf += ("IAD:" + BCDHelper.bcdToString(buf, 0, buf.length) + "\r\n");
        }

        buf = mPosEmv.EmvGetTlvData(0x50);
        if (buf != null) {
            try {
                printbuf += ("APPLAB:" + new String(buf, "GBK") + "\r\n");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        buf = null;
        buf = mPosEmv.EmvGetTlvData(0x9f12);
        if (buf != null) {
            try {
                printbuf += ("APPNAME:" + new String(buf, "GBK") + "\r\n");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Both the serial and balance lines, and the stored balance, depend on tag 5F34 being
        // present. Without it the balance is read but neither printed nor stored.
        if (mApp.mCurrTran.isbEcBusiness()) {

            balance = mPosEmv.EmvReadEcBalance() + "";
            buf = mPosEmv.EmvGetTlvData(0x5F34);
            if (buf != null) {
                // A literal 0 is placed before the tag's hex digits, so a value of 01 prints as
                // "001".
                printbuf += LanguageUtils.getInstanse().getLanguageString("卡片序列号:0" + BCDHelper.bcdToString(buf, 0, buf.length) + "\r\n", "Card serial number:0" + BCDHelper.bcdToString(buf, 0, buf.length) + "\r\n");
            }

            if (buf != null) {
                printbuf += LanguageUtils.getInstanse().getLanguageString("可用卡片余额:" + AppUtil.transAmtFormat(balance) + "\r\n", "Available card balance:" + AppUtil.transAmtFormat(balance) + "\r\n");
                mApp.mCurrTran.setBalance(balance);
            }
        }

        return printbuf;
    }

    public int getOnlineResult() {
        return onlineResult;
    }

    public void setOnlineResult(int res) {
        onlineResult = res;
    }

    public void SaveARPCSucBusi(String voucher) {

        String trans = "";
        trans += "61";

        trans += mApp.mCurrTran.getCardType();//卡类型
        trans += "00";
        byte[] amountData = mPosEmv.EmvGetTlvData(0x9F02);//获取交易金额数据
        String amt = "000000000000";
        if (amountData != null) {
            amt = BCDHelper.bcdToString(amountData, 0, 6);
        }
        trans += amt;
        byte[] currencyData = mPosEmv.EmvGetTlvData(0x5F2A);
        if (currencyData != null) {
            trans += (BCDHelper.bcdToString(currencyData, 0, 2)).substring(1);
        } else {
            trans += "000";
        }
    }

    public void SaveARPCFailSucBusi(String voucher) {
        String trans = "";
        trans += "71";

        trans += mApp.mCurrTran.getCardType();//卡类型
        trans += "05";

        byte[] amountData = mPosEmv.EmvGetTlvData(0x9F02);//获取交易金额数据
        String amt = "000000000000";
        if (amountData != null) {
            amt = BCDHelper.bcdToString(amountData, 0, 6);
        }
        trans += amt;

        byte[] currencyData = mPosEmv.EmvGetTlvData(0x5F2A);
        if (currencyData != null) {
            trans += (BCDHelper.bcdToString(currencyData, 0, 2)).substring(1);
        } else {
            trans += "000";
        }

        trans += "2";
        trans += "2";
    }

    /**
     * Builds reversal field 55 from TVR (5 bytes), followed by 9F1E and 9F10 when present, in a
     * 256-byte buffer, and returns only the bytes written. Message 9999 and retResults both use it
     * for their reversal data.
     */
    public byte[] setReverseF55() {
        LogUtil.i(getClass(),"setReverseF55 ....");
        byte[] rBuff = new byte[256];
        int rLen = 0;
        byte[] vBuff = null;
        byte[] ifdSerialNo = null;
        byte[] IAD = null;

        {
            vBuff = mPosEmv.EmvGetTlvData(0x95);
            // TVR goes first with a fixed length of 5 and no presence check, so the kernel must
            // hold a TVR when this runs.
            rLen = AppUtil.TLVAppend((short) 0x95, vBuff, 0, rBuff, rLen, 5);
            ifdSerialNo = mPosEmv.EmvGetTlvData(0x9f1e);
            if (ifdSerialNo != null) {
                rLen = AppUtil.TLVAppend((short) 0x9F1E, ifdSerialNo, 0, rBuff, rLen, ifdSerialNo.length);
            }
            IAD = mPosEmv.EmvGetTlvData(0x9F10);
            if (IAD != null) {
                rLen = AppUtil.TLVAppend((short) 0x9F10, IAD, 0, rBuff, rLen, IAD.length);
            }
            vBuff = new byte[rLen];
            System.arraycopy(rBuff, 0, vBuff, 0, rLen);
            LogUtil.i(getClass(),"revers55 = " + BCDHelper.hex2DebugHexString(vBuff, rLen));
            return vBuff;
        }
    }

}
