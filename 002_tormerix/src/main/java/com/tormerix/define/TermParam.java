/*
 * Stores the terminal's configuration as key/value pairs in one private SharedPreferences file,
 * with a getter and a setter for each key. The values cover identifiers, serial counters, upload
 * counts, print and reversal options, timeouts and version strings. Each getter reads through
 * mPrefs and returns a hard-coded default when the key has never been written; that default is
 * returned but not saved. Each setter puts its value through the one shared editor and commits at
 * once, so every write is synchronous and finishes before the setter returns. setMerchantName also
 * copies the name into the EMV kernel's terminal parameters before saving it, and
 * setTicketSnPlusOne reads, increments and writes the ticket counter in one call.
 */
package com.tormerix.define;

import android.content.Context;
import android.content.SharedPreferences;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

public class TermParam {

    private static final String TAG = "TermParam";
    /**
     * Name of the preferences file. Every TermParam created in the same app process opens this
     * same file, so a value written through one instance is read back by any other.
     */
    private static final String PREFERENCES = "term_file";

    private Context mContext;
    private SharedPreferences mPrefs;
    /**
     * One editor, created in the constructor and reused by every setter. Each setter commits right
     * after its put, so no value staged by one setter waits for another setter's commit.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * These key strings are the names stored in the file. Renaming one leaves the value saved
     * under the old name unread, and the getter falls back to its default.
     */
    private static final String TERM_ID = "termId";
    private static final String MERCHANT_ID = "MerchantID";
    private static final String MERCHANT_NAME = "MerchantName";
    private static final String SEQUENCE_SN = "SequenceSn";
    private static final String TICKET_SN = "TicketSn";
    private static final String BATCH_SN = "BatchSn";
    private static final String MAX_REJECT_AMOUNT = "MaxRejectAmt";
    /**
     * Six-digit, zero-padded defaults for the counters. They are used only while the matching key
     * is absent from the file.
     */
    private static final String DEFAULT_SEQUENCE_SN = "000011";
    private static final String DEFAULT_TICKET_SN = "000001";
    private static final String DEFAULT_BATCH_SN = "000001";
    private static final String DEFAULT_MAX_RETURN_AMOUNT = "1000";

    private static final String PRINT_SETTLE_DETAILS = "printSettleDetails";
    private static final String INVOICE_PRINT_EN = "invoicePrintEnglish";
    private static final String INVOICE_NEW_FORMAT = "invoiceNewFormat";
    private static final String INVOICE_TITLE = "invoiceTitle";
    private static final String INVOICE_TITLE_SELECT = "invoiceTitleSelect";
    private static final String DEFAULT_TRAN_TYPE_SALE = "defaultTranTypeSale";
    private static final String DEFAULT_SCANNER_TYPE = "defaultScannerType";

    private static final String OFFLINEUPLOADWAY = "offlineUpload";  //后续上送方式
    private static final String OFFLINEAUTOUPLOADCNT = "offlineAutoUploadCnt";  //自动上送批数
    private static final String OFFLINEUPLOADCNT = "offlineUploadCnt"; //后续上送批数
    private static final String XIAOEAUTH = "xiaoeAuth";

    private static final String ALL_INPUT_CARD_NUM = "all_input_card_num";
    private static final String PRINT_TITLE_SETTING = "Print title setting";
    private static final String PRINT_TITLE_CONTENT = "Print title content";

    private static final String SALE_REJECT_NEED_CARD = "saleRejectNeedCard";
    private static final String PRE_AUTH_COMPLETE_REJECT_NEED_CARD = "preAuthCompleteRejectNeedCard";
    private static final String SALE_REJECT_NEED_INPUT_PW = "saleRejectNeedInputPassword";
    private static final String PRE_AUTH_REJECT_NEED_INPUT_PW = "preAuthRejectNeedInputPassword";
    private static final String PRE_AUTH_COMPLETE_REJECT_NEED_INPUT_PW = "preAuthCompleteRejectNeedInputPassword";
    private static final String PRE_AUTH_COMPLETE_NEED_INPUT_PW = "preAuthCompleteNeedInputPassword";



