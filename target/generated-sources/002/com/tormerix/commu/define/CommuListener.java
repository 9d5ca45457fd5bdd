package com.tormerix.commu.define;

/**
 * Receives status changes and errors from one communication run.
 */
public interface CommuListener {
	/**
	 * 通讯状态改变的回调函数
	 * @param status  当前通讯状态
	 * @param extra   扩展信息
	 */
	public void OnStatus(int status, byte[] extra);
	
	/**
	 * 通讯过程发生错误时，返回错误码和错误消息给外部。
	 * @param errorCode 错误码
	 * @param msg       错误描述
	 */
	public void OnError(int errorCode, String msg);
}
