/*
 * Holds the working state of one payment transaction on an Android terminal: card data from track,
 * chip or manual entry, amounts, response codes, message field strings, PIN block, EMV results,
 * batch totals and screen-flow indexes. Nearly every member is a plain getter and setter pair over
 * a private field, so a value written by one step of the flow is read by a later step through the
 * same instance, and no method here clears them between transactions. The constructor opens the
 * private SharedPreferences file "term_file" and keeps one editor. Only the TRK and TAK accessors
 * use it, turning bytes into a string with BCDHelper on write and back on read, so those two
 * values outlive the process while everything else lives only in memory. Some byte-array setters
 * copy their argument, whereas the script and authorization-code setters keep the caller's array.
 */
package com.tormerix.define;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * No method is synchronized, so an instance used from more than one thread depends on its callers
 * for ordering; the only constructor needs a Context, which ties every instance to the preferences
 * file it opens.
 */
public class CurrTranParam {

	/* 终端国家代码 */
	public byte[] t9F06 = null;
	/* CA公钥索引 */
	public byte[] t9F22 = null;
	/* IC卡终端TLV结构 */
	public byte[] tDF02 = null;
	/* IC卡公钥 */
	public byte[] tDF04 = null;
	/* 随机数 */
	public byte[] rnd = null;
	/* 加密参数 */
	public byte encSwitch = 0;
	// 是否缺纸
	public boolean isNoPaper = false;
	/**
	 * Public and written directly by callers; nothing in this class sets or clears it, nor
	 * isNoPaper above.
	 */
	public boolean isPrinting = false;

	/**
	 * 交易状态 0----------------交易成功 不为零-----------具体错误值
	 */
	private int status = 0;

	/** capk 数量 */
	public int capkNum = 0;
	/** aid数量 */
	public int aidNum = 0;
	/**
	 * Separate from the private AIDIndex field declared further down: the names differ only in
	 * case, so a value written through setAIDIndex is not seen here, and the reverse.
	 */
	public int aidIndex = 0;
	public String curVersion = "";
	/** 批次号 */
	public int batchSendNo = 0;
	public int autoBatchSendNo = 0;
	public int totalBatchNo = 0;
	/**
	 * Held as a long and kept apart from curBatchAmt below; neither accessor pair touches the
	 * other, so the two totals can differ.
	 */
	private long totalBatchAmount = 0;
	/**
	 * BigInteger is immutable and has no size limit, so changing the batch amount means passing
	 * the result of add or subtract to setCurBatchAmt; the stored object itself never changes.
	 */
	private BigInteger curBatchAmt = new BigInteger("0");

	/**
	 * Settlement counts and amounts are stored as decimal strings, each starting at "0"; no
	 * arithmetic or parsing happens in this class, so formatting belongs to the callers.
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

	/**
	 * Starts as null, unlike most string fields here, which begin as empty strings.
	 */
	private String managePwd;
	private String cardType = "";
	private String transNo = "";
	private String cardNo = "";
	private String transAmt = "";

	public int magSuccessNum = 0;
	private int noticyCardType = 0;

	/**
	 * 签到\下载参数\下载黑名单 各商户参数文件 功能等，进行数据项与界面交互时调用 界面关闭后该数据无用--------------重要
	 */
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

	/**
	 * Declared after its accessors, which Java allows; it reads 0 until setType is called.
	 */
	private int type = 0;

	private int curOfflineRecordIndex = 0;
	private boolean isScriptUpload = false;
	private boolean isRevoke = false;
	private boolean isOffline = false;
	/**
	 * Kept apart from isOffline, with its own getter and setter; writing one never changes the
	 * other.
	 */
	private boolean hasSetOffline = false;
	private boolean isSettle = false;

	// 支付介质信息 0-----------------磁条卡 1----------------非接 2--------------IC
	private int media = ConstParam.BUSI_MAG;
	private String fieldConfTag = "";
	/**
	 * Null until setFieldMap is called; the map is stored and returned by reference, so later
	 * changes made through the caller's reference show up here as well.
	 */
	private HashMap<String, String> fieldMap = null;

	private int idx = 0;

	/** 交易通用域公共数据区 */
	/** 应答码 */
	private String rspCode;
	/**
	 * Not derived from bdataField: setDataField leaves this size unchanged, so the two agree only
	 * if callers set both.
	 */
	private int dataFieldSize = 0;
	/**
	 * DE55域
	 */
	private byte[] bdataField;
	/** 交易卡号信息 */
	private String cardNumber = "";
	private String payType = "0";
	private boolean manulCard = false;
	/**
	 * 交易金额
	 */
	private String amt = "0.00";
	/**
	 * 密码输入长度
	 */
	private int pinSize = 0;
	/**
	 * 密码
	 */
	private byte[] bpinblock;

	/**
	 * Independent of pinSize above; neither setter updates the other.
	 */
	private int passwdLength = 0;

	public int getPasswdLength() {
		return passwdLength;
	}

	public void setPasswdLength(int passwdLength) {
		this.passwdLength = passwdLength;
	}

	/** 刷卡方式 */
	private int swipeCardType = 0;

	private String viewTitle = "";
	private int viewTitleResId;

	/**
	 * 用户自定义输入的有效期
	 */
	private String cardExpDate = "";

	/** 冲正打印使用 */
	private int reprintFlag = 0;
	/**
	 * 直接从磁卡里获取2磁道信息
	 */
	private byte[] btrack2;
	/**
	 * Not linked to btrack2: setTrack2 leaves this size unchanged, so after a new array or a null
	 * the old size can remain until setTrack2Size is called.
	 */
	private int track2Size;
	private byte[] btrack3;
	private int track3Size;
	/**
	 * Message field values kept as strings, all null until set; field55 is a separate value from
	 * the bdataField byte array and neither setter updates the other.
	 */
	private String field23 = null;
	private String field24 = null;
	private String field35 = null;
	private String field36 = null;

