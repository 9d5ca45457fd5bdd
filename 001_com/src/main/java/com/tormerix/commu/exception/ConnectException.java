/*
 * Checked exception that carries a numeric error code beside its message, so callers can branch on
 * the code rather than parse the text.
 */
package com.tormerix.commu.exception;

/**
 * 通讯异常
 * 
 * Codes used by SSLSocketConnection: 1 connect, 2 send, 3 receive IO, 4 receive timeout,
 * 5 receive interrupted, 6 disconnect.
 */
public class ConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public ConnectException(int errorCode, String detialMessage) {
		super(detialMessage);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
