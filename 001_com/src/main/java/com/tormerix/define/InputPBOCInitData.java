/*
 * A typed, chainable view over an Intent that carries the start-up options for a card transaction:
 * amount, time, timeout, which card readers to use, PBOC and QPBOC switches, debug mode and the
 * tags to collect. Each setter stores one extra under its key constant and returns this. Each
 * getter reads the same key back, with a fixed default when the extra is absent. The Intent comes
 * from BaseDecoration, so options can be built with the no-argument constructor or read by
 * wrapping an Intent received elsewhere.
 */
package com.tormerix.define;

import android.content.Intent;

import com.tormerix.log.LogUtil;

public class InputPBOCInitData extends BaseDecoration {

	// 是否支持电子现金,true 为支持，false为不支持，默认为不支持
	public static final String IS_SUPPERT_EC_FLAG = "isSupportEC";
	public static final String AMOUNT_FLAG = "amount";

	public static final String TRANSACTION_TIME_FLAG = "transactionTime";

	public static final String USE_DEVICE_FLAG = "use_device";
	public static final String USE_IC_DEVICE_FLAG = "use_IC_device";
	public static final String IS_SUPPERT_PBOC_FIRST = "isSupportPBOCFirst";
	public static final String IS_QPBOC_SUPPORT_FLAG = "isSupportQ";

	public static final String IS_DEBUG_FLAG = "LandiIsDebug";
	public static final String TRANSACTION_TAG = "transaction tag";
	public static final String IS_QPBOC_FORCE_ONLINE = "is QPBOC force online";
	
	public static final String ifEMV_LOAD_SPEC = "ifEMV_LOAD_SPEC";
	public static final String ifEMV_LOAD_UNSPEC = "ifEMV_LOAD_UNSPEC";
	public static final String TIMEOUT = "timeout";
	/**
	 * 使用磁道
	 */
	public static final int USE_MAG_CARD = 1;
	/**
	 * 使用接触卡
	 */
	public static final int USE_IC_CARD = 1<<1;
	/**
	 * 使用非接触卡
	 */
	public static final int USE_RF_CARD = 1<<2;

	public static final String NORMAL_IC_DEVICE = "USERCARD";
	public static final String OTHER_IC_DEVICE = "MASTERCARD";

	/**
	 * Starts from an empty Intent, so every getter returns its default until a setter runs.
	 */
	public InputPBOCInitData() {
		super(new Intent());
	}
	
	public InputPBOCInitData(Intent dataIntent) {
		super(dataIntent);
	}

	public boolean isECSupport() {
		return intent.getBooleanExtra(IS_SUPPERT_EC_FLAG, false);
	}

	public InputPBOCInitData setSuppertEC(boolean isSuppertEC) {
		intent.putExtra(IS_SUPPERT_EC_FLAG, isSuppertEC);
		return this;
	}
	
	/**
	 * Both overloads share AMOUNT_FLAG, so the last call decides whether an int or a long is
	 * stored.
	 */
	public InputPBOCInitData setAmount(long amount){
		intent.putExtra(AMOUNT_FLAG, amount);
		return this;
	}
	
	public InputPBOCInitData setAmount(int amount){
		intent.putExtra(AMOUNT_FLAG, amount);
		return this;
	}
	
	/**
	 * 金额可能以int或long存入，先按int读取，为0时再按long读取
	 * @return
	 */
	public long getAmount(){
		// Example: setAmount(1500L) stores a long, so getIntExtra finds no int and returns 0, and
		// the long read then returns 1500. setAmount(1500) is returned straight from the int read.
		// A stored int 0 also reaches the long read, which returns its default 0.
		try {
			int intExtra = intent.getIntExtra(AMOUNT_FLAG, 0);
			if (intExtra == 0) {
				return intent.getLongExtra(AMOUNT_FLAG, 0);
			}
			return intExtra;
		} catch (Exception e) {
			return intent.getLongExtra(AMOUNT_FLAG, 0);
		}
	}

	public InputPBOCInitData setTransactionTime(String transactionTime) {
		intent.putExtra(TRANSACTION_TIME_FLAG, transactionTime);
		return this;
	}
	/**
	 * 获取接触卡交互超时时长 默认为60秒
	 */
	public int getTimeout(){
		return intent.getIntExtra(TIMEOUT, 60);
	}
	/**
	 * 设置接触卡交互超时时长 默认为60秒
	 */
	public InputPBOCInitData setTimeout(int timeout){
		intent.putExtra(TIMEOUT, timeout);
		return this;
	}
	public String getTransactionTime() {
		return intent.getStringExtra(TRANSACTION_TIME_FLAG);
	}

	/**
	 * QPBOC排除分流 默认开启
	 */
	public boolean isQPBOCSupport() {
		return intent.getBooleanExtra(IS_QPBOC_SUPPORT_FLAG, true);
	}
	/**
	 * QPBOC排除分流 默认开启
	 */
	public InputPBOCInitData setSuppertQPBOC(boolean isSuppeted) {
		intent.putExtra(IS_QPBOC_SUPPORT_FLAG, isSuppeted);
		return this;
	}

	/**
	 * PBOC交易强制一次，默认开启
	 */
	public boolean isPBOCSupportFirst() {
		return intent.getBooleanExtra(IS_SUPPERT_PBOC_FIRST, true);
	}
	/**
	 * PBOC交易强制一次，默认开启
	 */
	public InputPBOCInitData setSuppertPBOCFirst(boolean isSuppertPBOCFirst) {
		intent.putExtra(IS_SUPPERT_PBOC_FIRST, isSuppertPBOCFirst);
		return this;
	}

