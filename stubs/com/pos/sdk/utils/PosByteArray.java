package com.pos.sdk.utils;

/**
 * Stand-in for the terminal SDK's byte buffer: the device fills buffer and len.
 */
public class PosByteArray {
    public byte[] buffer;
    public int len;

    public PosByteArray() {
    }

    public PosByteArray(byte[] buffer, int len) {
        this.buffer = buffer;
        this.len = len;
    }
}
