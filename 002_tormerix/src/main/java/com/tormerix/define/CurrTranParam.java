/*
 * Holds the working state of one terminal transaction flow, so that screens and processing steps
 * share values through one object instead of passing them as parameters. That state covers card
 * data, message fields, batch totals, flags and keys. Nearly every member is a plain field with a
 * getter and setter, and it lives only as long as the instance. The exceptions are the TRK and TAK
 * keys: setTRK and setTAK write them to the private preferences file named by PREFERENCES, and
 * getTRK and getTAK read them back on every call. Some byte-array setters copy their argument,
 * while others and all getters share the array reference, so the setter chosen decides whether
 * later edits to a buffer show through. Construction needs a live Context, because the preferences
 * handle and its single editor are created there and reused by every key write.
 */
package com.tormerix.define;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

public class CurrTranParam {

	/**
	 * These arrays and the public fields down to totalBatchNo are read and written directly by
	 * other code, and no method here touches them. Their content, defaults aside, depends entirely
	 * on callers.
	 */
	public byte[] t9F06 = null;
	public byte[] t9F22 = null;
	public byte[] tDF02 = null;
	public byte[] tDF04 = null;

	public byte[] rnd = null;
	public byte encSwitch = 0;
	public boolean isNoPaper = false;
	public boolean isPrinting = false;
	/**
	 * capkNum, aidNum and aidIndex are public ints. They are separate from the private CAPKIndex
	 * and AIDIndex that getCAPKIndex and getAIDIndex use, and aidIndex and AIDIndex differ only in
	 * case, so check which one a step reads before wiring it.
	 */
	public int capkNum = 0;
	public int aidNum = 0;
	public int aidIndex = 0;
	public String curVersion = "";
	public int batchSendNo = 0;
	public int autoBatchSendNo = 0;
	public int totalBatchNo = 0;
	/**
	 * Two batch amount holders coexist: totalBatchAmount is a long, and curBatchAmt is a
	 * BigInteger starting at zero. Neither is summed by this class, so any accumulation happens in
	 * callers.
	 */
	private long totalBatchAmount = 0;
	private BigInteger curBatchAmt = new BigInteger("0");
	/**
	 * Settlement counts and amounts are strings starting at "0". Callers must parse them before
	 * adding and format them before storing back, because nothing here checks that they hold
	 * digits.
	 */
	private String forwardTransTotalNum = "0";
	private String forwardTransTotalAmt = "0";
	private String backwardTransTotalNum = "0";
	private String backwardTransTotalAmt = "0";
	private String wdebitTotalNum = "0";
	private String wdebitTotalAmt = "0";
	private String wcreditTotalNum = "0";
	private String wcreditTotalAmt = "0";
	private int totalMagOfflineNo = 0;
	private int totalICOfflineNo = 0;
	private String cardType = "";
	private String transNo = "";
	private String cardNo = "";
	private String transAmt = "";
	public int magSuccessNum = 0;
	private int noticyCardType = 0;
	private int CAPKIndex = 0;
	private int AIDIndex = 0;
	private boolean isCashCollection = false;

	private int type = 0;
	private int curOfflineRecordIndex = 0;

	private boolean isScriptUpload = false;
	private boolean isRevoke = false;

	private boolean isOffline = false;
	private boolean hasSetOffline = false;
	private boolean isSettle = false;
	/**
	 * getMedia returns ConstParam.BUSI_MAG until setMedia is called, so a flow that never sets the
	 * medium still reads that constant.
	 */
	private int media = ConstParam.BUSI_MAG;
	private String fieldConfTag = "";
	/**
	 * Null until setFieldMap runs. The map is stored by reference, so a caller that keeps changing
	 * its own map changes what getFieldMap returns.
	 */
	private HashMap<String, String> fieldMap = null;
	private int idx = 0;
	private String rspCode;
	private int dataFieldSize = 0;
	private byte[] bdataField;
	private String cardNumber = "";
	private String payType = "0";
	private boolean manulCard = false;
	/**
	 * Amount strings start in different forms: amt and amtAuthQuery start as "0.00", transAmt as
	 * an empty string, and transAmount as null. Readers must handle each starting form before
	 * formatting or parsing.
	 */
	private String amt = "0.00";
	private int pinSize = 0;
	private byte[] bpinblock;
	private int status = 0;
	
	/**
	 * Kept apart from pinSize. Setting one never changes the other, so a step that records an
	 * entered length must update whichever field its readers use.
	 */
	private int passwdLength =0;
	
	public int getPasswdLength() {
		return passwdLength;
	}

	public void setPasswdLength(int passwdLength) {
		this.passwdLength = passwdLength;
	}

	/**
	 * Stays null until setCardDevice is called, and getCardDevice returns the same object that was
	 * stored.
	 */
	private InputPBOCInitData card_device  = null;
	

	private int swipeCardType = 0;
	private String viewTitle = "";
	private int viewTitleResId;
	private String cardExpDate = "";
	private int reprintFlag = 0;
	/**
	 * Each track buffer is paired with a separate size field. setTrack2 and setTrack3 do not touch
	 * track2Size or track3Size, so callers set both and keep them consistent.
	 */
	private byte[] btrack2;
	private int track2Size;

	private byte[] btrack3;
	private int track3Size;
	// 银联域
	private String field23 = null;
	private String field24 = null;
	private String field35 = null;
	private String field36 = null;
	private String field55 = null;
	private String field39 = null;
	private String field49 = null;
	private String field62 = null;
	private boolean isFeeSettle;

	/**
	 * Starts at 1 rather than 0, so a reader that checks getReadcount before any setReadcount sees
	 * one read already counted.
	 */
	private int readcount = 1;
	private boolean standbyFlag;

	private String curBatchNo;

	private boolean bActiveSignIn;
	private boolean bEleSign = false;
	private String eleFileName = null;

	/**
	 * These arrays start null. setBusinessType, setTTEK, setTMK and setTPK copy their argument
	 * into fresh arrays held only in memory, while the TRK and TAK accessors go through
	 * preferences rather than fields.
	 */
	private byte[] bbusinessType;
	private byte[] bttek;
	private byte[] btmk;
	private byte[] btpk;
	private byte[] btak;
	private byte[] btrk;

