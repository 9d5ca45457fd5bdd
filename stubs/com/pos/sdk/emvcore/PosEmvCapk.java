package com.pos.sdk.emvcore;

/**
 * Stand-in for the terminal's SDK: one certification-authority public key (EmvAddCapk).
 */
public class PosEmvCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public int ModulLen;
    public byte[] Modul = new byte[248];
    public int ExponentLen;
    public byte[] Exponent = new byte[3];
    /** SHA-1 over RID | KeyID | modulus | exponent. */
    public byte[] CheckSum = new byte[20];
    /** YYMMDD, BCD. */
    public byte[] ExpDate = new byte[3];
    public byte HashInd;
    public byte ArithInd;
}
