/*
 * Plays the application's part in a PBOC card transaction. It starts a transfer on the shared
 * PBOCBinder and queues every listener callback as an array whose first element is the callback
 * name and the rest its arguments, so a test can block until a given callback arrives. Static
 * helpers enter online or offline PINs through the PIN pad, build host replies for the online step
 * and present a card carrying chosen EMV tags. reset withdraws the presented cards so each test
 * starts with an empty reader.
 */
package com.tormerix.pboc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pos.sdk.card.PosPresentedCard;
import com.pos.sdk.security.PosSecurityManager;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.services.PBOCBinder;
import com.tormerix.services.PinpadBinder;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.BCDHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's side of a PBOC transaction: records the listener's callbacks (they arrive on their
 * own threads) and waits for them while idling the main looper the flow runs on.
 */
class AppSide implements OnPBOCListener {

	final PBOCBinder pboc = ServiceManager.getInstence().getPboc();
	/**
	 * Filled from the callback threads; within this class only await and drain read it, on the
	 * test thread.
	 */
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	/** Names of every callback taken so far, in the order they were taken. */
	final List<String> seen = new ArrayList<String>();
	/**
	 * Holds callbacks that await took while waiting for another name, so a later await can still
	 * find them.
	 */
	private final List<Object[]> skipped = new ArrayList<Object[]>();

	/** Starts a transaction: amount in cents, devices as InputPBOCInitData.USE_* bits. */
	AppSide start(int type, long amount, int devices, boolean ec) {
		Intent in = new InputPBOCInitData().setAmount(amount).setSuppertEC(ec).setTimeout(2).getIntent();
		in.putExtra(InputPBOCInitData.USE_DEVICE_FLAG, devices);
		// The listener is this object, so every callback of the transaction lands in events.
		pboc.startTransfer(type, in, this);
		return this;
	}

