/*
 * Runs card transactions against a shared EMV kernel handle (mPosEmv) and writes results into the
 * shared transaction record mApp.mCurrTran. Callers report outcomes through PbocCallbackHandler.
 * getInstance creates the singleton and initialises the kernel. DoPreProc then sets terminal
 * parameters and the amount. One of the DoQPbocFlowWithoutHandler or DoQPbocSimpleFlow variants
 * then runs application-list creation and selection (DoQpbocTrans), terminal processing, the qPBOC
 * transaction, record reading and fDDA in that order. When a flow cannot finish inline, it stores
 * a step number and a return code with setQpbocStep and setQpbocRet, and either posts the step to
 * the QpbocGo handler or leaves it for the caller. The handler cases act on that stored code, hand
 * the kernel to PbocAppActivity, or build field 55 through setF55_BILL before reporting.
 */
package com.tormerix.pboc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tormerix.define.BwLedType;
import com.tormerix.define.ConstParam;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputECBalance;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.define.PBOCTransactionResult;
import com.tormerix.define.TransactionType;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.RWIniFile;
import com.tormerix.utils.SpFunctions;
import com.tormerix.utils.StringUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QPbocActivity {

	
	/**
	 * Shared kernel handle for every instance. It is created and initialised lazily, in
	 * getInstance and in the query path of DoQPbocFlowWithoutHandler, and handed to
	 * PbocAppActivity before each hand-over.
	 */
	public static PosEmvCoreManager mPosEmv = null;
	/**
	 * Singleton reference. getInstance sets it and bExistQpboc reports whether it exists.
	 */
	private static QPbocActivity instance = null;
	/**
	 * Global transaction data. Every flow and handler case reads and writes mApp.mCurrTran through
	 * it. It is set lazily in getInstance or replaced by setPosApplication.
	 */
	private static GlobalTransData mApp = null;
	public static OutputQPBOCResult out = null;
	/**
	 * Card data rebuilt from scratch by DoQPbocSimpleFlow() and by getRFCardInfo on every call.
	 */
	public static OutputCardInfoData outputCardInfoData = null;
	/**
	 * Either 0 or 1. DoQpbocTrans passes it to EmvCreateAppList, and a value of 1 makes it select
	 * with EmvSelectAppForLog instead of EmvSelectApp. Only a detail query sets it to 1, and every
	 * flow resets it to 0 first.
	 */
	private static int readlog = 0;
	private static String TAG = QPbocActivity.class.getSimpleName();
	private static String TESTTAG = "AIDLQPBOC";
	
	/**
	 * Step codes used both as Message.what for QpbocGo and as values for setQpbocStep. BEGINTEST
	 * is only sent to the PbocAppActivity handler; inside QpbocGo the value 1 is the finishing
	 * step.
	 */
	final int BEGINTEST = 1;
	final int TOCREATEAPPLIST = 2;
	final int TOSELECTAPP = 3;
	final int TODOTERMPROCES = 4;
	final int TODOFDDA = 5;
	final int TOSENDCONFIRM = 6;
	final int TODOCVM = 7;
	final int TOSENDFINALREQ = 8;
	final int TODOQPBOCTRANS = 9;
	final int TODOSTDPBOCTRANS = 10;
	final int TOSELECTOTHERCHANNEL = 11;
	final int OFFLINETOLINESEL = 12;
	final int TOREADCARDLOG = 13;
	final int TODOICCTRANS = 14;
	final int TODOMAGTRANS = 15;
	final int TOQUERYBALANCE = 20;
	final int TOREADYTOONLINE = 21;
	final int TOQUERYBUSIDETAIL = 22;
	
	private boolean bNeedOnlinePin = false;
	/**
	 * Reset to 0 when a detail query starts. Otherwise it is only logged.
	 */
	private int iLogIndex = 0;
	
	final int INPUTPIN = 23;
	/**
	 * Delay in milliseconds for the sendEmptyMessageDelayed calls between handler steps.
	 */
	final int LOOPDELAY = 10;
	

	/**
	 * Tells whether getInstance has already created the singleton, without creating it.
	 */
	static public boolean bExistQpboc() {
		if (instance == null)
			return false;

		return true;
	}
	
	/**
	 * Lazily fills three statics in order: global data, the singleton, then the kernel. EmvEnvInit
	 * runs only the first time the kernel is obtained, so later calls reuse the same kernel state.
	 */
	public static QPbocActivity getInstance() {
		if (null == mApp) {
			mApp = GlobalTransData.getInstance();
		}
		
		if (instance == null) {
			
			LogUtil.i(QPbocActivity.class, "实例化QPbocActivity");
			instance = new QPbocActivity();
		}
		
		// The kernel can be created before or after the instance. DoQPbocFlowWithoutHandler
		// repeats this check for query types.
		if(mPosEmv == null){
			LogUtil.i(QPbocActivity.class, "初始化emv内核");
			mPosEmv = PosEmvCoreManager.getDefault();
        	mPosEmv.EmvEnvInit();
		}

		return instance;
	}

    /**
     * Bound to the main looper. It is used only to post runnable 750 ms after a successful offline
     * read or a balance read. Field initialisers run on construction, so
     * GlobalTransData.getInstance().mContext must be set before the first getInstance call.
     */
    Handler lcdHandler = new Handler(GlobalTransData.getInstance().mContext.getMainLooper());
    
	/**
	 * Step machine driven by Message.what on the main looper. Each case reads the code stored by
	 * the flow, acts on the kernel, and may post the next step. Any exception thrown in a case is
	 * reported as onError with code 65297.
	 */
	private Handler QpbocGo = new Handler(GlobalTransData.getInstance().mContext.getMainLooper()) {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			
			long dAmt = 0;
			
			PosAccessoryManager posAm = PosAccessoryManager.getDefault();

			try {
				switch (msg.what) {
				// Step 0 receives the codes that DoQpbocTrans and the record-read path map to
				// negatives. -2 hands over to the contact path, -3 to the magnetic-stripe path, -5
				// and -6 are special-cased, any other non-zero code fails, and 0 does nothing.
				case 0: {
					int ret = mApp.mCurrTran.getQpbocRet();
					if (ret == -2) {
						QpbocGo.sendEmptyMessage(TODOICCTRANS);
						break;
					}
					if (ret == -3) {
						QpbocGo.sendEmptyMessage(TODOMAGTRANS);
						break;
					}
					// For -5, tag 0x4F is read and its first 8 bytes in hex are compared with the
					// fixed AID. A match ends with the insufficient-balance text. Any other AID
					// continues as an online (ARQC) transaction.
					if (ret == -5) {
						byte[] bAid = mPosEmv.EmvGetTlvData(0x4F);
						if ("A000000333010106".equals(BCDHelper.bcdToString(bAid, 0, 8))) {
							mApp.mCurrTran.setIcResult("余额不足");
							mApp.mCurrTran.setIcResultRsp(-1);
							QpbocGo.sendEmptyMessage(1);
							break;
						}
						QpbocGo.sendEmptyMessage(TODOQPBOCTRANS);
						mApp.mCurrTran.setQpbocRet(2);
						bNeedOnlinePin = true;
						break;
					}
					if (ret == -6) {
						mApp.mCurrTran.setIcResult("该卡被列入黑名单");
						mApp.mCurrTran.setIcResultRsp(-1);
						QpbocGo.sendEmptyMessage(1);
						break;
					}
					// Any other non-zero stored code ends at step 1 with a failure text.
					if (ret != 0) {
						mApp.mCurrTran.setIcResult("请选择其他界面");
						mApp.mCurrTran.setIcResultRsp(-1);
						QpbocGo.sendEmptyMessage(1);
						break;
					}
					break;
				}
				// Posted by DoQPbocFlowWithoutHandler when QPbocTerminalProcess did not return
				// -70008. The raw kernel code becomes IcResultRsp. -70008 and -70009 choose the
				// qPBOC or standard path, and anything else fails and releases the device.
				case TODOTERMPROCES: {
					LogUtil.e(this.getClass(), "TODOTERMPROCES");
					int ret = mApp.mCurrTran.getQpbocRet();
					
					mApp.mCurrTran.setIcResultRsp(ret);
					switch (ret) {
					case -70008:
						QpbocGo.sendEmptyMessage(TODOQPBOCTRANS);
						break;
					case -70009:
						QpbocGo.sendEmptyMessage(TODOSTDPBOCTRANS);
						break;
					default:
						mApp.mCurrTran.setIcResult("交易失败");
						mPosEmv.EmvDevRelease();
						QpbocGo.sendEmptyMessageDelayed(1, LOOPDELAY);
						break;
					}
					break;
				}
				// Query types bypass the code switch. Balance and detail queries go to their own
				// steps whatever code is stored.
				case TODOQPBOCTRANS: {
					LogUtil.e(this.getClass(), "TODOQPBOCTRANS");
					int ret = mApp.mCurrTran.getQpbocRet();
					
					// For queries, DoQPbocFlowWithoutHandler stores 0 here. Without this check
					// such a query would fall into case 0 and be reported as declined.
					if(mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_BALANCE){
						QpbocGo.sendEmptyMessage(TOQUERYBALANCE);
						break;
					}
						
					if(mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_DETAIL){
						QpbocGo.sendEmptyMessage(TOQUERYBUSIDETAIL);
						break;	
					}
					
					switch (ret) {
					// Code 0 from QPbocTrans is a decline. The available offline amount is read
					// only for the log, then TERMINATED is reported and step 1 finishes.
					case 0:
						mPosEmv.EmvDevRelease();
						LogUtil.e(this.getClass(), "trans denil");

						dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
						if (dAmt != -1) {
							LogUtil.i(QPbocActivity.class, "可用脱机消余额: " + dAmt);
						}
						
						mApp.mCurrTran.setIcResult("交易拒绝");
						mApp.mCurrTran.setIcResultRsp(-1);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.TERMINATED, new Intent());
						QpbocGo.sendEmptyMessageDelayed(1, LOOPDELAY);
						break;
					case 1:
						LogUtil.e(this.getClass(), "AC_TC");
						mPosEmv.QPbocDoCvm();
						ret = mPosEmv.QPbocReadRecordData();
						mPosEmv.EmvDevRelease();
						LogUtil.e(this.getClass(), "QPbocReadRecordData return :" + ret);
						if (ret == 80) {
							QpbocGo.sendEmptyMessageDelayed(TODOICCTRANS, LOOPDELAY);
							break;
						}
						if (ret == 81) {
							QpbocGo.sendEmptyMessageDelayed(TODOMAGTRANS, LOOPDELAY);
							break;
						}
						if (ret == 0) {
							posAm.setBeep(true, 1500, 500);
							LogUtil.e(this.getClass(), "请移卡 TC");
							QpbocGo.sendEmptyMessageDelayed(TODOFDDA, LOOPDELAY);
							break;
						}
						mApp.mCurrTran.setIcResult("交易失败");
						mApp.mCurrTran.setIcResultRsp(-1);
						QpbocGo.sendEmptyMessageDelayed(1, LOOPDELAY);
						break;
					// Code 2 is the online path. Field 55 is built first, because set55Field below
					// hex-encodes mSendField[55]. Kernel tags are collected into an Intent whose
					// keys OutputQPBOCResult reads.
					case 2:
						LogUtil.e(this.getClass(), "请移卡 ARQC");
						setF55_BILL();
						
						byte[] DataOut = null;
						String tvr = null;
						// EmvGetTlvData returns null for a tag it does not hold. The matching
						// extra then stays null instead of failing.
						DataOut = mPosEmv.EmvGetTlvData(0x95);
						if (DataOut != null) {
							tvr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String tsi = null;
						DataOut = mPosEmv.EmvGetTlvData(0x9B);
						if (DataOut != null) {
							tsi = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String tc = null;
						DataOut = mPosEmv.EmvGetTlvData(0x9F26);
						if (DataOut != null) {
							tc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String aid = null;
						DataOut = mPosEmv.EmvGetTlvData(0x84);
						if (DataOut != null) {
							aid = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String atc = null;
						DataOut = mPosEmv.EmvGetTlvData(0x9F36);
						if (DataOut != null) {
							atc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String applabel = null;
						DataOut = mPosEmv.EmvGetTlvData(0x50);
						if (DataOut != null) {
							try {
								// Tags 0x50 and 0xFF21 are decoded as GBK text. The other tags are
								// kept as hex strings.
								applabel = new String(DataOut, "GBK");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
						}
						String apn = null;
						DataOut = mPosEmv.EmvGetTlvData(0xFF21);
						if (DataOut != null) {
							try {
								apn = new String(DataOut, "GBK");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
						}
						String iad = null;
						DataOut = mPosEmv.EmvGetTlvData(0x9F10);
						if (DataOut != null) {
							iad = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String aip = null;
						DataOut = mPosEmv.EmvGetTlvData(0x82);
						if (DataOut != null) {
							aip = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String csn = null;
						DataOut = mPosEmv.EmvGetTlvData(0x5F34);
						if (DataOut != null) {
							csn = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String unprnum = null;
						DataOut = mPosEmv.EmvGetTlvData(0x9F37);
						if (DataOut != null) {
							unprnum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String cvmr = null;
						DataOut = mPosEmv.EmvGetTlvData(0x9F34);
						if (DataOut != null) {
							cvmr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String termcap = null;
						DataOut = mPosEmv.EmvGetTlvData(0x9F33);
						if (DataOut != null) {
							termcap = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						
						// TVR and TSI are also stored on the transaction, replacing the zero
						// defaults set in DoQpbocTrans.
						mApp.mCurrTran.setTvr(tvr);
						mApp.mCurrTran.setTsi(tsi);
						Intent indata = new Intent();
						indata.putExtra("TC", tc);
						indata.putExtra("TVR", tvr);
						indata.putExtra("AID",aid);
						indata.putExtra("ATC", atc);
						indata.putExtra("TSI", tsi);
						LogUtil.i(this.getClass(), "APP_LABEL = " + applabel);
						indata.putExtra("APP_LABEL", applabel);
						indata.putExtra("APN", apn);
						indata.putExtra("IAD", iad);
						indata.putExtra("AIP", aip);
						indata.putExtra("CSN", csn);
						indata.putExtra("Unpr Num", unprnum);
						indata.putExtra("CVMR", cvmr);
						indata.putExtra("Term Cap", termcap);
						
						out = new OutputQPBOCResult(indata);
						// Field 55 is read from mSendField[55] as written by setF55_BILL above,
						// using contentLen rather than the buffer length.
						out.set55Field(BCDHelper.bcdToString(mApp.mSendField[55].content, 0, mApp.mSendField[55].contentLen));
						

						// Marks the transaction as non-EC with flow flag 0. setF55_BILL then takes
						// its non-EC branch if it runs again for this card.
						mApp.mCurrTran.setbEcBusiness(false);
						mApp.mCurrTran.setPbocFlowFlag(0);
						bNeedOnlinePin = true;

						// Track 2 (tag 0x57) is expanded from packed bytes to ASCII digits.
						// Passing tmp.length * 2 yields two characters per byte, so 19 bytes
						// become 38 characters.
						byte[] tmp = mPosEmv.EmvGetTlvData(0x57);
						byte[] strac2 = BCDASCII.fromBCDToASCII(tmp, 0, tmp.length * 2, false);
						if (strac2 != null) {
							LogUtil.i(this.getClass(), "0x57[strac2] length = " + strac2.length);
						    // PAN, masked PAN, track and expiry are all derived from the same
						    // track-2 characters. vData.cardNo is set before verifyData below
						    // reads vData.
						    out.setPAN(DoCardInfoHelper.GetCardNumber(strac2, strac2.length));
						    GlobalTransData.getInstance().vData.cardNo = out.getPAN();
						    mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(strac2, strac2.length));
						    out.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(strac2, strac2.length), true));
						    String track2 = StringUtil.trimF(new String(strac2));
						    out.setTrack(track2);
						    out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(strac2));
						    LogUtil.i(QPbocActivity.class, "pan = " + out.getMaskedPan());
						    LogUtil.i(QPbocActivity.class, "maskedpan = " + out.getMaskedPan());
						    LogUtil.i(QPbocActivity.class, "expireddate = " + out.getExpiredDate());
						} else {
							mApp.mCurrTran.setCardNumber(null);
						}
						
						DataOut = mPosEmv.EmvGetTlvData(0x5F34);
						if (DataOut != null) {
							LogUtil.i(this.getClass(), "0x5F34[cardseqno]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
							out.setCardSeqNum(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
						}
						
						// verifyData receives vData after cardNo was filled from track 2 above.
						ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
						// No step is posted after this. The caller continues the online part and
						// comes back through TOSENDFINALREQ or doAfterOnlineProcess.
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.QPBOC_ARQC, out.getIntent());
						break;
					// 80 and 81 release the device first, then hand over 10 ms later to the
					// contact or magnetic-stripe handling.
					case 80:
						mPosEmv.EmvDevRelease();
						QpbocGo.sendEmptyMessageDelayed(TODOICCTRANS, LOOPDELAY);
						break;
					case 81:
						mPosEmv.EmvDevRelease();
						QpbocGo.sendEmptyMessageDelayed(TODOMAGTRANS, LOOPDELAY);
						break;
					default:
						QpbocGo.sendEmptyMessage(TOSELECTOTHERCHANNEL);
						break;
					}
					break;
				}
				// Finishes an online transaction from the host response in respData, so
				// setRespData must be called before this step is posted. Approval codes become
				// "00", and any other code is reported as TERMINATED.
				case TOSENDFINALREQ: {
					LogUtil.e(this.getClass(), "TOSENDFINALREQ");
					// respData is null if setRespData was never called, and the resulting
					// exception goes to the catch at the end of handleMessage.
					InputPBOCOnlineData in = new InputPBOCOnlineData(respData);
					byte onlineResult = 0;
					String PosRspCode = in.getResponseCode();
					LogUtil.e(this.getClass(), "PosRspCode = " + PosRspCode);
					
					LogUtil.e(this.getClass(), "联机后处理---1");
					
					String pan = null;

					// For "01", only the PAN tag is read as raw bytes. The code stays "01", so the
					// approval block below is skipped.
					if ("01".equals(PosRspCode)) {
						byte[] DataOut = mPosEmv.EmvGetTlvData(0x5A);

						pan = new String(DataOut, 0, DataOut.length);
						onlineResult = 0;
					}
					else if ("00".equals(PosRspCode) || "10".equals(PosRspCode) || "11".equals(PosRspCode)) {
						// Assigning the literal "00" matters. The test below uses ==, which
						// compares references, and matches because every approving branch stores
						// this same literal.
						onlineResult = 0;
						PosRspCode = "00";
					}
					else if ("A2".equals(PosRspCode) || "A4".equals(PosRspCode) || "A5".equals(PosRspCode) || "A6".equals(PosRspCode)) {
						onlineResult = 0;
						PosRspCode = "00";
					}
					else {
						// Any other response code skips the approval block and reports TERMINATED.
						onlineResult = 3;
					}
					
					

					// The kernel returns -1 on failure. Otherwise the amount is divided by 100 for
					// display, so 1234 shows as 12.34 元.
					dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
					if (dAmt != -1) {
						mApp.mCurrTran.setIcResult("可用脱机消余额:" + dAmt / 100.0 + "元");
						mApp.mCurrTran.setIcResultRsp(0);
					} else {
						mApp.mCurrTran.setIcResult("获取可用脱机消余额失败");
						mApp.mCurrTran.setIcResultRsp(-1);
					}
					
					// The approved result collects the same tag set as the ARQC branch, then adds
					// TC data, issuer script and reversal data.
					if(PosRspCode == "00"){
						byte[] DataOut = null;
						
						String tvr = null;
						DataOut = mPosEmv.EmvGetTlvData(0x95);
						if (DataOut != null) {
							tvr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String tsi = null;
						DataOut = mPosEmv.EmvGetTlvData(0x9B);
						if (DataOut != null) {
							tsi = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String tc = null;
						// (short) passes the two-byte tag sign-extended; the ARQC branch passes
						// the unsigned form of the same tags.
						DataOut = mPosEmv.EmvGetTlvData((short) 0x9F26);
						if (DataOut != null) {
							tc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String aid = null;
						DataOut = mPosEmv.EmvGetTlvData(0x84);
						if (DataOut != null) {
							aid = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String atc = null;
						DataOut = mPosEmv.EmvGetTlvData((short) 0x9F36);
						if (DataOut != null) {
							atc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String applabel = null;
						DataOut = mPosEmv.EmvGetTlvData(0x50);
						if (DataOut != null) {
							try {
								applabel = new String(DataOut, "GBK");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
						}
						String apn = null;
						DataOut = mPosEmv.EmvGetTlvData((short) 0xFF21);
						if (DataOut != null) {
							try {
								apn = new String(DataOut, "GBK");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
						}
						String iad = null;
						DataOut = mPosEmv.EmvGetTlvData((short) 0x9F10);
						if (DataOut != null) {
							iad = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String aip = null;
						DataOut = mPosEmv.EmvGetTlvData(0x82);
						if (DataOut != null) {
							aip = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String csn = null;
						DataOut = mPosEmv.EmvGetTlvData(0x5F34);
						if (DataOut != null) {
							csn = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String unprnum = null;
						DataOut = mPosEmv.EmvGetTlvData((short) 0x9F37);
						if (DataOut != null) {
							unprnum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String cvmr = null;
						DataOut = mPosEmv.EmvGetTlvData((short) 0x9F34);
						if (DataOut != null) {
							cvmr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						String termcap = null;
						DataOut = mPosEmv.EmvGetTlvData((short) 0x9F33);
						if (DataOut != null) {
							termcap = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}
						

						Intent indata = new Intent();
						indata.putExtra("TC", tc);
						indata.putExtra("TVR", tvr);
						indata.putExtra("AID",aid);
						indata.putExtra("ATC", atc);
						indata.putExtra("TSI", tsi);
						indata.putExtra("APP_LABEL", applabel);
						indata.putExtra("APN", apn);
						indata.putExtra("IAD", iad);
						indata.putExtra("AIP", aip);
						indata.putExtra("CSN", csn);
						indata.putExtra("Unpr Num", unprnum);
						indata.putExtra("CVMR", cvmr);
						indata.putExtra("Term Cap", termcap);
						
						// This local out shadows the static out field. The static ARQC result is
						// left as it was.
						OutputPBOCResult out = new OutputPBOCResult(indata);
						out.setResult(0);
						
						byte[] outdata = null;
					    outdata = mPosEmv.EmvGetTlvData((short) 0x9F26);
					    if(outdata != null){
							LogUtil.i(this.getClass(), "0x9F26[outdata]:" +outdata);
							// Takes exactly the first 8 bytes of tag 0x9F26, so the tag must hold
							// at least 8 bytes.
							out.setTCData(BCDHelper.bcdToString(outdata, 0, 8));
					    }
					    
						LogUtil.i(this.getClass(), "[getIssuerScript]:" + mApp.mCurrTran.getIssuerScript());
						if(mApp.mCurrTran.getIssuerScript() != null){
							out.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0, mApp.mCurrTran.getIssuerScript().length));
						}
					    
						LogUtil.i(this.getClass(), "onTransactionResult----11");
						byte[] reverseF55 = null;
						LogUtil.i(this.getClass(), "onTransactionResult----22");
						// Builds reversal TLV data from TVR, 0x9F1E and 0x9F10 through
						// setReverseF55, then hex-encodes it with bcdToString.
						reverseF55 = setReverseF55();
						LogUtil.i(this.getClass(), "onTransactionResult----33");
						out.setReversalData(BCDHelper.bcdToString(reverseF55, 0, reverseF55.length));
						LogUtil.i(this.getClass(), "onTransactionResult----44");
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.APPROVED, out.getIntent());
					}
					else{
						// Rejection is reported with a null Intent, so the callback receives no
						// card data.
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.TERMINATED, null);
					}
					
					// Both outcomes end at step 1, which releases the device and beeps on a
					// negative IcResultRsp.
					QpbocGo.sendEmptyMessageDelayed(1, LOOPDELAY);

					break;
				}

				// Prepares data for an online authorisation. The credit code comes from the
				// selected AID prefix, field 55 is built, and TC, the first byte of tag 0xDF31,
				// card sequence number, masked PAN and IC data go to onAARequestOnlineProcess.
				case TOREADYTOONLINE: {
					String curSelAID = "";
					OutputPBOCAAData out = new OutputPBOCAAData(new Intent());
					byte[] DataOut = mPosEmv.EmvGetTlvData(0x4F);
					if (DataOut != null) {
						curSelAID = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
					}
					// The five prefixes differ, so at most one test matches. An AID matching none,
					// or a missing tag 0x4F (curSelAID stays ""), leaves the credit code
					// unchanged.
					if (curSelAID.startsWith("A000000003")) {
						mApp.mCurrTran.setCreditCode("VIS");
					}
					if (curSelAID.startsWith("A000000004")) {
						mApp.mCurrTran.setCreditCode("MCC");
					}
					if (curSelAID.startsWith("A000000005")) {
						mApp.mCurrTran.setCreditCode("MAE");
					}
					if (curSelAID.startsWith("A000000065")) {
						mApp.mCurrTran.setCreditCode("JCB");
					}
					if (curSelAID.startsWith("A000000333")) {
						mApp.mCurrTran.setCreditCode("CUP");
					}
					LogUtil.e(this.getClass(), "准备联机!");
					// The green LED flashes 500 ms on and 500 ms off while the caller goes online.
					posAm.setLedFlash(BwLedType.LED_GREEN, 500, 500);

					// Must run before setICData below, which reads mSendField[55].
					setF55_BILL();
										
					LogUtil.e(this.getClass(), "准备数据1");

					byte[] outdata = null;
				    outdata = mPosEmv.EmvGetTlvData((short) 0x9F26);
				    if(outdata != null){
				    	out.setTCData(BCDHelper.bcdToString(outdata, 0, outdata.length));
				    }
				    LogUtil.e(this.getClass(), "准备数据2");
					outdata = mPosEmv.EmvGetTlvData((short) 0xDF31);
				    if(outdata != null){
				    	// Only the first byte of tag 0xDF31 is passed as the AA result.
				    	out.setAAResult(outdata[0]);
				    }
				    LogUtil.e(this.getClass(), "准备数据3");
					outdata = mPosEmv.EmvGetTlvData(0x5F34);
					if(outdata != null){
						out.setCardSeqNum(BCDHelper.bcdToString(outdata, 0, outdata.length));
					}
					
					LogUtil.e(this.getClass(), "准备数据4");
					outdata = mPosEmv.EmvGetTlvData(0x5A);
					if(outdata != null){
						// Trailing F nibbles are removed from the hex PAN before it is masked.
						out.setMaskedPAN(DoCardInfoHelper.formatCardNum(AppUtil.removeTailF(BCDHelper.bcdToString(outdata, 0, outdata.length)), true));
					}
					
					LogUtil.e(this.getClass(), "准备数据5");
					
						out.setICData(BCDHelper.bcdToString(mApp.mSendField[55].content, 0, mApp.mSendField[55].contentLen));
					
					LogUtil.e(this.getClass(), "准备数据6");
					// Reversal data is set only when the kernel returns a script result. It is the
					// field-55 hex followed by the script-result hex.
					outdata = mPosEmv.EmvGetScriptResult();
					if(outdata != null){
					out.setReversalData(BCDHelper.bcdToString(mApp.mSendField[55].content, 0, mApp.mSendField[55].contentLen) + BCDHelper.bcdToString(outdata, 0, outdata.length));
					}

					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onAARequestOnlineProcess, out.getIntent());

					break;
				}
				// A negative amount, including the -1 failure value, is reported as onError 65292.
				// Otherwise the balance is stored as a string and reported with currency code 156.
				case TOQUERYBALANCE: {

					dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
					LogUtil.i(this.getClass(), "查询余额为:" + dAmt);
					if (dAmt < 0) {
						Intent error = new Intent();
						error.putExtra("state", "PBOC");
						error.putExtra("code", 65292);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, error);
						break;
					}
					
					// Schedules runnable to turn off LED 0x70 after 750 ms.
					lcdHandler.postDelayed(runnable, 750);

					OutputECBalance balance = new OutputECBalance(new Intent());
					mApp.mCurrTran.setBalance(String.valueOf(dAmt));
					balance.setECBalance("156", (int) dAmt);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onReadECBalance, balance.getIntent());
					break;
				}
				// Reads card log records through getLastTenDetailInquiryInfo and stores them at
				// indices 0 to n-1, followed by the count.
				case TOQUERYBUSIDETAIL: {
					OutputOfflineRecord records = new OutputOfflineRecord(new Intent());
					List<String> record = null;

					LogUtil.i(this.getClass(), "开始读取交易明细数据");
					
					LogUtil.i(this.getClass(), "iLogIndex :" + iLogIndex);
					record = getLastTenDetailInquiryInfo();
					for (int j = 0; j < record.size(); j++) {
						records.addRecord(j, record.get(j));
					}

					records.setRecordSize(record.size());

					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onReadCardOfflineRecord, records.getIntent());
					break;
				}
				// Decides the outcome after a failed offline step from QPbocIfOffToOnline. -70010
				// converts the transaction to an online sale, -70001 asks for another channel, and
				// any other value is a decline.
				case OFFLINETOLINESEL: {

					switch (mPosEmv.QPbocIfOffToOnline()) {
					// Rewrites the transaction as FUN_SALE with EC off and reloads card data. No
					// next step is posted, so the caller must continue the online sale.
					case -70010:
						LogUtil.e(this.getClass(), "脱机交易失败,转联机");
						mApp.mCurrTran.setType(TransactionType.FUN_SALE);
						mApp.mCurrTran.setbEcBusiness(false);

						String cardNum = "";


						byte[] DataOut = null;
						// The PAN from tag 0x5A is set first. Track 2 below then overwrites it, or
						// clears it to null when tag 0x57 is missing.
						DataOut = mPosEmv.EmvGetTlvData(0x5A);
						if (DataOut != null) {
							cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							cardNum = AppUtil.removeTailF(cardNum);
							mApp.mCurrTran.setCardNumber(cardNum);
						}

						DataOut = mPosEmv.EmvGetTlvData(0x57);
						if (DataOut != null) {
							String tr2 = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							mApp.mCurrTran.setTrack2(BCDHelper.bcdToString(DataOut, 0, DataOut.length).getBytes());
							int dIndex = tr2.indexOf("D");
							// The PAN is the text before the first 'D'. For "12345D678" the PAN is
							// "12345". A track without 'D' makes indexOf return -1, and substring
							// then throws into the catch (code 65297).
							cardNum = tr2.substring(0, dIndex);
							mApp.mCurrTran.setCardNumber(cardNum);
						} else {
							mApp.mCurrTran.setCardNumber(null);
						}

						DataOut = mPosEmv.EmvGetTlvData(0x5F34);
						if (DataOut != null) {
							LogUtil.e(this.getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
							mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
						} else {
							mApp.mCurrTran.setCardSeqNo(null);
						}
						// Defaults the credit code to CUP only when no earlier step set one.
						if (mApp.mCurrTran.getCreditCode() == null) {
							mApp.mCurrTran.setCreditCode("CUP");
						}
						byte[] date = mPosEmv.EmvGetTlvData(0x5F24);
						if (date != null) {
							LogUtil.e(this.getClass(), " " + BCDHelper.bcdToString(date, 0, date.length));
							mApp.mCurrTran.setCardExpDate(BCDHelper.bcdToString(date, 0, date.length));
						}
						
						mApp.mCurrTran.setPbocFlowFlag(0);
						bNeedOnlinePin = true;

						break;
					case -70001:
						QpbocGo.sendEmptyMessage(TOSELECTOTHERCHANNEL);
						break;
					// Decline: the device is released and the remaining offline amount is stored
					// as balance unless the kernel returned -1.
					default:
						LogUtil.e(this.getClass(), "交易拒绝");

						LogUtil.e(this.getClass(), "trans denil");
						mPosEmv.EmvDevRelease();

						dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
						if (dAmt != -1) {
							mApp.mCurrTran.setBalance(String.valueOf(dAmt));
						}
						mApp.mCurrTran.setIcResult("交易拒绝");
						mApp.mCurrTran.setIcResultRsp(-1);
						QpbocGo.sendEmptyMessageDelayed(1, LOOPDELAY);
						break;
					}

					break;
				}
				// Hands the transaction to the contact flow. The kernel channel is set to 1, the
				// kernel is shared with PbocAppActivity, media is set to ICC, and BEGINTEST is
				// posted to that activity's handler.
				case TODOICCTRANS: {
					if (pboc == null) {
						pboc = PbocAppActivity.getInstance();
					}
					mPosEmv.EmvSetTransChannel(1);
					pboc.setEmvInstance(mPosEmv);
					mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
					// Sent to PbocAppActivity's handler, not QpbocGo, where 1 would mean the
					// finishing step.
					pboc.getHandler().sendEmptyMessage(BEGINTEST);
					break;
				}
				// Hands over to the magnetic-stripe path by sending 9998 to PbocAppActivity, after
				// setting a text that asks for a swipe.
				case TODOMAGTRANS: {
					if (pboc == null) {
						pboc = PbocAppActivity.getInstance();
					}
					mApp.mCurrTran.setIcResult("被磁条打断，请使用磁条进行交易");
					
					pboc.setEmvInstance(mPosEmv);
					pboc.getHandler().sendEmptyMessage(9998);

					break;
				}
				// A stored code of 0 finishes offline. The balance is read, and the EC flag is set
				// from whether tag 0x9F74 exists. Any other code, such as the non-zero fDDA result
				// stored by the Activity flow, goes to OFFLINETOLINESEL.
				case TODOFDDA: {

					LogUtil.e(this.getClass(), "TODOFDDA");
					int ret = mApp.mCurrTran.getQpbocRet();
					LogUtil.e(this.getClass(), "QPbocFdda return: " + ret);


					if (ret == 0) {
						dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();

						mApp.mCurrTran.setBalance(String.valueOf(dAmt));

						// The tag's presence alone decides the EC flag. Its value is not examined.
						byte[] DataOut = mPosEmv.EmvGetTlvData((short) 0x9F74);
						if (DataOut != null) {
							mApp.mCurrTran.setbEcBusiness(true);
						} else {
							mApp.mCurrTran.setbEcBusiness(false);
						}
						mApp.mCurrTran.setIcResult("交易成功");
						mApp.mCurrTran.setIcResultRsp(0);
						QpbocGo.sendEmptyMessageDelayed(1, 0);
					} else {
						QpbocGo.sendEmptyMessageDelayed(OFFLINETOLINESEL, 0);
					}
					break;
				}
				// Ends a confirmed transaction. The device is released first, then the result is
				// set to success and the balance is stored unless the kernel returned -1.
				case TOSENDCONFIRM: {
					mPosEmv.EmvDevRelease();
					mApp.mCurrTran.setIcResult("交易成功");
					mApp.mCurrTran.setIcResultRsp(0);
					dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
					if (dAmt != -1) {
						mApp.mCurrTran.setBalance(String.valueOf(dAmt));
					}

					QpbocGo.sendEmptyMessageDelayed(1, LOOPDELAY);
					break;
				}
				// Hands over to the standard flow by sending 51 to PbocAppActivity's handler with
				// the kernel attached.
				case TODOSTDPBOCTRANS: {
					if (pboc == null) {
						pboc = PbocAppActivity.getInstance();
					}
					pboc.setEmvInstance(mPosEmv);
					pboc.getHandler().sendEmptyMessage(51);
					break;
				}
				// Runs CVM, then picks one of three outcomes. If no online PIN is needed and the
				// result is not -70005, it goes online. A negative result gives error 770.
				// Otherwise a PIN is requested when the trade-way flag is set.
				case TODOCVM: {
					int ret = mPosEmv.QPbocDoCvm();
					LogUtil.e(this.getClass(), "TODOCVM");
					LogUtil.e(this.getClass(), "ret = " + ret);
					// With bNeedOnlinePin false, for example, -70005 skips this branch and, being
					// negative, reports 770, while 0 goes to TOREADYTOONLINE.
					if (ret != -70005 && !bNeedOnlinePin) {
						QpbocGo.sendEmptyMessage(TOREADYTOONLINE);
						break;
					}
					if (ret < 0) {
						LogUtil.e(this.getClass(), "输入联机pin失败");
						Intent error = new Intent();
						error.putExtra("state", "PBOC");
						error.putExtra("code", 770);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, error);
						break;
					}
					// DoPreProc clears this flag, so the PIN request happens only if other code
					// sets it afterwards.
					if (mApp.mTran.getTradeWayBtn()) {
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN, true, 3);
					}
					break;
				}
				// Common finishing step. It releases the kernel device, turns off LED 240, and
				// beeps twice when IcResultRsp is negative.
				case 1: {
					mPosEmv.EmvDevRelease();
					posAm.setLed(240, false);
					if (mApp.mCurrTran.getIcResultRsp() < 0) {
						posAm.setBeep(true, 1500, 500);
						// The 200 ms sleep runs on the main looper thread and holds it between the
						// two beeps.
						try {
							Thread.sleep(200);
						} catch (Exception e) {
							e.printStackTrace();
						}
						posAm.setBeep(true, 1500, 500);
					}
					break;
				}
				default:
					break;
				}

				return;

			} catch (Exception e) {
				// Any exception from any case ends here with error 65297. Steps that were already
				// posted still run.
				Intent error = new Intent();
				error.putExtra("state", "PBOC");
				error.putExtra("code", 65297);
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, error);
				return;
			}
		}
	};
	
	/**
	 * Host response consumed by TOSENDFINALREQ. resultData is only stored through setResultData.
	 */
	private Intent respData = null;
	private Intent resultData = null;

	public QPbocActivity() {

	}
	
	/**
	 * Finishes an online transaction from an Intent the caller passes in. No response code is
	 * checked; the result is always 0, the EC balance is added, and then the device is released
	 * and beeps as in step 1. Exceptions here are not caught and reach the caller.
	 */
	public void doAfterOnlineProcess(Intent retIntent){
		LogUtil.e(this.getClass(), "TOSENDFINALREQ");

         // A -1 failure from the kernel gives a failure text and a negative IcResultRsp, which
         // triggers the double beep at the end.
         long dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
		if(dAmt != -1){
			mApp.mCurrTran.setIcResult("可用脱机消余额:" + dAmt/100.0 + "元");
			mApp.mCurrTran.setIcResultRsp(0);
		}
		else{
			mApp.mCurrTran.setIcResult("获取可用脱机消余额失败");
			mApp.mCurrTran.setIcResultRsp(-1);
		}
		
		// The result is built on top of the caller's Intent, so any extras already in it are kept.
		OutputPBOCResult out = new OutputPBOCResult(retIntent);
		out.setResult(0);
		
		// The amount goes in as a decimal string, so a failed read becomes "-1" with currency code
		// 156.
		out.setECBalance("156", Long.toString(dAmt));
		
		// Takes the first 8 bytes of tag 0x9F26. A missing tag or one shorter than 8 bytes throws
		// to the caller.
		out.setTCData(BCDHelper.bcdToString(mPosEmv.EmvGetTlvData((short) 0x9F26), 0, 8));
		if(mApp.mCurrTran.getIssuerScript() != null){
			out.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(),0,mApp.mCurrTran.getIssuerScript().length));
		}
		RWIniFile.getOrgSendData("/data/data/com.android.cuppos_aidl/reverse.dat");
        byte[] reverseF55 = null;
        // Unlike the handler, the reversal data here is expanded to ASCII with fromBCDToASCII. The
        // buffer needs two characters per byte, so 13 bytes become 26 characters.
        reverseF55 = setReverseF55();
        byte[] asciiReverseF55 = new byte[reverseF55.length*2];
		BCDASCII.fromBCDToASCII(reverseF55,0,asciiReverseF55,0, asciiReverseF55.length,true);
		out.setReversalData(new String(asciiReverseF55,0,asciiReverseF55.length));
		
		// The device is released before the LED and beep, matching handler step 1.
		mPosEmv.EmvDevRelease();

			PosAccessoryManager posAM = PosAccessoryManager.getDefault();
			posAM.setLed(240, false);
			if (mApp.mCurrTran.getIcResultRsp() < 0) {
				PosAccessoryManager posAm = PosAccessoryManager.getDefault();
				posAm.setBeep(true, 1500, 500);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				posAm.setBeep(true, 1500, 500);
			}
		}
			

	
	/**
	 * Configures the kernel for a transaction and enters the amount. It sets the channel, the
	 * terminal functions and the transaction attribute bits for sales, the transaction type,
	 * capabilities for non-EC, and the merchant name. It returns -1 only when EC pre-processing
	 * fails, and 0 otherwise.
	 */
	public int DoPreProc(String strAmt) {
		LogUtil.i(this.getClass(), "DoPreProc>>>>>>  strAmt :" + strAmt);
		
		// Channel 0x04 here, whereas the contact hand-over sets channel 1.
		mPosEmv.EmvSetTransChannel(0x04);
		
		// The PICC function is added only when ifQSupport is false.
		if(GlobalTransData.getInstance().ifQSupport){
			mPosEmv.EmvSetTermFunc(PosEmvCoreManager.SUPPORT_QPBOC);
		}
		else{
			mPosEmv.EmvSetTermFunc(PosEmvCoreManager.SUPPORT_QPBOC | PosEmvCoreManager.SUPPORT_PICC);
		}
		
		mApp.mTran.setTradeWayBtn(false);
		LogUtil.i(this.getClass(), "mApp.mCurrTran.getType() = " + mApp.mCurrTran.getType());
		
		// Only FUN_SALE changes the transaction attributes. Query types that call this with "0"
		// keep the kernel's current bits.
		if(mApp.mCurrTran.getType() == TransactionType.FUN_SALE){
			// In the branch logged as not forced online, EC sales clear bit 7 of attribute byte 1
			// and enable QPBOC with ICC.
			if(mApp.mCurrTran.isbSupportEc()){
				LogUtil.i(this.getClass(), "不强制联机");
				byte[] transAttr = mPosEmv.QPbocGetTerminalTransAttr();
				// (byte)0x80 is -128, so 0xFF - (-128) is 383 (0x17F). The compound &= keeps the
				// low 8 bits, 0x7F, so only bit 7 is cleared.
				transAttr[1] &= (0XFF - (byte)0x80);
				mPosEmv.QPbocSetTerminalTransAttr( transAttr);
				
				mPosEmv.EmvSetTermFunc(PosEmvCoreManager.SUPPORT_QPBOC | PosEmvCoreManager.SUPPORT_ICC);
			}
			else{
				LogUtil.i(this.getClass(), "强制联机");
				LogUtil.i(this.getClass(), "mPosEmv.QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(), mPosEmv.QPbocGetTerminalTransAttr().length));
				// In the branch logged as forced online, non-EC sales set the 0x36 bits in byte 0
				// and bit 7 in byte 1 of the attributes.
				mApp.mCurrTran.setType(TransactionType.FUN_SALE);
				byte[] transAttr = mPosEmv.QPbocGetTerminalTransAttr();
				transAttr[0] |= (byte)0x36;
				transAttr[1] |= (byte)0x80;
				mPosEmv.QPbocSetTerminalTransAttr( transAttr);
			}
		}
		
		// bTransType is always set to 2 before the kernel's terminal parameters are read.
		PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();
		termInfo.bTransType = 2;
		mPosEmv.EmvSetTermInfo(termInfo);

		PosEmvParam termParam = mPosEmv.EmvGetTermPara();
		// Non-EC transactions also set bit 0x40 of ExCapability[3] and bit 0x20 of Capability[1].
		if(!mApp.mCurrTran.isbSupportEc()){
			termParam.ExCapability[3] |= 0x40;
			termParam.Capability[1] |=   0x20;
		}

		String name = mApp.mTerm.getMerchantName();
		byte[] nameStr;
		try {
			nameStr = name.getBytes("gb2312");
			// MerchName is filled with GB2312 spaces, then overwritten with the name. The encoded
			// name must fit in MerchName, because arraycopy throws for a longer one and only the
			// encoding exception is caught.
			Arrays.fill(termParam.MerchName, " ".getBytes("gb2312")[0]);
			System.arraycopy(nameStr, 0, termParam.MerchName, 0, nameStr.length);
			LogUtil.i(this.getClass(), "设置商户信息  name:" + name);
			mPosEmv.EmvSetTermPara(termParam);
			LogUtil.i(this.getClass(), "emv内核参数:" + mPosEmv.EmvGetTermPara().toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Both branches enter the amount. Only EC transactions also run EmvPreProc, whose non-zero
		// result aborts with -1.
		if(!mApp.mCurrTran.isbSupportEc()){
			 mPosEmv.EmvInputAmt(strAmt, null);
		}
		else{
							
			mPosEmv.EmvInputAmt(strAmt, null);
			
	        if(mPosEmv.EmvPreProc(strAmt) != 0){
	        	LogUtil.i(this.getClass(), "mPosEmv.EmvPreProc(strAmt) 失败");
	        	return -1;
	        }
		}
		
		LogUtil.i(this.getClass(), "mPosEmv.QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(), mPosEmv.QPbocGetTerminalTransAttr().length));

		
		return 0;
	}
	

	
	
	/**
	 * Runs the whole flow synchronously and reports through callbacks. Query types and every
	 * branch the kernel cannot finish inline are posted to QpbocGo as a stored step and code. A
	 * successful offline read builds the full result and reports APPROVED. For types other than
	 * queries, DoPreProc is not called here, so the kernel keeps whatever setup it had before the
	 * call.
	 */
	public void DoQPbocFlowWithoutHandler(){
		
		LogUtil.i(this.getClass(), "DoQPbocFlowWithoutHandler");
		 
		int iret = 0;
		PosAccessoryManager posAm = PosAccessoryManager.getDefault();

		Intent intent = null;
		
		// Reset on every run so that readlog from an earlier detail query does not make selection
		// use the log variant.
		readlog = 0;
		if (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_BALANCE || mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_DETAIL) {
			
			LogUtil.i(this.getClass(), "查询余额或者明细");
			if (mPosEmv == null) {
				mPosEmv = PosEmvCoreManager.getDefault();
				mPosEmv.EmvEnvInit();
	        }
			// Queries enter amount "0". Only the detail query then switches selection to log mode.
			DoPreProc("0");

			if (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_DETAIL) {
				readlog = 1;
				iLogIndex = 0;
			}
		}
		iret = DoQpbocTrans();
		LogUtil.i(this.getClass(), "DoQpbocTrans() >>>>>  iret : " + iret);
		LogUtil.i(this.getClass(), "DoQpbocTrans   QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(), mPosEmv.QPbocGetTerminalTransAttr().length));
		// Maps DoQpbocTrans failures to error codes: -5 and -7 become 65292, -9 becomes 1001, and
		// any other code becomes 771. The reader is then ejected and closed. A kernel exception
		// during selection also returns -9, after onError 65282 was already sent, so that case
		// reports two errors.
		if (iret != 0) {
			Intent retIntent = new Intent();
			if (iret == -5 || iret == -7) {
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", 65292);
			} else if (iret == -9) {
				LogUtil.i(this.getClass(), "外卡，请刷卡支付");
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", 1001);
			} else {
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", 771);
			}
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, retIntent);

			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
			return;
		}

		if (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_BALANCE || mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_DETAIL) {
			
			mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
			mApp.mCurrTran.setQpbocRet(iret);
			// Posted to the main-looper handler. If this method runs on that thread, the step runs
			// only after it returns.
			getHandler().sendEmptyMessage(mApp.mCurrTran.getQpbocStep());
			
			return;
		}
		
		iret = mPosEmv.QPbocTerminalProcess();
		LogUtil.i(this.getClass(), "DoQpbocTrans   QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(), mPosEmv.QPbocGetTerminalTransAttr().length));

		LogUtil.i(this.getClass(), "QPbocTerminalProcess() >>>>>  iret : " + iret);
		if (iret == -70008) {
			iret = mPosEmv.QPbocTrans();
			
			LogUtil.i(this.getClass(), "QPbocTrans   QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(), mPosEmv.QPbocGetTerminalTransAttr().length));

			LogUtil.i(this.getClass(), "QPbocTrans() >>>>>  iret : " + iret);
			if (iret != 1) {
				
				LogUtil.i(this.getClass(), "QPbocTrans() >>>>>  Msg.AC_TC");
				mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
				mApp.mCurrTran.setQpbocRet(iret);
				getHandler().sendEmptyMessage(mApp.mCurrTran.getQpbocStep());
				
				return;
			} else{						
				LogUtil.i(this.getClass(), "准备终端认证QPbocDoCvm");
				try{
					// A kernel exception from CVM is reported as onError 65283 and ends the flow
					// with IcResultRsp -9.
					mPosEmv.QPbocDoCvm();
				}catch(Exception e){
					LogUtil.i(this.getClass(), "QPbocDoCvm() >>>>>  出错");
					mApp.mCurrTran.setIcResult("发生错误,交易终止");
					mApp.mCurrTran.setIcResultRsp(-9);
					Intent result = new Intent();
					result.putExtra("state", "PBOC");
					result.putExtra("code", 65283);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, result);
					return;
				}
				
			}
			
		} else {
			mApp.mCurrTran.setQpbocStep(TODOTERMPROCES);
			mApp.mCurrTran.setQpbocRet(iret);
			getHandler().sendEmptyMessage(mApp.mCurrTran.getQpbocStep());
			return;
		}

		// Record read: 0 continues, 80 and 81 are remapped for step 0, -70004 is reported as
		// blacklisted (65283), and anything else fails with 65282.
		iret = mPosEmv.QPbocReadRecordData();
		LogUtil.i(this.getClass(), "QPbocReadRecordData() >>>>>  iret : " + iret);
		if (iret != 0) {
			
			if (iret == 80) {
				iret = -2;
			} else if (iret == 81) {
				iret = -3;
			} else if (iret == -70004) {
				posAm.setBeep(true, 1500, 500);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				posAm.setBeep(true, 1500, 500);
				mApp.mCurrTran.setIcResult("该卡被列入黑名单");
				mApp.mCurrTran.setIcResultRsp(-1);
				Intent result = new Intent();
				result.putExtra("state", "PBOC");
				result.putExtra("code", 65283);
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, result);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
			} else {
				mApp.mCurrTran.setIcResult("交易失败");
				mApp.mCurrTran.setIcResultRsp(-1);
				posAm.setBeep(true, 1500, 500);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				posAm.setBeep(true, 1500, 500);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				Intent result = new Intent();
				result.putExtra("state", "PBOC");
				result.putExtra("code", 65282);
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, result);
				return;
			}
			// Reached only for 80 and 81, now mapped to -2 and -3. All other non-zero codes
			// returned above. Step 0 is posted, and handler case 0 routes these to contact or
			// magnetic-stripe handling.
			mApp.mCurrTran.setQpbocRet(iret);
			mApp.mCurrTran.setQpbocStep(0);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
			getHandler().sendEmptyMessage(mApp.mCurrTran.getQpbocStep());
			return;
		}

		// The exception-file check runs only when tag 0x9F74 is present. bExceptionFile is set to
		// 1 first so that EmvCheckException uses the file.
		if (mPosEmv.EmvGetTlvData((short) 0x9F74) != null) {
			PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();
			termInfo.bExceptionFile = (byte)1;
			mPosEmv.EmvSetTermInfo(termInfo);
			iret = mPosEmv.EmvCheckException();
			if(iret == -70004){
				posAm.setBeep(true, 1500, 500);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				posAm.setBeep(true, 1500, 500);
				mApp.mCurrTran.setIcResult("该卡被列入黑名单");
				mApp.mCurrTran.setIcResultRsp(-1);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				Intent result = new Intent();
				result.putExtra("state", "PBOC");
				result.putExtra("code", 65283);
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, result);
				return;
			}		
		}
		// A single beep before fDDA.
		posAm.setBeep(true, 1500, 500);
		iret = mPosEmv.QPbocFdda();
		LogUtil.i(this.getClass(), "QPbocFdda() >>>>>  iret : " + iret);
		// A failed fDDA reports QPBOC_CONT with no data and stops. The reader is not ejected here.
		if (iret != 0) {
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.QPBOC_CONT, null);
			return;
		}
		// Turns off LED 0x70 750 ms later through lcdHandler.
		lcdHandler.postDelayed(runnable, 750);
		
		// The amount is stored as a decimal string even when the kernel returns -1.
		long dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
		LogUtil.i(this.getClass(), "QPbocGetAvailableOffSpdAmt() >>>>>  " + dAmt);
		mApp.mCurrTran.setBalance(String.valueOf(dAmt));
		
		byte[] DataOut = mPosEmv.EmvGetTlvData((short) 0x9F74);
		if (DataOut != null) {
			mApp.mCurrTran.setbEcBusiness(true);
		} else {
			mApp.mCurrTran.setbEcBusiness(false);
		}
		
		
		// The PAN comes from tag 0x5A with trailing F removed. In this method track 2 is not used
		// to override it.
		DataOut = mPosEmv.EmvGetTlvData(0x5A);
		if (DataOut != null) {
			String cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			cardNum = AppUtil.removeTailF(cardNum);
			mApp.mCurrTran.setCardNumber(cardNum);
		} else {
			mApp.mCurrTran.setCardNumber(null);
		}
		
		DataOut = mPosEmv.EmvGetTlvData(0x5F34);
		if (DataOut != null) {
			LogUtil.e(this.getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
		} else {
			mApp.mCurrTran.setCardSeqNo(null);
		}
		
		byte[] date = mPosEmv.EmvGetTlvData(0x5F24);
		if(date != null){
			LogUtil.e(this.getClass(), " " +BCDHelper.bcdToString(date, 0, date.length));
			mApp.mCurrTran.setCardExpDate(BCDHelper.bcdToString(date, 0, date.length));
		}
		
		if (mApp.mCurrTran.getCreditCode() == null){
			mApp.mCurrTran.setCreditCode("CUP");
		}		
		
		mApp.mCurrTran.setQpbocRet(0);
		mApp.mCurrTran.setIcResult("交易成功");
		mApp.mCurrTran.setIcResultRsp(0);
		byte[] DataOut2 = null;
		String tvr = null;
		DataOut2 = mPosEmv.EmvGetTlvData(0x95);
		if (DataOut2 != null) {
			tvr = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		String tsi = null;
		DataOut2 = mPosEmv.EmvGetTlvData(0x9B);
		if (DataOut2 != null) {
			tsi = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		String tc = null;
		DataOut2 = mPosEmv.EmvGetTlvData((short) 0x9F26);
		if (DataOut2 != null) {
			tc = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		String aid = null;
		DataOut2 = mPosEmv.EmvGetTlvData(0x84);
		if (DataOut2 != null) {
			aid = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		String atc = null;
		DataOut2 = mPosEmv.EmvGetTlvData((short) 0x9F36);
		if (DataOut2 != null) {
			atc = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		String applabel = null;
		DataOut2 = mPosEmv.EmvGetTlvData(0x50);
		if (DataOut2 != null) {
			try {
				applabel = new String(DataOut2, "GBK");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		String apn = null;
		DataOut2 = mPosEmv.EmvGetTlvData((short) 0xFF21);
		if (DataOut2 != null) {
			try {
				apn = new String(DataOut2, "GBK");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		String iad = null;
		DataOut2 = mPosEmv.EmvGetTlvData((short) 0x9F10);
		if (DataOut2 != null) {
			iad = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		String aip = null;
		DataOut2 = mPosEmv.EmvGetTlvData(0x82);
		if (DataOut2 != null) {
			aip = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		String csn = null;
		DataOut2 = mPosEmv.EmvGetTlvData(0x5F34);
		if (DataOut2 != null) {
			csn = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		String unprnum = null;
		DataOut2 = mPosEmv.EmvGetTlvData((short) 0x9F37);
		if (DataOut2 != null) {
			unprnum = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		String cvmr = null;
		DataOut2 = mPosEmv.EmvGetTlvData((short) 0x9F34);
		if (DataOut2 != null) {
			cvmr = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		String termcap = null;
		DataOut2 = mPosEmv.EmvGetTlvData((short) 0x9F33);
		if (DataOut2 != null) {
			termcap = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
		}
		
		// Same keys as the handler's ARQC and approval branches, so OutputPBOCResult reads them
		// uniformly.
		Intent indata = new Intent();
		indata.putExtra("TC", tc);
		indata.putExtra("TVR", tvr);
		indata.putExtra("AID",aid);
		indata.putExtra("ATC", atc);
		indata.putExtra("TSI", tsi);
		indata.putExtra("APP_LABEL", applabel);
		indata.putExtra("APN", apn);
		indata.putExtra("IAD", iad);
		indata.putExtra("AIP", aip);
		indata.putExtra("CSN", csn);
		indata.putExtra("Unpr Num", unprnum);
		indata.putExtra("CVMR", cvmr);
		indata.putExtra("Term Cap", termcap);
		
		LogUtil.e(this.getClass(), "TC" + tc);
		LogUtil.e(this.getClass(), "TVR" + tvr);
		LogUtil.e(this.getClass(), "AID" + aid);
		LogUtil.e(this.getClass(), "ATC" + atc);
		LogUtil.e(this.getClass(), "TSI" + tsi);
		LogUtil.e(this.getClass(), "APP_LABEL" + applabel);
		LogUtil.e(this.getClass(), "APN" + apn);
		LogUtil.e(this.getClass(), "IAD" + iad);
		LogUtil.e(this.getClass(), "AIP" + aip);
		LogUtil.e(this.getClass(), "CSN" + csn);
		LogUtil.e(this.getClass(), "Unpr Num" + unprnum);
		LogUtil.e(this.getClass(), "CVMR" + cvmr);
		LogUtil.e(this.getClass(), "Term Cap" + termcap);
		// Builds mSendField[55] before it is read two lines below.
		setF55_BILL();
		OutputPBOCResult out = new OutputPBOCResult(indata);
		LogUtil.e(this.getClass(), "电子现金交易成功");

		// Here the field-55 hex is stored through setScriptData, whereas the online approval path
		// stores the issuer script there.
		out.setScriptData(BCDHelper.bcdToString(mApp.mSendField[55].content,0, mApp.mSendField[55].contentLen));
		
		out.setResult(0);
		LogUtil.e(this.getClass(), "setResult(0)");
		
		// First 8 bytes of tag 0x9F26. A missing or shorter tag throws to the caller.
		out.setTCData(BCDHelper.bcdToString(mPosEmv.EmvGetTlvData((short) 0x9F26), 0, 8));
				
		byte[] reverseF55 = null;
		// Reversal data is expanded to ASCII hex with two characters per byte, as in
		// doAfterOnlineProcess.
		reverseF55 = setReverseF55();
		byte[] asciiReverseF55 = new byte[reverseF55.length*2];
		BCDASCII.fromBCDToASCII(reverseF55,0,asciiReverseF55,0, asciiReverseF55.length,true);
		out.setReversalData(new String(asciiReverseF55,0,asciiReverseF55.length));
		LogUtil.e(this.getClass(), "setReversalData");
		PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.APPROVED, out.getIntent());
		
	}
	
	/**
	 * Runs the same steps as the no-argument variant but sends almost no callbacks. Outcomes are
	 * left in mCurrTran as a step and code for the caller to read or post; the only callback is
	 * onError 65283 when CVM throws. The activity argument is not used by the steps shown.
	 */
	public void DoQPbocFlowWithoutHandler(Activity activity){
		
		 
		int iret = 0;
		PosAccessoryManager posAm = PosAccessoryManager.getDefault();

		Intent intent = null;
		
		// readlog is reset and queries are prepared exactly as in the no-argument variant.
		readlog = 0;
		if (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_BALANCE || mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_DETAIL) {
			
			if (mPosEmv == null) {
				mPosEmv = PosEmvCoreManager.getDefault();
				mPosEmv.EmvEnvInit();
	        }
			DoPreProc("0");

			if (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_DETAIL) {
				readlog = 1;
				iLogIndex = 0;
			}
		}
		iret = DoQpbocTrans();
		LogUtil.i(this.getClass(), "DoQpbocTrans() >>>>>  iret : " + iret);
		// Any non-zero selection code other than -4 is stored with step 0 and the reader is
		// closed, so posting step 0 later routes -2, -3, -5 and -6.
		if (iret != 0) {
			// -4 is stored without changing the step and without closing the reader.
			if(iret == -4) {
				mApp.mCurrTran.setQpbocRet(-4);
				return;
			}
			else {
				mApp.mCurrTran.setQpbocRet(iret);
				mApp.mCurrTran.setQpbocStep(0);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
				
			}
		}

		if (mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_BALANCE || mApp.mCurrTran.getType() == TransactionType.FUN_UPCASH_QUERY_DETAIL) {
			
			mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
			mApp.mCurrTran.setQpbocRet(iret);
			
			return;
		}
		
		iret = mPosEmv.QPbocTerminalProcess();
		LogUtil.i(this.getClass(), "QPbocTerminalProcess() >>>>>  iret : " + iret);
		if (iret == -70008) {
			iret = mPosEmv.QPbocTrans();
			LogUtil.i(this.getClass(), "QPbocTrans() >>>>>  iret : " + iret);
			if (iret != 1) {
				mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
				mApp.mCurrTran.setQpbocRet(iret);
				
				return;
			} else{						
				try{
					mPosEmv.QPbocDoCvm();
				}catch(Exception e){
					mApp.mCurrTran.setIcResult("发生错误,交易终止");
					mApp.mCurrTran.setIcResultRsp(-9);
					Intent result = new Intent();
					result.putExtra("state", "PBOC");
					result.putExtra("code", 65283);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, result);
					return;
				}
				
			}
			
		} else {
			mApp.mCurrTran.setQpbocStep(TODOTERMPROCES);
			mApp.mCurrTran.setQpbocRet(iret);
			return;
		}

		// Same record-read mapping as the no-argument variant, except that errors only set the
		// result text and close the reader, with no callback.
		iret = mPosEmv.QPbocReadRecordData();
		if (iret != 0) {
			if (iret == 80) {
				iret = -2;
			} else if (iret == 81) {
				iret = -3;
			} else if (iret == -70004) {
				posAm.setBeep(true, 1500, 500);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				posAm.setBeep(true, 1500, 500);
				mApp.mCurrTran.setIcResult("该卡被列入黑名单");
				mApp.mCurrTran.setIcResultRsp(-1);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
			} else {
				mApp.mCurrTran.setIcResult("交易失败");
				mApp.mCurrTran.setIcResultRsp(-1);
				posAm.setBeep(true, 1500, 500);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				posAm.setBeep(true, 1500, 500);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
			}
			// Only 80 and 81, remapped to -2 and -3, reach this point. They are stored with step 0
			// for case 0 to route.
			mApp.mCurrTran.setQpbocRet(iret);
			mApp.mCurrTran.setQpbocStep(0);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
			return;
		}

		// The exception-file check behaves as in the no-argument variant. A blacklisted card only
		// sets the text and closes the reader.
		if (mPosEmv.EmvGetTlvData((short) 0x9F74) != null) {
			PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();
			termInfo.bExceptionFile = (byte)1;
			mPosEmv.EmvSetTermInfo(termInfo);
			iret = mPosEmv.EmvCheckException();
			if(iret == -70004){
				posAm.setBeep(true, 1500, 500);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				posAm.setBeep(true, 1500, 500);
				mApp.mCurrTran.setIcResult("该卡被列入黑名单");
				mApp.mCurrTran.setIcResultRsp(-1);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
			}		
		}
		posAm.setBeep(true, 1500, 500);
		iret = mPosEmv.QPbocFdda();
		// The LED-off runnable is scheduled and the reader closed on the failure path too.
		if (iret != 0) {
			lcdHandler.postDelayed(runnable, 750);
			mApp.mCurrTran.setQpbocStep(TODOFDDA);
			mApp.mCurrTran.setQpbocRet(iret);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
			return;
		}
		lcdHandler.postDelayed(runnable, 750);
		
		long dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
		mApp.mCurrTran.setBalance(String.valueOf(dAmt));
		
		byte[] DataOut = mPosEmv.EmvGetTlvData((short) 0x9F74);
		if (DataOut != null) {
			mApp.mCurrTran.setbEcBusiness(true);
		} else {
			mApp.mCurrTran.setbEcBusiness(false);
		}
		
		
		DataOut = mPosEmv.EmvGetTlvData(0x5A);
		if (DataOut != null) {
			String cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			cardNum = AppUtil.removeTailF(cardNum);
			mApp.mCurrTran.setCardNumber(cardNum);
		} else {
			mApp.mCurrTran.setCardNumber(null);
		}
		
		DataOut = mPosEmv.EmvGetTlvData(0x5F34);
		if (DataOut != null) {
			LogUtil.e(this.getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
		} else {
			mApp.mCurrTran.setCardSeqNo(null);
		}
		
		byte[] date = mPosEmv.EmvGetTlvData(0x5F24);
		if(date != null){
			LogUtil.e(this.getClass(), " " +BCDHelper.bcdToString(date, 0, date.length));
			mApp.mCurrTran.setCardExpDate(BCDHelper.bcdToString(date, 0, date.length));
		}
		
		if (mApp.mCurrTran.getCreditCode() == null){
			mApp.mCurrTran.setCreditCode("CUP");
		}		
		
		// A FUN_QUERYBALANCE transaction stops with step TOREADYTOONLINE and code 0. The success
		// text is not set.
		if(mApp.mCurrTran.getType() == TransactionType.FUN_QUERYBALANCE){
			
			mApp.mCurrTran.setQpbocStep(TOREADYTOONLINE);
			mApp.mCurrTran.setQpbocRet(0);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
			return;
		}
		// Offline success leaves code 0 and the success text, then closes the reader.
		mApp.mCurrTran.setQpbocRet(0);
		mApp.mCurrTran.setIcResult("交易成功");
		mApp.mCurrTran.setIcResultRsp(0);
		SpFunctions spFunc = new SpFunctions();
		spFunc.IccEject();
		spFunc.PiccClose();
		return;
	}
	
	/**
	 * Reads card data only. It runs DoPreProc with amount "0", selection, terminal processing
	 * (must return -70008, else -1), QPbocTrans (-70001 or -9 gives -1), then a PAN record read.
	 * It returns 0 with PAN, track 2, sequence number and expiry in mCurrTran and
	 * outputCardInfoData, or the code from DoQpbocTrans.
	 */
	public int DoQPbocSimpleFlow() {
		outputCardInfoData = new OutputCardInfoData(new Intent());
		int iret = 0;

		String cardNum = null;

		readlog = 0;
		// Always runs with amount "0", so a FUN_SALE type also gets the sale attribute changes
		// from DoPreProc.
		DoPreProc("0");

		iret = DoQpbocTrans();
		if (iret != 0) {
			return iret;
		}

		iret = mPosEmv.QPbocTerminalProcess();
		if (iret != -70008) {
			return -1; 
		}
			
		iret = mPosEmv.QPbocTrans();
		if(iret == -70001 || iret == -9){
			return -1;
		}

		// The PAN record read is followed by tag reads whatever it returns. Missing tags simply
		// leave those outputs unset.
		iret = mPosEmv.QPbocReadPanByReadRecord();
		
		byte[] DataOut = null;
		// outputCardInfoData's PAN and masked PAN come from tag 0x5A. mCurrTran's card number is
		// overwritten from track 2 just below.
		DataOut = mPosEmv.EmvGetTlvData(0x5A);
		if (DataOut != null) {
			cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			cardNum = AppUtil.removeTailF(cardNum);
			mApp.mCurrTran.setCardNumber(cardNum);
			outputCardInfoData.setPAN(cardNum);
			outputCardInfoData.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
		}
		
		int dIndex;
		// The track is stored as hex text in both places. The PAN is cut at the first 'D', and a
		// track without 'D' throws from substring.
		DataOut = mPosEmv.EmvGetTlvData(0x57);
		if (DataOut != null) {
			String tr2 = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			mApp.mCurrTran.setTrack2(BCDHelper.bcdToString(DataOut, 0, DataOut.length).getBytes());
			outputCardInfoData.setTrack(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			
			dIndex = tr2.indexOf("D");
			cardNum = tr2.substring(0, dIndex);
			mApp.mCurrTran.setCardNumber(cardNum);
		} else {
			mApp.mCurrTran.setCardNumber(null);
		}

		DataOut = mPosEmv.EmvGetTlvData(0x5F34);
		if (DataOut != null) {
			LogUtil.e(this.getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			outputCardInfoData.setCardSN(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
		} else {
			mApp.mCurrTran.setCardSeqNo(null);
			outputCardInfoData.setCardSN(null);
		}
		
		// CUP is the default credit code only when none was set earlier.
		if (mApp.mCurrTran.getCreditCode() == null){
			mApp.mCurrTran.setCreditCode("CUP");
		}		
		
		byte[] date = mPosEmv.EmvGetTlvData(0x5F24);
		if (date != null) {
			LogUtil.e(this.getClass(), " " + BCDHelper.bcdToString(date, 0, date.length));
			mApp.mCurrTran.setCardExpDate(BCDHelper.bcdToString(date, 0, date.length));
			outputCardInfoData.setExpiredDate(BCDHelper.bcdToString(date, 0, date.length));
		}
		// Returns 0 even when some tags were missing. Callers must check the outputs for null.
		return 0;
	}
	
	/**
	 * Same steps and return codes as DoQPbocSimpleFlow() but fills only mCurrTran.
	 * outputCardInfoData is not touched, and the activity argument is not used.
	 */
	public int DoQPbocSimpleFlow(Activity activity) {
		

		int iret = 0;

		String cardNum = null;

		readlog = 0;
		DoPreProc("0");

		iret = DoQpbocTrans();
		if (iret != 0) {
			return iret;
		}

		iret = mPosEmv.QPbocTerminalProcess();
		if (iret != -70008) {
			return -1; 
		}
			
		iret = mPosEmv.QPbocTrans();
		if(iret == -70001 || iret == -9){
			return -1;
		}

		iret = mPosEmv.QPbocReadPanByReadRecord();
		
		byte[] DataOut = null;
		DataOut = mPosEmv.EmvGetTlvData(0x5A);
		if (DataOut != null) {
			cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			cardNum = AppUtil.removeTailF(cardNum);
			mApp.mCurrTran.setCardNumber(cardNum);
		}
		
		int dIndex;
		DataOut = mPosEmv.EmvGetTlvData(0x57);
		if (DataOut != null) {
			String tr2 = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			mApp.mCurrTran.setTrack2(BCDHelper.bcdToString(DataOut, 0, DataOut.length).getBytes());
			
			dIndex = tr2.indexOf("D");
			cardNum = tr2.substring(0, dIndex);
			mApp.mCurrTran.setCardNumber(cardNum);
		} else {
			mApp.mCurrTran.setCardNumber(null);
		}

		DataOut = mPosEmv.EmvGetTlvData(0x5F34);
		if (DataOut != null) {
			LogUtil.e(this.getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
		} else {
			mApp.mCurrTran.setCardSeqNo(null);
		}
		
		if (mApp.mCurrTran.getCreditCode() == null){
			mApp.mCurrTran.setCreditCode("CUP");
		}		
		
		byte[] date = mPosEmv.EmvGetTlvData(0x5F24);
		if (date != null) {
			LogUtil.e(this.getClass(), " " + BCDHelper.bcdToString(date, 0, date.length));
			mApp.mCurrTran.setCardExpDate(BCDHelper.bcdToString(date, 0, date.length));

		}
		return 0;
	}
	
	/**
	 * Checks the kernel's ready application list for the prefix "A000000333". It returns -1 with a
	 * text when the kernel reports no applications, -9 when the list exists but no entry matches,
	 * and 0 otherwise, including when the list is null.
	 */
	public int doAppSel() {
		
		int appNum = mPosEmv.EmvGetAppListNum();
		Log.d(TESTTAG, "appnum = " + appNum);
		
		int selI = -1;
		byte[] appname = new byte[100];
		
		
		// The count comes from EmvGetAppListNum, which is separate from the list read below, so a
		// null list with a non-zero count still returns 0.
		if(appNum == 0){
			Log.e(TESTTAG, "no app in Applist");
			mApp.mCurrTran.setIcResult("应用列表不存在");
			return -1;
		}
		

		int i = 0;	
        PosEmvAppList[] list = mPosEmv.EmvGetReadyAppList();
        
        if(list != null){
            Log.d(TESTTAG,"EMV_APPLIST-------" + 1);
            int pbocAppcnt = 0;
            String pbocApp = "A000000333";
            
            for (i = 0; i < list.length; i++) {
                // Compares only the first 5 AID bytes as hex. An AID beginning A0 00 00 03 33 01
                // 01 gives "A000000333" and matches.
                String strAid = BCDHelper.bcdToString(list[i].AID, 0, 5);
                
                Log.d(TESTTAG, "strAid = " + strAid);
                if(pbocApp.equals(strAid)){
                	
                    Log.d(TESTTAG,"EMV_APPLIST" + "(i = " + i + ")");
                    pbocAppcnt++;
                    selI = i;
                }
            }
            // selI stays -1 only when no entry matched, so one matching entry is enough to
            // continue.
            if(selI == -1){
            	Log.e(TESTTAG, "外卡");
            	return -9;
            }
            
            
        }


		return 0;
	}
	
	/**
	 * Builds the application list and selects an application, then maps kernel codes to the small
	 * negatives the flows and handler case 0 use. 80 gives -2 and 81 gives -3 at either step.
	 * Selection -70022, -70004 and -70001 give -5, -6 and -7, other failures give -4, and a
	 * non-PBOC card gives -9.
	 */
	public int DoQpbocTrans() {

		// Resets TVR to 5 zero bytes ("0000000000") and TSI to 2 zero bytes as hex text, so stale
		// values are not kept from an earlier transaction.
		mApp.mCurrTran.setTvr("0000000000");
		mApp.mCurrTran.setTsi("0000");
		LogUtil.e(QPbocActivity.this.getClass(), "DoQpbocTrans>>>>>");
		int ret = 0;

		// readlog is 1 only for detail queries and is set by the caller before this call.
		ret = mPosEmv.EmvCreateAppList(readlog);
		LogUtil.e(QPbocActivity.this.getClass(), "EmvCreateAppList[ret]: " + ret);

		switch (ret) {
		case 0:
		{
			ret = doAppSel();
			switch(ret){
			case -9:
				Log.e(TESTTAG, "外卡");
				return -9;
			// An empty application list from doAppSel becomes -4, the same code as an unmapped
			// selection failure.
			case -1:
				Log.e(TESTTAG, "选择应用出错");
				return -4;		
			default:
				break;
			}
			
			
			LogUtil.e(QPbocActivity.this.getClass(), "goto EmvSelect App");
			LogUtil.i(QPbocActivity.this.getClass(), "EmvCreateAppList   QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(), mPosEmv.QPbocGetTerminalTransAttr().length));
			// Log mode selects with EmvSelectAppForLog so that the card log can be read later.
			// Normal mode uses EmvSelectApp.
			try {
				if (readlog == 0)
					ret = mPosEmv.EmvSelectApp(0, 0);
				else
					ret = mPosEmv.EmvSelectAppForLog(0, 1, 0);
			} catch (Exception e) {
				// A kernel exception reports onError 65282 itself and returns -9, the same code
				// used for a non-PBOC card.
				Intent error = new Intent();
				error.putExtra("state", "PBOC");
				error.putExtra("code", 65282);
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, error);
				return -9;
			}
			LogUtil.i(QPbocActivity.this.getClass(), "EmvSelectApp   QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(), mPosEmv.QPbocGetTerminalTransAttr().length));

			LogUtil.e(this.getClass(), "EmvSelect App[ret]:" + ret);

			// Order of these checks does not matter because each compares against a distinct
			// value. Only 0 returns success.
			if (ret == 80) {
				return -2;
			} else if (ret == 81) {
				return -3;
			} else if (ret == -70022) {
				return -5;
			} else if(ret == -70004){
				return -6;
			} else if(ret == -70001){
				return -7;
			}
			else if (ret != 0) {
				return -4;
			}

			return 0;
		}
		// List-creation codes 80 and 81 map the same way as selection codes, so case 0 handles
		// both sources alike.
		case 80: {
			return -2;
		}
		case 81: {
			return -3;
		}
		default:
			return -4;
		}

	}
	
	/**
	 * Exposes QpbocGo so that flows and callers can post step codes.
	 */
	public Handler getHandler() {
		return QpbocGo;
	}

	/**
	 * Replaces the static global data for every user of this class.
	 */
	public void setPosApplication(GlobalTransData app) {
		mApp = app;
	}

	/**
	 * Must be called before TOSENDFINALREQ is posted, because that step reads respData directly.
	 */
	public void setRespData(Intent resp) {
		respData = resp;
	}

	/**
	 * Only stores the Intent.
	 */
	public void setResultData(Intent result) {
		resultData = result;
	}

	/**
	 * Builds receipt text from kernel tags in a fixed order, with each label followed by CRLF or
	 * spaces. online == 1 labels the cryptogram as ARQC, and any other value as TC. Tags that are
	 * absent are skipped, except CSN.
	 */
	public String getIcBusinessPrintBuf(int online) {
		
		String printbuf = "";

		byte[] DataOut = null;

		
		DataOut = mPosEmv.EmvGetTlvData((short) 0x9F26);
		if (DataOut != null) {
			// Only the label changes. The same tag 0x9F26 value is printed either way.
			if (online == 1) {
				printbuf = printbuf + "ARQC:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length) + "\r\n";
			} else {
				printbuf = printbuf + "TC:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length) + "\r\n";
			}
		}
		
		DataOut = mPosEmv.EmvGetTlvData(0x4F);
		if (DataOut != null) {
			printbuf = printbuf + "AID:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length) + "\r\n";
		}
		

		DataOut = null;
		// A missing tag 0xDF32 prints "CSN:001 " instead of being skipped.
		DataOut = mPosEmv.EmvGetTlvData((short) 0xDF32);
		LogUtil.i(this.getClass(), "CSN:" + DataOut);
		if (DataOut != null) {
			printbuf = printbuf + "CSN:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length);
		} else {
			// "CSN:001 " ends with a space and the value branch with nothing, so the CVM text
			// follows on the same line.
			printbuf = printbuf + "CSN:001 ";
			
		}

		
		DataOut = null;
		DataOut = mPosEmv.EmvGetTlvData((short) 0x9F34);
		LogUtil.i(this.getClass(), "CVM:" + DataOut);
		if (DataOut != null) {
			printbuf = printbuf + "CVM:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length) + "\r\n";
		}
		
		// ATC is followed by two spaces and the next value (UNPR NO) ends the line, so both print
		// on one receipt line.
		DataOut = mPosEmv.EmvGetTlvData((short) 0x9F36);
		if (DataOut != null) {
			printbuf = printbuf + "ATC:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length) + "  ";
		}
		DataOut = mPosEmv.EmvGetTlvData((short) 0x9F37);
		if (DataOut != null) {
			printbuf = printbuf + "UNPR NO:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length) + "\r\n";
		}
		DataOut = mPosEmv.EmvGetTlvData(0x82);
		if (DataOut != null) {
			printbuf = printbuf + "AIP:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length) + " ";
		}
		DataOut = mPosEmv.EmvGetTlvData((short) 0x9F33);
		if (DataOut != null) {
			printbuf = printbuf + "TermCap:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length) + "\r\n";
		}
		
		DataOut = mPosEmv.EmvGetTlvData((short) 0x9F10);
		LogUtil.i(this.getClass(), "IAD:" + DataOut);
		if (DataOut != null) {
			printbuf = printbuf + "IAD:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length) + "\r\n";
		}
		
		// The label (0x50) and tag 0x9F12 are decoded as GBK text. The other tags are printed as
		// hex.
		DataOut = mPosEmv.EmvGetTlvData(0x50);
		if (DataOut != null) {
			try {
				printbuf = printbuf + "APPLAB:" + new String(DataOut, "GBK") + "\r\n";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		DataOut = mPosEmv.EmvGetTlvData((short) 0x9F12);
		if (DataOut != null) {
			try {
				printbuf = printbuf + "APPNAME:" + new String(DataOut, "GBK") + "\r\n";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return printbuf;
	}

	/**
	 * Reads card log records 1 to 99 in order, up to 99 and not ten. It stops at the first null
	 * record and returns them as a list, which is empty if record 1 is null.
	 */
	private List<String> getLastTenDetailInquiryInfo() {
		LogUtil.i(this.getClass(), "getLastTenDetailInquiryInfo() >>>>>");
		
		List<String> listLog = new ArrayList<String>();		
		String detailLog = null;

		// Record numbers start at 1, and the returned list is 0-based.
		for (int k = 1; k < 100; k++) {

			LogUtil.i(this.getClass(), "读取第" + k + "条记录");
			
			try {
				detailLog = mPosEmv.EmvReadCardLog(k);
			} catch (Exception e) {
				LogUtil.i(this.getClass(), "读取日志出现异常 = " + e.getMessage());
			}
			
			LogUtil.i(this.getClass(), "detailLog = " + detailLog);
			// A null record ends the loop, so records after a gap are not read.
			if (detailLog == null) {
				LogUtil.i(this.getClass(), "log is null ....");
				break;
			}
			listLog.add(detailLog);
		}
		
		LogUtil.i(this.getClass(), "end getLastTenDetailInquiryInfo()");
		
		return listLog;
	}

	/**
	 * Walks field-55 TLV data and logs each tag, length and value. It returns 0 whatever the data
	 * contains.
	 */
	public int parseF55(byte[] F55_Field) {
		int i = 0;
		short[] tagInfo = null;
		byte[] buffer = null;

		LogUtil.i(this.getClass(), "parseF55 ..");
		
		LogUtil.i(this.getClass(), "F55 len = " + F55_Field.length);
		for (i = 0; i < F55_Field.length;) {
			// TLVParse is used as returning {tag, value offset, value length}. Entries whose value
			// would end past the array are skipped.
			tagInfo = AppUtil.TLVParse(F55_Field, i);
			if (tagInfo != null) {
				if (tagInfo.length != 3
						|| F55_Field.length < tagInfo[1] + tagInfo[2]) {
					continue;
				}
			} else {
				continue;
			}
			
			// The value copy starts at the offset TLVParse returned.
			i = tagInfo[1];
			int length = tagInfo[2];
			
			buffer = new byte[length];
			System.arraycopy(F55_Field, i, buffer, 0, length);

			LogUtil.i(QPbocActivity.class, "TLVParse [" + StringUtil.toHexString(AppUtil.shortToByte2(tagInfo[0]), false) + "]" 
					+ "[" + tagInfo[2] + "]" + "[" + StringUtil.toHexString(buffer) + "]");
			
			// Moves to the byte after this value. For an entry whose value starts at 3 with length
			// 8, the next parse starts at 11.
			i = tagInfo[1] + tagInfo[2];

		}
		return 0;
	}

	/**
	 * Builds field 55 for the listed transaction types into a 256-byte buffer and stores it in
	 * mApp.mSendField[55]. A fixed set of tags is always tried, followed by an EC or non-EC set
	 * chosen by isbEcBusiness. Other types return -1 and leave field 55 unchanged.
	 */
	public int setF55_BILL() {
		LogUtil.i(this.getClass(), "setF55_BILL...");
		byte[] buffer = new byte[256];
		byte[] Field55 = null;
		byte[] DataOut = null;
		byte[] IAD = null;
		
		int offset = 0;
		int ret = 0;
		

		int funType = mApp.mCurrTran.getType();
		LogUtil.i(this.getClass(), "funType = " + funType);
		// Any type not listed falls to default and does not touch mSendField[55].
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
		case TransactionType.FUN_EC_TRANSDER_CASH_VOID: {

			LogUtil.i(this.getClass(), " %%%%     mPosEmv : " + mPosEmv);
			
			byte[] appCryp = new byte[8];
			appCryp = mPosEmv.EmvGetTlvData((short) 0x9F26);
			if(appCryp != null){
				LogUtil.i(this.getClass(), "0x9F26[appCryp]:" +BCDHelper.hex2DebugHexString(appCryp,appCryp.length));
				// Fixed lengths are passed for fixed-size tags (8 for 0x9F26, 4 for 0x9F37, 2 for
				// 0x9F36, 5 for TVR), and the kernel's length for variable ones such as 0x9F10.
				offset = AppUtil.TLVAppend((short) 0x9F26, appCryp, 0, buffer, offset, 8);
			}
			IAD = mPosEmv.EmvGetTlvData((short) 0x9F10);
		
			if (IAD != null) {
				LogUtil.i(this.getClass(), "0x9F10[IAD]:" +BCDHelper.bcdToString(IAD,0,IAD.length));
				offset = AppUtil.TLVAppend((short) 0x9F10, IAD, 0, buffer, offset, IAD.length);
			}
			// If the kernel has no CID, it is derived from IAD byte 5 through transCID. This
			// fallback needs IAD to hold at least 5 bytes.
			byte[] CID = mPosEmv.EmvGetTlvData((short) 0x9F27);
			if(CID != null){
				LogUtil.i(this.getClass(), "1>>>>0x9F27[CID]:" +BCDHelper.bcdToString(CID,0,CID.length));
				offset = AppUtil.TLVAppend((short) 0x9F27, CID, 0, buffer, offset, 1);
			}
			else if(IAD != null) {
				// A 1-byte CID is built, so the fixed length of 1 below matches.
				CID = new byte[1];
				CID[0] = transCID(IAD[4]);
				LogUtil.i(this.getClass(), "2>>>>0x9F27[CID]:" + BCDHelper.bcdToString(CID, 0, CID.length));
				offset = AppUtil.TLVAppend((short) 0x9F27, CID, 0, buffer, offset, 1);
			}
			byte[] unpredNum = mPosEmv.EmvGetTlvData((short) 0x9F37);
			if(unpredNum != null){
				LogUtil.i(this.getClass(), "0x9F37[unpredNum]:" +BCDHelper.bcdToString(unpredNum,0,unpredNum.length));
				offset = AppUtil.TLVAppend((short) 0x9F37, unpredNum, 0, buffer, offset, 4);
			}
			byte[] ATC = new byte[2];
			ATC = mPosEmv.EmvGetTlvData((short) 0x9F36);
			if(ATC != null){
				LogUtil.i(this.getClass(), "0x9F36[ATC]:" +BCDHelper.bcdToString(ATC,0,ATC.length));
				offset = AppUtil.TLVAppend((short) 0x9F36, ATC, 0, buffer, offset, 2);
			}
			byte[] TVR= mPosEmv.EmvGetTlvData(0x95);			
			if(TVR != null){
				LogUtil.i(this.getClass(), "0x95[TVR]:" +BCDHelper.bcdToString(TVR,0,TVR.length));
				offset = AppUtil.TLVAppend((short) 0x95, TVR, 0, buffer, offset, 5);
			}
			
			byte[] transDate = mPosEmv.EmvGetTlvData(0x9A);
			if(transDate != null){
				LogUtil.i(this.getClass(), "0x9A[transDate]: " + BCDHelper.hex2DebugHexString(transDate,transDate.length));
				offset = AppUtil.TLVAppend((short) 0x9A, transDate, 0, buffer, offset, 3);
			}
			
			byte[] transType = mPosEmv.EmvGetTlvData(0x9C);
			if(transType != null){
				LogUtil.i(this.getClass(), "0x9C[transType]:" +BCDHelper.bcdToString(transType,0,transType.length));
				offset = AppUtil.TLVAppend((short) 0x9C, transType, 0, buffer, offset, 1);
			} 
			// When tag 0x9F02 is absent, nothing is appended for it. The local placeholder is not
			// used afterwards.
			byte[] transAmount = mPosEmv.EmvGetTlvData((short) 0x9F02);
			if(transAmount == null){
				LogUtil.i(this.getClass(), "0x9F02 is null");
				transAmount = "000000".getBytes();
			}
			else{
				LogUtil.i(this.getClass(), "0x9F02[transAmount]:" +BCDHelper.bcdToString(transAmount,0,transAmount.length));
				offset = AppUtil.TLVAppend((short) 0x9F02, transAmount, 0, buffer, offset, 6);
			}

			byte[] currencyCode = mPosEmv.EmvGetTlvData(0x5F2A);
			if(currencyCode != null){
				LogUtil.i(this.getClass(), "0x5F2A[currencyCode]:" +BCDHelper.bcdToString(currencyCode,0,currencyCode.length));
				offset = AppUtil.TLVAppend((short) 0x5F2A, currencyCode, 0, buffer, offset, 2);
			}
			byte[] appInter = mPosEmv.EmvGetTlvData(0x82);
			if(appInter != null){
				LogUtil.i(this.getClass(), "0x82[appInter]:" +BCDHelper.bcdToString(appInter,0,appInter.length));
				offset = AppUtil.TLVAppend((short) 0x82, appInter, 0, buffer, offset, 2);
			}			
			byte[] terCounCode = mPosEmv.EmvGetTlvData((short) 0x9F1A);
			if(terCounCode != null){
				LogUtil.i(this.getClass(), "0x9F1A[terCounCode]:" +BCDHelper.bcdToString(terCounCode,0,terCounCode.length));
				offset = AppUtil.TLVAppend((short) 0x9F1A, terCounCode, 0, buffer, offset, 2);
			}

			// Unlike 0x9F02, tag 0x9F03 is always appended, as six zero bytes when the kernel has
			// none.
			byte[] amountOther = mPosEmv.EmvGetTlvData((short) 0x9F03);
			if(amountOther == null){
				amountOther = new byte[6];
			}
			LogUtil.i(this.getClass(), "0x9F03[amountOther]:" +BCDHelper.bcdToString(amountOther,0,amountOther.length));
			offset = AppUtil.TLVAppend((short) 0x9F03, amountOther, 0, buffer, offset, 6);

			byte[] terCapab = new byte[3];

			
			terCapab = mPosEmv.EmvGetTlvData((short) 0x9F33);
			LogUtil.i(this.getClass(), "0x9F33[terCapab]:" +BCDHelper.bcdToString(terCapab,0,terCapab.length));
			offset = AppUtil.TLVAppend((short) 0x9F33, terCapab, 0, buffer, offset, 3);
			
			// The EC set adds 0x9F74 and falls back to "Y1" for 0x8A. The non-EC set adds 0x91,
			// 0x71, 0x72 and 0xDF31, with a zero default for 0x9F34.
			if(mApp.mCurrTran.isbEcBusiness()){
				LogUtil.i(this.getClass(), "获取电子现金快速支付TAG");
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F1E);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F1E[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F1E, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x84);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x84[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x84, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F09);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F09[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F09, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F41);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F41[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F41, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F34);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F34[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F34, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F35);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F35[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F35, DataOut, 0, buffer, offset, DataOut.length);
				}							
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F74);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F74[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F74, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F63);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F63[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F63, DataOut, 0, buffer, offset, DataOut.length);
				}
				
			
				// Without a kernel value, the two ASCII bytes of "Y1" are appended as the 0x8A
				// value.
				byte[] authResCode =  mPosEmv.EmvGetTlvData(0x8A);
				if(authResCode != null){
					LogUtil.i(this.getClass(), "0x8A[authResCode]:" +BCDHelper.bcdToString(authResCode,0,authResCode.length));
					offset = AppUtil.TLVAppend((short) 0x8A, authResCode, 0, buffer, offset, 2);
				}
				else{
					offset = AppUtil.TLVAppend((short) 0x8A, "Y1".getBytes(), 0, buffer, offset, 2);
				}
			}
			else{
				// In the non-EC set, a missing 0x9F34 is replaced with three zero bytes, so the
				// tag is always present.
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F34);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F34[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F34, DataOut, 0, buffer, offset, DataOut.length);
				}
				else{
					offset = AppUtil.TLVAppend((short) 0x9F34, new byte[3], 0, buffer, offset, 3);
				}
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F35);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F35[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F35, DataOut, 0, buffer, offset, DataOut.length);
				}							
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F1E);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F1E[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F1E, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x84);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x84[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x84, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F09);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F09[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F09, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F41);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F41[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F41, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				
				DataOut = mPosEmv.EmvGetTlvData(0x91);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x91[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x91, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x71);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x71[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x71, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x72);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x72[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x72, DataOut, 0, buffer, offset, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData((short) 0xDF31);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0xDF31[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0xDF31, DataOut, 0, buffer, offset, DataOut.length);
				}
				

				DataOut = mPosEmv.EmvGetTlvData((short) 0x9F63);
				if(DataOut != null){
					LogUtil.i(this.getClass(), "0x9F63[DataOut]:" +BCDHelper.bcdToString(DataOut,0,DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F63, DataOut, 0, buffer, offset, DataOut.length);
				}
			
			}

			// offset is the total length written by the TLVAppend calls, so Field55 holds exactly
			// the used bytes.
			Field55 = new byte[offset];
			System.arraycopy(buffer, 0, Field55, 0, Field55.length);
			LogUtil.i(this.getClass(), "Field55: " + BCDHelper.hex2DebugHexString(Field55,Field55.length));
			
			// Logs each TLV entry of the new field only. The return value is ignored.
			parseF55(Field55);
			// isSet, content and contentLen are updated together. Readers use contentLen, which
			// equals content.length here.
			mApp.mSendField[55].isSet = true;
			mApp.mSendField[55].content = Field55;

			mApp.mSendField[55].contentLen = Field55.length;

			break;
		}
		// ret is 0 for the listed types and -1 otherwise.
		default:
			ret = -1;
			break;
		}

		return ret;
	}
	
	/**
	 * Reads the card log on a new background thread. The list it builds is discarded.
	 */
	private void startReadDetailLogThread(){
		Thread thr = new Thread("startReadDetailLogThread"){
			public void run(){
				LogUtil.i(this.getClass(), "startReadDetailLogThread");
				
				getLastTenDetailInquiryInfo();
			}
		};
		
		thr.start();
		
	}
	
	// Maps the cryptogram type bits (0x30) of IAD byte 5 to a CID value
	public byte transCID(byte iadByte){
		// Examples: 0x20 gives (0x20 & 0x30) >> 4 = 2, which maps to -128 (0x80). 0x10 gives 1,
		// which maps to 64 (0x40). 0x30 gives 3, which maps to 32 (0x20).
		byte cid = (byte) ((iadByte & 0x30) >> 4);
		byte retcid = 0;
		
		// cid can only be 0 to 3 after the mask and shift, so one of the four cases always
		// matches.
		switch(cid){
		case 0:
			retcid = 0;
			break;
		case 1:
			retcid = 64;
			break;
		case 2:
			retcid = -128;
			break;
		case 3:
			retcid = 32;
			break;
		default:
			break;
		}
					
		return retcid;
	}
	
	/**
	 * Re-reads card data already held by the kernel without running any flow. It returns a fresh
	 * OutputCardInfoData Intent and also updates mCurrTran. Tags that are missing leave those
	 * fields unset.
	 */
	public Intent getRFCardInfo(){
		outputCardInfoData = new OutputCardInfoData(new Intent());
		String cardNum = null;
		// PAN in the output comes from tag 0x5A, while mCurrTran's card number is overwritten from
		// track 2 below.
		byte[] DataOut = mPosEmv.EmvGetTlvData(0x5A);
		if (DataOut != null) {
			cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			cardNum = AppUtil.removeTailF(cardNum);
			mApp.mCurrTran.setCardNumber(cardNum);
			outputCardInfoData.setPAN(cardNum);
			outputCardInfoData.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
		}

		int dIndex;
		// Track 2 as hex text. The PAN is the part before the first 'D', and substring throws if
		// there is no 'D'.
		DataOut = mPosEmv.EmvGetTlvData(0x57);
		if (DataOut != null) {
			String tr2 = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			mApp.mCurrTran.setTrack2(BCDHelper.bcdToString(DataOut, 0, DataOut.length).getBytes());
			outputCardInfoData.setTrack(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			
			dIndex = tr2.indexOf("D");
			cardNum = tr2.substring(0, dIndex);
			mApp.mCurrTran.setCardNumber(cardNum);
		} else {
			mApp.mCurrTran.setCardNumber(null);
		}
		
		DataOut = mPosEmv.EmvGetTlvData(0x5F34);
		if (DataOut != null) {
			LogUtil.e(this.getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			outputCardInfoData.setCardSN(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
		} else {
			outputCardInfoData.setCardSN( null);
		}
		
		if (mApp.mCurrTran.getCreditCode() == null){
			mApp.mCurrTran.setCreditCode("CUP");
		}		
		
		byte[] date = mPosEmv.EmvGetTlvData(0x5F24);
		if (date != null) {
			LogUtil.e(this.getClass(), " " + BCDHelper.bcdToString(date, 0, date.length));
			mApp.mCurrTran.setCardExpDate(BCDHelper.bcdToString(date, 0, date.length));
			outputCardInfoData.setExpiredDate(BCDHelper.bcdToString(date, 0, date.length));
		}
		
		// The sequence number is written only to the output. mCurrTran's sequence number is left
		// unchanged.
		return outputCardInfoData.getIntent();
	}
	
	/**
	 * Builds reversal TLV data in a 256-byte buffer: TVR first with fixed length 5, then 0x9F1E
	 * and 0x9F10 when the kernel has them. Returns exactly the bytes written.
	 */
	public byte[] setReverseF55()
	{
		LogUtil.i(this.getClass(), "setReverseF55 ....");
		byte[] revers55 = null;
		byte[] DataOut = null;
		
		byte[] buffer = new byte[256];
        int offset = 0;
		
		DataOut = mPosEmv.EmvGetTlvData(0x95);
		// TVR is appended without a presence check, with its length fixed at 5 bytes.
		offset = AppUtil.TLVAppend((short) 0x95, DataOut, 0, buffer, offset, 5);
		
		DataOut = mPosEmv.EmvGetTlvData((short) 0x9F1E);
		if (DataOut != null) {
			offset = AppUtil.TLVAppend((short) 0x9F1E, DataOut, 0, buffer, offset,
					DataOut.length);
		}
		
		DataOut = mPosEmv.EmvGetTlvData((short) 0x9F10);
		if (DataOut != null) {
			offset = AppUtil.TLVAppend((short) 0x9F10, DataOut, 0, buffer, offset,
					DataOut.length);
		}
		
		// The copy is sized to offset so that unused buffer bytes are not returned.
		revers55 = new byte[offset];
    	System.arraycopy(buffer, 0, revers55, 0, offset);
		LogUtil.i(this.getClass(), "revers55 = " + BCDHelper.hex2DebugHexString(revers55, offset));
    	return revers55;
	}
	
	/**
	 * PbocAppActivity instance fetched lazily by the hand-over steps and given this kernel before
	 * each message.
	 */
	private PbocAppActivity pboc = null;

	
	/**
	 * Turns off LED 0x70 when run. It is posted through lcdHandler 750 ms after a successful
	 * offline read or balance read.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			PosAccessoryManager posAm = PosAccessoryManager.getDefault();
			posAm.setLed(0x70, false);
		}
	};
	
}
