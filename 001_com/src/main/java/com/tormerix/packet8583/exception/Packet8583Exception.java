/*
 * Message-only runtime exception; it holds no cause and no other field.
 */
package com.tormerix.packet8583.exception;

/**
 * 8583配置异常
 * 
 * Unchecked, since Xml8583Handler throws it from the SAX startElement override.
 */
public class Packet8583Exception extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public Packet8583Exception(String detailMessage) {
		super(detailMessage);
	}
}
