/*
 * Application entry point that keeps a static reference to itself and runs three startup steps in
 * order: the crash handler, the database and the service manager. Each step reads an integer flag
 * from config.xml through XMLmanager and runs only for a matching value. If reading a flag throws,
 * that component is initialised anyway.
 */
package com.tormerix.base.application;

import android.app.Application;

import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.database.DataBaseManager;
import com.tormerix.exception.CrashHandler;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.widgets.ViewSet;

public class BaseApplication extends Application{
	/**
	 * Set in onCreate, so both getters return null before the application has been created.
	 */
	private static BaseApplication instance = null;

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ViewSet.getScreen(this);
		instance = this;
		// the crash handler is installed only when debug is off in config.xml
		try {
			LogUtil.i(getClass(), "debug标志为 " + new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "debug"));
			// Any value other than 0 leaves the default uncaught-exception behaviour in place.
			if(new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "debug") == 0){
				CrashHandler.getInstance().init(getApplicationContext());
			}
		} catch (InitException e) {
			e.printStackTrace();
			// An unreadable flag falls back to installing the handler.
			CrashHandler.getInstance().init(getApplicationContext());
		}

		try {
			LogUtil.i(getClass(), "initDataBase标志为 " + new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initDataBase"));
			// The database is set up only when the flag is exactly 1. Any other value skips it.
			if(new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initDataBase") == 1){
				DataBaseManager.getInstance().init(getApplicationContext());
			}
		} catch (InitException e) {
			e.printStackTrace();
			// An unreadable flag falls back to setting up the database.
			DataBaseManager.getInstance().init(getApplicationContext());
		}

		try {
			LogUtil.i(getClass(), "initServiceManager标志为 " + new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initServiceManager"));
			if(new XMLmanager().getNodeInt(getApplicationContext(), "config.xml", "initServiceManager") == 1){
				ServiceManager.getInstence().init(getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ServiceManager.getInstence().init(getApplicationContext());
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

	}

	/**
	 * Returns the same reference as getInstance.
	 */
	public static BaseApplication getApp() {
		return instance;
	}

}
