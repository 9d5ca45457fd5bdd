package com.pos.sdk.card;

/**
 * Stand-in for the terminal's SDK: what PosCardManager.getCardInfo fills in for a card
 * (mAttribute: ATR, or the contactless attribute record; mSerialNum: UID or track data).
 */
public class PosCardInfo {
    int mCardType;
    /** 0 ICC, 1 plain magstripe, 2 encrypted magstripe. */
    int mDataType;
    /** Magstripe track 1..3. */
    int mTrack;
    public byte[] mSerialNum;
    public byte[] mAttribute;

    public PosCardInfo() {
    }

    public PosCardInfo(int cardType, int dataType, int track, byte[] serialNum, byte[] attribute) {
        mCardType = cardType;
        mDataType = dataType;
        mTrack = track;
        mSerialNum = serialNum;
        mAttribute = attribute;
    }

    private static String hex(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "PosCardInfo{type=" + mCardType + ", dataType=" + mDataType + ", track=" + mTrack
                + ", serialNum=" + hex(mSerialNum) + ", attribute=" + hex(mAttribute) + "}";
    }
}