	/**
	 * These key strings have package access, so code in com.tormerix.define can reach them without
	 * setPINKey, setMACKey or setDataKey. They live only in memory, unlike the persisted TRK and
	 * TAK.
	 */
	String pinKey = "00000000";
	String MACKey = "00000000";
	String DataKey = "00000000";
	private String authorization_code = "";
	private String trans_time = null;
	private String reference_Code = "";
	private String reference_Code_Confirm = null;
	/**
	 * getTicketNo returns this six-character default until setTicketNo replaces it.
	 */
	private String ticket_no = "000001";
	private String iss_desc = null;
	private String bash_num = null;
	private String serial_num = null;
	private String original_sn = null;
	private String vocher = null;
	/**
	 * Both flags are static but not final, so one value is shared by every instance and by any
	 * code that assigns it.
	 */
	public static int TRAN_TYPE_SALE = 0;// 消费标志
	public static int TRAN_TYPE_BALANCE_INQUIRY = 1;// 余额查询标志
	private String transProcCode;
	private String transAmount;
	private String ServceCondition;
	private String transFee;
	private String idCardNum;
	private String balance = "";
	private boolean isPrintDetial;
	private String authWay;
	private String authOrgCode;
	private String oldBusiDate;
	private String oldBatchNo;
	private String oldTerminalNo;
	private String managePwd;
	private String oldtransNo;
	private int doingViewIndex;
	private String oldRefNo = "";
	private String oldAuthVoucher = "";

	public String getOldRefNo() {
		return oldRefNo;
	}

	public void setOldRefNo(String oldRefNo) {
		this.oldRefNo = oldRefNo;
	}

	public String getOldAuthVoucher() {
		return oldAuthVoucher;
	}

	public void setOldAuthVoucher(String oldAuthVoucher) {
		this.oldAuthVoucher = oldAuthVoucher;
	}

	private boolean merchant_queryIsSuccess = false;

	public boolean isMerchant_queryIsSuccess() {
		return merchant_queryIsSuccess;
	}

	public void setMerchant_queryIsSuccess(boolean merchant_queryIsSuccess) {
		this.merchant_queryIsSuccess = merchant_queryIsSuccess;
	}

	public boolean isCashCollection() {
		return isCashCollection;
	}

	public void setCashCollection(boolean isCashCollection) {
		this.isCashCollection = isCashCollection;
	}

	private int verifyType = 0;
	private int verifyLen = 0;
	private String amtAuthQuery = "0.00";
	private boolean signIsSuccess = false;
	private int startInstallyReverse = 0;
	private String offlineRefundTime = "";

	public String getOfflineRefundTime() {
		return offlineRefundTime;
	}

	public void setOfflineRefundTime(String offlineRefundTime) {
		this.offlineRefundTime = offlineRefundTime;
	}

	public int getStartInstallyReverseType() {
		return startInstallyReverse;
	}

	public void setStartInstallyReverseType(int startInstallyReverse) {
		this.startInstallyReverse = startInstallyReverse;
	}

	public boolean isSignIsSuccess() {
		return signIsSuccess;
	}

	public void setSignIsSuccess(boolean signIsSuccess) {
		this.signIsSuccess = signIsSuccess;
	}

	private String editLineString = "";
	private String returnAuthCode;
	private boolean isAuthQuery;

	public String getEditLineString() {
		return editLineString;
	}

	public void setEditLineString(String editLineString) {
		this.editLineString = editLineString;
	}

	public String getAmtAuthQuery() {
		return amtAuthQuery;
	}

	public void setAmtAuthQuery(String amtAuthQuery) {
		this.amtAuthQuery = amtAuthQuery;
	}

	public String getReturnAuthCode() {
		return returnAuthCode;
	}

	public void setReturnAuthCode(String returnAuthCode) {
		this.returnAuthCode = returnAuthCode;
	}

	private int isBack2GradeMenu = 0;
	private boolean isInputPwdView = false;
	private String flowPrefix;
	private String creditCode;
	private int oldTransType;
	private String wayOfPayFee;
	private String icResult;

	private int icResultRsp;

	public boolean isInputPwdView() {
		return isInputPwdView;
	}

	public void setInputPwdView(boolean isInputPwdView) {
		this.isInputPwdView = isInputPwdView;
	}

	public int isBack2GradeMenu() {
		return isBack2GradeMenu;
	}

	public void setBack2GradeMenu(int isBack2GradeMenu) {
		this.isBack2GradeMenu = isBack2GradeMenu;
	}

	public boolean isAuthQuery() {
		return isAuthQuery;
	}

	public void setAuthQuery(boolean isAuthQuery) {
		this.isAuthQuery = isAuthQuery;
	}

	public String getOldtransNo() {
		return oldtransNo;
	}

	public void setOldtransNo(String oldtransNo) {
		this.oldtransNo = oldtransNo;
	}

	private boolean bForceOnline = false;
	private int pbocFlowFlag = 0;
	private String pwdInputMsg;
	private String AuthRspCode;
	private String F39RetCode;
	private int dealOption;
	private boolean bAcceptBusi;
	private String tvr;
	private String tsi;
	private boolean bInterruptBusi;
	private int qpbocStep;
	private int qpbocRet;
	private byte[] Script;
	private byte[] AuthCode;
	private byte[] IssuerScript;
	private byte[] IssuerScript1;
	private byte[] IssuerScript2;
	private boolean bTransfer = false;
	private boolean bSupportEc = false;
	private boolean bEcBusiness = false;
	private boolean bHasUseCard = false;
	/**
	 * The only boolean flag here that starts true: isbNeedAmt reports true until
	 * setbNeedAmt(false) is called, while the flags around it start false.
	 */
	private boolean bNeedAmt = true;
	private boolean isFallBack = false;
	private byte referenceFlag = 0;
	private String DateTime = "";
	private String showTipMessage;
	private List<String> detailInquiryInfo = null;
	private int printFlag;
	private String F63Info;

	private String printbufExt;

	private int nextTradecnt = 0;
	/**
	 * Fixed at ten slots. setNextTradeList writes one slot by index, so valid indexes run from 0
	 * to 9, and nextTradecnt is kept by its own setter rather than counted from slot writes.
	 */
	private int[] nextTradeList = new int[10];
	private int curViewIndex = 0;