    private static final String AUTH_COMPLETE_WAY = "AuthCompleteWay";
    private static final String DEFAULT_AUTH_COMPLETE_WAY = "2";

    private static final String CURRENCY_CODE = "CurrencyCode";
    private static final String DEFAULT_CURRENCY_CODE = "156";

    private static final String CURRENT_YEAR = "currentYear";

    private static final String MECHANISM_ID = "MechanismId";


    private static final String IDLE_TIMEOUT_SEC = "IdleTimeoutSec";
    private static final String LOCK_TIMEOUT_SEC = "LockTimeoutSec";
    private static final String DEFAULT_IDLE_TIMEOUT_SEC = "30";
    private static final String DEFAULT_LOCK_TIMEOUT_SEC = "60";

    /**
     * Unlike the other constants, this string is the storage key itself. getTerminalStatus
     * supplies its own default separately.
     */
    private static final String TERMINAL_STATUS = "0";

    private static final String TERM_SEQ_NO = "Terminal seq no";
    private static final String PROG_REL_DATE = "progRelDate";
    private static final String PROG_VER = "progVer";
    private static final String VENDOR_CODE = "VendorCode";
    private static final String MACHINE_TYPE = "MachineType";

    private static final String POSAPPTYPE = "PosAppType";
    private static final String KEYALG = "KeyAlg";

    private static final String DWTMK = "downloadTmk";

    private static final String CUSTOMID = "customid";
    private static final String APP_UPDATE_FLAG = "appUpdateFlag";
    private static final String APP_VER = "appVer";

    private static final String SUPPORT_SIGN="supportsign";
    private static final String SUPPORT_PRINT="supportprint";
    private static final String PRINT_LINE_1="printline1";
    private static final String PRINT_LINE_2="printline2";
    private static final String PRINT_CARDHOLERNAME="printcardholdername";
    private static final String PRINT_DETAIL="printdetail";
    private static final String LOGO_COPY_FLAG="logocopyflag";

    private static final String PC_VERSION_NUM="PCVersionNum";
    private static final String BILL_VERSION_NUM="BillVersionNum";



    /**
     * Opens the file in private mode, so only this app can read it, and creates the editor that
     * all setters share. The context must be non-null, or getSharedPreferences cannot be called.
     */
    public TermParam(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
    }

    /**
     * commit writes on the calling thread before returning. Its boolean result is not checked by
     * any setter in this class.
     */
    public void setAPP_VER(String ver) {
        mEditor.putString(APP_VER, ver);
        mEditor.commit();
    }

    public String getAPP_VER() {
        return mPrefs.getString(APP_VER, "");
    }

    public void setAppUpdateFlag(String appUpdateFlag) {
        mEditor.putString(APP_UPDATE_FLAG, appUpdateFlag);
        mEditor.commit();
    }

    public String getAppUpdateFlag() {
        return mPrefs.getString(APP_UPDATE_FLAG, "");
    }

    public void setMechanismId(String mechanismId) {
        mEditor.putString(MECHANISM_ID, mechanismId);
        mEditor.commit();
    }

    public String getMechanismId() {
        return mPrefs.getString(MECHANISM_ID, "");
    }

    /**
     * Returns the saved terminal id. When none has been set, it returns the fixed eight-character
     * default.
     */
    public String getTermId() {
        return mPrefs.getString(TERM_ID, "20151003");
    }

    public void setTermId(String termId) {
        mEditor.putString(TERM_ID, termId);
        mEditor.commit();
    }

    /**
     * Returns the saved merchant id. When none has been set, it returns the fixed fifteen-digit
     * default.
     */
    public String getMerchantId() {
        return mPrefs.getString(MERCHANT_ID, "812002510100001");
    }

