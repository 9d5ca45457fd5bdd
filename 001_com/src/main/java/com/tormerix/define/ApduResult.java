/*
 * Immutable pair of response body and status word from one APDU exchange; both references are kept
 * as given.
 */
package com.tormerix.define;

import com.pos.sdk.utils.PosByteArray;

/**
 * APDU响应: 响应数据(不含状态字)和状态字 / APDU response data (without SW) and status word.
 */
public class ApduResult {

	private PosByteArray rep;
	private PosByteArray sw;

	public ApduResult(PosByteArray rep, PosByteArray sw) {
		this.rep = rep;
		this.sw = sw;
	}

	public PosByteArray getRep() {
		return rep;
	}

	public PosByteArray getSw() {
		return sw;
	}
}
