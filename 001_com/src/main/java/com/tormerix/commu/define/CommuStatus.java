/*
 * Defines the five communication stage codes, 0 to 4, and turns a code into a readable message.
 * Each message passes a Chinese and an English text to LanguageUtils and returns whatever it gives
 * for that pair.
 */
package com.tormerix.commu.define;

import com.tormerix.language.LanguageUtils;

/**
 * 当前通讯状态
 */
public class CommuStatus {
	/**
	 * 初始化
	 */
	public static final int INIT_COMMU = 0;
	/**
	 * 正在连接
	 */
	public static final int CONNECTING = 1;
	/**
	 * 正在发送
	 */
	public static final int SENDING = 2;
	/**
	 * 正在接收
	 */
	public static final int RECVING = 3;
	/**
	 * 完成
	 */
	public static final int FINISH = 4;
	
	/**
	 * 返回当前通讯状态信息
	 * @param i 通讯状态
	 * @return Msg
	 * <p>0------初始化通讯</p>
	 * <p>1------正在连接服务器</p>
	 * <p>2------正在发送数据</p>
	 * <p>3------正在接收数据</p>
	 * <p>4------通讯完成</p>
	 * <p>其他----未知状态</p>
	 */
	public static String getStatusMsg(int i){
		String statusStr = null;
		switch(i){
			case INIT_COMMU:
				statusStr = LanguageUtils.getInstanse().getLanguageString("初始化通讯", "Initialization communication");break;
			case CONNECTING:
				statusStr = LanguageUtils.getInstanse().getLanguageString("正在连接服务器", "The server is being connected");break;
			case SENDING:
				statusStr = LanguageUtils.getInstanse().getLanguageString("正在发送数据", "Sending data");break;
			case RECVING:
				statusStr = LanguageUtils.getInstanse().getLanguageString("正在接收数据", "Receiving data");break;
			case FINISH:
				statusStr = LanguageUtils.getInstanse().getLanguageString("通讯完成", "Communications to complete");break;
			// Any value outside 0 to 4, such as -1 or 5, falls through to the unknown-state text
			// rather than leaving statusStr null.
			default:
				statusStr = LanguageUtils.getInstanse().getLanguageString("未知状态", "Unknown state");
		}
		return statusStr;
	}
}
