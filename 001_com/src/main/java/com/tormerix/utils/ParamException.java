/*
 * Unchecked wrapper that keeps the underlying failure as its cause.
 */
package com.tormerix.utils;

/**
 * Thrown by ParamUtil when the request parameters cannot be signed.
 */
public class ParamException extends RuntimeException {
	public ParamException(Throwable cause) {
		super(cause);
	}
}
