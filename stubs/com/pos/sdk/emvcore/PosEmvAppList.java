package com.pos.sdk.emvcore;

/**
 * Stand-in for the terminal's SDK: one application (AID) the terminal supports, with its risk
 * parameters (EmvAddTermSptApp), or one entry of the ready (candidate) list (EmvGetReadyAppList).
 */
public class PosEmvAppList {
    public byte[] AID = new byte[16];
    public byte AidLen;
    /** Application selection indicator: 1 = exact match only, 0 = the card AID may extend AID. */
    public byte SelFlag;
    public byte[] Version = new byte[2];
    /** Terminal floor limit in cents. */
    public int FloorLimit;
    public int Threshold;
    public byte MaxTargetPer;
    public byte TargetPer;
    public byte[] TACDefault = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDenial = new byte[5];
    public byte[] dDOL = new byte[252];
    /** Electronic cash: TSI / TTL flags and the terminal transaction limit (cents). */
    public byte ucECTSIFlg;
    public byte ucECTSIVal;
    public byte ucECTTLFlg;
    public int ulECTTLVal;
    public byte IfContactlessOfflineTransMoneyLimitExist;
    public int ContactlessOfflineTransMoneyLimit;
    public byte IfContactlessTransMoneyLimitExist;
    public int ContactlessTransMoneyLimit;
    public byte IfTermDoCvmMoneyLimitExist;
    public int TermDoCvmMoneyLimit;
    public byte OnlinePinSpt;
    public byte RandTransSel;
    public byte VelocityCheck;
    public byte FloorLimitCheck;
    public int TermLeastTransLimit;
}
