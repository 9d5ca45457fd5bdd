package com.pos.sdk.security;

/**
 * Stand-in for the terminal's SDK: one key to write into the PED. The key bytes are decrypted
 * with the key at (srcType, srcIdx); srcType 0 means they are plain. algo 0 is DES/3DES, 0x20 SM4.
 */
public class PedKeyInfo {
    public int srcKeyType;
    public int srcKeyIdx;
    public int dstKeyType;
    public int dstKeyIdx;
    public int algorithm;
    public int keyLen;
    public byte[] keyData;

    public PedKeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int algorithm, int keyLen,
            byte[] keyData) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIdx = srcKeyIdx;
        this.dstKeyType = dstKeyType;
        this.dstKeyIdx = dstKeyIdx;
        this.algorithm = algorithm;
        this.keyLen = keyLen;
        this.keyData = keyData;
    }

    @Override
    public String toString() {
        // the key bytes are not shown
        return "PedKeyInfo{src=" + srcKeyType + "/" + srcKeyIdx + ", dst=" + dstKeyType + "/" + dstKeyIdx
                + ", algo=" + algorithm + ", len=" + keyLen + "}";
    }
}
