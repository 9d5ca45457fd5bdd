package com.pos.sdk.card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the terminal's SDK: the card a holder presents to the reader.
 * A real device has no such class: a run builds one and calls present() (inserts it in its
 * contact slot, holds it to the RF field or swipes it) and withdraw(); these are the methods a
 * real device lacks. PosCardManager, PosMemoryCardReader and the EMV-kernel stand-in work on the
 * presented cards and on current(), the card the reader last activated.
 */
public class PosPresentedCard {

    /** Contact CPU card in the user slot (slot 0). */
    public static final int KIND_CONTACT_CPU = 1;
    /** PSAM in slot 1 or 2 (field slot). */
    public static final int KIND_PSAM = 2;
    /** Contactless CPU card (ISO 14443-4, rfType 'a' or 'b'). */
    public static final int KIND_CONTACTLESS_CPU = 3;
    /** Mifare Classic (M1) card. */
    public static final int KIND_M1 = 4;
    /** Magnetic stripe card (swiped). */
    public static final int KIND_MAGSTRIPE = 5;
    /** SLE4442 memory card in the user slot. */
    public static final int KIND_SLE4442 = 6;
    /** ISO 15693 (vicinity) tag. */
    public static final int KIND_ISO15693 = 7;
    /** Second-generation ID card. */
    public static final int KIND_ID_CARD = 8;

    public int kind;
    /** Contact kinds: 0 user card, 1 PSAM1, 2 PSAM2. */
    public int slot;
    /** Contact kinds: the icccard-baudrate the card needs (0 = answers at any rate). */
    public int baudRate;
    /** Contactless CPU: 'a' or 'b'. */
    public char rfType = 'a';

    public byte[] atr;
    public byte[] ats;
    public byte[] uid;

    /** APDU (or ID-card command) as upper-case hex -> whole response as hex (data + SW). */
    public Map<String, String> apdus = new HashMap<String, String>();

    /** M1: 64 blocks of 16 bytes; each sector trailer holds key A (0..5), access bits, key B (10..15). */
    public byte[][] m1Blocks = new byte[64][16];

    /** SLE4442: 256 bytes main memory, 32 protection bits (bit = 1 writable), PSC, error counter 0..3. */
    public byte[] memory = new byte[256];
    public byte[] protection = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public byte[] psc = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public int errorCounter = 3;
    /** SLE4442 security state: PSC verified since the card was last powered up. */
    public boolean pscVerified;

    /** ISO 15693: blocks, their lock flags, AFI and DSFID. */
    public byte[][] viccBlocks = new byte[28][4];
    public boolean[] viccLocked = new boolean[28];
    public byte afi;
    public byte dsfid;
    public boolean afiLocked;
    public boolean dsfidLocked;

    /** Second-generation ID card: the identity record read by SidCardGetSidInfo. */
    public byte[] idInfo;

    /** Magstripe: tracks 1..3 at index 0..2, null when absent. */
    public String[] tracks = new String[3];

    /** SLE4442: reads area 0 main memory, 1 protection bits, 2 security memory (EC bits, PSC once verified); null if out of range. */
    public byte[] memRead(int area, int addr, int len) {
        byte[] src;
        if (area == 0) {
            src = memory;
        } else if (area == 1) {
            src = protection;
        } else if (area == 2) {
            src = new byte[4];
            src[0] = (byte) ((1 << errorCounter) - 1);
            if (pscVerified) {
                System.arraycopy(psc, 0, src, 1, 3);
            }
        } else {
            return null;
        }
        if (addr < 0 || len <= 0 || addr + len > src.length) {
            return null;
        }
        return java.util.Arrays.copyOfRange(src, addr, addr + len);
    }

