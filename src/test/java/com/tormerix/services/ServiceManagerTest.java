/*
 * Checks ServiceManager's setup and its uses outside the binders: re-initialisation, the verify
 * calls without their library, the WebView bridge, and the idle timeout of BaseActivity screens.
 */
package com.tormerix.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebViewClient;

import com.tormerix.base.application.BaseActivity;
import com.tormerix.interfaces.OnInitListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
	private final ServiceManager sm = ServiceManager.getInstence();

	/** An app's screen that uses the SDK's idle timeout. */
	public static class IdleActivity extends BaseActivity {
	}

	@Test
	public void forceinitRebuildsBindersAndCallsOnSucc() {
		BeeperBinder beeper = sm.getBeeper();
		ScanBinder scan = sm.getScan();
		final boolean[] succ = {false};
		// onSucc is called before forceinit returns, and every binder is built anew.
		sm.forceinit(RuntimeEnvironment.getApplication(), new OnInitListener() {
			@Override
			public void onSucc() {
				succ[0] = true;
			}
		});
		assertTrue(succ[0]);
		assertNotSame(beeper, sm.getBeeper());
		assertNotSame(scan, sm.getScan());
	}

	@Test
	public void verifyCallsSkipTheAbsentLibrary() {
		// The library is absent here, so the verify calls only have to return without throwing.
		assertFalse(sm.getIsLibExist());
		sm.verifyData("amt=100");
		sm.verifyPrint("receipt");
		sm.verifySelf("self");
	}

	@Test
	public void webViewExposesServiceManagerOnResumeToTheLoadedHostOnly() {
		Application app = RuntimeEnvironment.getApplication();
		PosWebView web = new PosWebView(app, null);
		// onResume turns JavaScript on and adds the singleton under the name "ServiceManager".
		web.onResume();
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertSame(sm, shadowOf(web).getJavascriptInterface("ServiceManager"));
		web.loadUrl("https://pay.example/order");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// false lets the WebView load pages on the host it loaded; any other host returns true,
		// which keeps the WebView from loading it.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://pay.example/receipt"));
		assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
	}

	@Test
	public void idleActivityFinishesAfterIdleTimeUnlessTouched() {
		// TermParam's idle time: 30 s
		IdleActivity activity = Robolectric.buildActivity(IdleActivity.class).setup().get();
		// A touch at 29 s and a key at 58 s each restart the timer, so at 87 s the screen is still
		// open; two more seconds, 31 after the key, pass the limit.
		idle(29);
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(29);
		activity.onKeyUp(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
		idle(29);
		assertFalse(activity.isFinishing());
		idle(2);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Advances the main looper clock, running the delayed tasks that fall due in that time.
	 */
	private static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
