/*
 * Runs ScanBinder's two scan screens under Robolectric and checks what reaches the
 * OnBarcodeCallBack. startScan or startScanZbar starts an activity. openScreen then builds the
 * activity that was asked for and fires its preview surface's creation, so the screen opens its
 * camera. Tests then feed preview frames or advance the main looper clock and read the answers
 * list, where a result adds its text and a finish adds "finish".
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.RemoteException;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tormerix.R;
import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanBinderTest {
	private final List<String> answers = new ArrayList<String>();
	private final OnBarcodeCallBack callback = new OnBarcodeCallBack() {
		@Override
		public void onScanResult(String result) throws RemoteException {
			answers.add(result);
		}

		@Override
		public void onFinish() throws RemoteException {
			answers.add("finish");
		}
	};

	@Before
	public void setUp() {
		// binders built with this test's application (the singleton outlives a test's application)
		ServiceManager.getInstence().forceinit(RuntimeEnvironment.getApplication(), new OnInitListener() {
			@Override
			public void onSucc() {
			}
		});
	}

	/** Builds the scan screen ScanBinder asked for, and makes its preview surface. */
	private ActivityController<? extends Activity> openScreen(Class<? extends Activity> expected) {
		// Fails if ScanBinder started a different screen; the same intent is then handed to the
		// activity, so it gets what ScanBinder put in it.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(expected, started).setup();
		Activity screen = controller.get();
		SurfaceView preview = (SurfaceView) screen.findViewById(R.id.scan_preview);
		// The fake surface never reports creation by itself, so each registered callback is called
		// by hand.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(preview.getHolder());
		}
		return controller;
	}

	@Test
	public void previewFrameWithQrCodeReachesOnScanResult() throws Exception {
		ServiceManager.getInstence().getScan().startScan(10000, callback);
		Activity screen = openScreen(MipcaActivityCapture.class).get();
		// The camera is reached through mCamera by reflection so frames can be fed to it.
		Field f = MipcaActivityCapture.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(screen);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An all-zero NV21 frame, width × height luminance bytes plus half as many chroma bytes,
		// holds no code and must give no result.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		shadowOf(camera).invokePreviewCallback(qrFrame("POS-ORDER-20240518-0042", size.width, size.height));
		// Delivery waits on the main looper, so it idles before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("POS-ORDER-20240518-0042"), answers);
		// A result ends the scan screen without an onFinish.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void timeoutAndBackReachOnFinishOnce() {
		ServiceManager.getInstence().getScan().startScanZbar(3000, callback);
		Activity screen = openScreen(ZbarScanActivity.class).get();
		// At 2900 ms of a 3000 ms timeout nothing has arrived; another 200 ms passes the limit and
		// onFinish comes once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(0, answers.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Arrays.asList("finish"), answers);
		assertTrue(screen.isFinishing());

		ServiceManager.getInstence().getScan().startScan(60000, callback);
		ActivityController<? extends Activity> back = openScreen(MipcaActivityCapture.class);
		// Back press and then destroy both end the screen, yet only one more "finish" arrives.
		back.get().onBackPressed();
		back.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("finish", "finish"), answers);
	}

	/** An NV21 frame (luminance, then neutral chroma) showing the QR code of text. */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// Encoded at the full frame size so the code fills the preview.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		byte[] frame = new byte[width * height * 3 / 2];
		// 128 is the chroma midpoint, so the V and U bytes after the luminance plane carry no
		// color.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dark modules become luminance 0 and light ones 255.
				frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}
}
