/*
 * Stores the payment terminal's settings in a private Android SharedPreferences file named
 * "term_file", with one getter and one setter for each value. The constructor opens the file once
 * and creates a single editor that every setter reuses. Each setter writes its value and commits
 * straight away, and each getter returns a fixed fallback when the entry has never been written.
 * One setter, setMerchantName, also pushes the name into the EMV kernel's terminal parameters
 * before saving it, so the kernel and the stored copy change together. getCurrentYear is different
 * from the rest: it reads the device clock instead of the file.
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
     * Each key string below is the exact name of an entry in the preferences file. Renaming a key
     * does not move the stored value, so later reads would return the fallback instead. Each key
     * should always be read and written with the same type, because SharedPreferences throws
     * ClassCastException when an entry is read as the wrong type.
     */
    private static final String TERM_ID = "termId";
    private static final String MERCHANT_ID = "MerchantID";
    private static final String MERCHANT_NAME = "MerchantName";
    private static final String SEQUENCE_SN = "SequenceSn";
    private static final String TICKET_SN = "TicketSn";
    private static final String BATCH_SN = "BatchSn";
    private static final String MAX_REJECT_AMOUNT = "MaxRejectAmt";
    /**
     * The serial-number fallbacks are six-digit strings padded with zeros. Only the stored text is
     * returned, so callers get the leading zeros until a setter replaces the value.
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
    private static final String OFFLINEUPLOADWAY = "offlineUpload";
    private static final String OFFLINEAUTOUPLOADCNT = "offlineAutoUploadCnt";
    private static final String OFFLINEUPLOADCNT = "offlineUploadCnt";
    private static final String XIAOEAUTH = "xiaoeAuth";
    private static final String ALL_INPUT_CARD_NUM = "all_input_card_num";
    /**
     * These two keys contain spaces. That works because keys are matched as plain strings, but any
     * code that reads these entries must use exactly the same spelling.
     */
    private static final String PRINT_TITLE_SETTING = "Print title setting";
    private static final String PRINT_TITLE_CONTENT = "Print title content";
    private static final String SALE_REJECT_NEED_CARD = "saleRejectNeedCard";
    private static final String PRE_AUTH_COMPLETE_REJECT_NEED_CARD = "preAuthCompleteRejectNeedCard";
    private static final String SALE_REJECT_NEED_INPUT_PW = "saleRejectNeedInputPassword";
    private static final String PRE_AUTH_REJECT_NEED_INPUT_PW = "preAuthRejectNeedInputPassword";
    private static final String PRE_AUTH_COMPLETE_REJECT_NEED_INPUT_PW = "preAuthCompleteRejectNeedInputPassword";
    private static final String PRE_AUTH_COMPLETE_NEED_INPUT_PW = "preAuthCompleteNeedInputPassword";

    /**
     * Like the other numeric-looking settings, this mode is kept as a String, so callers compare
     * or parse it themselves.
     */
    private static final String AUTH_COMPLETE_WAY= "AuthCompleteWay";
    private static final String DEFAULT_AUTH_COMPLETE_WAY = "2";

    private static final String CURRENCY_CODE= "CurrencyCode";
    private static final String DEFAULT_CURRENCY_CODE = "156";

	private static final String CURRENT_YEAR = "currentYear";
	private static final String MECHANISM_ID = "MechanismId";    
    private static final String IDLE_TIMEOUT_SEC = "IdleTimeoutSec";
    private static final String LOCK_TIMEOUT_SEC  = "LockTimeoutSec";
    private static final String DEFAULT_IDLE_TIMEOUT_SEC = "30";
    private static final String DEFAULT_LOCK_TIMEOUT_SEC = "60";
    /**
     * The key for terminal status is the literal string "0", and getTerminalStatus also falls back
     * to "0". It must not be confused with a value.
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
    private static final String SUPPORT_SIGN = "supportsign";
    private static final String SUPPORT_PRINT = "supportprint";
    private static final String PRINT_LINE_1 = "printline1";
    private static final String PRINT_LINE_2 = "printline2";
    private static final String PRINT_CARDHOLERNAME = "printcardholdername";
    private static final String PRINT_DETAIL = "printdetail";
    
    private static final String LOGO_COPY_FLAG = "logocopyflag";
    private static final String PC_VERSION_NUM = "PCVersionNum";
    private static final String BILL_VERSION_NUM = "BillVersionNum";

    /**
     * Every instance opened with this name and MODE_PRIVATE reads and writes the same app-private
     * file, so settings written through one TermParam are visible to any other.
     */
    private static final String PREFERENCES = "term_file";
    /**
     * The context is only used to open the preferences. The editor made here is shared by all
     * setters for the life of the object, so pending puts from one call are written by whichever
     * commit runs next.
     */
    public TermParam(Context context){
    	this.mContext =  context;
    	mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    	mEditor = mPrefs.edit();
    }

	/**
	 * This setter and every one that follows use commit(), which writes to disk synchronously on
	 * the calling thread. Its boolean result is ignored here, so a failed write is not reported to
	 * the caller.
	 */
	public void setAPP_VER(String APP_VER){
		
		mEditor.putString(TermParam.APP_VER, APP_VER);
		mEditor.commit();
	}
	public String getAPP_VER(){
		
		// Unlike most getters, this falls back to an empty string, so callers cannot tell a
		// missing version from one that was stored as empty.
		return mPrefs.getString(TermParam.APP_VER, "");
	}
	
    public void setAppUpdateFlag(String s){
        mEditor.putString(TermParam.APP_UPDATE_FLAG, s);
        mEditor.commit();
    }

    public String getAppUpdateFlag(){
        return mPrefs.getString(TermParam.APP_UPDATE_FLAG, "");
    }

    
    public void setMechanismId(String id){
    	mEditor.putString(TermParam.MECHANISM_ID, id);
    	mEditor.commit();
    }

    
    public String getMechanismId(){
       return mPrefs.getString(TermParam.MECHANISM_ID, "");
    }
    
    public String getTermId(){
        // The fallback terminal and merchant IDs are returned until setTermId or setMerchantId
        // stores a real value.
        return mPrefs.getString(TermParam.TERM_ID, "20151003");
    }

    public void setTermId(String s){
		mEditor.putString(TERM_ID, s);
		mEditor.commit();
    }

    public String getMerchantId(){
        return  mPrefs.getString(TermParam.MERCHANT_ID, "812002510100001");
    }

    public void setMerchantId(String s){
        mEditor.putString(MERCHANT_ID, s);
        mEditor.commit();
    }

    public String getMerchantName(){
        return  mPrefs.getString(TermParam.MERCHANT_NAME, "");
    }

    public void setMerchantName(String s){
        // also write the name into the EMV kernel's terminal parameters
        PosEmvCoreManager manager = PosEmvCoreManager.getDefault();
        // The EMV environment is initialised before the terminal parameters are read, and the
        // kernel is asked for its current parameter block so that only the merchant name changes
        // when the block is written back.
        manager.EmvEnvInit();
        PosEmvParam mParam = manager.EmvGetTermPara();
        byte[] bytes = null;
        try {
            // The name is encoded as GB2312, so the kernel gets the bytes of that charset rather
            // than UTF-8. For Latin text this is one byte per character, and each Chinese
            // character takes two bytes.
            bytes = s.getBytes("gb2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The whole field is cleared first so a shorter new name leaves no tail bytes of an older,
        // longer one. For example, storing "AB" over "ABCD" gives A, B, then zeros.
        Arrays.fill(mParam.MerchName, (byte) 0);

        // System.arraycopy needs the encoded name to fit in MerchName; if bytes.length is larger
        // than the field, it throws IndexOutOfBoundsException before anything is written back.
        System.arraycopy(bytes, 0, mParam.MerchName, 0, bytes.length);
        // The kernel is updated before the preference is saved. If any kernel step throws, the
        // stored merchant name keeps its previous value.
        manager.EmvSetTermPara(mParam);

        mEditor.putString(MERCHANT_NAME, s);
        mEditor.commit();
    }

    public String getSequenceSn(){
        // When no sequence number has been saved, this returns "000011"; the batch and ticket
        // getters fall back to "000001".
        return  mPrefs.getString(TermParam.SEQUENCE_SN, TermParam.DEFAULT_SEQUENCE_SN);
    }

    public void setSequenceSn(String s){
        mEditor.putString(SEQUENCE_SN, s);
        mEditor.commit();
    }

    public String getBatchSn(){
    	return mPrefs.getString(TermParam.BATCH_SN, TermParam.DEFAULT_BATCH_SN);
    }

    public void setBatchSn(String s){
    	mEditor.putString(TermParam.BATCH_SN, s);
    	mEditor.commit();
    }

    public boolean getSupportFollowNextOnline(){
    	// Boolean switches like this one default to true when unset, so a fresh install starts
    	// with the feature enabled.
    	return mPrefs.getBoolean(TermParam.OFFLINEUPLOADWAY, true);
    }

    public void setSupportFollowNextOnline(boolean b){
    	mEditor.putBoolean(TermParam.OFFLINEUPLOADWAY, b);
    	mEditor.commit();
    }

    public boolean getSupportXiaoEAuth(){
    	return mPrefs.getBoolean(TermParam.XIAOEAUTH, true);
    }

    public void setSupportXiaoEAuth(boolean b){
    	mEditor.putBoolean(TermParam.XIAOEAUTH, b);
    	mEditor.commit();
    }

    public String getOfflineAutoUploadCnt(){
    	// Upload counts are kept as decimal strings with fallbacks "10" and "3", so callers must
    	// parse them and deal with any non-numeric value a setter stored.
    	return mPrefs.getString(TermParam.OFFLINEAUTOUPLOADCNT, "10");
    }

    public void setOfflineAutoUploadCnt(String s){
    	mEditor.putString(TermParam.OFFLINEAUTOUPLOADCNT, s);
    	mEditor.commit();
    }

    public String getOfflineUploadCnt() {
		return mPrefs.getString(TermParam.OFFLINEUPLOADCNT, "3");
	}
    
    public void setOfflineUploadCnt(String s){
    	mEditor.putString(TermParam.OFFLINEUPLOADCNT, s);
    	mEditor.commit();
    }
    
    public String getMaxRejectAmt(){
    	// The maximum amount is returned as text, falling back to "1000" when unset. This class
    	// does no parsing or range checking.
    	return mPrefs.getString(TermParam.MAX_REJECT_AMOUNT, TermParam.DEFAULT_MAX_RETURN_AMOUNT);
    }

    public void setMaxRejectAmt(String s){
    	mEditor.putString(TermParam.MAX_REJECT_AMOUNT, s);
    	mEditor.commit();
    }

    public boolean getPrtReportSettle(){
    	return mPrefs.getBoolean(TermParam.PRINT_SETTLE_DETAILS, true);
    }

    public void setPrtReportSettle(boolean b){
    	mEditor.putBoolean(TermParam.PRINT_SETTLE_DETAILS, b);
    	mEditor.commit();
    }

    public boolean getInvoicePrtEn(){
    	return mPrefs.getBoolean(TermParam.INVOICE_PRINT_EN, true);
    }

    public void setInvoicePrtEn(boolean b){
    	mEditor.putBoolean(TermParam.INVOICE_PRINT_EN, b);
    	mEditor.commit();
    }

    public boolean getInvoiceNewFmt(){
    	return mPrefs.getBoolean(TermParam.INVOICE_NEW_FORMAT, true);
    }

    public void setInvoiceNewFmt(boolean b){
    	mEditor.putBoolean(TermParam.INVOICE_NEW_FORMAT, b);
    	mEditor.commit();
    }

    public boolean getInvoiceTitleSelect(){
    	return mPrefs.getBoolean(TermParam.INVOICE_TITLE_SELECT, true);
    }

    public void setInvoiceTitleSelect(boolean b){
    	mEditor.putBoolean(TermParam.INVOICE_TITLE_SELECT, b);
    	mEditor.commit();
    }

    public boolean getDefaultTranTypeSale(){
    	return mPrefs.getBoolean(TermParam.DEFAULT_TRAN_TYPE_SALE, true);
    }

    public void setDefaultTranTypeSale(boolean b){
    	mEditor.putBoolean(TermParam.DEFAULT_TRAN_TYPE_SALE, b);
    	mEditor.commit();
    }

    public boolean getDefaultScannerType(){
    	return mPrefs.getBoolean(TermParam.DEFAULT_SCANNER_TYPE, true);
    }

    public void setDefaultScannerType(boolean b){
    	mEditor.putBoolean(TermParam.DEFAULT_SCANNER_TYPE, b);
    	mEditor.commit();
    }

    public boolean getAllInputCardNum(){
    	// Unlike most switches, this one defaults to false when unset.
    	return mPrefs.getBoolean(TermParam.ALL_INPUT_CARD_NUM, false);
    }

    public void setAllInputCardNum(boolean b){
    	mEditor.putBoolean(TermParam.ALL_INPUT_CARD_NUM, b);
    	mEditor.commit();
    }

    public boolean getSaleRejectNeedCard(){
    	return mPrefs.getBoolean(TermParam.SALE_REJECT_NEED_CARD, true);
    }

    public void setSaleRejectNeedCard(boolean b){
    	mEditor.putBoolean(TermParam.SALE_REJECT_NEED_CARD, b);
    	mEditor.commit();
    }

    public boolean getPreAuthCompleteRejectNeedCard(){
    	return mPrefs.getBoolean(TermParam.PRE_AUTH_COMPLETE_REJECT_NEED_CARD, true);
    }

    public void setPreAuthCompleteRejectNeedCard(boolean b){
    	mEditor.putBoolean(TermParam.PRE_AUTH_COMPLETE_REJECT_NEED_CARD, b);
    	mEditor.commit();
    }

    public boolean getSaleRejectNeedInputPw(){
    	return mPrefs.getBoolean(TermParam.SALE_REJECT_NEED_INPUT_PW, true);
    }

    public void setSaleRejectNeedInputPw(boolean b){
    	mEditor.putBoolean(TermParam.SALE_REJECT_NEED_INPUT_PW, b);
    	mEditor.commit();
    }

    public boolean getPreAuthRejectNeedInputPw(){
    	return mPrefs.getBoolean(TermParam.PRE_AUTH_REJECT_NEED_INPUT_PW, true);
    }

    public void setPreAuthRejectNeedInputPw(boolean b){
    	mEditor.putBoolean(TermParam.PRE_AUTH_REJECT_NEED_INPUT_PW, b);
    	mEditor.commit();
    }

    public boolean getPreAuthCompleteRejectNeedInputPw(){
    	return mPrefs.getBoolean(TermParam.PRE_AUTH_COMPLETE_REJECT_NEED_INPUT_PW, true);
    }

    public void setPreAuthCompleteRejectNeedInputPw(boolean b){
    	mEditor.putBoolean(TermParam.PRE_AUTH_COMPLETE_REJECT_NEED_INPUT_PW, b);
    	mEditor.commit();
    }

    public boolean getPreAuthCompleteNeedInputPw(){
    	return mPrefs.getBoolean(TermParam.PRE_AUTH_COMPLETE_NEED_INPUT_PW, true);
    }

    public void setPreAuthCompleteNeedInputPw(boolean b){
    	mEditor.putBoolean(TermParam.PRE_AUTH_COMPLETE_NEED_INPUT_PW, b);
    	mEditor.commit();
    }

    public String getCurrencyCode(){
    	return mPrefs.getString(TermParam.CURRENCY_CODE, TermParam.DEFAULT_CURRENCY_CODE);
    }

    public void setCurrencyCode(String s){
    	mEditor.putString(TermParam.CURRENCY_CODE, s);
    	mEditor.commit();
    }
     
    public String getCurrentYear(){
        // The year comes from the device clock in the default time zone, not from the preferences,
        // so a value stored by setCurrentYear does not change what this returns.
        Calendar mCalendar= Calendar.getInstance();
        return String.valueOf(mCalendar.get(Calendar.YEAR));
    }

    public void setCurrentYear(String s){
    	// The value goes under the "currentYear" key, which no getter in this class reads.
    	mEditor.putString(TermParam.CURRENT_YEAR, s);
    	mEditor.commit();
    }

    
    public String getIdleTimeoutSec(){
    	// Both timeouts are stored as strings of seconds, with fallbacks "30" for idle and "60"
    	// for lock.
    	return mPrefs.getString(TermParam.IDLE_TIMEOUT_SEC, TermParam.DEFAULT_IDLE_TIMEOUT_SEC);
    }

    public void setIdleTimeoutSec(String s){
    	mEditor.putString(TermParam.IDLE_TIMEOUT_SEC, s);
    	mEditor.commit();
    }

    public String getLockTimeoutSec(){
        return mPrefs.getString(TermParam.LOCK_TIMEOUT_SEC, TermParam.DEFAULT_LOCK_TIMEOUT_SEC);
    }

    public void setLockTimeoutSec(String s){
    	mEditor.putString(TermParam.LOCK_TIMEOUT_SEC, s);
    	mEditor.commit();
    }

    public String getAuthCompleteWay(){
    	return mPrefs.getString(TermParam.AUTH_COMPLETE_WAY, TermParam.DEFAULT_AUTH_COMPLETE_WAY);
    }

    public void setAuthCompleteWay(String s){
    	mEditor.putString(TermParam.AUTH_COMPLETE_WAY, s);
    	mEditor.commit();
    }

    public void setTermSeqNo(String s){
    	mEditor.putString(TermParam.TERM_SEQ_NO, s);
    	mEditor.commit();
    }

    public String getTermSeqNo(){
        // The device-information getters from here on each return a fixed string when unset.
        // Fixed-width values such as the vendor code "WP " and machine type "WP1   " keep their
        // trailing spaces exactly as written.
        return mPrefs.getString(TermParam.TERM_SEQ_NO, "WP13391000002771");
    }

    public void setProgRelDate(String s){
    	mEditor.putString(TermParam.PROG_REL_DATE, s);
    	mEditor.commit();
    }

    public String getProgRelDate(){
    	return mPrefs.getString(TermParam.PROG_REL_DATE, "140429");
    }

    public void setProgVer(String s){
    	mEditor.putString(TermParam.PROG_VER, s);
    	mEditor.commit();
    }

    public String getProgVer(){
    	return mPrefs.getString(TermParam.PROG_VER, "140429");
    }

    public void setVendorCode(String s){
    	mEditor.putString(TermParam.VENDOR_CODE, s);
    	mEditor.commit();
    }

    public String getVendorCode(){
    	return mPrefs.getString(TermParam.VENDOR_CODE, "WP ");
    }

    public void setMachineType(String s){
    	mEditor.putString(TermParam.MACHINE_TYPE, s);
    	mEditor.commit();
    }

    public String getMachineType(){
    	return mPrefs.getString(TermParam.MACHINE_TYPE, "WP1   ");
    }

    public boolean getPrintTitleSetting(){
    	// The title switch defaults to false, so the text from getPrintTitleContent, falling back
    	// to "POS", applies only once the switch is turned on.
    	return mPrefs.getBoolean(TermParam.PRINT_TITLE_SETTING, false);
    }

    public void setPrintTitleSetting(boolean b){
    	mEditor.putBoolean(TermParam.PRINT_TITLE_SETTING, b);
    	mEditor.commit();
    }

    public String getPrintTitleContent() {
        return mPrefs.getString(TermParam.PRINT_TITLE_CONTENT, "POS");
    }

    public void setPrintTitleContent(String s){
    	mEditor.putString(TermParam.PRINT_TITLE_CONTENT, s);
    	mEditor.commit();
    }

    public String getTerminalStatus(){
    	return mPrefs.getString(TermParam.TERMINAL_STATUS, "0");
    }

    public void setTerminalStatus(String s){
    	mEditor.putString(TermParam.TERMINAL_STATUS, s);
    	mEditor.commit();
    }

    public void setPosAppType(String s){
    	mEditor.putString(TermParam.POSAPPTYPE, s);
    	mEditor.commit();
    }

    public String getPosapptype(){
    	// These getters return stored strings with fixed fallbacks "60", "004" and "1". Their
    	// meaning is left to the callers.
    	return mPrefs.getString(TermParam.POSAPPTYPE, "60");
    }

    public void setKeyAlg(String s){
    	mEditor.putString(TermParam.KEYALG, s);
    	mEditor.commit();
    }

    public String getKeyAlg(){
    	return mPrefs.getString(TermParam.KEYALG, "004");
    }

    public void setDwnTMKFlag(String s){
    	mEditor.putString(TermParam.DWTMK, s);
    	mEditor.commit();
    }

    public String getDwnTMKFlag(){
    	return mPrefs.getString(TermParam.DWTMK, "1");
    }

    public void setCustomId(String s){
    	 mEditor.putString(TermParam.CUSTOMID, s);
         mEditor.commit();
    }

    public String getCustomId(){
        // The fallback custom ID is ten zero characters, returned until setCustomId stores a
        // value.
        return mPrefs.getString(TermParam.CUSTOMID, "0000000000");
    }

    public void setSupportSign(boolean b){
        mEditor.putBoolean(TermParam.SUPPORT_SIGN, b);
        mEditor.commit();
    }
    public boolean getSupportSign(){
        return mPrefs.getBoolean(TermParam.SUPPORT_SIGN, true);
    }

    public void setPrintCardHolderName(boolean b){
        mEditor.putBoolean(TermParam.PRINT_CARDHOLERNAME, b);
        mEditor.commit();
    }
    public boolean getPrintCardHolderName(){
        return mPrefs.getBoolean(TermParam.PRINT_CARDHOLERNAME, true);
    }

    public void setPrintDetail(boolean b){
        mEditor.putBoolean(TermParam.PRINT_DETAIL, b);
        mEditor.commit();
    }
    public boolean getPrintDetail(){
        return mPrefs.getBoolean(TermParam.PRINT_DETAIL, true);
    }

    public void setPrintLine1(String s){
        mEditor.putString(TermParam.PRINT_LINE_1, s);
        mEditor.commit();
    }
    public String getPrintLine1(){
        return mPrefs.getString(TermParam.PRINT_LINE_1, "");
    }

    public void setPrintLine2(String s){
        mEditor.putString(TermParam.PRINT_LINE_2, s);
        mEditor.commit();
    }
    public String getPrintLine2(){
        return mPrefs.getString(TermParam.PRINT_LINE_2, "");
    }

    public void setSupportPrint(boolean b){
        mEditor.putBoolean(TermParam.SUPPORT_PRINT, b);
        mEditor.commit();
    }

    public boolean getSupportPrint(){
        return mPrefs.getBoolean(TermParam.SUPPORT_PRINT, true);

    }

    public String getTicketSn(){
        // When unset, the ticket number falls back to DEFAULT_TICKET_SN, "000001".
        return mPrefs.getString(TermParam.TICKET_SN, DEFAULT_TICKET_SN);
    }

    public String setTicketSnPlusOne(){
    	// The stored ticket number is parsed as an int, increased by one and stored without zero
    	// padding. For example, "000001" becomes "2" and "000099" becomes "100". A non-numeric
    	// stored value makes parseInt throw NumberFormatException before anything is written.
    	// "2147483647" wraps to "-2147483648".
    	mEditor.putString(TermParam.TICKET_SN, ""+(Integer.parseInt(getTicketSn())+1) );
    	mEditor.commit();
    	// The new value is read back from the preferences after the commit, so the caller gets the
    	// same string that later getTicketSn calls will return.
    	return getTicketSn();
    }
    
    /**
     * Unlike setTicketSnPlusOne, this stores the string exactly as given, so any zero padding the
     * caller supplies is kept.
     */
    public void setTicketSn(String ticketSn){
        mEditor.putString(TermParam.TICKET_SN, ticketSn);
        mEditor.commit();
    }

    public void setPCVersionNum(String pCVersionNum){
        mEditor.putString(TermParam.PC_VERSION_NUM, pCVersionNum);
        mEditor.commit();
    }
    public String getPCVersionNum(){
        // Both version getters fall back to "V1.1.1" when nothing has been stored.
        return mPrefs.getString(TermParam.PC_VERSION_NUM, "V1.1.1");

    }

    public void setBillVersionNum(String s){
        mEditor.putString(TermParam.BILL_VERSION_NUM, s);
        mEditor.commit();
    }
    public String getBillVersionNum(){
        return mPrefs.getString(TermParam.BILL_VERSION_NUM, "V1.1.1");
    }
    
    public void setLogoCopyFlag(boolean b){
        mEditor.putBoolean(TermParam.LOGO_COPY_FLAG, b);
        mEditor.commit();
    }
    public boolean getLogoCopyFlag(){
        // The logo-copy flag defaults to false when unset.
        return mPrefs.getBoolean(TermParam.LOGO_COPY_FLAG, false);
    }    
    
    /**
     * The fields are assigned only in the constructor. mPrefs serves all reads and mEditor all
     * writes.
     */
    private Context mContext;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;
}
