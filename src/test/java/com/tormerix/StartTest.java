/*
 * Checks that the test application starts as BaseApplication, that ServiceManager hands out every
 * device service, and that the database was created with its transaction table.
 */
package com.tormerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.database.Cursor;

import com.tormerix.base.application.BaseApplication;
import com.tormerix.database.DataBaseManager;
import com.tormerix.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void applicationStartsServicesAndDatabase() {
		// The application Robolectric starts must be BaseApplication, and its static instance must
		// be that very object.
		assertSame(BaseApplication.class, RuntimeEnvironment.getApplication().getClass());
		assertSame(RuntimeEnvironment.getApplication(), BaseApplication.getInstance());
		ServiceManager sm = ServiceManager.getInstence();
		assertNotNull(sm.getBeeper());
		assertNotNull(sm.getDeviceinfo());
		assertNotNull(sm.getLed());
		assertNotNull(sm.getPinpad());
		assertNotNull(sm.getPrinter());
		assertNotNull(sm.getPboc());
		assertNotNull(sm.getScan());
		assertNotNull(sm.getCard());
		assertNotNull(sm.getGPS());
		assertNotNull(sm.getSerialPort());
		// the table that assets/database.xml configures
		Cursor c = DataBaseManager.getInstance().queryDataToCusor(
				"select name from sqlite_master where type = 'table' and name = ?", new String[] {"transaction_data"});
		// Exactly one sqlite_master row means the table exists; the cursor is closed after the
		// count is read.
		assertEquals(1, c.getCount());
		c.close();
	}
}