	/**
	 * 设置使用的接触卡设备
	 */
	public InputPBOCInitData setICDevice(String device) {
		// Stored as a free string under USE_IC_DEVICE_FLAG; getICDevice returns null until it is
		// set.
		intent.putExtra(InputPBOCInitData.USE_IC_DEVICE_FLAG, device);
		return this;
	}
	/**
	 * 获取使用的接触卡设备
	 */
	public String getICDevice() {
		return intent.getStringExtra(InputPBOCInitData.USE_IC_DEVICE_FLAG);
	}

	/**
	 * 设置是否是调试状态，建议开发过程中使用，发布版本前去掉此方法的调用
	 */
	public InputPBOCInitData setDebug() {
		// Only ever writes true; nothing here clears the flag once it is set.
		intent.putExtra(IS_DEBUG_FLAG, true);
		return this;
	}
	
	  /**
     * 判断是否为调试态
     * @return
     */
	public boolean isDebug(){
		return intent.getBooleanExtra(IS_DEBUG_FLAG, false);
	}
	/**
	 * 设置刷卡过程中需要用户组成报文的标签
	 * @param tags	9F33/9F1E
	 * @return
	 */
	public InputPBOCInitData setCardTag(String[] tags){
		// The array is stored under TRANSACTION_TAG; getCardTag returns null when no tags were
		// set.
		intent.putExtra(TRANSACTION_TAG, tags);
		return this;
	}
	/**
	 * 获取用户设置的55域上传的TAG
	 * @return
	 */
	public String[] getCardTag(){
		return intent.getStringArrayExtra(TRANSACTION_TAG);
	}
	
	/**
	 * 选择使用的设备
	 * 
	 * @param flag
	 *            使用设备标志位<br>
	 *            只使用一个设备时，如 {@link #USE_MAG_CARD},{@link #USE_IC_CARD} or {@link #USE_RF_CARD}
	 *            使用多个设备，将标志位或起来<br>
	 * 			  <pre>
	 * 			  例
	 * 			  selectDevice(InputPBOCInitData.USE_IC_CARD | InputPBOCInitData.USE_RF_CARD)
	 *            </pre>
	 * @return
	 */
	public InputPBOCInitData selectDevice(int flag){
		// Stores the whole mask, replacing any earlier one. For example, USE_IC_CARD | USE_RF_CARD
		// is 2 | 4 = 6.
		intent.putExtra(InputPBOCInitData.USE_DEVICE_FLAG, flag);
		return this;
		
	}
	/**
	 * 是否使用磁道设备
	 */
    public boolean isMagCardUsed() {
        // An unset mask defaults to 0x7, all three bits, so every reader counts as used until
        // selectDevice runs. With mask 6, 1 & 6 is 0, so the magnetic reader is off.
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, 0x7);
        LogUtil.e(InputPBOCInitData.class, "flag = "+flag);
        if ((USE_MAG_CARD & flag) > 0) {
            return true;
        }
        return false;
    }
	
	/**
	 * 是否使用接触卡
	 */
    public boolean isICCardUsed() {
        // Same test on bit 2: with mask 6, 2 & 6 is 2, so the contact reader is used.
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, 0x7);
        LogUtil.e(InputPBOCInitData.class, "flag = "+flag);
        if ((USE_IC_CARD & flag) > 0) {
            return true;
        }
        return false;
    }
	
	/**
	 * 是否使用非接触卡
	 */
    public boolean isRFCardUsed() {
        // Same test on bit 4; a stored mask of 0 turns all three readers off.
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, 0x7);
        LogUtil.e(InputPBOCInitData.class, "flag = "+flag);
        if ((USE_RF_CARD & flag) > 0) {
            return true;
        }
        return false;
    }
	/**
	 * 是否QPBOC强制联机
	 * @param isOnline
	 * @return
	 */
	public InputPBOCInitData setQPBOCForceOnline(boolean isOnline){
		// When this was never set, isQPBOCForceOnline reports true.
		intent.putExtra(InputPBOCInitData.IS_QPBOC_FORCE_ONLINE, isOnline);
		return this;
	}
	public boolean isQPBOCForceOnline(){
		return intent.getBooleanExtra(InputPBOCInitData.IS_QPBOC_FORCE_ONLINE, true);
	}
	
	public InputPBOCInitData setEMV_LOAD_SPEC(boolean isSpec){
		intent.putExtra(InputPBOCInitData.ifEMV_LOAD_SPEC, isSpec);
		return this;
	}
	public boolean isEMV_LOAD_SPEC(){
		// Both EMV load flags default to false and use separate keys, so both can be true at once.
		return intent.getBooleanExtra(InputPBOCInitData.ifEMV_LOAD_SPEC, false);
	}
	
	public InputPBOCInitData setEMV_LOAD_UNSPEC(boolean isSpec){
		intent.putExtra(InputPBOCInitData.ifEMV_LOAD_UNSPEC, isSpec);
		return this;
	}
	public boolean isEMV_LOAD_UNSPEC(){
		return intent.getBooleanExtra(InputPBOCInitData.ifEMV_LOAD_UNSPEC, false);
	}
}
