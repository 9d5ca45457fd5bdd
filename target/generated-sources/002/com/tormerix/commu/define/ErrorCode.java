package com.tormerix.commu.define;

public class ErrorCode {
	/**
	 * The first three codes have the same values as InitException's, so an InitException code can
	 * be passed on unchanged.
	 */
	public static final int ASSERTXML_MISS = 0;			//找不到xml配置文件
    public static final int XMLPARAM_MISS = 1;			//XML配置参数不存在
	public static final int PARAMS_ERROR = 2;			//参数异常
	
	public static final int RESULT_CONNECT_ERROR = 3;				//连接err
	public static final int RESULT_SEND_ERROR = 4;
	public static final int RESULT_RECEIVE_IOEXCEPTION = 5;
	public static final int RESULT_RECEIVE_TIMEOUT = 6;
	public static final int RESULT_RECEIVE_INTERRUPT = 7;
	public static final int RESULT_DISCONNECT_ERROR = 8;
	
	public static final int THREAD_BUSY = 9;
	public static final int COMMUTYPE_NOTSUPPORT = 10;
	public static final int COMMUTYPE_GETERROR = 11;
}
