/*
 * Singleton default uncaught-exception handler. init records the context and puts this handler in
 * front of whatever handler was set before. Each crash is then logged with the thread and package
 * name before being passed on.
 */
package com.tormerix.exception;

import android.content.Context;

import com.tormerix.log.LogUtil;

/**
 * Logs an uncaught exception, then hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = null;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * Must run before any crash, because uncaughtException reads mContext.
	 */
	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check a second init would store this as mDefaultHandler, and the handler
		// would call itself without end.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.e(CrashHandler.class, "未捕获异常, 线程 " + thread.getName() + " (" + mContext.getPackageName() + ")");
		LogUtil.e(CrashHandler.class, ex);
		// With no previous handler the exception is only logged.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
