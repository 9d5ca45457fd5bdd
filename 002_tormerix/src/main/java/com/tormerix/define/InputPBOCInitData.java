/*
 * Builds and reads the start-up options for a PBOC card transaction, keeping every option as an
 * extra on the one wrapped Intent. Every setter returns this, so calls can be chained. Each getter
 * supplies its own default when the extra is absent. EC support and debug default to false; QPBOC
 * support, PBOC-first and QPBOC force-online default to true. The card-device mask defaults to all
 * three readers, and string or array getters return null. The amount may be stored as an int or a
 * long, and getAmount reconciles the two.
 */
package com.tormerix.define;

import android.content.Intent;

import com.tormerix.log.LogUtil;

public class InputPBOCInitData extends BaseDecoration {
	/** 是否支持电子现金 */
	public static final String IS_SUPPERT_EC_FLAG = "isSupportEC";
	/** 金额 */
	public static final String AMOUNT_FLAG = "amount";
	/** 交易时间 */
	public static final String TRANSACTION_TIME_FLAG = "transactionTime";
	/** 使用的设备 */
	public static final String USE_DEVICE_FLAG = "use_device";
	/** 使用IC卡读卡器，用于双模机指定使用外置还是内置读卡器 */
	public static final String USE_IC_DEVICE_FLAG = "use_IC_device";
	/** 是否支持pboc */
	public static final String IS_SUPPERT_PBOC_FIRST = "isSupportPBOCFirst";
	/** 是否支持qpboc */
	public static final String IS_QPBOC_SUPPORT_FLAG = "isSupportQ";
	/** 是否是测试环境 */
	private static final String IS_DEBUG_FLAG = "LandiIsDebug";
	/** 选择的tag */
	private static final String TRANSACTION_TAG = "transaction tag";
	/** QPBOC强制联机 */
	private static final String IS_QPBOC_FORCE_ONLINE = "is QPBOC force online";
	/** 磁条卡 */
	public static final int USE_MAG_CARD = 0x01;
	/** IC 卡 */
	public static final int USE_IC_CARD = 0x02;
	/** 射频卡 */
	public static final int USE_RF_CARD = 0x04;
	/** 普通IC卡模块 */
	public static final String NORMAL_IC_DEVICE = "USERCARD";
	/** 另一个常用IC卡模块 */
	public static final String OTHER_IC_DEVICE = "MASTERCARD";
	
	/**
	 * Starts from a new empty Intent; the other constructor wraps the caller's Intent, so its
	 * existing extras are read and written in place.
	 */
	public InputPBOCInitData(){
		super(new Intent());
	}
	public InputPBOCInitData(Intent intent){
		super(intent);
	}

	/**
	 * 鉴定是否支持电子现金
	 * @return true支持电子现金，false不支持电子现金
	 */
	public boolean isECSupport(){
		return intent.getBooleanExtra(IS_SUPPERT_EC_FLAG, false);
	}
	
	/**
	 * 设置是否支持电子现金
	 * @param isSupportEC 是否支持,true支持，false不支持
	 * @return 与该标志位关联的InputPBOCInitData对象
	 */
	public InputPBOCInitData setSuppertEC(boolean isSupportEC){
		this.intent.putExtra(IS_SUPPERT_EC_FLAG, isSupportEC);
		return this;
	}
	
	/***
	 * 设置PBOC主流程界面显示的金额
	 * @param amount 返回主流程需显示的金额
	 * @return 与该标志位关联的InputPBOCInitData对象
	 */
	public InputPBOCInitData setAmount(long amount) {
		this.intent.putExtra(AMOUNT_FLAG, amount);
		return this;
	}
	
	/***
	 * 设置PBOC主流程界面显示的金额
	 * @param amount 返回主流程需显示的金额
	 * @return 与该标志位关联的InputPBOCInitData对象
	 */
	public InputPBOCInitData setAmount(int amount) {
		// Stores the amount as an int extra under the same key as the long overload, replacing any
		// long already there; getAmount therefore has to accept either type.
		this.intent.putExtra(AMOUNT_FLAG, amount);
		return this;
	}
	
	/***
	 * 获取设置PBOC主流程界面显示的金额
	 * @return - 设置PBOC主流程返回主流程需显示的金额，未设置时为0
	 */
	public long getAmount() {
		long amt;
		// The int lookup runs first as the default for the long lookup. Stored int 1500:
		// getIntExtra gives 1500, getLongExtra finds an Integer and falls back to that 1500.
		// Stored long 1500: getIntExtra falls back to 0, getLongExtra returns 1500. Nothing stored
		// gives 0.
		try {
			// 金额可能以int或long保存，类型不符时getLongExtra返回默认值
			amt = intent.getLongExtra(AMOUNT_FLAG, intent.getIntExtra(AMOUNT_FLAG, 0));
		}catch(Exception e){
			
			// Fallback if the combined lookup throws; it reads only a long value and gives 0 when
			// none is stored.
			amt = intent.getLongExtra(AMOUNT_FLAG, 0);
		}
		return amt;
	}
	
	/**
	 * 设置交易时间
	 * @param transactionTime 交易时间
	 * @return 与该标志位关联的InputPBOCInitData对象
	 */
	public InputPBOCInitData setTransactionTime(String transactionTime){
		this.intent.putExtra(TRANSACTION_TIME_FLAG, transactionTime);
		return this;
	}
	
	/**
	 * 获取交易时间
	 * @return 交易时间
	 */
	public String getTransactionTime(){
		return intent.getStringExtra(TRANSACTION_TIME_FLAG);
	}
	
