/*
 * Integer codes 0 to 4 name the communication stages, from initialization through connecting,
 * sending and receiving to finish. getStatusMsg turns a code into its Chinese label, starting from
 * the unknown-state text and replacing it only on a matching case.
 */
package com.tormerix.commu.define;

public class CommuStatus {
	public final static int INIT_COMMU = 0;				//初始化通讯
	public final static int CONNECTING = 1;				//正在连接服务器
	public final static int SENDING = 2;				//正在发送数据
	public final static int RECVING = 3;			    //正在接收数据
	public final static int FINISH = 4;					//通讯完成
	
	/**
	 * Anything outside 0 to 4 gives the unknown-state text.
	 */
	public static String getStatusMsg(int status) {
		String statusMsg = "未知状态";
		switch (status) {
		case INIT_COMMU:
			statusMsg = "初始化通讯";
			break;
		case CONNECTING:
			statusMsg = "正在连接服务器";
			break;
		case SENDING:
			statusMsg = "正在发送数据";
			break;
		case RECVING:
			statusMsg = "正在接收数据";
			break;
		case FINISH:
			statusMsg = "通讯完成";
			break;
		default:
			break;
		}
		return statusMsg;
	}
}
