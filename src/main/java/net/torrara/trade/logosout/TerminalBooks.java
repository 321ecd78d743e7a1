package net.torrara.trade.logosout;

import net.torrara.trade.types.RowBook;

/** The depth of market of the one symbol the terminal is subscribed to. */
public interface TerminalBooks {
    /**
     * Subscribes to this symbol's book, which becomes the one symbol the terminal keeps.
     */
    void booksSet(String symbol);

    void booksClear();

    /**
     * count ask rows, highest at the top and padded with nulls at the top, then count bid rows,
     * best first and padded with nulls at the bottom.
     */
    RowBook[] booksGetDrawableData(long id, int count);
}
