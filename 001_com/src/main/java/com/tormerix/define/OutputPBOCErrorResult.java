/*
 * Wraps an Android Intent as a typed view of a PBOC error outcome. The state and description are
 * stored as string extras and the code as an int extra. Each setter returns this, so calls can be
 * chained.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputPBOCErrorResult extends BaseDecoration {
	public static final String PBOC_STATE = "state";
	public static final String PBOC_ERROR_CODE = "code";
	public static final String PBOC_ERROR_DESCRIPTION = "pboc_error_description";

	public OutputPBOCErrorResult() {
		super(new Intent());
	}

	public OutputPBOCErrorResult(Intent out) {
		super(out);
	}

	public OutputPBOCErrorResult setState(String state) {
		intent.putExtra(PBOC_STATE, state);
		return this;
	}

	public String getState() {
		return intent.getStringExtra(PBOC_STATE);
	}

	public OutputPBOCErrorResult setErrorDescription(String des) {
		intent.putExtra(PBOC_ERROR_DESCRIPTION, des);
		return this;
	}

	public String getErrorDescription() {
		return intent.getStringExtra(PBOC_ERROR_DESCRIPTION);
	}

	public OutputPBOCErrorResult setErrorCode(int code) {
		intent.putExtra(PBOC_ERROR_CODE, code);
		return this;
	}

	/**
	 * If the code extra is absent or is not an int, this returns 0x8f rather than 0.
	 */
	public int getErrorCode() {
		return intent.getIntExtra(PBOC_ERROR_CODE, 0x8f);
	}
}
