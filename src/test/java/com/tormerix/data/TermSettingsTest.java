/*
 * Checks two start-up concerns. First, BaseApplication still initialises when the app targets SDK
 * 24, and term settings written through the shared GlobalTransData TermParam can be read back
 * through a new TermParam, which works only if each setter persists its value. Second, the SDK
 * version check accepts a device version equal to the required one.
 */
package com.tormerix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormerix.base.application.BaseApplication;
import com.tormerix.database.DataBaseManager;
import com.tormerix.define.TermParam;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.GlobalTransData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TermSettingsTest {

	/** The SDK's application on a current platform (target SDK 24 and up), which refuses world-readable preferences. */
	public static class CurrentPlatformApp extends BaseApplication {
		@Override
		public void onCreate() {
			// The target is set before super.onCreate, so the whole base initialisation runs with
			// the higher target.
			getApplicationInfo().targetSdkVersion = 24;
			super.onCreate();
		}
	}

	@Test
	@Config(application = CurrentPlatformApp.class)
	public void startsOnACurrentPlatformAndKeepsEachTermSetting() {
		assertTrue(DataBaseManager.getInstance().isInit());
		TermParam term = GlobalTransData.getInstance().mTerm;
		term.setCustomId("0000000042");
		term.setAPP_VER("2.0.19");
		term.setTerminalStatus("1");
		term.setAppUpdateFlag("Y");
		TermParam stored = new TermParam(RuntimeEnvironment.getApplication());
		assertEquals("0000000042", stored.getCustomId());
		assertEquals("2.0.19", stored.getAPP_VER());
		assertEquals("1", stored.getTerminalStatus());
		assertEquals("Y", stored.getAppUpdateFlag());
	}

	@Test
	public void sdkVersionEqualToTheRequiredOneIsAllowed() {
		ServiceManager manager = ServiceManager.getInstence();
		String device = manager.SDK_VERSION;
		try {
			manager.SDK_VERSION = "2.1.26_20170608";
			AppTools.validateSdkVersion("2.1.26_20170608");
		} finally {
			// Restores the device value even when validation throws, so later code sees the real
			// version again.
			manager.SDK_VERSION = device;
		}
	}
}
