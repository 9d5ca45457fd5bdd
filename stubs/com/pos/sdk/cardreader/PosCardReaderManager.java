package com.pos.sdk.cardreader;

import android.content.Context;

/**
 * Stand-in for the terminal's SDK: gives the memory-card reader of the user slot, which works on
 * the card a run presents with com.pos.sdk.card.PosPresentedCard.present() (a method a real
 * device lacks).
 */
public class PosCardReaderManager {
    private static PosCardReaderManager instance;
    private final PosMemoryCardReader memoryCardReader = new PosMemoryCardReader();

    public static synchronized PosCardReaderManager getDefault(Context context) {
        if (instance == null) {
            instance = new PosCardReaderManager();
        }
        return instance;
    }

    public PosMemoryCardReader getMemoryCardReader() {
        return memoryCardReader;
    }
}
