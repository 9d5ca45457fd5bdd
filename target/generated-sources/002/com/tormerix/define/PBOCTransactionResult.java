package com.tormerix.define;

/**
 * pboc交易结果码
 * */
public class PBOCTransactionResult {
	/**
	 * These codes run from 0x201 to 0x206 (513 to 518). RIDOperatorPara uses the same 0x200 base,
	 * so APPROVED equals RIDOperatorPara.ADD. The QPBOC codes start at 0xFB01 (64257).
	 */
	private static final int PBOC_RESULT_OFFSET = 0x00000200;
	public static final int APPROVED = PBOC_RESULT_OFFSET + 1;	//批准
	public static final int DECLINED = PBOC_RESULT_OFFSET + 2;	//拒绝
	public static final int CANCEL = PBOC_RESULT_OFFSET + 3;	//取消
	public static final int TERMINATED = PBOC_RESULT_OFFSET + 4;	//终止
	public static final int ERROR = PBOC_RESULT_OFFSET + 5;	//错误
	public static final int FINISH = PBOC_RESULT_OFFSET + 6;	//完成
	
	/***********************************qpboc result**********************************************/
	public static final int QPBOC_OFFSET = 0x0000FB00;
	/**qpboc 联机请求*/
	public static final int QPBOC_ARQC = QPBOC_OFFSET + 1;
	/**qpboc 拒绝*/
	public static final int QPBOC_AAC = QPBOC_OFFSET + 2;	
	/**qpboc 错误*/
	public static final int QPBOC_ERROR = QPBOC_OFFSET + 3;
	/**qpboc 脱机批准*/
	public static final int QPBOC_TC = QPBOC_OFFSET + 4;
	/**qpboc 继续其他动作*/
	public static final int QPBOC_CONT = QPBOC_OFFSET + 5;
	/**qpboc 没有应用*/
	public static final int QPBOC_NO_APP = QPBOC_OFFSET + 6;
	/**qpboc 非cpu卡*/
	public static final int QPBOC_NOT_CPU_CARD = QPBOC_OFFSET + 7;
}
