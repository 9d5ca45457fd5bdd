/*
 * Prints what the application started with: the class Robolectric built, the class behind each
 * binder ServiceManager hands out, one beep, the device serial and SDK version, and the rows of
 * transaction_data after one insert. It asserts nothing, so it fails only when a call throws.
 */
package com.tormerix.example;

import android.content.ContentValues;
import android.database.Cursor;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.database.DataBaseManager;
import com.tormerix.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the test run): Robolectric builds the Application that the
 * manifest names, whose onCreate reads config.xml, creates the database and runs ServiceManager.init
 * over the device stand-ins; then the SDK is used the way a terminal app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

	@Test
	public void start() {
		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		ServiceManager sm = ServiceManager.getInstence();
		System.out.println("binders: " + sm.getBeeper().getClass().getSimpleName() + ", "
				+ sm.getDeviceinfo().getClass().getSimpleName() + ", " + sm.getLed().getClass().getSimpleName() + ", "
				+ sm.getPinpad().getClass().getSimpleName() + ", " + sm.getPrinter().getClass().getSimpleName() + ", "
				+ sm.getPboc().getClass().getSimpleName() + ", " + sm.getScan().getClass().getSimpleName() + ", "
				+ sm.getCard().getClass().getSimpleName() + ", " + sm.getGPS().getClass().getSimpleName() + ", "
				+ sm.getSerialPort().getClass().getSimpleName());

		sm.getBeeper().beep(200, 0, 1);
		int[] beep = PosAccessoryManager.getDefault().getLastBeep();
		// The duration printed is the last element of getLastBeep, read right after beep(200, 0,
		// 1).
		System.out.println("beep: the beeper last sounded for " + beep[beep.length - 1] + " ms");
		System.out.println("device SN: " + sm.getDeviceinfo().getSN() + ", SDK version: " + sm.getDeviceinfo().getSDKVersion());

		ContentValues row = new ContentValues();
		row.put("trace", "000001");
		row.put("amount", "1200");
		DataBaseManager db = DataBaseManager.getInstance();
		db.insertData("transaction_data", row);
		Cursor c = db.queryAll("transaction_data");
		// The loop never calls moveToFirst, so it depends on queryAll returning the cursor already
		// on its first row; after the insert the table has at least one row.
		for (; !c.isAfterLast(); c.moveToNext()) {
			System.out.println("database row: trace=" + c.getString(c.getColumnIndex("trace")) + " amount="
					+ c.getString(c.getColumnIndex("amount")));
		}
		c.close();
	}
}