    /**
     * SLE4442: writes area 0 main memory (bytes 0..31 only while their protection bit is 1),
     * 1 protection (protects bytes whose data matches), 2 PSC (addresses 1..3). Needs the PSC
     * verified. Returns 0, -2 bad range, -4 not verified, -5 refused by the card.
     */
    public int memWrite(int area, int addr, byte[] data) {
        int size = area == 0 ? 256 : area == 1 ? 32 : area == 2 ? 4 : 0;
        if (data == null || addr < (area == 2 ? 1 : 0) || addr + data.length > size) {
            return -2;
        }
        if (!pscVerified) {
            return -4;
        }
        for (int i = 0; i < data.length; i++) {
            int a = addr + i;
            boolean writable = a >= 32 || (protection[a / 8] & (1 << (a % 8))) != 0;
            if (area == 0 && !writable || area == 1 && memory[a] != data[i]) {
                return -5;
            }
        }
        for (int i = 0; i < data.length; i++) {
            int a = addr + i;
            if (area == 0) {
                memory[a] = data[i];
            } else if (area == 1) {
                protection[a / 8] &= (byte) ~(1 << (a % 8));
            } else {
                psc[a - 1] = data[i];
            }
        }
        return 0;
    }

    private static final List<PosPresentedCard> presented = new ArrayList<PosPresentedCard>();
    private static PosPresentedCard current;

    public PosPresentedCard(int kind) {
        this.kind = kind;
        java.util.Arrays.fill(memory, (byte) 0xFF);
        for (int s = 0; s < 16; s++) {
            byte[] trailer = m1Blocks[s * 4 + 3];
            java.util.Arrays.fill(trailer, (byte) 0xFF);
            trailer[6] = (byte) 0xFF;
            trailer[7] = 0x07;
            trailer[8] = (byte) 0x80;
            trailer[9] = 0x69;
        }
    }

    /** True for cards read through a contact slot (position = slot). */
    public boolean isContact() {
        return kind == KIND_CONTACT_CPU || kind == KIND_PSAM || kind == KIND_SLE4442;
    }

    /** True for cards read through the RF field. */
    public boolean isRf() {
        return kind == KIND_CONTACTLESS_CPU || kind == KIND_M1 || kind == KIND_ISO15693 || kind == KIND_ID_CARD;
    }

    private boolean samePlace(PosPresentedCard o) {
        if (isContact()) {
            return o.isContact() && o.slot == slot;
        }
        return isRf() ? o.isRf() : o.kind == kind;
    }

    /** Device lacks this: the holder inserts / holds / swipes this card; it replaces a card in the same place. */
    public void present() {
        synchronized (presented) {
            for (int i = presented.size() - 1; i >= 0; i--) {
                if (presented.get(i).samePlace(this)) {
                    if (current == presented.get(i)) {
                        current = null;
                    }
                    presented.remove(i);
                }
            }
            presented.add(this);
        }
    }

    /** Device lacks this: the holder takes the card away. */
    public void withdraw() {
        synchronized (presented) {
            presented.remove(this);
            if (current == this) {
                current = null;
            }
        }
    }

    /** Device lacks this: takes every presented card away (a run's clean start). */
    public static void withdrawAll() {
        synchronized (presented) {
            presented.clear();
            current = null;
        }
    }

    public boolean isPresented() {
        synchronized (presented) {
            return presented.contains(this);
        }
    }

    /** The cards now at the reader, in the order they were presented. */
    public static List<PosPresentedCard> all() {
        synchronized (presented) {
            return new ArrayList<PosPresentedCard>(presented);
        }
    }

    /** The card the reader last activated (detected, switched to or powered), or null. */
    public static PosPresentedCard current() {
        synchronized (presented) {
            return current != null && presented.contains(current) ? current : null;
        }
    }

    /** Makes this card (or none) the one the reader talks to. */
    public static void setCurrent(PosPresentedCard card) {
        synchronized (presented) {
            current = card;
        }
    }

    // EMV data (read by the EMV-kernel stand-in)
    /** EMV: the card's applications (AID as hex), in the card's order. */
    public String[] emvAids = new String[0];
    /** EMV: each application's label (same index as emvAids; null = no label). */
    public String[] emvLabels = new String[0];
    /**
     * EMV: the card's data objects, tag (e.g. 0x5A, 0x57, 0x5F24, 0x9F36) -> value. The CVM list is
     * tag 8E (amounts X, Y, then method/condition pairs); tag 9F6C marks a card that does qPBOC.
     */
    public Map<Integer, byte[]> emvTlv = new HashMap<Integer, byte[]>();
    /** EMV: the card's transaction log records, newest first. */
    public List<String> emvLogs = new ArrayList<String>();
    /** EMV: electronic-cash balance in cents, -1 when the card has none. */
    public long emvEcBalance = -1;
}