	/**
	 * Fixed at twenty slots that start null. setFlowViews copies into this same array rather than
	 * replacing it, so its length never changes.
	 */
	private String[] flowViews = new String[20];
	private String canChargeAmt = "0";

	private String bankupCardNum;
	private boolean isSameBusiness = false;
	private String field44Value;
	private boolean isSwipeMoneyOut;
	private String upCardTime = "";
	private String field22Value;
	private String cardSeqNo;

	private int adjustType = 0;
	private String svrBankCode = "";
	private String svrMerchantId = "";
	private String svrTerminalId = "";
	private String svrQrCode = "";

	private String cardholderMesType = "01";// 证件类型
	private String cardholderMesContent = "123456789087654321";// 证件号码
	private String orderCode = "";// 订单代码
	private String cvn2 = "";// 卡安全码
	private String IdentityLastSixMes = "";// 身份证信息后六位
	private String cardTel = ""; // 持卡人电话号
	private String cardname = ""; // 持卡人姓名
	
	private String  goodsCode = "goodscode";
	private String exchageIntegral = "0000000000";
	private String selfPayAccount = "000000000000";

	// EMV
	// IC卡ATC
	private String ATC = null;
	private String stageNum = null;
	private byte[] receiveInfo = null;
	

	public byte[] getReceiveInfo() {
		return receiveInfo;
	}

	public void setReceiveInfo(byte[] receiveInfo) {
		this.receiveInfo = receiveInfo;
	}

	private byte[] RID = null;
	private byte[] capkIndex = null;
	private byte[] capkexpiry = null;
	private String terTmpNum = "";

	public String getTerTmpNum() {
		return terTmpNum;
	}

	public void setTerTmpNum(String terTmpNum) {
		this.terTmpNum = terTmpNum;
	}

	private int dealtype = 0;
	private String batchSendf61 = null;
	/**
	 * Name of the preferences file opened in private mode, which only this app can read. TRK and
	 * TAK are the only keys this class writes through it.
	 */
	private static final String PREFERENCES = "term_file";
	private Context mContext;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	private String curTransData = null;
	private String curTransTime = null;
	private String expandMerchant;

	/**
	 * The Context is used only here, to open the preferences file. Every later key read or write
	 * goes through mPrefs and mEditor.
	 */
	public CurrTranParam(Context context) {
		mContext = context;
		// A null context fails here with NullPointerException, so no instance exists without a
		// preferences handle.
		mPrefs = mContext.getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		// One editor is kept for the object's lifetime. Each setTRK or setTAK puts its key on it
		// and commits straight away, so no write stays pending between calls.
		mEditor = mPrefs.edit();

	}

	public long getTotalBatchAmount() {
		return totalBatchAmount;
	}

	public void setTotalBatchAmount(long totalBatchAmount) {
		this.totalBatchAmount = totalBatchAmount;
	}

	/**
	 * BigInteger is immutable, so callers accumulate by replacing the value. For example,
	 * setCurBatchAmt(getCurBatchAmt().add(BigInteger.valueOf(1500))) takes it from 0 to 1500.
	 */
	public BigInteger getCurBatchAmt() {
		return curBatchAmt;
	}

	public void setCurBatchAmt(BigInteger curBatchAmt) {
		this.curBatchAmt = curBatchAmt;
	}

	public int getTotalMagOfflineNo() {
		return totalMagOfflineNo;
	}

	public void setTotalMagOfflineNo(int totalMagOfflineNo) {
		this.totalMagOfflineNo = totalMagOfflineNo;
	}

	public int getTotalICOfflineNo() {
		return totalICOfflineNo;
	}