	/**
	 * 检查是否支持qpboc联机交易
	 * @return ture支持qpboc联机交易，false不支持qpboc联机交易
	 */
	public boolean isQPBOCSupport() {
		return intent.getBooleanExtra(IS_QPBOC_SUPPORT_FLAG, true);
	}
	
	/**
	 * 设置是否支持qpboc联机交易。
	 * @param isSupportQPBOC 是否支持qpboc联机交易，true支持，false不支持
	 * @return 与该标志位关联的InputPBOCInitData对象
	 */
	public InputPBOCInitData setSuppertQPBOC(boolean isSupportQPBOC){
		this.intent.putExtra(IS_QPBOC_SUPPORT_FLAG, isSupportQPBOC);
		return this;
	}
	
	/**
	 * 检查是否优先使用pboc交易还是qpboc联机交易。
	 * @return true支持pboc优先，false不支持pboc优先
	 */
	public boolean isPBOCSupportFirst() {
		return intent.getBooleanExtra(IS_SUPPERT_PBOC_FIRST, true);
	}
	
	/**
	 * 设置是否支持pboc交易优先,如果为否，则优先qpboc交易。
	 * @param isSupportPBOCFirst 是否优先支持pboc,true优先支持pboc，false优先qpboc
	 * @return 与该标志位关联的InputPBOCInitData对象
	 */
	public InputPBOCInitData setSuppertPBOCFirst(boolean isSupportPBOCFirst){
		this.intent.putExtra(IS_SUPPERT_PBOC_FIRST, isSupportPBOCFirst);
		return this;
	}

	/**
	 * 使用双模机时,使用指定名称的IC卡读卡器，该标志位并非双模机时无效。
	 * @param ICDeviceName 选择的IC卡读卡器，该值只能为{@link #NORMAL_IC_DEVICE} 或者{@link #OTHER_IC_DEVICE} 之一
	 * @return 与该标志位关联的InputPBOCInitData对象
	 */
	public InputPBOCInitData setICDevice(String ICDeviceName){
		// Stores any string as given; the restriction to NORMAL_IC_DEVICE or OTHER_IC_DEVICE is
		// not checked here.
		this.intent.putExtra(USE_IC_DEVICE_FLAG, ICDeviceName);
		return this;
	}
	
	/**
	 * 双模机时获取使用IC卡读卡器名，该标志位并非双模机时无效。
	 * @return 返回调用的IC卡读卡器通道名{@link #setICDevice(String)}
	 */
	public String getICDevice(){
		return intent.getStringExtra(USE_IC_DEVICE_FLAG);
	}
	
	/**
	 * POS机初始化成测试状态。
	 * */
	public InputPBOCInitData setDebug(){
		// Can only store true; isDebug is false until this is called, and no method here clears
		// the flag again.
		this.intent.putExtra(IS_DEBUG_FLAG, true);
		return this;
	}
	
	/**
	 * 获取POS机是否在测试状态。
	 * 
	 * @return 调试模式.
	 **/
	public boolean isDebug(){
		return intent.getBooleanExtra(IS_DEBUG_FLAG, false);
	}
	
	public InputPBOCInitData setCardTag(String[] arr){
		this.intent.putExtra(TRANSACTION_TAG,arr);
		return this;
	}
	
	public String[] getCardTag(){
		return intent.getStringArrayExtra(TRANSACTION_TAG);
	}
	/**
	 * 选择卡方式，目前只支持 读ic卡，读磁条卡，读rf卡。默认为都支持。
	 * */
	public InputPBOCInitData selectDevice(int device){
		// device is a mask OR-ed from USE_MAG_CARD, USE_IC_CARD and USE_RF_CARD; for example 0x01
		// | 0x04 = 0x05 enables magnetic and RF reading but not IC.
		this.intent.putExtra(USE_DEVICE_FLAG, device);
		return this;
	}
	
	public boolean isMagCardUsed(){
		// With no stored mask the default is 0x07, so all three readers count as enabled; each
		// call also logs the mask.
		int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD | USE_IC_CARD | USE_RF_CARD);
		LogUtil.e(InputPBOCInitData.class, "flag = " + flag);
		// Tests one bit: with flag 0x05, 0x01 & 0x05 = 1, which is above 0, so the result is true.
		if((USE_MAG_CARD & flag) > 0){
			return true;
		}
		return false;
	}
	
	public boolean isICCardUsed(){
		int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD | USE_IC_CARD | USE_RF_CARD);
		LogUtil.e(InputPBOCInitData.class, "flag = " + flag);
		// With flag 0x05, 0x02 & 0x05 = 0, so the IC reader counts as off.
		if((USE_IC_CARD & flag) > 0){
			return true;
		}
		return false;
	}
	
	public boolean isRFCardUsed(){
		int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD | USE_IC_CARD | USE_RF_CARD);
		LogUtil.e(InputPBOCInitData.class, "flag = " + flag);
		if((USE_RF_CARD & flag) > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * 设置QPBOC是否强制联机
	 * @param isForce 是否强制联机
	 * @return InputPBOCInitData 强制联机标志
	 */
	public InputPBOCInitData setQPBOCForceOnline(boolean isForce){
		this.intent.putExtra(IS_QPBOC_FORCE_ONLINE, isForce);
		return this;
	}
	
	/***
	 * 检查QPBOC是否强制需要联机
	 * @return 是否强制联机 true:强制联机,false:根据qpboc情况自行判断
	 */
	public boolean isQPBOCForceOnline(){
		return intent.getBooleanExtra(IS_QPBOC_FORCE_ONLINE, true);
	}
	
	
}
