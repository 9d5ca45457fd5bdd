/*
 * Unchecked, message-only exception, so callers need not declare it.
 */
package com.tormerix.exception;

/**
 * Thrown by ServiceManager when a service is asked for before it is ready.
 */
public class AidlServiceException extends RuntimeException {
	public AidlServiceException(String message) {
		super(message);
	}
}
