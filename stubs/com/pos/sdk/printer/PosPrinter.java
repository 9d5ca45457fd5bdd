package com.pos.sdk.printer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's SDK: the built-in thermal printer (384 dots a line). It does not
 * render; it keeps the current Parameters, snapshots them with each cached text line or image, and
 * print() writes the cached job, in order, to the output file (the paper), one line per item:
 * <pre>
 *   TEXT &lt;left|center|right&gt; size=N &lt;normal|bold|italic|bold-italic&gt; font=F gray=N space=N |&lt;text&gt;
 *   IMAGE &lt;left|center|right&gt; WxH gray=N &lt;bmp file&gt;
 *   FEED N   (setPrintCtrlFeed; the black-mark forms write all their arguments)
 * </pre>
 * where F is the font file, "default" when none was set, or "missing:" and the file when it is
 * not there (the printer then prints in its default font). Then it reports through the
 * EventListener: onInfo once with state 1, or, when the head is hot or the paper is out, one
 * onError (status 1 overheat, 2 no paper, 3 the output cannot be written) and nothing is printed.
 * Methods a real device lacks, with which a run plays the device: setHavePaper (take the paper
 * out or put it back), setOverHeat (heat the head), setOutputFile/getOutputFile. The output file
 * is the system property pos.printer.out, else pos-printer.txt in java.io.tmpdir.
 */
public class PosPrinter {
    private static final int PIXEL_X = 384;
    private static final String[] NAMES = {"Built-in thermal printer"};
    private static final int[] TYPES = {0};
    private static final String[] ALIGNS = {"left", "center", "right"};
    private static final String[] EFFECTS = {"normal", "bold", "italic", "bold-italic"};

    private static boolean havePaper = true;
    private static boolean overHeat = false;
    private static File outputFile = new File(System.getProperty("pos.printer.out",
            new File(System.getProperty("java.io.tmpdir"), "pos-printer.txt").getPath()));

    private Parameters parameters = new Parameters();
    private final List<String> cache = new ArrayList<String>();
    private EventListener listener;
    private int state = 0;

    private PosPrinter() {
    }

    public static int getNumberOfPrinters() {
        return NAMES.length;
    }

    public static int getPrinterInfo(int index, PosPrinterInfo info) {
        if (index < 0 || index >= NAMES.length) {
            return -1;
        }
        info.mPixelX = PIXEL_X;
        info.mType = TYPES[index];
        info.mName = NAMES[index];
        info.mAddress = "";
        info.mHavePaper = havePaper ? 1 : 0;
        return 0;
    }

    public static PosPrinter open(int index) {
        return index >= 0 && index < NAMES.length ? new PosPrinter() : null;
    }

    public static PosPrinter open() {
        return open(0);
    }

    public synchronized void release() {
        cache.clear();
        listener = null;
    }

    public synchronized void cleanCache() {
        cache.clear();
    }

    public synchronized void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized Parameters getParameters() {
        return parameters.copy();
    }

    public synchronized void setParameters(Parameters p) {
        parameters = p.copy();
    }

    public synchronized int getPrintStateInfo(PosPrintStateInfo info) {
        info.mState = state;
        return 0;
    }

    /** Each call starts a new line; a final "\n" ends the last line. */
    public synchronized void addTextToCurCache(String text) {
        cache.addAll(textLines(text));
    }

    public synchronized void addBmpToCurCache(String path) {
        int[] size = bmpSize(path);
        if (size == null) {
            Log.w("PosPrinter", "not a BMP file, skipped: " + path);
            return;
        }
        cache.add("IMAGE " + ALIGNS[parameters.align] + " " + size[0] + "x" + size[1] + " gray="
                + parameters.gray + " " + path);
    }

    public void print() {
        EventListener l;
        List<String> job;
        synchronized (this) {
            l = listener;
            job = new ArrayList<String>(cache);
        }
        int status = output(job);
        synchronized (this) {
            if (status == 0) {
                cache.clear();
            }
        }
        // Called without the lock: the listener asks for the state and parameters again.
        if (l != null) {
            if (status == 0) {
                l.onInfo(this, 1, job.size());
            } else {
                l.onError(this, status, 0);
            }
        }
    }

    public void printText(String text) {
        List<String> lines;
        synchronized (this) {
            lines = textLines(text);
        }
        output(lines);
    }

    public int setPrintCtrlFeed(int lines) {
        return feed("FEED " + lines);
    }

    public int setPrintCtrlFeed(int a, int b) {
        return feed("FEED " + a + " " + b);
    }