	/** Waits for the named callback (others met on the way are kept) and returns its arguments. */
	Object[] await(String name) {
		// Gives up after 15 s of wall time. Each pass first rechecks skipped, then idles the main
		// looper for 50 ms of its clock so posted flow steps run, then waits up to 20 ms for a new
		// callback.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (Object[] e : skipped) {
				if (e[0].equals(name)) {
					skipped.remove(e);
					return e;
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Object[] e = events.poll(20, TimeUnit.MILLISECONDS);
				if (e == null) {
					continue;
				}
				// Every callback taken from the queue goes into seen, matched or not, so seen also
				// shows what arrived before the one asked for.
				seen.add((String) e[0]);
				if (e[0].equals(name)) {
					return e;
				}
				skipped.add(e);
			} catch (InterruptedException ex) {
				break;
			}
		}
		// fail always throws, so the null return is never reached; the message lists everything
		// received.
		fail("no " + name + "; got " + seen);
		return null;
	}

	/** Idles for ms and returns the names of the callbacks that came meanwhile. */
	List<String> drain(long ms) {
		// Callbacks still queued are only listed, not removed, and those already taken by await
		// are not included.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		List<String> names = new ArrayList<String>();
		for (Object[] e : events) {
			names.add((String) e[0]);
		}
		return names;
	}

	Intent awaitIntent(String name) {
		Object[] e = await(name);
		return (Intent) e[e.length - 1];
	}

	/** Waits for onTransactionResult and returns its code; the result intent is in last. */
	int awaitResult() {
		Object[] e = await("onTransactionResult");
		last = (Intent) e[2];
		return (Integer) e[1];
	}

	Intent last;

	private void add(Object... e) {
		events.add(e);
	}

	@Override public void onError(Intent i) { add("onError", i); }
	@Override public void onFindingCard(int type, Intent i) { add("onFindingCard", type, i); }
	@Override public void onStartPBOC() { add("onStartPBOC"); }
	@Override public void onSelectApplication(List<String> apps) { add("onSelectApplication", apps); }
	@Override public void onConfirmCertInfo(String type, String no) { add("onConfirmCertInfo", type, no); }
	@Override public void onConfirmCardInfo(Intent i) { add("onConfirmCardInfo", i); }
	@Override public void onRequestInputPIN(boolean online, int retry) { add("onRequestInputPIN", online, retry); }
	@Override public void onAARequestOnlineProcess(Intent i) { add("onAARequestOnlineProcess", i); }
	@Override public void onTransactionResult(int result, Intent i) { add("onTransactionResult", result, i); }
	@Override public void onRequestAmount() { add("onRequestAmount"); }
	@Override public void onReadECBalance(Intent i) { add("onReadECBalance", i); }
	@Override public void onReadCardOfflineRecord(Intent i) { add("onReadCardOfflineRecord", i); }

	/**
	 * The holder types pin at the PIN pad (PinpadBinder over the PED stand-in) under a PIN key
	 * just loaded; returns the PIN data the pad confirms.
	 */
	static byte[] enterOnlinePin(String pan, String pin) throws Exception {
		PinpadBinder pad = ServiceManager.getInstence().getPinpad();
		// The listener is installed before the keys are loaded and input starts, so the
		// confirmation cannot be missed.
		byte[][] confirmed = confirmed(pad);
		pad.loadMainKey("0123456789ABCDEFFEDCBA9876543210");
		pad.loadPinKey("1F2E3D4C5B6A79880011223344556677", null);
		pad.inputOnlinePin(pan, new byte[]{4, 5, 6});
		// confirmed[0] is read right after typePin returns, so it holds PIN data only if onConfirm
		// ran by then; otherwise the result is null.
		PosSecurityManager.typePin(pin);
		return confirmed[0];
	}

	/** The holder types pin as an offline PIN, which the card in the reader checks; returns its answer. */
	static byte[] enterOfflinePin(String pin) throws Exception {
		PinpadBinder pad = ServiceManager.getInstence().getPinpad();
		byte[][] confirmed = confirmed(pad);
		pad.inputOfflinePin(new byte[]{4, 5, 6}, 30);
		PosSecurityManager.typePin(pin);
		return confirmed[0];
	}

	/** Listens to the pad; the returned holder gets the data it confirms. */
	private static byte[][] confirmed(PinpadBinder pad) throws Exception {
		final byte[][] confirmed = new byte[1][];
		pad.setOnPinInputListener(new OnPinInputListener() {
			@Override public void onPinpadShow(byte[] keys) { }
			@Override public void onInput(int key, int unused) { }
			@Override public void onConfirm(byte[] pinData, boolean noPin) { confirmed[0] = pinData; }
			@Override public void onCancel() { }
			@Override public void onError(int code) { }
		});
		return confirmed;
	}

	/** A host reply as the app hands it to inputOnlineProcessResult. */
	static Intent hostReply(String respCode, String arpc, String script) {
		Intent i = new Intent();
		i.putExtra("respCode", respCode);
		i.putExtra("authCode", arpc);
		i.putExtra("icData", script);
		return i;
	}

	// ------------------------------------------------------------------ presented cards

	static final String PAN = "6222021234567890123";

	/**
	 * A UnionPay debit card (contact or contactless CPU) holding PAN, track 2, expiry 3012, CSN 01,
	 * the CA key index E1 and the CVM list given (method codes).
	 */
	static PosPresentedCard card(int kind, String pan, String aid, int... cvms) {
		PosPresentedCard c = new PosPresentedCard(kind);
		c.emvAids = new String[]{aid};
		c.emvLabels = new String[]{"PBOC DEBIT"};
		// EMV data is BCD-packed two digits per byte, so an odd-length value gets an F pad: the
		// 19-digit PAN becomes 20 digits in 10 bytes.
		tag(c, 0x5A, pan.length() % 2 == 0 ? pan : pan + "F");
		// Track 2 is the PAN, separator D, expiry 3012 and further digits. That gives 19 + 18 = 37
		// digits, so it is padded with F to 38.
		String t2 = pan + "D3012201" + "0000012345";
		tag(c, 0x57, t2.length() % 2 == 0 ? t2 : t2 + "F");
		tag(c, 0x5F24, "301231");
		tag(c, 0x5F34, "01");
		tag(c, 0x82, "7C00");
		tag(c, 0x9F36, "0010");
		tag(c, 0x9F10, "07010103A0A802010A010000000000");
		tag(c, 0x8F, "E1");
		// The CVM list starts with 16 zero digits for its two amount fields, then one two-byte
		// rule per method code, each followed by 03. For cvms 0x42 that gives sixteen zeros then
		// 4203.
		StringBuilder cvm = new StringBuilder("0000000000000000");
		for (int m : cvms) {
			cvm.append(String.format("%02X03", m));
		}
		tag(c, 0x8E, cvm.toString());
		c.present();
		return c;
	}

	static void tag(PosPresentedCard c, int tag, String hex) {
		c.emvTlv.put(tag, BCDHelper.stringToBcd(hex, hex.length()));
	}

	static void reset() {
		PosPresentedCard.withdrawAll();
	}
}
