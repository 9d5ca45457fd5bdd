package com.tormerix.define;

/**
 * pboc支持的业务类型
 */
public class PBOCOption {
	/**
	 * Mode codes are OFFSET + n, e.g. MSC_PAY is 0x101 (257) and ONLINE_CREDIT_FOR_CIRCLE is 0x10F
	 * (271). TYPEBEGIN is also 0x101, so the FUN_ codes start at 258 and overlap this range. For
	 * example, FUN_SALE equals ONLINE_PAY, and MSC_PAY equals TYPEBEGIN. An int alone does not say
	 * which group it belongs to, so keep modes and transaction types in separate parameters. FUN_
	 * offsets 27 to 29 are unused, which makes FUN_EC_TRANSFER_CASH 0x101 + 30 = 287.
	 */
	private static final int OFFSET = 0x00000100;	 	// 支持的业务偏移 
	/**仅PBOC的ASY卡交易，不做联机、脚本处理*/
	public static final int MSC_PAY = OFFSET + 1; 
	/**联机支付流程。 包括脚本处理，完成支付*/
	public static final int ONLINE_PAY = OFFSET + 2;	
	/**FOR LOAD，不执行脚本，不调用 FINISH， 不执行订正*/
	public static final int ONLINE_INQUIRY = OFFSET + 3;	
	/**for load,执行脚本，调用 finish， 不执行订正*/
	public static final int ONLINE_CREDIT_FOR_LOAD = OFFSET + 4;	
	/**脱机QUERY*/
	public static final int OFFLINE_INQUIRY = OFFSET + 5;	
	/**联机取消，执行取消，不执行脚本,不执行订正，不调用FINISH*/
	public static final int ONLINE_CANCEL = OFFSET + 6;	
	/**仅获取二磁道*/
	public static final int GET_TRACK2 = OFFSET + 7;	
	/**联机预授权*/
	public static final int PRE_AUTH = OFFSET + 8;	
	/**联机预授权完成请求*/
	public static final int PRE_AUTH_COMPLETE_REQUEST = OFFSET + 9;	
	/**联机预授权撤销*/
	public static final int PRE_AUTH_CANCEL = OFFSET + 10;	
	/**联机预授权完成通知*/
	public static final int PRE_AUTH_COMPLETE_NOTIFIATION = OFFSET + 11;	
	/**联机预授权完成撤销*/
	public static final int PRE_AUTH_COMPLETE_CANCEL = OFFSET + 12;	
	/**不带PBOC认证放式*/
	public static final int NO_PBOC = OFFSET + 13;		
	/**读取和联机有关信息，在交易前*/
	public static final int READ_IC_CARD_OFFLINE_INFO = OFFSET + 14;	
	/**联机增强交易，先脱机在进行联机*/
	public static final int ONLINE_CREDIT_FOR_CIRCLE = OFFSET + 15;
	
	/** 交易类型的开始*/
	public static final int TYPEBEGIN = 0x101;
	
	/** 消费    */
	public static final int FUN_SALE = TYPEBEGIN + 1;
	/** 消费撤消*/
	public static final int FUN_SALEVOID = TYPEBEGIN + 2;
	/** 退货    */
	public static final int FUN_REFUND = TYPEBEGIN + 3;
	/** 预授权  */
	public static final int FUN_PREAUTH = TYPEBEGIN + 4;
	/** 预授权撤销*/
	public static final int FUN_PREAUTH_VOID = TYPEBEGIN + 5;
	/** 预授权完成通知*/
	public static final int FUN_PREAUTH_COMPLETE_NOTIFY = TYPEBEGIN + 6;
	/** 预授权完成请求*/
	public static final int FUN_PREAUTH_COMPLETE_REQUEST = TYPEBEGIN + 7;
	/** 预授权完成请求撤销*/
	public static final int FUN_PREAUTH_COMPLETE_REQUEST_VOID = TYPEBEGIN + 8;
	/** 预授权查询*/
	public static final int FUN_PREAUTH_QUERY = TYPEBEGIN + 9;
	/** 离线预授权撤销*/
	public static final int FUN_HAND_PREAUTHVOID = TYPEBEGIN + 10;
	/** 离线预授权完成请求*/
	public static final int FUN_HAND_PREAUTHCOMPLETE = TYPEBEGIN + 11;
	/** 离线预授权完成请求撤销*/
	public static final int FUN_HAND_PREAUTHCOMPLETE_VOID = TYPEBEGIN + 12;
	/** 分期消费    */
	public static final int FUN_STAGE_SALE = TYPEBEGIN + 13;
	/** 分期消费撤消*/
	public static final int FUN_STAGE_SALEVOID = TYPEBEGIN + 14;
	/** 分期指定产品退货    */
	public static final int FUN_STAGE_REFUND = TYPEBEGIN + 15;
	//查找签名凭证申请
	public static final int FUN_FIND_SIGN = TYPEBEGIN + 16;
	/** 签名凭证申请*/
	public static final int FUN_FIND_SIGN_REQUEST = TYPEBEGIN + 17;
	//查询支票额度
	public static final int FUN_FIND_CHECK = TYPEBEGIN + 18;
	//查询托收额度
	public static final int FUN_FIND_COLLECTION = TYPEBEGIN + 19;
	// 现金托收
	public static final int FUN_CASH_COLLECTION = TYPEBEGIN + 20;
	/** 银联小额支付追加支付*/
	public static final int FUN_UPCASH_SALE_CL = TYPEBEGIN + 21;	
	/** 银联小额支付*/
	public static final int FUN_UPCASH_SALE = TYPEBEGIN + 22;
	/** 银联小额支付查询电子现金余额*/
	public static final int FUN_UPCASH_QUERY_BALANCE = TYPEBEGIN + 23;
	/** 银联小额支付查询交易明细*/
	public static final int FUN_UPCASH_QUERY_DETAIL = TYPEBEGIN + 24;
	/** 小额支付脱机退货*/
	public static final int FUN_UPCASH_OFFLINE_REFUND = TYPEBEGIN + 25;
	/** 查询电子现金余额 */
	public static final int FUN_QUERYBALANCE = TYPEBEGIN + 26;	
    /** 充值现金 */
	public static final int FUN_EC_TRANSFER_CASH = TYPEBEGIN + 30;
	/** 电子现金圈存(指定账户) */
	public static final int FUN_EC_TRANSFER_FROM = TYPEBEGIN + 31;
	/** 电子现金圈存(非指定账户) */
	public static final int FUN_EC_TRANSFER_NOFROM = TYPEBEGIN + 32;
	/** 圈存撤销 */ 
	public static final int FUN_EC_TRANSDER_CASH_VOID = TYPEBEGIN + 33;
}