	private String field55 = null;
	private String field39 = null;
	private String field49 = null;

	private String field62 = null;
	private boolean isFeeSettle = false;
	private int readcount = 1;
	private boolean standbyFlag = false;

	private String curBatchNo;
	private boolean bActiveSignIn = false;
	private boolean bEleSign = false;
	private String eleFileName = null;
	/**
	 * Static but not final, so these values are shared by every instance and an assignment made
	 * through any code changes what all other readers see.
	 */
	public static int TRAN_TYPE_SALE = 0x00;
	public static int TRAN_TYPE_BALANCE_INQUIRY = 1;

	private byte[] bbusinessType;
	/** 动态主密钥,会话密钥 **/
	private byte[] bttek;
	/**
	 * TMK and TPK are copied on set and live only in memory, whereas getTRK, setTRK, getTAK and
	 * setTAK go through the preferences file instead of these byte-array fields.
	 */
	private byte[] btmk;
	private byte[] btpk;
	private byte[] btak;
	private byte[] btrk;
	/**
	 * Package-private, so other classes in com.tormerix.define can read and write them without the
	 * getters and setters below.
	 */
	String pinKey = "00000000";
	String MACKey = "00000000";
	String DataKey = "00000000";

	/** 授权码 **/
	private String authorization_code = "";
	/** 交易时间 **/
	private String trans_time = null;
	/** 参考号 **/
	private String reference_Code = "";
	/** 二维码比对用参考号 **/
	private String reference_Code_Confirm = null;
	/** 票据号 **/
	private String ticket_no = "000001";
	/** 1--签购单发卡行描述 **/
	private String iss_desc = null;
	/** 7--银行流水号 **/
	private String bash_num = null;
	/** 6--银行索引号 **/
	private String serial_num = null;
	/** 10--原凭证号 */
	private String original_sn = null;
	private String vocher = null;
	private String transProcCode;
	private String transAmount;
	private String ServceCondition;
	/** 交易手续费 */
	private String transFee;
	/** 持卡人身份证号 */
	private String idCardNum;
	/** 挂失卡交互时 用于 核对*/
	private String balance = "";
	/** 是否打印明细 **/
	private boolean isPrintDetial = false;
	/** 授权方式 */
	private String authWay;
	/** 发卡机构代码 */
	private String authOrgCode;
	/** 原交易日期 */
	private String oldBusiDate;
	/** 原交易批次号 */
	private String oldBatchNo;

	/** 原交易参考号 增加撤销交易不输入密码 */
	private String oldRefNo = "";
	/** 原授权号 增加撤销交易不输入密码 */
	private String oldAuthVoucher = "";


	/**
	 * 设置原参考号
	 * @param mOldReferenceNo
	 */
	public void setOldRefNo(String mOldReferenceNo) {
		oldRefNo = mOldReferenceNo;
	}

	/**
	 * 获取原参考号
	 * @return
	 */
	public String getOldRefNo() {
		return oldRefNo;
	}

	/**
	 * 设置原授权号
	 * @param mOldOldAuthorize
	 */
	public void setOldAuthVoucher(String mOldOldAuthorize) {
		oldAuthVoucher = mOldOldAuthorize;
	}

	/**
	 * 获取原授权号
	 * @return
	 */
	public String getOldAuthVoucher() {
		return oldAuthVoucher;
	}

	/** 其他银行收单机构的信息查询交易的查询方式  */
	private boolean merchant_queryIsSuccess = false;
	
	/** 判断其他银行收单机构的信息查询交易是否查询成功  */
	public boolean isMerchant_queryIsSuccess() {
		return merchant_queryIsSuccess;
	}
	/** 设置判断其他银行收单机构的信息查询交易是否查询成功  */

	public void setMerchant_queryIsSuccess(boolean merchant_queryIsSuccess) {
		this.merchant_queryIsSuccess = merchant_queryIsSuccess;
	}
	private boolean isCashCollection = false;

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

	public boolean isSignIsSuccess() {
		return signIsSuccess;
	}

	public void setSignIsSuccess(boolean signIsSuccess) {
		this.signIsSuccess = signIsSuccess;
	}

	/**
	 * Reached through getStartInstallyReverseType and setStartInstallyReverseType, whose names
	 * carry a Type suffix that the field lacks.
	 */
	private int startInstallyReverse = 0;

	/** 离线交易退货交易时间戳*/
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


	/** 一行文本编辑功能 用于银联标准中银行端脚本处理 */
	private String editLineString = "";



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





	private String returnAuthCode;

	public String getReturnAuthCode() {
		return returnAuthCode;
	}

	public void setReturnAuthCode(String returnAuthCode) {
		this.returnAuthCode = returnAuthCode;
	}

	/**
	 * An int despite the is-prefix; isBack2GradeMenu() returns the stored number, so callers
	 * compare it themselves rather than testing a boolean.
	 */
	private int isBack2GradeMenu = 0;

	private boolean isInputPwdView = false;
	private boolean isAuthQuery;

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

	/** 原交易流水号 */
	private String oldtransNo;
	private String flowPrefix;

	public String getOldtransNo() {
		return oldtransNo;
	}

	public void setOldtransNo(String oldtransNo) {
		this.oldtransNo = oldtransNo;
	}

	/** 强制上送*/
	private boolean bForceOnline = false;
	/** PBOC流程标志   0x5A复合交易--------- 0x90 EC消费---------*0x60电子现金余额查询---------  0x2C电子现金现金充值*/
	private int pbocFlowFlag = 0x00;
	private String pwdInputMsg;
	/** 原交易类型 用于离线交易退货 */
	private int oldTransType;
	private String AuthRspCode;// 0x8A
	private int dealOption;
	/** 标记联机/磁条卡后处理完成 */
	private boolean bAcceptBusi;
	/**
	 * Script, AuthCode and the three IssuerScript arrays are stored by reference, not copied, so
	 * the caller's array and this object share the same bytes.
	 */
	private byte[] Script;
	private byte[] AuthCode;// 0x89授权码

