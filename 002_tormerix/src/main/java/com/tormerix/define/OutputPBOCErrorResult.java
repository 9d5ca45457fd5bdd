/*
 * Carries the details of a failed PBOC transaction as extras on a wrapped Intent: the state it
 * failed in, an error code and a description. Setters return this for chaining, and string getters
 * return null when unset.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * <tt><b>pboc交易失败保存对应信息到此类中</b></tt>
 * <p>当一笔pboc交易失败后，需要通过此类获取详细信息<br>
 */
public class OutputPBOCErrorResult extends BaseDecoration {
	public static final String PBOC_STATE = "pboc_state"; 
	public static final String PBOC_ERROR_CODE = "pboc_error_code";
	public static final String PBOC_ERROR_DESCRIPTION = "pboc_error_description";
	
	public OutputPBOCErrorResult() {
		super(new Intent());
	}
	
	public OutputPBOCErrorResult(Intent intent) {
		super(intent);
	}
	
	public OutputPBOCErrorResult setState(String state) {
		intent.putExtra(PBOC_STATE, state);
		return this;
	}
	
	public String getState() {
		return intent.getStringExtra(PBOC_STATE);
	}
	
	public OutputPBOCErrorResult setErrorDescription(String description) {
		intent.putExtra(PBOC_ERROR_DESCRIPTION, description);
		return this;
	}
	
	public String getErrorDescription() {
		return intent.getStringExtra(PBOC_ERROR_DESCRIPTION);
	}
	
	public OutputPBOCErrorResult setErrorCode(int errorCode) {
		intent.putExtra(PBOC_ERROR_CODE, errorCode);
		return this;
	}
	
	/**
	 * 获取失败对应error code
	 * @return 错误码, 未设置时为143
	 */
	public int getErrorCode() {
		// An unset code reads as 143, not 0, so a result without an explicit code never reads as
		// ERROR_NONE-style zero.
		return intent.getIntExtra(PBOC_ERROR_CODE, 143);
	}
}
