package com.pos.sdk.printer;

/**
 * Stand-in for the terminal's SDK: the printer's state (PosPrinter.getPrintStateInfo fills it).
 * 0 idle, 1 finished/ready, 2 typesetting, 3 printing, 4 no paper, 5 overheat, 6 other error.
 */
public class PosPrintStateInfo {
    public int mState;

    public PosPrintStateInfo() {
    }
}
