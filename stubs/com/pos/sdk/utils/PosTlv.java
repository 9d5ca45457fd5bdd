package com.pos.sdk.utils;

/**
 * Stand-in for the terminal's SDK: a walker over a BER-TLV byte string, positioned on the
 * first object; nextObject() moves to the following one.
 */
public class PosTlv {
    private final byte[] data;
    private int pos;
    private int tag;
    private int valueStart;
    private int valueLen;
    private boolean valid;

    public PosTlv(byte[] data) {
        this.data = data == null ? new byte[0] : data;
        parse();
    }

    private void parse() {
        valid = false;
        int p = pos;
        if (p >= data.length) {
            return;
        }
        int t = data[p++] & 0xFF;
        if ((t & 0x1F) == 0x1F) {
            int b;
            do {
                if (p >= data.length) {
                    return;
                }
                b = data[p++] & 0xFF;
                t = (t << 8) | b;
            } while ((b & 0x80) != 0);
        }
        if (p >= data.length) {
            return;
        }
        int l = data[p++] & 0xFF;
        if (l > 0x80) {
            int n = l & 0x7F;
            if (n > 3 || p + n > data.length) {
                return;
            }
            l = 0;
            for (int i = 0; i < n; i++) {
                l = (l << 8) | (data[p++] & 0xFF);
            }
        } else if (l == 0x80) {
            return;
        }
        if (p + l > data.length) {
            return;
        }
        tag = t;
        valueStart = p;
        valueLen = l;
        valid = true;
    }

    public boolean isValidObject() {
        return valid;
    }

    public int getTag() {
        return valid ? tag : -1;
    }

    public byte[] getData() {
        if (!valid) {
            return null;
        }
        byte[] v = new byte[valueLen];
        System.arraycopy(data, valueStart, v, 0, valueLen);
        return v;
    }

    public boolean nextObject() {
        if (valid) {
            pos = valueStart + valueLen;
            parse();
        }
        return valid;
    }
}
