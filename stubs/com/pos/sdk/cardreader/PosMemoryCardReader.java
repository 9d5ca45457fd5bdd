package com.pos.sdk.cardreader;

import com.pos.sdk.card.PosPresentedCard;
import com.pos.sdk.utils.PosByteArray;

/**
 * Stand-in for the terminal's SDK: reader of the memory card (SLE4442) in the user slot, as a run
 * presents it with PosPresentedCard.present() (a method a real device lacks). read/write work on
 * the card's main memory; writing needs the PSC verified. Codes: 0 ok, -1 no card / not open,
 * -2 bad argument, -4 PSC not verified, -5 refused by the card.
 */
public class PosMemoryCardReader {
    private PosPresentedCard card;

    private static PosPresentedCard inserted() {
        for (PosPresentedCard c : PosPresentedCard.all()) {
            if (c.kind == PosPresentedCard.KIND_SLE4442 && c.slot == 0) {
                return c;
            }
        }
        return null;
    }

    /** 0 when a memory card is in the slot. */
    public int status() {
        return inserted() != null ? 0 : -1;
    }

    /** Opens the card of the given type (0x10..0x13); reply = its ATR. */
    public int open(int type, PosByteArray reply) {
        card = inserted();
        if (card == null) {
            return -1;
        }
        if (type < 0x10 || type > 0x13) {
            card = null;
            return -2;
        }
        byte[] atr = card.atr == null ? new byte[0] : card.atr.clone();
        if (reply != null) {
            reply.buffer = atr;
            reply.len = atr.length;
        }
        return 0;
    }

    public int read(int pos, int len, PosByteArray out) {
        if (card == null || !card.isPresented()) {
            return -1;
        }
        byte[] data = card.memRead(0, pos, len);
        if (data == null) {
            return -2;
        }
        if (out != null) {
            out.buffer = data;
            out.len = data.length;
        }
        return 0;
    }

    public int write(int pos, byte[] data) {
        if (card == null || !card.isPresented()) {
            return -1;
        }
        return card.memWrite(0, pos, data);
    }

    public int close() {
        card = null;
        return 0;
    }
}
