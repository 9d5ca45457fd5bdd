/*
 * Message-only exception with no cause constructor, so an underlying exception is not chained
 * through it.
 */
package com.tormerix.database.exception;

/**
 * 数据库操作异常
 * 
 * Unchecked, since DataBaseManager and BaseDbManagerDao throw it from methods that declare nothing.
 */
public class BwDatabaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BwDatabaseException(String detailMessage) {
		super(detailMessage);
	}
}
