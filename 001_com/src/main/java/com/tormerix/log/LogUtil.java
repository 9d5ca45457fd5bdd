/*
 * A static on/off flag plus info and error writers that tag each line with the calling class's
 * simple name.
 */
package com.tormerix.log;

import android.util.Log;

/**
 * SDK logging: writes to android.util.Log under the caller's class name.
 */
public class LogUtil {
	/**
	 * Starts true, and openLog only sets it to true.
	 */
	private static boolean open = true;

	public static void openLog() {
		open = true;
	}

	private static String tag(Class<?> cls) {
		if (cls == null) {
			return "LogUtil";
		}
		String name = cls.getSimpleName();
		// Anonymous classes have an empty simple name, so the full binary name is used instead.
		return name.isEmpty() ? cls.getName() : name;
	}

	public static void i(Class<?> cls, String msg) {
		if (open) {
			// String.valueOf turns a null message into the text "null" rather than passing null
			// on.
			Log.i(tag(cls), String.valueOf(msg));
		}
	}

	public static void e(Class<?> cls, String msg) {
		if (open) {
			Log.e(tag(cls), String.valueOf(msg));
		}
	}

	public static void e(Class<?> cls, Throwable t) {
		if (open) {
			Log.e(tag(cls), String.valueOf(t == null ? null : t.getMessage()), t);
		}
	}
}