	private byte[] IssuerScript,IssuerScript1,IssuerScript2;
	private String tvr;
	private String tsi;
	/** 判断交易是否为转账 */
	private boolean bTransfer = false;

	private String F39RetCode;
	/** 是否支持电子现金（查卡时设置该参数） */
	private boolean bSupportEc = false;

	private boolean bEcBusiness = false;
	/** 是否使用卡片 */
	private boolean bHasUseCard = false;
	/** 是否需要输交易化额 */
	private boolean bNeedAmt = true;
	/** 是否Fall Back */
	private boolean isFallBack = false;
	/** 输入参考号 */
	private byte referenceFlag = 0x00;
	/** 输入日期时间 */
	private String DateTime = "";

	/** 是否中断交易-----非指令上送交易 */
	private boolean bInterruptBusi;
	/** QPBOC交易步骤 */
	private int qpbocStep;
	/** 最后一步执行命令操作返回结果 */
	private int qpbocRet;
	/** 提示信息 */
	private String showTipMessage;
	/** 交易查询详细结果 */
	private List<String> detailInquiryInfo = null;
	/** 打印F63域 */
	private int printFlag;
	private String F63Info;

	/** Ext打印数据 */
	private String printbufExt;

	/** 下一笔交易数目 */
	private int nextTradecnt = 0;
	/** 用于结算完成后要跳转的交易 */
	private int nextTradeList[] = new int[10];
	// 流程控制
	private int curViewIndex = 0;
	/**
	 * Fixed at 20 slots; setFlowViews copies into this array instead of replacing it, so its
	 * length never changes.
	 */
	private String[] flowViews = new String[20];

	private String canChargeAmt = "0";          //余额查询返回的可充值金额

	private String bankupCardNum;//备用卡号
	private boolean isSameBusiness = false;//是否跳过选择直接进行《标准行业联网旅游住宿类内卡退货》交易

	private String field44Value;

	/** 是否使用刷卡转入 */
	private boolean isSwipeMoneyOut;
	/** 刷卡转入卡上时间 **/
	private String upCardTime = "";
	private String field22Value;

	private String cardSeqNo;
	/**
	 * 调帐调整类型 0----------支出调帐------ 1----------收入调帐
	 */
	private int adjustType = 0x00;

	/* 积分相关的信息 */

	private String svrBankCode = ""; // 处理中心代码
	private String svrMerchantId = ""; // 商户号
	private String svrTerminalId = ""; // 终端号
	private String svrQrCode = ""; // 二维码号

	/* 持卡人证件类型 */
	private String cardholderMesType = "01";
	/* 持卡人证件号 */
	private String cardholderMesContent = "123456789087654321";
	private String orderCode = "";
	private String cvn2 = "";
	private String IdentityLastSixMes = "";
	private String cardTel = "";
	private String cardname = "";
	private String goodsCode = "goodscode";
	/* 兑换积分 */
	private String exchageIntegral = "0000000000";
	/*个人信息转账转出方账户*/
	private String selfPayAccount = "000000000000";

	private byte[] RID = null;
	private byte[] capkIndex = null;
	private byte[] capkexpiry = null;
	private String ATC = null;
	private String stageNum = null;
	private byte[] receiveInfo = null;

	public void setTerTmpNum(String mTmpNum) {
		terTmpNum = mTmpNum;
	}

	public byte[] getReceiveInfo() {
		return receiveInfo;
	}

	/**
	 * Keeps the caller's array itself; getReceiveInfo returns that same array.
	 */
	public void setReceiveInfo(byte[] bReceiveInfo) {
		receiveInfo = bReceiveInfo;
	}

	private String terTmpNum = "";
	public String getTerTmpNum() {
		return terTmpNum;
	}


	private int dealtype = 0;// 208域后处理类型 0:无需后处理 1:撤销后处理 2:冲正后处理

	private String batchSendf61 = null;
	/************************* 配置信息 *************************/
	private static final String PREFERENCES = "term_file";
	/**
	 * Kept after construction; the preference handles below are opened from it once in the
	 * constructor.
	 */
	private Context mContext;
	private SharedPreferences mPrefs;
	/**
	 * One editor created in the constructor is reused by setTRK and setTAK; each of them commits
	 * straight after its put, so no pending edit is carried from one call to the next.
	 */
	private SharedPreferences.Editor mEditor;
	private String curTransData = null;
	private String curTransTime = null;

	/** 拓展商户号 **/
	private String expandMerchant;

	/**
	 * Opening the preferences here means getTRK, setTRK, getTAK and setTAK work on every instance,
	 * since this is the only constructor.
	 */
	public CurrTranParam(Context mContext) {
		this.mContext = mContext;
		// MODE_PRIVATE limits the file to the calling application.
		mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();
	}

	public long getTotalBatchAmount() {
		return totalBatchAmount;
	}

	public void setTotalBatchAmount(long totalBatchAmount) {
		this.totalBatchAmount = totalBatchAmount;
	}

	public BigInteger getCurBatchAmt() {
		return curBatchAmt;
	}

	/**
	 * Stores the reference as given; a null argument replaces the initial zero and getCurBatchAmt
	 * then returns null.
	 */
	public void setCurBatchAmt(BigInteger curBatchAmt) {
		this.curBatchAmt = curBatchAmt;
	}

	/**
	 * @return the totalMagOfflineNo
	 */
	public int getTotalMagOfflineNo() {
		return totalMagOfflineNo;
	}

