package com.tormerix.define;

/**
 * Codes run from 0 to 3. 0 means success, as in PinpadErrorCode.ERROR_NONE.
 */
public class PinInputState {

	public static final int INPUTSTATE_SUCCESS = 0; //密码成功 
	public static final int INPUTSTATE_INPUTING = 1; //密码输入中
	public static final int INPUTSTATE_ERROR = 2; //密码输入错误
	public static final int INPUTSTATE_CANCEL = 3; // 取消输入
}
