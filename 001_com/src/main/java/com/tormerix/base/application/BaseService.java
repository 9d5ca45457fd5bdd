/*
 * Argument checks shared by the SDK's binders. Each validate method returns quietly on a good
 * value. Otherwise it throws a checked Exception whose message LanguageUtils picks in Chinese or
 * English. sneakyThrow passes that exception through as if it were unchecked, so the callers need
 * no throws clause.
 */
package com.tormerix.base.application;

import android.content.Context;

import com.tormerix.language.LanguageUtils;
import com.tormerix.utils.AppTools;

/**
 * Base of the SDK's binders: the context and the checks on their arguments.
 */
public class BaseService {
	protected Context androidContext;

	/**
	 * Returns the Chinese or English text according to the current locale's language.
	 */
	private static String text(String chinese, String english) {
		return LanguageUtils.getInstanse().getLanguageString(chinese, english);
	}

	protected void validateNull(Object value, String name) {
		if (value == null) {
			throw BaseService.<RuntimeException>sneakyThrow(new Exception(text(name + "不能为null", "The " + name + " cannot be null")));
		}
	}

	/**
	 * The bound is inclusive: a value equal to min passes, so with min 1 the value 1 passes and 0
	 * throws.
	 */
	protected void validateMinNumber(long value, String name, long min) {
		if (value < min) {
			throw BaseService.<RuntimeException>sneakyThrow(new Exception(text(name + "不能小于" + min, "The " + name + " cannot be less than " + min)));
		}
	}

	/**
	 * The bound is inclusive: with max 99 the value 99 passes and 100 throws.
	 */
	protected void validateMaxNumber(long value, String name, long max) {
		if (value > max) {
			throw BaseService.<RuntimeException>sneakyThrow(new Exception(text(name + "不能大于" + max, "The " + name + " cannot be greater than " + max)));
		}
	}

	protected void validateEqual(long value, String name, long expected) {
		if (value != expected) {
			throw BaseService.<RuntimeException>sneakyThrow(new Exception(text(name + "必须等于" + expected, "The " + name + " must be " + expected)));
		}
	}

	/**
	 * Linear scan that returns on the first match; an empty values array rejects every value.
	 */
	protected void validateInclude(int value, String name, int[] values) {
		for (int v : values) {
			if (v == value) {
				return;
			}
		}
		throw BaseService.<RuntimeException>sneakyThrow(new Exception(text(name + "的值" + value + "不合法", "The " + name + " value " + value + " is not allowed")));
	}

	protected void validateSdkVersion(String version) {
		AppTools.validateSdkVersion(version);
	}

	/** The W9110-only interfaces: every terminal this SDK runs on is taken as one. */
	protected void validateW9110() {
	}

	// 不声明受检异常而将其原样抛出
	@SuppressWarnings("unchecked")
	protected static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is erased at runtime, so the original Exception is thrown unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(...), so that the
		// compiler sees the branch end.
		throw (T) t;
	}
}
