package com.odm.tty;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's SDK: a serial line of the device (/dev/ttyGS0, /dev/ttyGS1). What
 * the device writes goes out on the line; what the other end sends waits to be read. The line's
 * other end is another machine: a run plays it with peerSend/peerReceive, static methods a real
 * device lacks. Opening a path the device does not have fails.
 */
public class TtyDevice {
	private static final int[] BAUD_RATES = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400};
	/** How long ttyReadBlock waits for data before it returns 0. */
	private static final long READ_WAIT_MS = 50;
	private static final Map<String, Line> LINES = new HashMap<String, Line>();
	private static int nextFd = 3;

	static {
		LINES.put("/dev/ttyGS0", new Line());
		LINES.put("/dev/ttyGS1", new Line());
	}

	private static class Line {
		final ByteArrayOutputStream toDevice = new ByteArrayOutputStream();
		final ByteArrayOutputStream toPeer = new ByteArrayOutputStream();
	}

	private final String path;
	private Line line;

	public TtyDevice(String devicePath) {
		this.path = devicePath;
	}

	/** Opens the line; a file descriptor (>= 0), or -1 for a path the device does not have. */
	public int ttyOpen(int flags) {
		Line l = LINES.get(path);
		if (l == null) {
			return -1;
		}
		line = l;
		return nextFd++;
	}

	public boolean isOpened() {
		return line != null;
	}

	public int ttyClose() {
		if (line == null) {
			return -1;
		}
		line = null;
		return 0;
	}

	/** USB gadget mode: the host side sets the line, so only an open line is needed. */
	public int ttyUsbInit(boolean usb) {
		return line == null ? -1 : 0;
	}

	/** Sets baud, data bits (5-8), parity (0 none, 1 odd, 2 even) and stop bits (1-2); 0 or -1. */
	public int ttyInit(int baud, byte dataBits, byte parity, byte stopBits) {
		if (line == null || dataBits < 5 || dataBits > 8 || parity < 0 || parity > 2 || stopBits < 1 || stopBits > 2) {
			return -1;
		}
		for (int b : BAUD_RATES) {
			if (b == baud) {
				return 0;
			}
		}
		return -1;
	}

	/** Reads what has arrived (up to buf.length bytes), waiting a little for it; 0 if nothing came, -1 if not open. */
	public int ttyReadBlock(byte[] buf) {
		Line l = line;
		if (l == null) {
			return -1;
		}
		synchronized (l) {
			if (l.toDevice.size() == 0) {
				try {
					l.wait(READ_WAIT_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] in = l.toDevice.toByteArray();
			int n = Math.min(in.length, buf.length);
			System.arraycopy(in, 0, buf, 0, n);
			l.toDevice.reset();
			l.toDevice.write(in, n, in.length - n);
			return n;
		}
	}

	/** Sends data out on the line; the count written, or -1 if not open. */
	public int ttyWrite(byte[] data) {
		Line l = line;
		if (l == null) {
			return -1;
		}
		synchronized (l) {
			l.toPeer.write(data, 0, data.length);
		}
		return data.length;
	}

	/** Stand-in only (the other end of the line): sends data to the device on path. */
	public static void peerSend(String devicePath, byte[] data) {
		Line l = LINES.get(devicePath);
		synchronized (l) {
			l.toDevice.write(data, 0, data.length);
			l.notifyAll();
		}
	}

	/** Stand-in only (the other end of the line): takes what the device on path has sent. */
	public static byte[] peerReceive(String devicePath) {
		Line l = LINES.get(devicePath);
		synchronized (l) {
			byte[] out = l.toPeer.toByteArray();
			l.toPeer.reset();
			return out;
		}
	}
}
