/*
 * Checks that each device binder from the service singleton reaches PosAccessoryManager or the
 * serial line, by reading the device's recorded state after each call. The beeper, LED, device
 * info and serial tests call a binder and read the result back directly. GPS works by broadcasts,
 * so its test reads the sent intents and idles the main looper to deliver incoming ones. The last
 * test checks that bad arguments throw before the device is touched.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.odm.tty.TtyDevice;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.define.GpsSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindersTest {
	private final ServiceManager sm = ServiceManager.getInstence();
	private final PosAccessoryManager device = PosAccessoryManager.getDefault();

	@Test
	public void beeperSoundsTheDevice() {
		sm.getBeeper().beep(300, 2, 1);
		// The device records count then time, the reverse of beep's first two arguments.
		assertArrayEquals(new int[] {2, 300}, device.getLastBeep());
	}

	@Test
	public void ledsSwitchAndFlash() {
		LEDBinder led = sm.getLed();
		assertTrue(led.enableLedIndex(32, true));
		assertTrue(device.isLedOn(32));
		// The three-argument form sets flashing with on and off times, read back per LED.
		assertTrue(led.enableLedIndex(128, 200, 800));
		assertArrayEquals(new int[] {200, 800}, device.getLedFlash(128));
		led.enableLedIndex(32, false);
		assertFalse(device.isLedOn(32));
	}

	@Test
	public void deviceInfoAndClock() {
		DeviceInfoBinder info = sm.getDeviceinfo();
		assertEquals(device.getVersion(7), info.getSN());
		assertEquals(device.getVersion(8), info.getKSN());
		assertEquals(device.getVersion(3), info.getSystemVersion());
		assertEquals(device.getVersion(1), info.getSystemSpVersion());
		assertEquals("2.0.19", info.getSDKVersion());
		assertEquals(Build.MANUFACTURER, info.getVName());
		assertEquals(Build.MODEL, info.getDeviceType());
		assertTrue(info.isSupportIcCard() && info.isSupportRFCard() && info.isSupportPrint());
		// 2031-12-30 23:58:07, BCD YYMMDDhhmmss
		info.setSpTime(new byte[] {0x31, 0x12, 0x30, 0x23, 0x58, 0x07});
		// Only year through minute are compared, so the seconds moving between set and get can't
		// break the test.
		assertArrayEquals(new byte[] {0x31, 0x12, 0x30, 0x23, 0x58}, Arrays.copyOf(info.getSpTime(), 5));
	}

	@Test
	public void serialPortSendsReadsAndTimesOut() {
		SerialPortBinder port = sm.getSerialPort();
		// The line name that TtyDevice's peer methods use to see and feed this port's traffic.
		String line = "/dev/ttyGS0";
		assertTrue(port.open());
		assertTrue(port.init(115200, (byte) 8, (byte) 1, (byte) 0, false));
		assertTrue(port.sendData(new byte[] {0x02, 0x31, 0x03}));
		// peerReceive returns what the port sent, so the bytes crossed unchanged.
		assertArrayEquals(new byte[] {0x02, 0x31, 0x03}, TtyDevice.peerReceive(line));
		TtyDevice.peerSend(line, new byte[] {0x06});
		assertArrayEquals(new byte[] {0x06}, port.readData(500));
		long start = System.currentTimeMillis();
		try {
			// With nothing sent by the peer, the read waits the full 100 ms and then throws.
			port.readData(100);
			fail("read without data");
		} catch (Exception e) {
			assertTrue(System.currentTimeMillis() - start >= 100);
		}
		assertTrue(port.close());
	}

	@Test
	public void gpsHandsEachLocationUntilClosed() {
		Application app = RuntimeEnvironment.getApplication();
		final List<GpsSource> fixes = new ArrayList<GpsSource>();
		GPSBinder gps = sm.getGPS();
		gps.startGPS(new OnGpsCallBack() {
			@Override
			public void onGetGps(GpsSource g) {
				fixes.add(g);
			}

			@Override
			public void onError(String msg) {
				fail(msg);
			}
		});
		// startGPS asks the location service to start by broadcast.
		assertEquals("bd.start.location", lastBroadcast(app).getAction());
		// the location service's broadcast
		app.sendBroadcast(new Intent("bd.request.location").putExtra("latitude", "22.54").putExtra("lontitude", "114.05")
				.putExtra("time", "20240101120000").putExtra("radius", "15").putExtra("msg", "gps"));
		// The receiver runs on the main looper, so the fix is delivered only once the looper
		// idles; the extra name "lontitude" must match as spelled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.size());
		assertEquals("22.54", fixes.get(0).getLatitude());
		assertEquals("114.05", fixes.get(0).getLontitude());
		assertEquals("15", fixes.get(0).getRadius());
		gps.closeGPS();
		assertEquals("bd.stop.location", lastBroadcast(app).getAction());
		// After closeGPS the receiver no longer passes fixes on, so the count stays at one.
		app.sendBroadcast(new Intent("bd.request.location").putExtra("latitude", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.size());
	}

	@Test
	public void bindersRefuseBadArguments() {
		int[] lastBeep = device.getLastBeep();
		try {
			sm.getBeeper().beep(-1, 2, 1);
			fail("negative beep time");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("time"));
		}
		// The same array instance shows the refused beep never reached the device.
		assertSame(lastBeep, device.getLastBeep());
		try {
			// 48 is not an LED the binder accepts, and 8 is refused for flashing; both errors name
			// idx.
			sm.getLed().enableLedIndex(48, true);
			fail("unknown LED");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("idx"));
		}
		try {
			sm.getLed().enableLedIndex(8, 100, 100);
			fail("unknown LED");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("idx"));
		}
	}

	/**
	 * The last broadcast the application sent.
	 */
	private static Intent lastBroadcast(Application app) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}
}
