package com.pos.sdk.accessory;

import com.pos.sdk.utils.PosByteArray;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the terminal's SDK: the secure processor's accessories - version strings, beeper,
 * the four LEDs (bits 0x10, 0x20, 0x40, 0x80 of an LED mask), the device clock and the RF chip's
 * registers. It keeps what the device would keep. The methods a real device lacks, which a run or
 * test uses to read what the device did, are marked "stand-in only".
 */
public class PosAccessoryManager {
	private static final int[] LEDS = {0x10, 0x20, 0x40, 0x80};

	private static PosAccessoryManager sDefault;

	private final Map<Integer, String> versions = new HashMap<Integer, String>();
	private final Map<Integer, int[]> ledFlash = new HashMap<Integer, int[]>();
	private final Map<Integer, Boolean> ledOn = new HashMap<Integer, Boolean>();
	/** RF registers: tag (0x3D type A, 0x3E type B) to register to value. */
	private final Map<Integer, Map<Integer, Integer>> rfRegisters = new TreeMap<Integer, Map<Integer, Integer>>();
	/** The device clock runs this many ms ahead of the host's clock. */
	private long clockOffset = 0;
	private int[] lastBeep;

	/** Types 1 SP, 2 MP, 3 AP, 4 HW, 5 SDK, 6 PSN, 7 DSN (the SN), 8 DSN2 (the KSN), 9 kernel. */
	private PosAccessoryManager() {
		versions.put(1, "V3.5.9");
		versions.put(2, "V1.0.4");
		versions.put(3, "1.0.7");
		versions.put(4, "H2.0");
		versions.put(5, "2.1.30_20180815");
		versions.put(6, "P0000000000001");
		versions.put(7, "0000150400000127");
		versions.put(8, "FFFF0000000000000001");
		versions.put(9, "3.18.79");
		for (int tag = 0x3D; tag <= 0x3E; tag++) {
			Map<Integer, Integer> regs = new TreeMap<Integer, Integer>();
			regs.put(0x27, 0xF8);
			rfRegisters.put(tag, regs);
		}
	}

	public static synchronized PosAccessoryManager getDefault() {
		if (sDefault == null) {
			sDefault = new PosAccessoryManager();
		}
		return sDefault;
	}

	/** The version string of the given type, null for a type the device does not know. */
	public synchronized String getVersion(int type) {
		return versions.get(type);
	}

	public synchronized String getSpVersion() {
		return versions.get(1);
	}

	public synchronized String getSdkVersion() {
		return versions.get(5);
	}

	/** Sounds the beeper at frequency type for msec ms (on false stops it). */
	public synchronized void setBeep(boolean on, int type, int msec) {
		lastBeep = on ? new int[] {type, msec} : null;
	}

	/** Switches every LED of the mask on or off (this ends its flashing). */
	public synchronized void setLed(int index, boolean on) {
		for (int led : LEDS) {
			if ((index & led) != 0) {
				ledOn.put(led, on);
				ledFlash.remove(led);
			}
		}
	}

	/** Flashes every LED of the mask: onMs lit, offMs dark. */
	public synchronized void setLedFlash(int index, int onMs, int offMs) {
		for (int led : LEDS) {
			if ((index & led) != 0) {
				ledOn.put(led, true);
				ledFlash.put(led, new int[] {onMs, offMs});
			}
		}
	}

	/** Sets the clock from BCD YYMMDDhhmmss (at least 6 bytes); an invalid time is refused. */
	public synchronized void setDateTime(byte[] dateTime) {
		if (dateTime == null || dateTime.length < 6) {
			return;
		}
		int[] f = new int[6];
		for (int i = 0; i < 6; i++) {
			int hi = (dateTime[i] >> 4) & 0x0F;
			int lo = dateTime[i] & 0x0F;
			if (hi > 9 || lo > 9) {
				return;
			}
			f[i] = hi * 10 + lo;
		}
		Calendar c = Calendar.getInstance();
		c.setLenient(false);
		c.clear();
		c.set(2000 + f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
		try {
			clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
		} catch (IllegalArgumentException e) {
			// not a valid date: the clock keeps its time
		}
	}

	/** The clock as BCD YYMMDDhhmmss. */
	public synchronized byte[] getDateTime() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		int[] f = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
		byte[] out = new byte[6];
		for (int i = 0; i < 6; i++) {
			out[i] = (byte) (((f[i] / 10) << 4) | (f[i] % 10));
		}
		return out;
	}

	/**
	 * Reads the RF registers of the given tags (null: all) into out as TLV: one object E0 holding,
	 * per tag, an object whose value is the (register, value) byte pairs. Returns 0.
	 */
	public synchronized int getRFRegister(int[] tags, PosByteArray out) {
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		for (Map.Entry<Integer, Map<Integer, Integer>> e : rfRegisters.entrySet()) {
			if (tags != null && !contains(tags, e.getKey())) {
				continue;
			}
			inner.write(e.getKey());
			inner.write(e.getValue().size() * 2);
			for (Map.Entry<Integer, Integer> r : e.getValue().entrySet()) {
				inner.write(r.getKey());
				inner.write(r.getValue());
			}
		}
		ByteArrayOutputStream tlv = new ByteArrayOutputStream();
		tlv.write(0xE0);
		tlv.write(inner.size());
		tlv.write(inner.toByteArray(), 0, inner.size());
		out.buffer = tlv.toByteArray();
		out.len = out.buffer.length;
		return 0;
	}

	/** Writes value (0..255) to register reg of RF tag (0x3D type A, 0x3E type B). */
	public synchronized void setRFRegister(int tag, int reg, int value) {
		Map<Integer, Integer> regs = rfRegisters.get(tag);
		if (regs != null) {
			regs.put(reg & 0xFF, value & 0xFF);
		}
	}

	private static boolean contains(int[] values, int value) {
		for (int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	/** Stand-in only: {frequency type, ms} of the last beep, null if it was stopped or never sounded. */
	public synchronized int[] getLastBeep() {
		return lastBeep;
	}

	/** Stand-in only: whether the LED (0x10, 0x20, 0x40 or 0x80) is lit or flashing. */
	public synchronized boolean isLedOn(int led) {
		Boolean on = ledOn.get(led);
		return on != null && on;
	}

	/** Stand-in only: {on ms, off ms} of the LED's flashing, null if it is not flashing. */
	public synchronized int[] getLedFlash(int led) {
		return ledFlash.get(led);
	}
}
