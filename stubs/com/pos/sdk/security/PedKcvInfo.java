package com.pos.sdk.security;

/**
 * Stand-in for the terminal's SDK: the check of a key being written. checkMode 0 = no check;
 * 1 = checkBuf[0] is a length n and checkBuf[1..n] must equal the first n bytes of the key's
 * encryption of a zero block.
 */
public class PedKcvInfo {
    public int checkMode;
    public byte[] checkBuf;

    public PedKcvInfo() {
    }

    public PedKcvInfo(int checkMode, byte[] checkBuf) {
        this.checkMode = checkMode;
        this.checkBuf = checkBuf;
    }

    @Override
    public String toString() {
        return "PedKcvInfo{checkMode=" + checkMode + ", checkLen=" + (checkBuf == null ? 0 : checkBuf.length) + "}";
    }
}
