package com.pos.sdk.printer;

/**
 * Stand-in for the terminal's SDK: what the device tells about one printer
 * (PosPrinter.getPrinterInfo fills it).
 */
public class PosPrinterInfo {
    /** Dots per line; 1048575 when not available. */
    public int mPixelX;
    public int mType;
    public String mName;
    public String mAddress;
    /** Greater than 0 when paper is in. */
    public int mHavePaper;

    public PosPrinterInfo() {
    }
}
