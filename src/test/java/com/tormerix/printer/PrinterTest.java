/*
 * Drives the printer binder from the service singleton and checks what reaches paper, which here
 * is a text file that PosPrinter writes one line per printed item and printed() reads back. Each
 * test points PosPrinter at a fresh file in a temporary folder. It then queues or sends a job,
 * waits on a Recorder for the listener's final event, and compares the file's lines with the
 * expected TEXT, IMAGE and FEED lines. The paper and overheat flags are static in PosPrinter and
 * the binder outlives a test, so setUp reopens printer 0 and tearDown restores the flags.
 */
package com.tormerix.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pos.sdk.printer.PosPrinter;
import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.define.ConstParam;
import com.tormerix.define.PrinterInfo;
import com.tormerix.services.PrinterBinder;
import com.tormerix.services.ServiceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PrinterTest {
	/**
	 * The font, gray and line-space suffix that every text line carries while no setting has been
	 * changed.
	 */
	private static final String T = "font=default gray=0 space=0 |";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PrinterBinder printer;

	@Before
	public void setUp() throws Exception {
		// A new file for each test, so printed() sees only this test's output; the file does not
		// exist until something prints.
		PosPrinter.setOutputFile(new File(tmp.getRoot(), "paper.txt"));
		printer = ServiceManager.getInstence().getPrinter();
		// the binder lives on across tests: opening the printer again starts from its defaults
		printer.selectPosPrinter(0);
	}

	@After
	public void tearDown() {
		// These flags stay set across tests, so a test that turned them on would otherwise fail
		// every later print.
		PosPrinter.setHavePaper(true);
		PosPrinter.setOverHeat(false);
	}

	@Test
	public void jsonReceiptPrintsInOrderWithBottomFeed() throws Exception {
		String bar = bmp("bar.bmp", 256, 64);
		String qr = bmp("qr.bmp", 128, 128);
		String json = "{\"spos\":["
				+ "{\"ContentType\":1,\"Size\":32,\"Position\":6,\"Bold\":true,\"Content\":\"SHOP\"},"
				+ "{\"ContentType\":1,\"Size\":24,\"Position\":5,\"Content\":\"Amount 12.00\\nCard 6222\"},"
				+ "{\"ContentType\":1,\"Size\":20,\"Position\":7,\"Bold\":true,\"Italic\":true,\"Content\":\"Thanks\"},"
				+ "{\"ContentType\":2,\"Position\":6},"
				+ "{\"ContentType\":3,\"Size\":256,\"Position\":6,\"Content\":\"" + bar + "\"},"
				+ "{\"ContentType\":4,\"Size\":128,\"Position\":7,\"Content\":\"" + qr + "\"}]}";
		// Set before print so the bottom feed applies to this job; printNoFeed in the next test
		// adds none.
		printer.printBottomFeedLine(1);
		Recorder r = new Recorder();
		// The ContentType 2 entry prints this first bitmap at its own place in the order, written
		// out as jpg1.bmp under BILL_Path. At 768 dots it is twice the line, so 200 × 384 / 768 =
		// 100 gives 384x100.
		printer.print(json, new Bitmap[] {Bitmap.createBitmap(768, 200, Bitmap.Config.ARGB_8888)}, r);
		r.await();
		assertEquals("[onStart, onFinish]", r.events.toString());
		// Position 6 comes out centered, 5 left and 7 right; the "\n" in the second entry splits
		// it into two text lines of the same style.
		List<String> want = new ArrayList<String>(Arrays.asList(
				"TEXT center size=32 bold " + T + "SHOP",
				"TEXT left size=24 normal " + T + "Amount 12.00",
				"TEXT left size=24 normal " + T + "Card 6222",
				"TEXT right size=20 bold-italic " + T + "Thanks",
				// wider than the 384-dot line: scaled down keeping its proportions
				"IMAGE center 384x100 gray=0 " + ConstParam.BILL_Path + "jpg1.bmp",
				"IMAGE center 256x64 gray=0 " + bar,
				"IMAGE right 128x128 gray=0 " + qr));
		// The bottom feed shows up as four empty text lines in the style of the last text entry.
		want.addAll(Collections.nCopies(4, "TEXT right size=20 bold-italic " + T));
		assertEquals(want, printed());
	}

	@Test
	public void printNoFeedDefaultsAndDroppedEntries() throws Exception {
		String qr = bmp("qr.bmp", 100, 100);
		// The first entry has no ContentType yet prints as text of size 1; the unknown Position 9
		// falls back to left.
		String json = "{\"spos\":[{\"Content\":\"plain\"},{\"ContentType\":1,\"Position\":9,\"Size\":16,\"Content\":\"odd\"},"
				+ "{\"ContentType\":4,\"Size\":100,\"Position\":6,\"Content\":\"" + qr + "\"},"
				+ "{\"ContentType\":2,\"Position\":6}]}";
		Recorder r = new Recorder();
		// Neither the ContentType 4 entry nor the ContentType 2 entry, which has no bitmaps to
		// use, puts anything on paper, and no bottom feed lines follow.
		printer.printNoFeed(json, null, r);
		r.await();
		assertEquals("[onStart, onFinish]", r.events.toString());
		assertEquals(Arrays.asList("TEXT left size=1 normal " + T + "plain", "TEXT left size=16 normal " + T + "odd"),
				printed());
	}

	@Test
	public void malformedJobsReachListenerAndLeaveNothingForTheNext() throws Exception {
		Recorder r = new Recorder();
		// An array member that is not an object fails the whole job: "lost" is never printed, and
		// the listener gets only onError, with no onStart.
		printer.print("{\"spos\":[{\"Content\":\"lost\"},\"x\"]}", null, r);
		r.await();
		assertEquals("[onError -40005 Other errors]", r.events.toString());
		r = new Recorder();
		// A document without the spos array fails the same way.
		printer.printNoFeed("{}", null, r);
		r.await();
		assertEquals("[onError -40005 Other errors]", r.events.toString());
		r = new Recorder();
		// Only "next" reaches the file, so the failed jobs left nothing queued behind them.
		printer.printNoFeed("{\"spos\":[{\"Content\":\"next\"}]}", null, r);
		r.await();
		assertEquals(Arrays.asList("TEXT left size=1 normal " + T + "next"), printed());
	}

	@Test
	public void jobsCalledTogetherPrintOneAfterTheOther() throws Exception {
		final CountDownLatch secondStarted = new CountDownLatch(1);
		// The first job's onStart blocks up to one second waiting for the second job to start;
		// jobs run one at a time, so that wait runs out, and the lines still come out first, then
		// second.
		Recorder first = new Recorder() {
			@Override
			public void onStart() {
				super.onStart();
				try {
					secondStarted.await(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		Recorder second = new Recorder() {
			@Override
			public void onStart() {
				super.onStart();
				secondStarted.countDown();
			}
		};
		printer.printNoFeed("{\"spos\":[{\"Content\":\"first\"}]}", null, first);
		printer.printNoFeed("{\"spos\":[{\"Content\":\"second\"}]}", null, second);
		first.await();
		second.await();
		assertEquals("[onStart, onFinish]", first.events.toString());
		assertEquals(Arrays.asList("TEXT left size=1 normal " + T + "first", "TEXT left size=1 normal " + T + "second"),
				printed());
	}

	@Test
	public void cacheJobLineAndPaperFeed() throws Exception {
		String logo = bmp("logo.bmp", 64, 32);
		// cleanCache discards this text before anything prints.
		printer.addText("dropped");
		printer.cleanCache();
		// The trailing newline adds no empty line, so the file gets A and B only; cached text
		// defaults to size 24, unlike JSON text.
		printer.addText("A\nB\n");
		printer.addBitMap(logo);
		Recorder r = new Recorder();
		// beginPrint reports before it returns, so the events are checked without await.
		printer.beginPrint(r);
		assertEquals("[onStart, onFinish]", r.events.toString());
		// printText and the step calls print straight away; each step call writes one FEED line
		// listing its arguments.
		printer.printText("now");
		printer.PrintStep(2);
		assertEquals(0, printer.PrintStepI(3));
		assertEquals(0, printer.PrintStepByBlackTag(1, 2));
		assertEquals(0, printer.PrintStepByBlackTagMax(1, 2, 3));
		assertEquals(Arrays.asList("TEXT left size=24 normal " + T + "A", "TEXT left size=24 normal " + T + "B",
				"IMAGE left 64x32 gray=0 " + logo, "TEXT left size=24 normal " + T + "now",
				"FEED 2", "FEED 3", "FEED 1 2", "FEED 1 2 3"), printed());
	}

	@Test
	public void settingsHoldForLaterEntries() throws Exception {
		printer.setFontSize(30);
		printer.setPrintGray(5);
		printer.setLineSpace(4);
		// A system font path that does not exist is recorded as missing, and the text still
		// prints.
		printer.setPrintFont("DroidSansMono.ttf");
		printer.addText("sys");
		// The asset font is copied to SD_Path fonts/ and used from there.
		printer.setPrintFontByAsserts("DroidSansMono.ttf");
		printer.addText("asset");
		// A name with ".." and an absolute asset name are both refused, so "kept" keeps the asset
		// font.
		printer.setPrintFont("../x.ttf");
		printer.setPrintFontByAsserts("/x.ttf");
		printer.addText("kept");
		// A null listener is accepted.
		printer.beginPrint(null);
		String font = ConstParam.SD_Path + "fonts/DroidSansMono.ttf";
		String look = "TEXT left size=30 normal font=";
		assertEquals(Arrays.asList(look + "missing:/system/fonts/DroidSansMono.ttf gray=5 space=4 |sys",
				look + font + " gray=5 space=4 |asset", look + font + " gray=5 space=4 |kept"), printed());
		// Checks that the asset was copied in full, not just its path recorded.
		assertTrue(new File(font).length() > 100000);
	}

	@Test
	public void printerListSelectionAndPaperCheck() {
		assertEquals(1, printer.getPrinterNum());
		List<PrinterInfo> list = printer.getPrinterInfo();
		assertEquals(1, list.size());
		assertEquals("Built-in thermal printer", list.get(0).getName());
		// Only index 0 exists, so index 1 is refused.
		assertFalse(printer.selectPosPrinter(1));
		assertTrue(printer.selectPosPrinter(0));
		assertEquals(0, printer.getPrinterInfoForNow().getId());
		assertEquals("Built-in thermal printer", printer.getPrinterInfoForNow().getName());
		assertTrue(printer.queryIfHavePaper());
		PosPrinter.setHavePaper(false);
		assertFalse(printer.queryIfHavePaper());
	}

	@Test
	public void printerErrorsReachListener() throws Exception {
		// Kept so output can be pointed back here after the directory case.
		File paper = PosPrinter.getOutputFile();
		printer.addText("x");
		PosPrinter.setOverHeat(true);
		Recorder r = new Recorder();
		// The overheat error follows onStart: the job starts, then fails.
		printer.beginPrint(r);
		assertEquals("[onStart, onError -40003 Printer overheat]", r.events.toString());
		PosPrinter.setOverHeat(false);
		// A directory can't be written as the output file, so the write fails and the error falls
		// through to -40005.
		PosPrinter.setOutputFile(tmp.newFolder());
		r = new Recorder();
		printer.beginPrint(r);
		assertEquals("[onStart, onError -40005 Other errors]", r.events.toString());
		PosPrinter.setOutputFile(paper);
		// Out of paper stops the job before any line is written, so printed() returns an empty
		// list.
		PosPrinter.setHavePaper(false);
		r = new Recorder();
		printer.print("{\"spos\":[{\"ContentType\":1,\"Content\":\"x\"}]}", null, r);
		r.await();
		assertEquals("[onStart, onError -40002 Printer out of paper]", r.events.toString());
		assertEquals(Collections.emptyList(), printed());
	}

	/**
	 * Writes an all-black RGB BMP of the given size into the temporary folder and returns its
	 * path, for JSON content or addBitMap.
	 */
	private String bmp(String name, int w, int h) throws Exception {
		File f = new File(tmp.getRoot(), name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "bmp", f);
		return f.getPath();
	}

	private List<String> printed() throws Exception {
		File f = PosPrinter.getOutputFile();
		return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
	}

	/**
	 * Records listener calls in order and releases await on the first onFinish or onError; the
	 * list is synchronized because jobs call back from another thread.
	 */
	private static class Recorder implements OnPrinterListener {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		private final CountDownLatch done = new CountDownLatch(1);

		@Override
		public void onStart() {
			events.add("onStart");
		}

		@Override
		public void onFinish() {
			events.add("onFinish");
			done.countDown();
		}

		@Override
		public void onError(int error, String detail) {
			events.add("onError " + error + " " + detail);
			done.countDown();
		}

		void await() throws InterruptedException {
			// Fails the test if no final event comes within 10 seconds, rather than letting it
			// hang.
			assertTrue("no final event", done.await(10, TimeUnit.SECONDS));
		}
	}
}
