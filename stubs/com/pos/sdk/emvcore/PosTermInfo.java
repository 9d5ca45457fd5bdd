package com.pos.sdk.emvcore;

/**
 * Stand-in for the terminal's SDK: the EMV kernel's terminal information flags
 * (read and written through PosEmvCoreManager.EmvGetTermInfo / EmvSetTermInfo).
 */
public class PosTermInfo {
    /** 1 = every transaction goes online. */
    public byte bForcedOnline;
    /** 1 = the terminal supports electronic cash. */
    public byte bTermEcSpt;
    /** 1 = application selection through the PSE. */
    public byte bSurportPSESel;
    /** 1 = PIN entry may be bypassed. */
    public byte bBypassPIN;
    /** Kernel transaction type (2 = goods). */
    public byte bTransType = 2;
    /** 1 = the cardholder confirms the application. */
    public byte bHolderConfirm;
    /** 1 = check the exception file. */
    public byte bExceptionFile;

    @Override
    public String toString() {
        return "PosTermInfo{bForcedOnline=" + bForcedOnline + ", bTermEcSpt=" + bTermEcSpt
                + ", bSurportPSESel=" + bSurportPSESel + ", bBypassPIN=" + bBypassPIN
                + ", bTransType=" + bTransType + ", bHolderConfirm=" + bHolderConfirm
                + ", bExceptionFile=" + bExceptionFile + "}";
    }
}