	/**
	 * @param totalMagOfflineNo
	 *            the totalMagOfflineNo to set
	 */
	public void setTotalMagOfflineNo(int totalMagOfflineNo) {
		this.totalMagOfflineNo = totalMagOfflineNo;
	}

	/**
	 * @return the totalICOfflineNo
	 */
	public int getTotalICOfflineNo() {
		return totalICOfflineNo;
	}

	/**
	 * @param totalICOfflineNo
	 *            the totalICOfflineNo to set
	 */
	public void setTotalICOfflineNo(int totalICOfflineNo) {
		this.totalICOfflineNo = totalICOfflineNo;
	}

	/**
	 * @return the rspCode
	 */
	public String getRspCode() {
		return rspCode;
	}

	/**
	 * @param rspCode
	 *            the rspCode to set
	 */
	public void setRspCode(String rspCode) {
		this.rspCode = rspCode;
	}

	/**
	 * @return the dataFieldSize
	 */
	public int getDataFieldSize() {
		return dataFieldSize;
	}

	/**
	 * @param dataFieldSize
	 *            the dataFieldSize to set
	 */
	public void setDataFieldSize(int dataFieldSize) {
		this.dataFieldSize = dataFieldSize;
	}

	/**
	 * @return the DataField
	 */
	public byte[] getDataField() {
		// Returns the stored array itself, so a caller that modifies it changes this object's DE55
		// data.
		return bdataField;
	}

	/**
	 * @param data
	 *            the DataField to set
	 */
	public void setDataField(byte[] data) {
		// Allocates a fresh array and copies every byte, so later changes to the caller's array do
		// not reach the stored data; a null argument throws NullPointerException at data.length,
		// unlike setTrack2, which accepts null.
		bdataField = new byte[data.length];
		System.arraycopy(data, 0, bdataField, 0, data.length);
	}

	/**
	 * @return the paytype
	 */
	public String getPaytype() {
		return payType;
	}

	/**
	 * @param paytype
	 *            the paytype to set
	 */
	public void setPaytype(String paytype) {
		this.payType = paytype;
	}

	/**
	 * @return the cardNumber
	 */
	public String getCardNumber() {
		return cardNumber;
	}

	/**
	 * @param cardNumber
	 *            the cardNumber to set
	 */
	public void setCardNumber(String cardNumber) {
		// cardNumber is a separate field from cardNo (setCardNo) and bankupCardNum; setting one
		// leaves the others as they were.
		this.cardNumber = cardNumber;
	}

	/**
	 * @return the isManulCard
	 */
	public boolean isManulCard() {
		return manulCard;
	}

	/**
	 * @param manulCard
	 *            the isManulCard to set
	 */
	public void setManulCard(boolean manulCard) {
		this.manulCard = manulCard;
	}

	/**
	 * @return the amt
	 */
	public String getAmt() {
		return amt;
	}

	/**
	 * @param amt
	 *            the amt to set
	 */
	public void setAmt(String amt) {
		// amt, transAmt and transAmount are three independent fields; only amt starts as "0.00",
		// transAmt starts empty and transAmount starts null.
		this.amt = amt;
	}

	/**
	 * @return the pinSize
	 */
	public int getPinSize() {
		return pinSize;
	}

	/**
	 * @param pinSize
	 *            the pinSize to set
	 */
	public void setPinSize(int pinSize) {
		this.pinSize = pinSize;
	}

	/**
	 * @return the pinBlock
	 */
	public byte[] getPinblock() {
		return bpinblock;
	}