    public void setMerchantId(String merchantId) {
        mEditor.putString(MERCHANT_ID, merchantId);
        mEditor.commit();
    }

    public String getMerchantName() {
        return mPrefs.getString(MERCHANT_NAME, "");
    }

    /**
     * Updates the EMV kernel first and the preference second. If any kernel step throws, the
     * stored name keeps its previous value.
     */
    public void setMerchantName(String merchantName) {

        // also write the merchant name into the EMV kernel's terminal parameters
        PosEmvCoreManager posEmv = PosEmvCoreManager.getDefault();
        // The kernel environment is set up before the full terminal parameter block is read. Only
        // MerchName is changed in that block, so the other fields are written back as they were
        // read.
        posEmv.EmvEnvInit();
        PosEmvParam para = posEmv.EmvGetTermPara();

        byte[] bytes = null;
        try {
            // GB2312 encodes each ASCII character as one byte and each Chinese character as two.
            // For example, two Latin letters followed by two Chinese characters take 6 bytes of
            // MerchName.
            bytes = merchantName.getBytes("gb2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Zeroing the field first clears any tail left by a longer earlier name. Without it,
        // writing "XY" over "ABCDEF" would leave "XYCDEF" in the kernel.
        Arrays.fill(para.MerchName, (byte) 0);
        // The encoded name must fit in MerchName. A longer one makes arraycopy throw
        // IndexOutOfBoundsException before the kernel or the preference is updated.
        System.arraycopy(bytes, 0, para.MerchName, 0, bytes.length);
        // Writes the whole modified block back, so the kernel uses the new name from its next use
        // of the terminal parameters.
        posEmv.EmvSetTermPara(para);


        mEditor.putString(MERCHANT_NAME, merchantName);
        mEditor.commit();
    }

    /**
     * Returns the zero-padded default until a sequence number is first saved. After that it
     * returns whatever text the caller stored.
     */
    public String getSequenceSn() {
        return mPrefs.getString(SEQUENCE_SN, DEFAULT_SEQUENCE_SN);
    }

    public void setSequenceSn(String sequenceSn) {
        mEditor.putString(SEQUENCE_SN, sequenceSn);
        mEditor.commit();
    }

    public String getBatchSn() {
        return mPrefs.getString(BATCH_SN, DEFAULT_BATCH_SN);
    }

    public void setBatchSn(String batchSn) {
        mEditor.putString(BATCH_SN, batchSn);
        mEditor.commit();
    }

    /**
     * Most boolean options in this class default to true when unset. The exceptions are
     * card-number entry, the print title setting and the logo copy flag, which default to false.
     */
    public boolean getSupportFollowNextOnline() {
        return mPrefs.getBoolean(OFFLINEUPLOADWAY, true);
    }

    public void setSupportFollowNextOnline(boolean bFollowNextOnline) {
        mEditor.putBoolean(OFFLINEUPLOADWAY, bFollowNextOnline);
        mEditor.commit();
    }

    public boolean getSupportXiaoEAuth() {
        return mPrefs.getBoolean(XIAOEAUTH, true);
    }

    public void setSupportXiaoEAuth(boolean bSupport) {
        mEditor.putBoolean(XIAOEAUTH, bSupport);
        mEditor.commit();
    }

    /**
     * Upload counts are kept as text and returned as stored, for example "10" when unset. Any
     * numeric use has to parse them.
     */
    public String getOfflineAutoUploadCnt() {
        return mPrefs.getString(OFFLINEAUTOUPLOADCNT, "10");
    }

    public void setOfflineAutoUploadCnt(String cnt) {
        mEditor.putString(OFFLINEAUTOUPLOADCNT, cnt);
        mEditor.commit();
    }

    /**
     * Unset, this count reads as "3". A value saved with setOfflineUploadCnt replaces that default
     * from then on.
     */
    public String getOfflineUploadCnt() {
        return mPrefs.getString(OFFLINEUPLOADCNT, "3");
    }

    public void setOfflineUploadCnt(String cnt) {
        mEditor.putString(OFFLINEUPLOADCNT, cnt);
        mEditor.commit();
    }

    /**
     * Returned as stored text. The default applies only until setMaxRejectAmt is first called.
     */
    public String getMaxRejectAmt() {
        return mPrefs.getString(MAX_REJECT_AMOUNT, DEFAULT_MAX_RETURN_AMOUNT);
    }

    public void setMaxRejectAmt(String maxRejectAmt) {
        mEditor.putString(MAX_REJECT_AMOUNT, maxRejectAmt);
        mEditor.commit();
    }

    public boolean getPrtReportSettle() {
        return mPrefs.getBoolean(PRINT_SETTLE_DETAILS, true);
    }

    public void setPrtReportSettle(boolean prtReportSettle) {
        mEditor.putBoolean(PRINT_SETTLE_DETAILS, prtReportSettle);
        mEditor.commit();
    }

    public boolean getInvoicePrtEn() {
        return mPrefs.getBoolean(INVOICE_PRINT_EN, true);
    }

    public void setInvoicePrtEn(boolean invoicePrtEn) {
        mEditor.putBoolean(INVOICE_PRINT_EN, invoicePrtEn);
        mEditor.commit();
    }

    public boolean getInvoiceNewFmt() {
        return mPrefs.getBoolean(INVOICE_NEW_FORMAT, true);
    }

    public void setInvoiceNewFmt(boolean invoiceNewFmt) {
        mEditor.putBoolean(INVOICE_NEW_FORMAT, invoiceNewFmt);
        mEditor.commit();
    }

    public boolean getInvoiceTitleSelect() {
        return mPrefs.getBoolean(INVOICE_TITLE_SELECT, true);
    }

    public void setInvoiceTitleSelect(boolean invoiceTitleSelect) {
        mEditor.putBoolean(INVOICE_TITLE_SELECT, invoiceTitleSelect);
        mEditor.commit();
    }

    public boolean getDefaultTranTypeSale() {
        return mPrefs.getBoolean(DEFAULT_TRAN_TYPE_SALE, true);
    }

    public void setDefaultTranTypeSale(boolean defaultTranTypeSale) {
        mEditor.putBoolean(DEFAULT_TRAN_TYPE_SALE, defaultTranTypeSale);
        mEditor.commit();
    }

    public boolean getDefaultScannerType() {
        return mPrefs.getBoolean(DEFAULT_SCANNER_TYPE, true);
    }

    public void setDefaultScannerType(boolean defaultScannerType) {
        mEditor.putBoolean(DEFAULT_SCANNER_TYPE, defaultScannerType);
        mEditor.commit();
    }

    /**
     * Defaults to false, unlike most boolean options here.
     */
    public boolean getAllInputCardNum() {
        return mPrefs.getBoolean(ALL_INPUT_CARD_NUM, false);
    }

    public void setAllInputCardNum(boolean allInputCardNum) {
        mEditor.putBoolean(ALL_INPUT_CARD_NUM, allInputCardNum);
        mEditor.commit();
    }

    public boolean getSaleRejectNeedCard() {
        return mPrefs.getBoolean(SALE_REJECT_NEED_CARD, true);
    }

    public void setSaleRejectNeedCard(boolean saleRejectNeedCard) {
        mEditor.putBoolean(SALE_REJECT_NEED_CARD, saleRejectNeedCard);
        mEditor.commit();
    }

    public boolean getPreAuthCompleteRejectNeedCard() {
        return mPrefs.getBoolean(PRE_AUTH_COMPLETE_REJECT_NEED_CARD, true);
    }

    public void setPreAuthCompleteRejectNeedCard(boolean preAuthCompleteRejectNeedCard) {
        mEditor.putBoolean(PRE_AUTH_COMPLETE_REJECT_NEED_CARD, preAuthCompleteRejectNeedCard);
        mEditor.commit();
    }

    public boolean getSaleRejectNeedInputPw() {
        return mPrefs.getBoolean(SALE_REJECT_NEED_INPUT_PW, true);
    }

    public void setSaleRejectNeedInputPw(boolean saleRejectNeedInputPw) {
        mEditor.putBoolean(SALE_REJECT_NEED_INPUT_PW, saleRejectNeedInputPw);
        mEditor.commit();
    }

    public boolean getPreAuthRejectNeedInputPw() {
        return mPrefs.getBoolean(PRE_AUTH_REJECT_NEED_INPUT_PW, true);
    }

    public void setPreAuthRejectNeedInputPw(boolean preAuthRejectNeedInputPw) {
        mEditor.putBoolean(PRE_AUTH_REJECT_NEED_INPUT_PW, preAuthRejectNeedInputPw);
        mEditor.commit();
    }


    public boolean getPreAuthCompleteRejectNeedInputPw() {
        return mPrefs.getBoolean(PRE_AUTH_COMPLETE_REJECT_NEED_INPUT_PW, true);
    }

    public void setPreAuthCompleteRejectNeedInputPw(boolean preAuthCompleteRejectNeedInputPw) {
        mEditor.putBoolean(PRE_AUTH_COMPLETE_REJECT_NEED_INPUT_PW, preAuthCompleteRejectNeedInputPw);
        mEditor.commit();
    }

    public boolean getPreAuthCompleteNeedInputPw() {
        return mPrefs.getBoolean(PRE_AUTH_COMPLETE_NEED_INPUT_PW, true);
    }

    public void setPreAuthCompleteNeedInputPw(boolean preAuthCompleteNeedInputPw) {
        mEditor.putBoolean(PRE_AUTH_COMPLETE_NEED_INPUT_PW, preAuthCompleteNeedInputPw);
        mEditor.commit();
    }

    /**
     * Returns the saved code, or the three-digit default when none has been set.
     */
    public String getCurrencyCode() {
        return mPrefs.getString(CURRENCY_CODE, DEFAULT_CURRENCY_CODE);
    }

    public void setCurrencyCode(String CurrencyCode) {
        mEditor.putString(CURRENCY_CODE, CurrencyCode);
        mEditor.commit();
    }

    /**
     * Does not read the CURRENT_YEAR preference. The year is taken from Calendar.getInstance in
     * the default time zone, so the result follows the device clock whatever setCurrentYear saved.
     */
    public String getCurrentYear() {
        Calendar ca = Calendar.getInstance();
        //获取年份
        int year = ca.get(Calendar.YEAR);
        return String.valueOf(year);
    }

    public void setCurrentYear(String currentYear) {
        mEditor.putString(CURRENT_YEAR, currentYear);
        mEditor.commit();
    }

    /**
     * Both timeouts are stored as text in seconds. Idle reads as "30" and lock as "60" until they
     * are set.
     */
    public String getIdleTimeoutSec() {
        return mPrefs.getString(IDLE_TIMEOUT_SEC, DEFAULT_IDLE_TIMEOUT_SEC);
    }

    public void setIdleTimeoutSec(String idleTimeoutSec) {
        mEditor.putString(IDLE_TIMEOUT_SEC, idleTimeoutSec);
        mEditor.commit();
    }

    public String getLockTimeoutSec() {
        return mPrefs.getString(LOCK_TIMEOUT_SEC, DEFAULT_LOCK_TIMEOUT_SEC);
    }

    public void setLockTimeoutSec(String lockTimeoutSec) {
        mEditor.putString(LOCK_TIMEOUT_SEC, lockTimeoutSec);
        mEditor.commit();
    }


    /**
     * Text value with a one-character default. Callers compare or parse it themselves.
     */
    public String getAuthCompleteWay() {
        return mPrefs.getString(AUTH_COMPLETE_WAY, DEFAULT_AUTH_COMPLETE_WAY);
    }

    public void setAuthCompleteWay(String authCompleteWay) {
        mEditor.putString(AUTH_COMPLETE_WAY, authCompleteWay);
        mEditor.commit();
    }


    public void setTermSeqNo(String termSeqNo) {
        mEditor.putString(TERM_SEQ_NO, termSeqNo);
        mEditor.commit();
    }

    /**
     * Identity and version getters below return fixed defaults until provisioned. The program
     * release date and program version share the same six-character default.
     */
    public String getTermSeqNo() {
        return mPrefs.getString(TERM_SEQ_NO, "WP13391000002771");
    }

    public void setProgRelDate(String progRelDate) {
        mEditor.putString(PROG_REL_DATE, progRelDate);
        mEditor.commit();
    }

    public String getProgRelDate() {
        return mPrefs.getString(PROG_REL_DATE, "140429");
    }

    public void setProgVer(String progVer) {
        mEditor.putString(PROG_VER, progVer);
        mEditor.commit();
    }

    public String getProgVer()
    {
        return mPrefs.getString(PROG_VER, "140429");
    }

    public void setVendorCode(String vendorCode) {
        mEditor.putString(VENDOR_CODE, vendorCode);
        mEditor.commit();
    }

    public String getVendorCode()
    {
        // The trailing space is part of the default and is returned unchanged, giving a
        // three-character value.
        return mPrefs.getString(VENDOR_CODE, "WP ");
    }

    public void setMachineType(String machineType) {
        mEditor.putString(MACHINE_TYPE, machineType);
        mEditor.commit();
    }

    public String getMachineType() {
        // The default is padded with spaces to six characters, and the padding is returned as part
        // of the value.
        return mPrefs.getString(MACHINE_TYPE, "WP1   ");
    }

    public boolean getPrintTitleSetting() {
        return mPrefs.getBoolean(PRINT_TITLE_SETTING, false);
    }

    public void setPrintTitleSetting(boolean printTitleSetting) {
        mEditor.putBoolean(PRINT_TITLE_SETTING, printTitleSetting);
        mEditor.commit();
    }

    /**
     * Unset, the title text reads as "POS". Whether it is printed is governed separately by the
     * print title setting, which defaults to false.
     */
    public String getPrintTitleContent() {
        return mPrefs.getString(PRINT_TITLE_CONTENT, "POS");
    }

    public void setPrintTitleContent(String content) {
        mEditor.putString(PRINT_TITLE_CONTENT, content);
        mEditor.commit();
    }


    public String getTerminalStatus() {
        return mPrefs.getString(TERMINAL_STATUS, "0");
    }

    public void setTerminalStatus(String status) {
        mEditor.putString(TERMINAL_STATUS, status);
        mEditor.commit();
    }


    public void setPosAppType(String posAppType) {
        mEditor.putString(POSAPPTYPE, posAppType);
        mEditor.commit();
    }

    public String getPosapptype() {
        return mPrefs.getString(POSAPPTYPE, "60");//60-传统POS,61-自助POS
    }

    public void setKeyAlg(String keyAlg) {
        mEditor.putString(KEYALG, keyAlg);
        mEditor.commit();
    }

    public String getKeyAlg() {
        return mPrefs.getString(KEYALG, "004");//004-3DES,005-sm4密钥
    }

    public void setDwnTMKFlag(String flag) {
        mEditor.putString(DWTMK, flag);
        mEditor.commit();
    }

    public String getDwnTMKFlag() {// 0-未下载 1-已下载
        return mPrefs.getString(DWTMK, "1");
    }

    public void setCustomId(String cId) {
        mEditor.putString(CUSTOMID, cId);
        mEditor.commit();
    }

    /**
     * Default is ten zero characters.
     */
    public String getCustomId() {
        return mPrefs.getString(CUSTOMID, "0000000000");
    }

    public void setSupportSign(boolean supportSign) {
        mEditor.putBoolean(SUPPORT_SIGN, supportSign);
        mEditor.commit();
    }

    public boolean getSupportSign()
    {
        return mPrefs.getBoolean(SUPPORT_SIGN, true);
    }

    public void setPrintCardHolderName(boolean supportFlag) {
        mEditor.putBoolean(PRINT_CARDHOLERNAME, supportFlag);
        mEditor.commit();
    }

    public boolean getPrintCardHolderName()
    {
        return mPrefs.getBoolean(PRINT_CARDHOLERNAME, true);
    }

    public void setPrintDetail(boolean supportFlag) {
        mEditor.putBoolean(PRINT_DETAIL, supportFlag);
        mEditor.commit();
    }

    public boolean getPrintDetail()
    {
        return mPrefs.getBoolean(PRINT_DETAIL, true);
    }


    public void setPrintLine1(String strData) {
        mEditor.putString(PRINT_LINE_1, strData);
        mEditor.commit();
    }

    public String getPrintLine1()
    {
        return mPrefs.getString(PRINT_LINE_1, "");
    }

    public void setPrintLine2(String strData) {
        mEditor.putString(PRINT_LINE_2, strData);
        mEditor.commit();
    }

    public String getPrintLine2()
    {
        return mPrefs.getString(PRINT_LINE_2, "");
    }


    public void setSupportPrint(boolean supportPrint) {
        mEditor.putBoolean(SUPPORT_PRINT, supportPrint);
        mEditor.commit();
    }

    public boolean getSupportPrint() {
        return mPrefs.getBoolean(SUPPORT_PRINT,true);
    }

    /**
     * Returns the zero-padded default until a ticket number is first written.
     */
    public String getTicketSn()
    {
        return mPrefs.getString(TICKET_SN, DEFAULT_TICKET_SN);
    }

    /**
     * Reads, increments and saves the ticket number, then returns it re-read from the preferences.
     * The saved value is not zero-padded: starting from the default "000001", the first call
     * stores and returns "2". A stored value that is not a decimal integer makes Integer.parseInt
     * throw NumberFormatException. A stored Integer.MAX_VALUE wraps to Integer.MIN_VALUE on the
     * increment.
     */
    public String setTicketSnPlusOne(){
        int ticket = Integer.parseInt(getTicketSn());
        ticket += 1;
        mEditor.putString(TICKET_SN, ticket + "");
        mEditor.commit();
        return getTicketSn();
    }

    /**
     * Stores the text exactly as given. Padding, if wanted, is the caller's job, and
     * setTicketSnPlusOne will later parse it.
     */
    public void setTicketSn(String ticketSn) {
        mEditor.putString(TICKET_SN, ticketSn);
        mEditor.commit();
    }


    public void setPCVersionNum(String PCVersionNum) {
        mEditor.putString(PC_VERSION_NUM, PCVersionNum);
        mEditor.commit();
    }

    /**
     * Both version strings default to "V1.1.1" until set.
     */
    public String getPCVersionNum()
    {
        return mPrefs.getString(PC_VERSION_NUM, "V1.1.1");
    }

    public void setBillVersionNum(String BillVersionNum) {
        mEditor.putString(BILL_VERSION_NUM, BillVersionNum);
        mEditor.commit();
    }

    public String getBillVersionNum()
    {
        return mPrefs.getString(BILL_VERSION_NUM, "V1.1.1");
    }


    public void setLogoCopyFlag(boolean supportFlag) {
        mEditor.putBoolean(LOGO_COPY_FLAG, supportFlag);
        mEditor.commit();
    }

    public boolean getLogoCopyFlag()
    {
        // Defaults to false when unset.
        return mPrefs.getBoolean(LOGO_COPY_FLAG, false);
    }

}
