package com.pos.sdk.emvcore;

import java.util.Arrays;

/**
 * Stand-in for the terminal's SDK: the EMV kernel's terminal parameters
 * (read and written through PosEmvCoreManager.EmvGetTermPara / EmvSetTermPara).
 */
public class PosEmvParam {
    /** Terminal capabilities (tag 9F33). */
    public byte[] Capability = {(byte) 0xE0, (byte) 0xE1, (byte) 0xC8};
    /** Additional terminal capabilities (tag 9F40). */
    public byte[] ExCapability = {(byte) 0x6F, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01};
    /** Merchant name (GB2312), space or zero padded. */
    public byte[] MerchName = new byte[40];

    @Override
    public String toString() {
        return "PosEmvParam{Capability=" + Arrays.toString(Capability) + ", ExCapability="
                + Arrays.toString(ExCapability) + ", MerchName=" + Arrays.toString(MerchName) + "}";
    }
}