	/**
	 * @param data
	 *            the pinBlock to set
	 */
	public void setPinblock(byte[] data) {
		// Copies the block the same way as setDataField; pinSize and passwdLength are not derived
		// from the array length and keep their own values.
		bpinblock = new byte[data.length];
		System.arraycopy(data, 0, bpinblock, 0, data.length);
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the swipeCardType
	 */
	public int getSwipeCardType() {
		return swipeCardType;
	}

	/**
	 * @param swipeCardType
	 *            the swipeCardType to set
	 */
	public void setSwipeCardType(int swipeCardType) {
		this.swipeCardType = swipeCardType;
	}

	/**
	 * @return the viewTitle
	 */
	public String getViewTitle() {
		return viewTitle;
	}

	/**
	 * @param viewTitle
	 *            the viewTitle to set
	 */
	public void setViewTitle(String viewTitle) {
		this.viewTitle = viewTitle;
	}

	/**
	 * @return the viewTitleResId
	 */
	public int getViewTitleResId() {
		return viewTitleResId;
	}

	/**
	 * @param viewTitleResId
	 *            the viewTitleResId to set
	 */
	public void setViewTitleResId(int viewTitleResId) {
		this.viewTitleResId = viewTitleResId;
	}

	/**
	 * @return the cardExpDate
	 */
	public String getCardExpDate() {
		return cardExpDate;
	}

	/**
	 * @param cardExpDate
	 *            the cardExpDate to set
	 */
	public void setCardExpDate(String cardExpDate) {
		this.cardExpDate = cardExpDate;
	}

	/**
	 * @return the reprintFlag
	 */
	public int getReprintFlag() {
		return reprintFlag;
	}

	/**
	 * @param reprintFlag
	 *            the reprintFlag to set
	 */
	public void setReprintFlag(int reprintFlag) {
		this.reprintFlag = reprintFlag;
	}

	/**
	 * @return the Track2
	 */
	public byte[] getTrack2() {
		return btrack2;
	}

	/**
	 * @param data
	 *            the Track2 to set
	 */
	public void setTrack2(byte[] data) {
		// Null clears the stored track instead of failing, so a later getTrack2 returns null;
		// track2Size is left untouched.
		if (null == data) {
			btrack2 = null;
			return;
		}
		// Example: a 19-byte input produces a new 19-byte array with the same contents, which no
		// longer changes when the caller reuses its buffer.
		btrack2 = new byte[data.length];
		System.arraycopy(data, 0, btrack2, 0, data.length);
	}

	/**
	 * @return the track2Size
	 */
	public int getTrack2Size() {
		return track2Size;
	}

	/**
	 * @param track2Size
	 *            the track2Size to set
	 */
	public void setTrack2Size(int track2Size) {
		this.track2Size = track2Size;
	}

	/**
	 * @return the track3
	 */
	public byte[] getTrack3() {
		return btrack3;
	}

	/**
	 * @param data
	 *            the track3 to set
	 */
	public void setTrack3(byte[] data) {
		// Same null handling as setTrack2: the stored track 3 is cleared and track3Size stays as
		// it was.
		if (null == data) {
			btrack3 = null;
			return;
		}
		btrack3 = new byte[data.length];
		System.arraycopy(data, 0, btrack3, 0, data.length);
	}

	/**
	 * @return the track3Size
	 */
	public int getTrack3Size() {
		return track3Size;
	}

	/**
	 * @param track3Size
	 *            the track3Size to set
	 */
	public void setTrack3Size(int track3Size) {
		this.track3Size = track3Size;
	}

	/**
	 * @return the businessType
	 */
	public byte[] getBusinessType() {
		return bbusinessType;
	}

	/**
	 * @param data
	 *            the businessType to set
	 */
	public void setBusinessType(byte[] data) {
		// Copies the input; a null argument throws NullPointerException at data.length because
		// there is no null check here.
		bbusinessType = new byte[data.length];
		System.arraycopy(data, 0, bbusinessType, 0, data.length);
	}

	/**
	 * @return the TEK
	 */
	public byte[] getTTEK() {
		return bttek;
	}

	/**
	 * @param data
	 *            the TEK to set
	 */
	public void setTTEK(byte[] data) {
		// Copies the key bytes into a new array; the getter returns that internal array, not
		// another copy.
		bttek = new byte[data.length];
		System.arraycopy(data, 0, bttek, 0, data.length);
	}

	public byte[] getTMK() {
		return btmk;
	}

	public void setTMK(byte[] data) {
		// Same copy-on-set as setTTEK; the value is held only in memory and is lost when the
		// instance goes away.
		btmk = new byte[data.length];
		System.arraycopy(data, 0, btmk, 0, data.length);
	}

	public byte[] getTPK() {
		return btpk;
	}

	public void setTPK(byte[] data) {
		btpk = new byte[data.length];
		System.arraycopy(data, 0, btpk, 0, data.length);
	}

	public byte[] getTRK() {
		// Reads the string saved by setTRK under the key "TRK"; when nothing was saved, the empty
		// default goes straight to StrToBCD, with no fallback like the one in getTAK.
		String mtrk = mPrefs.getString("TRK", "");
		// Logs only the stored string's length, never its contents.
		LogUtil.i(CurrTranParam.class, "getTRK len = " + mtrk.length());
		return BCDHelper.StrToBCD(mtrk);
	}

	public void setTRK(byte[] data) {
		LogUtil.i(CurrTranParam.class, "setTRK len = " + data.length);
		// Converts the whole array, from offset 0 to data.length, with bcdToString; a null array
		// already throws in the log call on the line above, before anything is written.
		mEditor.putString("TRK", BCDHelper.bcdToString(data, 0, data.length));
		// commit is synchronous, unlike apply, so the string is written out before setTRK returns
		// and a following getTRK reads it back.
		mEditor.commit();
	}

	public byte[] getTAK() {
		// Same scheme as getTRK, under the key "TAK".
		String mtak = mPrefs.getString("TAK", "");
		LogUtil.i(CurrTranParam.class, "getTAK:" + "MAC len = " + mtak.length());
		// An absent or empty entry is replaced by a fixed default string before conversion, so
		// StrToBCD in this method always gets a non-empty input.
		if (mtak.length() <= 0) {
			mtak = "000000000000000000000000";
		}
		return BCDHelper.StrToBCD(mtak);
	}

	public void setTAK(byte[] data) {
		LogUtil.i(CurrTranParam.class, "setTAK len = " + data.length);
		// Stores the converted string under "TAK" and commits at once, as setTRK does.
		mEditor.putString("TAK", BCDHelper.bcdToString(data, 0, data.length));
		mEditor.commit();
	}

	/**
	 * @return the AuthorizationCode
	 */
	public String getAuthorizationCode() {
		return authorization_code;
	}

	/**
	 * @param AuthorizationCode
	 *            the AuthorizationCode to set
	 */
	public void setAuthorizationCode(String AuthorizationCode) {
		this.authorization_code = AuthorizationCode;
	}

	/**
	 * @return the tran_time
	 */
	public String getTranTime() {
		return trans_time;
	}

	/**
	 * @param tran_time
	 *            the tran_time to set
	 */
	public void setTranTime(String tran_time) {
		this.trans_time = tran_time;
	}

	/**
	 * @return the ReferenceCode
	 */
	public String getReferenceCodeConfirm() {
		// Defaults to null, while reference_Code starts as an empty string; the two are set
		// independently.
		return reference_Code_Confirm;
	}

	/**
	 * @param ReferenceCode_Confrim
	 *            the ReferenceCode to set 二维码比对用参考号
	 */
	public void setReferenceCodeConfirm(String ReferenceCode_Confrim) {
		this.reference_Code_Confirm = ReferenceCode_Confrim;
	}

	/**
	 * @return the ReferenceCode
	 */
	public String getReferenceCode() {
		return reference_Code;
	}

	/**
	 * @param ReferenceCode
	 *            the ReferenceCode to set
	 */
	public void setReferenceCode(String ReferenceCode) {
		this.reference_Code = ReferenceCode;
	}

	/**
	 * 获取商户号拓展
	 * @return
	 */
	public String getExpandMerchant() {
		return expandMerchant;
	}

	/**
	 * 设置商户号扩展
	 * @param expandMerchant
	 */
	public void setExpandMerchant(String expandMerchant) {
		this.expandMerchant = expandMerchant;
	}

	/**
	 * Read and written through getFunRRN and SetFunRRN, whose spelling differs from the field
	 * name.
	 */
	private String fundRRN = "";
	private String fundOrderNum = "";

	/**
	 * 获取银联二维码扩展商户号
	 * @return
	 */
	public String getFundOrderNum() {
		return fundOrderNum;
	}

	/**
	 * 设置银联二维码扩展商户号
	 * @param fundOrderNum
	 */
	public void setFundOrderNum(String fundOrderNum) {
		this.fundOrderNum = fundOrderNum;
	}

	public String getFunRRN() {
		return fundRRN;
	}

	/**
	 * Capital S, unlike the other setters in this class; callers must use this exact name.
	 */
	public void SetFunRRN(String RRN) {
		this.fundRRN = RRN;
	}

	/**
	 * @return the bash_num
	 */
	public String getBashnum() {
		return bash_num;
	}

	/**
	 * @param bash_num
	 *            the bash_num to set
	 */
	public void setBashnum(String bash_num) {
		this.bash_num = bash_num;
	}

	/**
	 * @return the serial_num
	 */
	public String getSerialnum() {
		return serial_num;
	}

	/**
	 * @param serial_num
	 *            the serial_num to set
	 */
	public void setSerialnum(String serial_num) {
		this.serial_num = serial_num;
	}

	/**
	 * @return the original_sn
	 */
	public String getOriginalSn() {
		return original_sn;
	}

	/**
	 * @param original_sn
	 *            the original_sn to set
	 */
	public void setOriginalSn(String original_sn) {
		this.original_sn = original_sn;
	}

	/**
	 * @param 新增存储交易47域信息
	 */
	public void setVoucher(String result) {
		// Writes the field spelled vocher; getVoucher reads the same field.
		this.vocher = result;
	}

	/**
	 * @return 返回47域信息
	 */
	public String getVoucher() {
		return vocher;
	}

	/**
	 * @return the transFee
	 */
	public String getTransFee() {
		return transFee;
	}

	/**
	 * @param transFee
	 *            the transFee to set
	 */
	public void setTransFee(String transFee) {
		this.transFee = transFee;
	}

	/**
	 * @return the idCardNum
	 */
	public String getIdCardNum() {
		return idCardNum;
	}

	/**
	 * @param idCardNum
	 *            the idCardNum to set
	 */
	public void setIdCardNum(String idCardNum) {
		this.idCardNum = idCardNum;
	}

	/**
	 * @return the balance
	 */
	public String getBalance() {
		return balance;
	}

	/**
	 * @param balance
	 *            the balance to set
	 */
	public void setBalance(String balance) {
		this.balance = balance;
	}

	/**
	 * @return the isPrintDetial
	 */
	public boolean isPrintDetial() {
		return isPrintDetial;
	}

	/**
	 * @param isPrintDetial
	 *            the isPrintDetial to set
	 */
	public void setPrintDetial(boolean isPrintDetial) {
		this.isPrintDetial = isPrintDetial;
	}

	/**
	 * @return the authWay
	 */
	public String getAuthWay() {
		return authWay;
	}

	/**
	 * @param authWay
	 *            the authWay to set
	 */
	public void setAuthWay(String authWay) {
		this.authWay = authWay;
	}

	/**
	 * @return the authOrgCode
	 */
	public String getAuthOrgCode() {
		return authOrgCode;
	}

	/**
	 * @param authOrgCode
	 *            the authOrgCode to set
	 */
	public void setAuthOrgCode(String authOrgCode) {
		this.authOrgCode = authOrgCode;
	}

	/**
	 * @return the oldBusiDate
	 */
	public String getOldBusiDate() {
		return oldBusiDate;
	}

	/**
	 * @param oldBusiDate
	 *            the oldBusiDate to set
	 */
	public void setOldBusiDate(String oldBusiDate) {
		this.oldBusiDate = oldBusiDate;
	}



	/**
	 * @return the media
	 */
	public int getMedia() {
		return media;
	}

	/**
	 * @param media
	 *            the media to set
	 */
	public void setMedia(int media) {
		// Accepts any int; no check against the ConstParam media values happens here, so the
		// default ConstParam.BUSI_MAG holds only until the first call.
		this.media = media;
	}

	/**
	 * @return the fieldConfTag
	 */
	public String getFieldConfTag() {
		return fieldConfTag;
	}

	/**
	 * @param fieldConfTag
	 *            the fieldConfTag to set
	 */
	public void setFieldConfTag(String fieldConfTag) {
		this.fieldConfTag = fieldConfTag;
	}

	public boolean isRevoke() {
		return isRevoke;
	}

	public void setRevoke(boolean isRevoke) {
		this.isRevoke = isRevoke;
	}

	/**
	 * @return the fieldMap
	 */
	public HashMap<String, String> getFieldMap() {
		// Returns the stored map itself, or null if setFieldMap was never called.
		return fieldMap;
	}

	/**
	 * @param fieldMap
	 *            the fieldMap to set
	 */
	public void setFieldMap(HashMap<String, String> fieldMap) {
		this.fieldMap = fieldMap;
	}

	/**
	 * @return the flowViews
	 */
	public String[] getFlowViews() {
		// Returns the live 20-slot array, so writes by the caller change this object's flow.
		return flowViews;
	}

	/**
	 * @param flowViews
	 *            the flowViews to set
	 */
	public void setFlowViews(String[] flowViews) {
		// Copies element by element into the existing 20 slots. Example: a 5-element input
		// overwrites indexes 0 to 4 and leaves 5 to 19 with earlier values; a 25-element input
		// copies the first 20 and then throws ArrayIndexOutOfBoundsException at index 20; null
		// throws NullPointerException.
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

	/**
	 * 流程控制前缀，用于控制弹出误交易重打等流程结束同时清除
	 * @return
	 */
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
	 * Named setisSettle with a lower-case i, while the getter is isSettle.
	 */
	public void setisSettle(boolean isSettle) {
		this.isSettle = isSettle;
	}

	private String creditCode;
	private String wayOfPayFee;
	private String icResult;
	private int icResultRsp;

	/**
	 * 保存积分现金抵扣 计算出的信用额度
	 */
	public String getCreditCode() {
		return creditCode;
	}

	public void setCreditCode(String creditCode) {
		this.creditCode = creditCode;
	}

	/**
	 * 支付方式组成交易累 积分现金组成 重新构建一个支付通道用 存储交易 平台返回折扣金额 和现金金额描述 现金抵扣需要 充值卡 卡号
	 * 
	 * @return
	 */
	public String getWayOfPayFee() {
		return wayOfPayFee;
	}

	public void setWayOfPayFee(String wayOfPayFee) {
		this.wayOfPayFee = wayOfPayFee;
	}

	// IC
	/**
	 * if IC返回 拒绝 则不进行交易
	 * 
	 * @return
	 */

	public String getIcResult() {
		return icResult;
	}

	public void setIcResult(String icResult) {
		this.icResult = icResult;
	}

	/**
	 * Boolean fields with a b prefix keep it in their accessor names, as in isbForceOnline and
	 * setbForceOnline.
	 */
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
		return this.oldTransType;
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

	public void setPINKey(String PINKey) {
		pinKey = PINKey;
	}

	public String getMACKey() {
		return MACKey;
	}

	public void setMACKey(String mACKey) {
		MACKey = mACKey;
	}

	public String getDataKey() {
		return DataKey;
	}

	public void setDataKey(String dataKey) {
		DataKey = dataKey;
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

	public void setCVN2(String CVN2) {
		this.cvn2 = CVN2;
	}

	public String getIdenLSixMes() {
		return IdentityLastSixMes;
	}

	public void setIdenLSixMes(String iDLastSixMes) {
		IdentityLastSixMes = iDLastSixMes;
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

	public void setCardName(String CardName) {
		cardname = CardName;
	}

	/**
	 * The three IssuerScript getters return the stored arrays themselves, which are the same
	 * objects the setters received.
	 */
	public byte[] getIssuerScript() {
		return IssuerScript;
	}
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

	public void setStageNum(String STageNum) {
		stageNum = STageNum;
	}

	public int getDealtype() {
		return dealtype;
	}

	public void setDealtype(int dealtype) {
		this.dealtype = dealtype;
	}

	/**
	 * CAPKIndex and AIDIndex differ only by case from the capkIndex byte array and the public
	 * aidIndex int; each is a separate variable with its own value.
	 */
	private int CAPKIndex = 0;// IC特别处理CAPK序号
	private int AIDIndex = 0;// IC特别处理AID序号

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

	public void setScript(byte[] script) {
		Script = script;
	}

	public byte[] getAuthCode() {
		return AuthCode;
	}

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

	/**
	 * Returns the stored list by reference, or null until setDetailInquiryInfo is called.
	 */
	public List<String> getDetailInquiryInfo() {
		return detailInquiryInfo;
	}

	public void setDetailInquiryInfo(List<String> stringList) {
		this.detailInquiryInfo = stringList;
	}

	public boolean isFallBack() {
		return isFallBack;
	}

	public void setFallBack(boolean isFallBack) {
		this.isFallBack = isFallBack;
	}

	/**
	 * 原交易批次号
	 * 
	 * @return
	 */

	public String getOldBatchNo() {
		return oldBatchNo;
	}

	public void setOldBatchNo(String oldBatchNo) {
		this.oldBatchNo = oldBatchNo;
	}

	/**
	 * 2进制组包 打印F63
	 * 
	 * @return
	 */
	public int getPrintFlag() {
		return printFlag;
	}

	public void setPrintFlag(int printFlag) {
		this.printFlag = printFlag;
	}

	public String getF63Info() {
		return F63Info;
	}

	public void setF63Info(String f63Info) {
		F63Info = f63Info;
	}

	public String getTransProcCode() {
		return transProcCode;
	}

	public void setTransProcCode(String transProcCode) {
		this.transProcCode = transProcCode;
	}

	/**
	 * Accessor spelled Severce, reading the field spelled ServceCondition.
	 */
	public String getSeverceCondition() {
		return ServceCondition;
	}

	public void setSeverceCondition(String severConditon) {
		ServceCondition = severConditon;
	}

	public String getTransAmount() {
		return transAmount;
	}

	public void setTransAmount(String transAmoun) {
		this.transAmount = transAmoun;
	}

	public int getDealOption() {
		return dealOption;
	}

	public void setDealOption(int option) {
		this.dealOption = option;
	}

	public boolean isbAcceptBusi() {
		return bAcceptBusi;
	}

	public void setbAcceptBusi(boolean bAcceptBusi) {
		this.bAcceptBusi = bAcceptBusi;
	}

	/** @return printbufExt */
	public String getPrintbufExt() {
		return printbufExt;
	}

	/** @param printbufExt */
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
	 * Returns the live 10-slot array; entries beyond nextTradecnt still hold whatever was written
	 * earlier or 0.
	 */
	public int[] getNextTradeList() {
		return nextTradeList;
	}

	/**
	 * Writes one slot: Idx must be 0 to 9 or ArrayIndexOutOfBoundsException is thrown.
	 * nextTradecnt is not changed here. Example: setNextTradeList(2, t) sets slot 2 only and
	 * leaves the count as it was.
	 */
	public void setNextTradeList(int Idx, int type) {
		this.nextTradeList[Idx] = type;
	}

	/**
	 * @return curViewIndex
	 */
	public int getCurViewIndex() {
		// Separate from doingViewIndex, which has its own getDoViewIndex and setDoViewIndex.
		return curViewIndex;
	}

	/** @param curViewIndex */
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

	/**
	 * Independent of cardNumber; writing here leaves getCardNumber unchanged.
	 */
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

	private String oldTerminalNo;

	public String getOldTerminalNo() {
		return oldTerminalNo;
	}

	public void setOldTerminalNo(String oldTerminalNo) {
		this.oldTerminalNo = oldTerminalNo;
	}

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

	/**
	 * 2进制
	 * 
	 * @return IC结果
	 */

	public int getIcResultRsp() {
		return icResultRsp;
	}

	public void setIcResultRsp(int icResultRsp) {
		this.icResultRsp = icResultRsp;
	}

	/**
	 * 正向总数
	 */
	public String getForwardTransTotalNum() {
		return forwardTransTotalNum;
	}

	public void setForwardTransTotalNum(String forwardTransTotalNum) {
		this.forwardTransTotalNum = forwardTransTotalNum;
	}

	/**
	 * 正向总额
	 */
	public String getForwardTransTotalAmt() {
		return forwardTransTotalAmt;
	}

	public void setForwardTransTotalAmt(String forwardTransTotalAmt) {
		this.forwardTransTotalAmt = forwardTransTotalAmt;
	}

	/**
	 * 反向总数
	 */
	public String getBackwardTransTotalNum() {
		return backwardTransTotalNum;
	}

	public void setBackwardTransTotalNum(String backwardTransTotalNum) {
		this.backwardTransTotalNum = backwardTransTotalNum;
	}

	/**
	 * 反向总额
	 */
	public String getBackwardTransTotalAmt() {
		return backwardTransTotalAmt;
	}

	public void setBackwardTransTotalAmt(String backwardTransTotalAmt) {
		this.backwardTransTotalAmt = backwardTransTotalAmt;
	}

	/**
	 * @return 借记数量
	 */
	public String getWdebitTotalNum() {
		return wdebitTotalNum;
	}

	public void setWdebitTotalNum(String wdebitTotalNum) {
		this.wdebitTotalNum = wdebitTotalNum;
	}

	/**
	 * 借记总额
	 */
	public String getWdebitTotalAmt() {
		return wdebitTotalAmt;
	}

	public void setWdebitTotalAmt(String wdebitTotalAmt) {
		this.wdebitTotalAmt = wdebitTotalAmt;
	}

	/**
	 * 贷记总数
	 */
	public String getWcreditTotalNum() {
		return wcreditTotalNum;
	}

	public void setWcreditTotalNum(String wcreditTotalNum) {
		this.wcreditTotalNum = wcreditTotalNum;
	}

	/**
	 * 贷记总额
	 */
	public String getWcreditTotalAmt() {
		return wcreditTotalAmt;
	}

	public void setWcreditTotalAmt(String wcreditTotalAmt) {
		this.wcreditTotalAmt = wcreditTotalAmt;
	}

	/**
	 * Accessor uses F61 while the field is spelled batchSendf61; it starts as null.
	 */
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
	 * Capital S, unlike getNoticyCardType and most setters here.
	 */
	public void SetNoticyCardType(int noticyCardType) {
		this.noticyCardType = noticyCardType;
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

	public int getReadcount() {
		return readcount;
	}

	/**
	 * readcount starts at 1, not 0; the setter stores any value given.
	 */
	public void setReadcount(int readcount) {
		this.readcount = readcount;
	}

	public String getF39RetCode() {
		return F39RetCode;
	}

	public void setF39RetCode(String f39RetCode) {
		F39RetCode = f39RetCode;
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

	public void setCurTransData(String curTransData) {
		this.curTransData = curTransData;
	}

	public String getCurTransData() {
		return curTransData;
	}

	public void setCurTransTime(String curTransTime) {
		this.curTransTime = curTransTime;
	}

	public String getCurTransTime() {
		return curTransTime;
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
	public void setIssDesc(String mIssDec) {
		this.iss_desc = mIssDec;
	}

	public String getIssDesc() {
		return iss_desc;
	}

	/**
	 * @param 设置票据号
	 */
	public void setTicketNo(String mTicketNo) {
		this.ticket_no = mTicketNo;
	}

	/**
	 * @return 获取票据号
	 */
	public String getTicketNo() {
		return ticket_no;
	}


	/**
	 * No initializer, so it reads 0 until setDoViewIndex is called; it is not tied to
	 * curViewIndex.
	 */
	private int doingViewIndex;
	public int getDoViewIndex() {
		return doingViewIndex;
	}

	public void setDoViewIndex(int mTmpIndex) {
		this.doingViewIndex = mTmpIndex;
	}

	/** 验证交易 密码信息 */
	public int getVerifyType() {
		return verifyType;
	}

	public void setVerifyType(int mVerType) {
		this.verifyType = mVerType;
	}

	/** 验证交易 密码信息 */
	public int getVerifyLen() {
		return verifyLen;
	}

	public void setVerifyLen(int mVerLen) {
		this.verifyLen = mVerLen;
	}


	private InputPBOCInitData card_device = null;

	public InputPBOCInitData getCardDevice() {
		return card_device;
	}

	/**
	 * Stores the reference as given; getCardDevice returns the same object, or null if this was
	 * never called.
	 */
	public void setCardDevice(InputPBOCInitData mDevice) {
		card_device = mDevice;
	}

}
