/*
 * Checks that the packaged configuration is read as shipped. It covers the 8583 packet layout that
 * Xml8583Config builds, and single values that XMLmanager looks up in an XML asset, including the
 * error codes raised when the asset or the node is absent. assertInitError drives both readers the
 * same way, so each failure case is tried for the string lookup and for the integer lookup.
 */
package com.tormerix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.packet8583.factory.Xml8583Config;
import com.tormerix.packet8583.model.IsoPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigFileTest {

	@Test
	public void shippedPacket8583ConfigIsRead() {
		IsoPackage iso = new Xml8583Config(RuntimeEnvironment.getApplication()).readXml8583Bean();
		// Four fields are expected, so adding a field to the shipped layout or dropping one breaks
		// both this count and the toString comparison below.
		assertEquals(4, iso.size());
		assertEquals("IsoPackage [compress=true, fields=["
				+ "IsoField [id=0, type=BCD, length=4, align=null, lengthType=null], "
				+ "IsoField [id=2, type=BCD, length=19, align=null, lengthType=LLVAR], "
				+ "IsoField [id=3, type=BCD, length=6, align=null, lengthType=null], "
				+ "IsoField [id=4, type=BCD, length=12, align=right, lengthType=null]]]", iso.toString());
	}

	@Test
	public void xmlNodesAndMissingAssetOrNode() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		XMLmanager xm = new XMLmanager();
		assertEquals("127.0.0.1", xm.getNodeString(ctx, "commu.xml", "ip"));
		assertEquals(60, xm.getNodeInt(ctx, "commu.xml", "timeout"));
		assertInitError(InitException.ASSERTXML_MISS, ctx, "missing.xml", "ip", false);
		assertInitError(InitException.ASSERTXML_MISS, ctx, "missing.xml", "port", true);
		assertInitError(InitException.XMLPARAM_MISS, ctx, "commu.xml", "host", false);
		assertInitError(InitException.XMLPARAM_MISS, ctx, "commu.xml", "host", true);
	}

	/**
	 * fail throws an AssertionError, which the catch below does not take. A lookup that returns
	 * normally therefore fails the test, and an InitException passes only when its error code
	 * matches.
	 */
	private static void assertInitError(int code, Context ctx, String file, String key, boolean asInt) {
		try {
			if (asInt) {
				new XMLmanager().getNodeInt(ctx, file, key);
			} else {
				new XMLmanager().getNodeString(ctx, file, key);
			}
			fail("no InitException for " + file + "/" + key);
		} catch (InitException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
