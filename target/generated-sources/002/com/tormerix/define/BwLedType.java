package com.tormerix.define;

///Define Led type
public class BwLedType {
    /**
     * Each color is its own single bit, from 0x10 up to 0x80.
     */
    public final static int LED_BLUE = 0x10;
    public final static int LED_GREEN = 0x20;
    public final static int LED_YELLOW = 0x40;
    public final static int LED_RED = 0x80;
}