	public void setTotalICOfflineNo(int totalICOfflineNo) {
		this.totalICOfflineNo = totalICOfflineNo;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public String getRspCode() {
		return rspCode;
	}

	public void setRspCode(String rspCode) {
		this.rspCode = rspCode;
	}

	public int getDataFieldSize() {
		return dataFieldSize;
	}

	public void setDataFieldSize(int dataFieldSize) {
		this.dataFieldSize = dataFieldSize;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller that edits the result changes what
	 * the next getDataField returns.
	 */
	public byte[] getDataField() {
		return bdataField;
	}

	/**
	 * dataFieldSize is kept apart by setDataFieldSize and is not derived from this array's length.
	 */
	public void setDataField(byte[] dataField) {
		// Copies into a new array so later edits to the caller's buffer leave the stored field
		// unchanged. There is no null check, unlike setTrack2, so a null argument throws
		// NullPointerException here.
		bdataField = new byte[dataField.length];
		System.arraycopy(dataField, 0, bdataField, 0, dataField.length);
	}

	public String getPaytype() {
		return payType;
	}

	public void setPaytype(String paytype) {
		this.payType = paytype;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public boolean isManulCard() {
		return manulCard;
	}

	public void setManulCard(boolean manulCard) {
		this.manulCard = manulCard;
	}

	public String getAmt() {
		return amt;
	}

	public void setAmt(String amt) {
		this.amt = amt;
	}

	public int getPinSize() {
		return pinSize;
	}

	public void setPinSize(int pinSize) {
		this.pinSize = pinSize;
	}

	/**
	 * Returns the stored block, not a copy. pinSize is set separately and is not derived from the
	 * array length.
	 */
	public byte[] getPinblock() {
		return bpinblock;
	}

	public void setPinblock(byte[] pinblock) {
		// Copies the block so the caller may reuse its buffer afterwards. A null argument throws
		// NullPointerException, because there is no null branch as in setTrack2.
		bpinblock = new byte[pinblock.length];
		System.arraycopy(pinblock, 0, bpinblock, 0, pinblock.length);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSwipeCardType() {
		return swipeCardType;
	}

	public void setSwipeCardType(int swipeCardType) {
		this.swipeCardType = swipeCardType;
	}

	public String getViewTitle() {
		return viewTitle;
	}

	public void setViewTitle(String viewTitle) {
		this.viewTitle = viewTitle;
	}

	public int getViewTitleResId() {
		return viewTitleResId;
	}

	public void setViewTitleResId(int viewTitleResId) {
		this.viewTitleResId = viewTitleResId;
	}

	public String getCardExpDate() {
		return cardExpDate;
	}

	public void setCardExpDate(String cardExpDate) {
		this.cardExpDate = cardExpDate;
	}

	public int getReprintFlag() {
		return reprintFlag;
	}

	public void setReprintFlag(int reprintFlag) {
		this.reprintFlag = reprintFlag;
	}

	public byte[] getTrack2() {
		return btrack2;
	}

	/**
	 * Null clears the stored track, and any other array is copied. For example, setTrack2(null)
	 * makes getTrack2 return null while track2Size keeps its last value.
	 */
	public void setTrack2(byte[] track2) {
		if (track2 == null) {
			btrack2 = null;
			return;
		}
		btrack2 = new byte[track2.length];
		System.arraycopy(track2, 0, btrack2, 0, track2.length);
	}

	public int getTrack2Size() {
		return track2Size;
	}

	public void setTrack2Size(int track2Size) {
		this.track2Size = track2Size;
	}

	public byte[] getTrack3() {
		return btrack3;
	}

	/**
	 * Same rule as setTrack2: null clears the stored track, anything else is copied, and
	 * track3Size is left as it was.
	 */
	public void setTrack3(byte[] track3) {
		if (track3 == null) {
			btrack3 = null;
			return;
		}
		btrack3 = new byte[track3.length];
		System.arraycopy(track3, 0, btrack3, 0, track3.length);
	}

	public int getTrack3Size() {
		return track3Size;
	}

	public void setTrack3Size(int track3Size) {
		this.track3Size = track3Size;
	}

	public byte[] getBusinessType() {
		return bbusinessType;
	}

	/**
	 * The parameter shadows the field, so the code uses this.bbusinessType for the field and the
	 * bare name for the argument. A null argument throws NullPointerException at its length.
	 */
	public void setBusinessType(byte[] bbusinessType) {
		this.bbusinessType = new byte[bbusinessType.length];
		System.arraycopy(bbusinessType, 0, this.bbusinessType, 0,
				bbusinessType.length);
	}

	public byte[] getTTEK() {
		return bttek;
	}

	/**
	 * The copy lives only in memory, so it is lost when the instance goes away. Only TRK and TAK
	 * are written to preferences.
	 */
	public void setTTEK(byte[] bttek) {
		this.bttek = new byte[bttek.length];
		System.arraycopy(bttek, 0, this.bttek, 0, bttek.length);
	}

	public byte[] getTMK() {
		return btmk;
	}

	/**
	 * Copies into a fresh array held in memory. A null argument throws NullPointerException.
	 */
	public void setTMK(byte[] btmk) {
		this.btmk = new byte[btmk.length];
		System.arraycopy(btmk, 0, this.btmk, 0, btmk.length);
	}

	public byte[] getTPK() {
		return btpk;
	}

	/**
	 * Copies into a fresh array held in memory. A null argument throws NullPointerException.
	 */
	public void setTPK(byte[] btpk) {
		this.btpk = new byte[btpk.length];
		System.arraycopy(btpk, 0, this.btpk, 0, btpk.length);
	}

	/**
	 * Reads the TRK string from preferences on every call instead of a field, so a value committed
	 * by setTRK is seen even from a new instance on the same file.
	 */
	public byte[] getTRK() {
		// The default is an empty string when nothing has been stored. Unlike getTAK, there is no
		// substitute, so whatever is found goes straight to BCDHelper.StrToBCD.
		String strTrk = mPrefs.getString("TRK", "");
		LogUtil.i(CurrTranParam.class, "getTRK");
		return BCDHelper.StrToBCD(strTrk);
	}

	/**
	 * Turns the whole array into a string with BCDHelper.bcdToString from offset 0 and stores it
	 * under TRK. A null array throws NullPointerException when btrk.length is evaluated.
	 */
	public void setTRK(byte[] btrk) {
		LogUtil.i(CurrTranParam.class, "setTRK");
		mEditor.putString("TRK", BCDHelper.bcdToString(btrk, 0, btrk.length));
		// commit writes synchronously on the calling thread before returning, so the key is on
		// disk once setTRK returns.
		mEditor.commit();
	}

	/**
	 * Reads the TAK string from preferences on every call, the same way getTRK does.
	 */
	public byte[] getTAK() {
		String strMac = mPrefs.getString("TAK", "");
		// Only the length of the stored string is logged, never its content.
		LogUtil.i(CurrTranParam.class, "getTAK:" + "MAC len = "+ strMac.length()); 
		// no stored key yet: fall back to an all-zero MAC key
		if (strMac.length() <= 0) {
			strMac = "000000000000000000000000";
		}
		return BCDHelper.StrToBCD(strMac);
	}

	/**
	 * Mirrors setTRK under the TAK key, so getTAK reads back what was written here after
	 * conversion through BCDHelper.
	 */
	public void setTAK(byte[] btak) {
		LogUtil.i(CurrTranParam.class, "setTAK");
		mEditor.putString("TAK", BCDHelper.bcdToString(btak, 0, btak.length));
		// A synchronous commit, as in setTRK, so getTAK sees the new key as soon as this returns.
		mEditor.commit();
	}

	public String getAuthorizationCode() {
		return authorization_code;
	}

	public void setAuthorizationCode(String authorizationcode) {
		authorization_code = authorizationcode;
	}

	public String getTranTime() {
		return trans_time;
	}

	public void setTranTime(String transtime) {
		trans_time = transtime;
	}

	public String getReferenceCodeConfirm() {
		return reference_Code_Confirm;
	}

	public void setReferenceCodeConfirm(String referenceCodeConfirm) {
		reference_Code_Confirm = referenceCodeConfirm;
	}

	public String getReferenceCode() {
		return reference_Code;
	}

	public void setReferenceCode(String referenceCode) {
		reference_Code = referenceCode;
	}

	public String getExpandMerchant() {
		return expandMerchant;
	}

	public void setExpandMerchant(String expandMerchant) {
		this.expandMerchant = expandMerchant;
	}

	private String fundRRN = "";
	private String fundOrderNum = "";

	public String getFundOrderNum() {
		return fundOrderNum;
	}

	public void setFundOrderNum(String fundOrderNum) {
		this.fundOrderNum = fundOrderNum;
	}

	public String getFunRRN() {
		return fundRRN;
	}

	/**
	 * Capital S in SetFunRRN; the matching getter is getFunRRN, and both use fundRRN.
	 */
	public void SetFunRRN(String funrrn) {
		fundRRN = funrrn;
	}

	public String getBashnum() {
		return bash_num;
	}

	public void setBashnum(String Bashnum) {
		bash_num = Bashnum;
	}

	public String getSerialnum() {
		return serial_num;
	}

	public void setSerialnum(String Serialnum) {
		serial_num = Serialnum;
	}

	public String getOriginalSn() {
		return original_sn;
	}

	public void setOriginalSn(String originalsn) {
		original_sn = originalsn;
	}

	/**
	 * setVoucher and getVoucher use the field vocher.
	 */
	public void setVoucher(String vocher) {
		this.vocher = vocher;
	}

	public String getVoucher() {
		return vocher;
	}

	public String getTransFee() {
		return transFee;

	}

	public void setTransFee(String transFee) {
		this.transFee = transFee;
	}

	public String getIdCardNum() {
		return idCardNum;
	}

	public void setIdCardNum(String idcardnum) {
		idCardNum = idcardnum;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public boolean isPrintDetial() {
		return isPrintDetial;
	}

	public void setPrintDetial(boolean isPrintDetial) {
		this.isPrintDetial = isPrintDetial;
	}

	public String getAuthWay() {
		return authWay;
	}

	public void setAuthWay(String authWay) {
		this.authWay = authWay;
	}

	public String getAuthOrgCode() {
		return authOrgCode;
	}

	public void setAuthOrgCode(String authOrgCode) {
		this.authOrgCode = authOrgCode;
	}

	public String getOldBusiDate() {
		return oldBusiDate;
	}

	public void setOldBusiDate(String oldBusiDate) {
		this.oldBusiDate = oldBusiDate;
	}

	public int getMedia() {
		return media;
	}

	public void setMedia(int media) {
		this.media = media;
	}

	public String getFieldConfTag() {
		return fieldConfTag;
	}

	public void setFieldConfTag(String fieldConfTag) {
		this.fieldConfTag = fieldConfTag;
	}

	public boolean isRevoke() {
		return isRevoke;
	}

	public void setRevoke(boolean isRevoke) {
		this.isRevoke = isRevoke;
	}

	public HashMap<String, String> getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(HashMap<String, String> fieldMap) {
		this.fieldMap = fieldMap;
	}

	/**
	 * Returns the twenty-slot array itself, so writes by callers change the stored views directly.
	 */
	public String[] getFlowViews() {
		return flowViews;
	}

	/**
	 * Copies element by element into the existing twenty slots. For example, a three-element array
	 * overwrites slots 0 to 2 and leaves slots 3 to 19 as they were. An array longer than twenty
	 * throws ArrayIndexOutOfBoundsException at index 20, and null throws NullPointerException.
	 */
	public void setFlowViews(String[] flowViews) {
		for (int i = 0; i < flowViews.length; i++) {
			this.flowViews[i] = flowViews[i];
		}
	}

	public String getManagePwd() {
		return managePwd;
	}

	public void setManagePwd(String managePwd) {
		this.managePwd = managePwd;
	}

	public String getFlowPrefix() {
		return flowPrefix;
	}

	public void setFlowPrefix(String flowPrefix) {
		this.flowPrefix = flowPrefix;
	}

	public boolean isOffline() {
		return isOffline;
	}

	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	public boolean isSettle() {
		return isSettle;
	}

	/**
	 * Named setisSettle rather than setSettle; it pairs with isSettle.
	 */
	public void setisSettle(boolean isSettle) {
		this.isSettle = isSettle;
	}

	public String getCreditCode() {
		return creditCode;
	}

	public void setCreditCode(String creditCode) {
		this.creditCode = creditCode;
	}

	public String getWayOfPayFee() {
		return wayOfPayFee;
	}

	public void setWayOfPayFee(String wayOfPayFee) {
		this.wayOfPayFee = wayOfPayFee;
	}

	public String getIcResult() {
		return icResult;
	}

	public void setIcResult(String icResult) {
		this.icResult = icResult;
	}

	public boolean isbForceOnline() {
		return bForceOnline;
	}

	public void setbForceOnline(boolean bForceOnline) {
		this.bForceOnline = bForceOnline;
	}

	public int getPbocFlowFlag() {
		return pbocFlowFlag;
	}

	public void setPbocFlowFlag(int pbocFlowFlag) {
		this.pbocFlowFlag = pbocFlowFlag;
	}

	public int getOldTransType() {
		return oldTransType;
	}

	public void setOldTransType(int oldTransType) {
		this.oldTransType = oldTransType;
	}

	public String getCardHolderMesContent() {
		return cardholderMesContent;
	}

	public void setCardHolderMesContent(String cardholderMesContent) {
		this.cardholderMesContent = cardholderMesContent;
	}

	public String getCardHolderMesType() {
		return cardholderMesType;
	}

	public void setCardHolderMesType(String cardholderMesType) {
		this.cardholderMesType = cardholderMesType;
	}
	
	public String getGoodsCode() {
		return goodsCode;
	}

	public void setGoodsCode(String goodsCode) {
		this.goodsCode = goodsCode;
	}
	
	public String getExchangeIntegral() {
		return exchageIntegral;
	}

	public void setExchangeIntegral(String exchageIntegral) {
		this.exchageIntegral = exchageIntegral;
	}
	
	public String getSelfPayAccount() {
		return selfPayAccount;
	}

	public void setSelfPayAccount(String selfPayAccount) {
		this.selfPayAccount = selfPayAccount;
	}
	
	public String getPINKey() {
		return pinKey;
	}

	public void setPINKey(String pinKey) {
		this.pinKey = pinKey;
	}
	
	public String getMACKey() {
		return MACKey;
	}

	public void setMACKey(String MACKey) {
		this.MACKey = MACKey;
	}
	
	public String getDataKey() {
		return DataKey;
	}

	public void setDataKey(String DataKey) {
		this.DataKey = DataKey;
	}
	
	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getCVN2() {
		return cvn2;
	}

	public void setCVN2(String cvn2) {
		this.cvn2 = cvn2;
	}

	public String getIdenLSixMes() {
		return IdentityLastSixMes;
	}

	public void setIdenLSixMes(String IdentityLastSixMes) {
		this.IdentityLastSixMes = IdentityLastSixMes;
	}

	public String getCardTel() {
		return cardTel;
	}

	public void setCardTel(String cardTel) {
		this.cardTel = cardTel;
	}

	public String getCardName() {
		return cardname;
	}

	public void setCardName(String cardname) {
		this.cardname = cardname;
	}

	public byte[] getIssuerScript() {
		return IssuerScript;
	}

	/**
	 * Stores the caller's array by reference with no copy, unlike the track setters, so later
	 * edits to that buffer show through getIssuerScript. The same holds for the script and auth
	 * code setters below.
	 */
	public void setIssuerScript(byte[] issuerScript) {
		IssuerScript = issuerScript;
	}

	public byte[] getIssuerScript1() {
		return IssuerScript1;
	}

	public void setIssuerScript1(byte[] issuerScript1) {
		IssuerScript1 = issuerScript1;
	}

	public byte[] getIssuerScript2() {
		return IssuerScript2;
	}

	public void setIssuerScript2(byte[] issuerScript2) {
		IssuerScript2 = issuerScript2;

	}

	public String getATC() {
		return ATC;
	}

	public void setATC(String aTC) {
		ATC = aTC;
	}

	public String getStageNum() {
		return stageNum;
	}

	public void setStageNum(String stage_Num) {

		stageNum = stage_Num;
	}

	/**
	 * dealtype and dealOption are separate ints with separate accessors; setting one leaves the
	 * other untouched.
	 */
	public int getDealtype() {
		return dealtype;
	}

	public void setDealtype(int dealType) {
		dealtype = dealType;
	}

	public int getCAPKIndex() {
		return CAPKIndex;
	}

	public void setCAPKIndex(int CAPKIndex) {
		this.CAPKIndex = CAPKIndex;
	}

	public int getAIDIndex() {
		return AIDIndex;
	}

	public void setAIDIndex(int AIDIndex) {
		this.AIDIndex = AIDIndex;
	}

	public String getPwdInputMsg() {
		return pwdInputMsg;
	}

	public void setPwdInputMsg(String pwdInputMsg) {
		this.pwdInputMsg = pwdInputMsg;
	}

	public String getAuthRspCode() {
		return AuthRspCode;
	}

	public void setAuthRspCode(String authRspCode) {
		AuthRspCode = authRspCode;
	}

	public byte[] getScript() {
		return Script;
	}

	/**
	 * Stores the reference as given; null is accepted and simply returned by getScript.
	 */
	public void setScript(byte[] script) {
		Script = script;
	}

	public byte[] getAuthCode() {
		return AuthCode;
	}

	/**
	 * Stores the reference as given, so the caller and this object share one array.
	 */
	public void setAuthCode(byte[] authCode) {
		AuthCode = authCode;
	}

	public boolean isbSupportEc() {
		return bSupportEc;
	}

	public void setbSupportEc(boolean bSupportEc) {
		this.bSupportEc = bSupportEc;
	}

	public boolean isbHasUseCard() {
		return bHasUseCard;
	}

	public void setbHasUseCard(boolean bHasUseCard) {
		this.bHasUseCard = bHasUseCard;
	}

	/**
	 * Held as a byte starting at 0, so callers compare it with byte values.
	 */
	public byte getReferenceFlag() {
		return referenceFlag;
	}

	public void setReferenceFlag(byte referenceFlag) {
		this.referenceFlag = referenceFlag;
	}

	public String getDateTime() {
		return DateTime;
	}

	public void setDateTime(String dateTime) {
		DateTime = dateTime;
	}

	public boolean isbNeedAmt() {
		return bNeedAmt;
	}

	public void setbNeedAmt(boolean bNeedAmt) {
		this.bNeedAmt = bNeedAmt;
	}

	public String getShowTipMessage() {
		return showTipMessage;
	}

	public void setShowTipMessage(String showTipMessage) {
		this.showTipMessage = showTipMessage;
	}

	public List<String> getDetailInquiryInfo() {
		return detailInquiryInfo;
	}

	/**
	 * Kept by reference and null until set, so callers must check for null before iterating.
	 */
	public void setDetailInquiryInfo(List<String> detailInquiryInfo) {
		this.detailInquiryInfo = detailInquiryInfo;
	}

	public boolean isFallBack() {
		return isFallBack;
	}

	public void setFallBack(boolean isFallBack) {
		this.isFallBack = isFallBack;
	}

	public String getOldBatchNo() {
		return oldBatchNo;
	}

	public void setOldBatchNo(String oldBatchNo) {
		this.oldBatchNo = oldBatchNo;
	}

	public int getPrintFlag() {
		return printFlag;
	}

	public void setPrintFlag(int printFlag) {
		this.printFlag = printFlag;
	}

	public String getF63Info() {
		return F63Info;
	}

	public void setF63Info(String F63Info) {
		this.F63Info = F63Info;
	}

	public String getTransProcCode() {
		return transProcCode;
	}

	public void setTransProcCode(String transProcCode) {
		this.transProcCode = transProcCode;
	}

	/**
	 * getSeverceCondition and setSeverceCondition use the field ServceCondition.
	 */
	public String getSeverceCondition() {
		return ServceCondition;
	}

	public void setSeverceCondition(String ServceCondition) {
		this.ServceCondition = ServceCondition;
	}

	public String getTransAmount() {
		return transAmount;
	}

	public void setTransAmount(String transAmount) {
		this.transAmount = transAmount;
	}

	public int getDealOption() {
		return dealOption;
	}

	public void setDealOption(int option) {
		dealOption = option;
	}

	public boolean isbAcceptBusi() {
		return bAcceptBusi;
	}

	public void setbAcceptBusi(boolean result) {
		bAcceptBusi = result;
	}

	public String getPrintbufExt() {
		return printbufExt;
	}

	public void setPrintbufExt(String printbufExt) {
		this.printbufExt = printbufExt;
	}

	public int getNextTradecnt() {
		return nextTradecnt;
	}

	public void setNextTradecnt(int nextTradecnt) {
		this.nextTradecnt = nextTradecnt;
	}

	/**
	 * Returns the ten-slot array itself. Callers can read every slot, but nextTradecnt, not the
	 * array length, says how many are meant to be used.
	 */
	public int[] getNextTradeList() {
		return nextTradeList;
	}

	/**
	 * Writes one slot. An index outside 0 to 9 throws ArrayIndexOutOfBoundsException, and
	 * nextTradecnt is not changed here.
	 */
	public void setNextTradeList(int index, int nextTradeList) {
		this.nextTradeList[index] = nextTradeList;
	}

	public int getCurViewIndex() {
		return curViewIndex;
	}

	public void setCurViewIndex(int curViewIndex) {
		this.curViewIndex = curViewIndex;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getTransNo() {
		return transNo;
	}

	public void setTransNo(String transNo) {
		this.transNo = transNo;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getTransAmt() {
		return transAmt;
	}

	public void setTransAmt(String transAmt) {
		this.transAmt = transAmt;
	}

	public String getCanChargeAmt() {
		return canChargeAmt;
	}

	public void setCanChargeAmt(String canChargeAmt) {
		this.canChargeAmt = canChargeAmt;
	}

	public String getBankupCardNum() {
		return bankupCardNum;
	}

	public void setBankupCardNum(String bankupCardNum) {
		this.bankupCardNum = bankupCardNum;
	}

	public boolean isSameBusiness() {
		return isSameBusiness;
	}

	public void setSameBusiness(boolean isSameBusiness) {
		this.isSameBusiness = isSameBusiness;
	}

	public String getField44Value() {
		return field44Value;
	}

	public void setField44Value(String field44Value) {
		this.field44Value = field44Value;
	}

	public boolean isSwipeMoneyOut() {
		return isSwipeMoneyOut;
	}

	public void setSwipeMoneyOut(boolean isSwipeMoneyOut) {
		this.isSwipeMoneyOut = isSwipeMoneyOut;
	}

	public String getCardSeqNo() {
		return cardSeqNo;
	}

	public void setCardSeqNo(String cardSeqNo) {
		this.cardSeqNo = cardSeqNo;
	}

	public String getOldTerminalNo() {
		return oldTerminalNo;
	}

	public void setOldTerminalNo(String oldTerminalNo) {
		this.oldTerminalNo = oldTerminalNo;
	}

	/**
	 * Message field strings such as field23 start null and stay null until their setters run, so
	 * readers must check before use.
	 */
	public String getField23() {
		return field23;
	}

	public void setField23(String field23) {
		this.field23 = field23;
	}

	public String getField24() {
		return field24;
	}

	public void setField24(String field24) {
		this.field24 = field24;
	}

	public String getField35() {
		return field35;
	}

	public void setField35(String field35) {
		this.field35 = field35;
	}

	public String getField36() {
		return field36;
	}

	public void setField36(String field36) {
		this.field36 = field36;
	}

	public String getField39() {
		return field39;
	}

	public void setField39(String field39) {
		this.field39 = field39;
	}

	public String getField49() {
		return field49;
	}

	public void setField49(String field49) {
		this.field49 = field49;
	}

	public String getField55() {
		return field55;
	}

	public void setField55(String field55) {
		this.field55 = field55;
	}

	public String getField62() {
		return field62;
	}

	public void setField62(String field62) {
		this.field62 = field62;
	}

	public boolean isHasSetOffline() {
		return hasSetOffline;
	}

	public void setHasSetOffline(boolean hasSetOffline) {
		this.hasSetOffline = hasSetOffline;
	}

	public int getAdjustType() {
		return adjustType;
	}

	public void setAdjustType(int adjustType) {
		this.adjustType = adjustType;
	}

	public boolean isScriptUpload() {
		return isScriptUpload;
	}

	public void setScriptUpload(boolean isScriptUpload) {
		this.isScriptUpload = isScriptUpload;
	}

	public int getCurOfflineRecordIndex() {
		return curOfflineRecordIndex;
	}

	public void setCurOfflineRecordIndex(int curOfflineRecordIndex) {
		this.curOfflineRecordIndex = curOfflineRecordIndex;
	}

	public int getIcResultRsp() {
		return icResultRsp;
	}

	public void setIcResultRsp(int icResultRsp) {
		this.icResultRsp = icResultRsp;
	}

	/**
	 * These totals are the string fields that start at "0", returned as stored without parsing.
	 */
	public String getForwardTransTotalNum() {
		return forwardTransTotalNum;
	}

	public void setForwardTransTotalNum(String forwardTransTotalNum) {
		this.forwardTransTotalNum = forwardTransTotalNum;
	}

	public String getForwardTransTotalAmt() {
		return forwardTransTotalAmt;
	}

	public void setForwardTransTotalAmt(String forwardTransTotalAmt) {
		this.forwardTransTotalAmt = forwardTransTotalAmt;
	}

	public String getBackwardTransTotalNum() {
		return backwardTransTotalNum;
	}

	public void setBackwardTransTotalNum(String backwardTransTotalNum) {
		this.backwardTransTotalNum = backwardTransTotalNum;
	}

	public String getBackwardTransTotalAmt() {
		return backwardTransTotalAmt;
	}

	public void setBackwardTransTotalAmt(String backwardTransTotalAmt) {
		this.backwardTransTotalAmt = backwardTransTotalAmt;
	}

	public String getWdebitTotalNum() {
		return wdebitTotalNum;
	}

	public void setWdebitTotalNum(String wdebitTotalNum) {
		this.wdebitTotalNum = wdebitTotalNum;
	}

	public String getWdebitTotalAmt() {
		return wdebitTotalAmt;
	}

	public void setWdebitTotalAmt(String wdebitTotalAmt) {
		this.wdebitTotalAmt = wdebitTotalAmt;
	}

	public String getWcreditTotalNum() {
		return wcreditTotalNum;
	}

	public void setWcreditTotalNum(String wcreditTotalNum) {
		this.wcreditTotalNum = wcreditTotalNum;
	}

	public String getWcreditTotalAmt() {
		return wcreditTotalAmt;
	}

	public void setWcreditTotalAmt(String wcreditTotalAmt) {
		this.wcreditTotalAmt = wcreditTotalAmt;
	}

	public String getBatchSendF61() {
		return batchSendf61;
	}

	public void setBatchSendF61(String batchSendf61) {
		this.batchSendf61 = batchSendf61;
	}

	public int getNoticyCardType() {
		return noticyCardType;
	}

	/**
	 * Capital S in SetNoticyCardType, paired with getNoticyCardType. Its parameter is named type
	 * but writes noticyCardType, not the field behind getType.
	 */
	public void SetNoticyCardType(int type) {
		this.noticyCardType = type;
	}

	public String getUpCardTime() {
		return upCardTime;
	}

	public void setUpCardTime(String upCardTime) {
		this.upCardTime = upCardTime;
	}

	public String getField22Value() {
		return field22Value;
	}

	public void setField22Value(String field22Value) {
		this.field22Value = field22Value;
	}

	public boolean isFeeSettle() {
		return isFeeSettle;
	}

	public void setFeeSettle(boolean isFeeSettle) {
		this.isFeeSettle = isFeeSettle;
	}

	public String getTvr() {
		return tvr;
	}

	public void setTvr(String tvr) {
		this.tvr = tvr;
	}

	public String getTsi() {
		return tsi;
	}

	public void setTsi(String tsi) {
		this.tsi = tsi;
	}

	public boolean isbTransfer() {
		return bTransfer;
	}

	public void setbTransfer(boolean bTransfer) {
		this.bTransfer = bTransfer;
	}

	public boolean isbEcBusiness() {
		return bEcBusiness;
	}

	public void setbEcBusiness(boolean bEcBusiness) {
		this.bEcBusiness = bEcBusiness;
	}

	/**
	 * Returns 1 until setReadcount is called, because of the field's starting value.
	 */
	public int getReadcount() {
		return readcount;
	}

	public void setReadcount(int readcount) {
		this.readcount = readcount;
	}

	public String getF39RetCode() {
		return F39RetCode;
	}

	public void setF39RetCode(String F39RetCode) {
		this.F39RetCode = F39RetCode;
	}

	public boolean isbInterruptBusi() {
		return bInterruptBusi;
	}

	public void setbInterruptBusi(boolean bInterruptBusi) {
		this.bInterruptBusi = bInterruptBusi;
	}

	public int getQpbocStep() {
		return qpbocStep;
	}

	public void setQpbocStep(int qpbocStep) {
		this.qpbocStep = qpbocStep;
	}

	public int getQpbocRet() {
		return qpbocRet;
	}

	public void setQpbocRet(int qpbocRet) {
		this.qpbocRet = qpbocRet;
	}

	public boolean isStandbyFlag() {
		return standbyFlag;
	}

	public void setStandbyFlag(boolean standbyFlag) {
		this.standbyFlag = standbyFlag;
	}

	public String getCurBatchNo() {
		return curBatchNo;
	}

	public void setCurBatchNo(String curBatchNo) {
		this.curBatchNo = curBatchNo;
	}

	public boolean isbActiveSignIn() {
		return bActiveSignIn;
	}

	public void setbActiveSignIn(boolean bActiveSignIn) {
		this.bActiveSignIn = bActiveSignIn;
	}

	/**
	 * The svr fields start as empty strings rather than null, so readers can call string methods
	 * on them before any setter runs.
	 */
	public String getSvrBankCode() {
		return svrBankCode;
	}

	public void setSvrBankCode(String svrBankCode) {
		this.svrBankCode = svrBankCode;
	}

	public String getSvrMerchantId() {
		return svrMerchantId;
	}

	public void setSvrMerchantId(String svrMerchantId) {
		this.svrMerchantId = svrMerchantId;
	}

	public String getSvrTerminalId() {
		return svrTerminalId;
	}

	public void setSvrTerminalId(String svrTerminalId) {
		this.svrTerminalId = svrTerminalId;
	}

	public String getSvrQrCode() {
		return svrQrCode;
	}

	public void setSvrQrCode(String svrQrCode) {
		this.svrQrCode = svrQrCode;
	}

	/**
	 * curTransData and curTransTime start null and are separate from DateTime and trans_time,
	 * which have their own accessors.
	 */
	public void setCurTransData(String curTransData) {
		this.curTransData = curTransData;
	}

	public String getCurTransData() {
		return this.curTransData;
	}

	public void setCurTransTime(String curTransTime) {
		this.curTransTime = curTransTime;
	}

	public String getCurTransTime() {
		return this.curTransTime;
	}

	public boolean isbEleSign() {
		return bEleSign;
	}

	public void setbEleSign(boolean bEleSign) {
		this.bEleSign = bEleSign;
	}

	public String getEleFileName() {
		return eleFileName;
	}

	public void setEleFileName(String eleFileName) {
		this.eleFileName = eleFileName;
	}

	/**
	 * Kept only in memory; iss_desc is null until this is called.
	 */
	public void setIssDesc(String iss_desc) {
		this.iss_desc = iss_desc;
	}

	public String getIssDesc() {
		return iss_desc;
	}

	public void setTicketNo(String ticketNo) {
		ticket_no = ticketNo;
	}

	public String getTicketNo() {
		return ticket_no;
	}

	public int getDoViewIndex() {
		return doingViewIndex;
	}

	/**
	 * doingViewIndex is separate from curViewIndex; each has its own accessor pair and they are
	 * never synchronized here.
	 */
	public void setDoViewIndex(int DoingView) {
		doingViewIndex = DoingView;
	}

	public int getVerifyType() {
		return verifyType;
	}

	public void setVerifyType(int verifyType) {
		this.verifyType = verifyType;
	}

	public int getVerifyLen() {
		return verifyLen;
	}

	public void setVerifyLen(int verifyLen) {
		this.verifyLen = verifyLen;
	}

	public InputPBOCInitData getCardDevice() {
		return card_device;
	}

	/**
	 * Stores the reference as given, so getCardDevice returns the very object passed in, or null.
	 */
	public void setCardDevice(InputPBOCInitData CardDevice) {
		this.card_device = CardDevice;
	}
}
