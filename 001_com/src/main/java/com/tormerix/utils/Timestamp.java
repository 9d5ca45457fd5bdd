/*
 * Supplies the current time as text, read from System.currentTimeMillis, so it follows the
 * device's wall clock and jumps if that clock is set.
 */
package com.tormerix.utils;

/**
 * 时间戳
 */
public class Timestamp {
	/** The current time in milliseconds since 1970-01-01 UTC, as text. */
	public static String GetTimesTamp() {
		return String.valueOf(System.currentTimeMillis());
	}
}