    public int setPrintCtrlFeed(int a, int b, int c) {
        return feed("FEED " + a + " " + b + " " + c);
    }

    private int feed(String line) {
        List<String> lines = new ArrayList<String>();
        lines.add(line);
        int status = output(lines);
        return status == 0 ? 0 : state;
    }

    private List<String> textLines(String text) {
        Parameters p = parameters;
        String font = p.fontName == null ? "default" : new File(p.fontName).isFile() ? p.fontName
                : "missing:" + p.fontName;
        String head = "TEXT " + ALIGNS[p.align] + " size=" + p.fontSize + " " + EFFECTS[p.fontEffect]
                + " font=" + font + " gray=" + p.gray + " space=" + p.lineSpace + " |";
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        List<String> lines = new ArrayList<String>();
        for (String line : text.split("\n", -1)) {
            lines.add(head + line);
        }
        return lines;
    }

    /** Puts the lines on the paper; returns 0, or the onError status when nothing was printed. */
    private int output(List<String> lines) {
        int status = 0;
        synchronized (PosPrinter.class) {
            if (overHeat) {
                status = 1;
            } else if (!havePaper) {
                status = 2;
            } else {
                setState(3);
                try {
                    outputFile.getAbsoluteFile().getParentFile().mkdirs();
                    Writer w = new OutputStreamWriter(new FileOutputStream(outputFile, true), "UTF-8");
                    try {
                        for (String line : lines) {
                            w.write(line + "\n");
                        }
                    } finally {
                        w.close();
                    }
                } catch (IOException e) {
                    Log.e("PosPrinter", "cannot write " + outputFile, e);
                    status = 3;
                }
            }
        }
        setState(status == 0 ? 1 : status == 1 ? 5 : status == 2 ? 4 : 6);
        return status;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    /** Width and height from a BMP file's header, or null when it is not one. */
    private static int[] bmpSize(String path) {
        byte[] h = new byte[26];
        try {
            InputStream in = new FileInputStream(path);
            try {
                if (in.read(h) != h.length || h[0] != 'B' || h[1] != 'M') {
                    return null;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        return new int[] {Math.abs(leInt(h, 18)), Math.abs(leInt(h, 22))};
    }

    private static int leInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    // ---- Stand-in only: a real device lacks these; a run uses them to play the device. ----

    /** Puts the paper in (true) or takes it out (false). */
    public static synchronized void setHavePaper(boolean paper) {
        havePaper = paper;
    }

    /** Heats the head (true) or lets it cool (false). */
    public static synchronized void setOverHeat(boolean hot) {
        overHeat = hot;
    }

    /** Where the printed lines are appended. */
    public static synchronized void setOutputFile(File file) {
        outputFile = file;
    }

    public static synchronized File getOutputFile() {
        return outputFile;
    }

    public interface EventListener {
        void onError(PosPrinter printer, int status, int extra);

        void onInfo(PosPrinter printer, int what, int extra);

        void onCursorChanged(PosPrinter printer, int lastCursor, int beforeAddCursor, int lastStringCode,
                int beforeAddStringCode);
    }

    /** The print settings; a text or image added to the cache takes those current at that moment. */
    public static class Parameters {
        private int fontSize = 24;
        private int fontEffect = 0;
        private int align = 0;
        private String fontName = null;
        private int printStepByKeyStroke = 1;
        private int gray = 0;
        private int lineSpace = 0;

        Parameters() {
        }

        private Parameters copy() {
            Parameters p = new Parameters();
            p.fontSize = fontSize;
            p.fontEffect = fontEffect;
            p.align = align;
            p.fontName = fontName;
            p.printStepByKeyStroke = printStepByKeyStroke;
            p.gray = gray;
            p.lineSpace = lineSpace;
            return p;
        }

        public void setFontSize(int size) {
            fontSize = size;
        }

        /** 0 normal, 1 bold, 2 italic, 3 bold and italic. */
        public void setFontEffet(int effect) {
            fontEffect = effect;
        }

        /** 0 left, 1 centre, 2 right. */
        public void setPrintAlign(int align) {
            this.align = align;
        }

        /** A .ttf/.ttc file. */
        public void setFontName(String name) {
            fontName = name;
        }

        /** 1: the feed key moves the paper; 0: it does not (while a job prints). */
        public void setPrintStepByKeyStroke(int enable) {
            printStepByKeyStroke = enable;
        }

        public void setPrintGray(int gray) {
            this.gray = gray;
        }

        /** Dots between text lines. */
        public void setLineSpace(int space) {
            lineSpace = space;
        }
    }
}
