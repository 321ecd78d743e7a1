package net.torrara.trade.logosout;

import unnamed.TradeDataProvider;

/** The terminal core that talks to the trade server; the start installs the one in use. */
public abstract class TerminalAccess implements TerminalTrade, TerminalBooks, TerminalSelected, TradeDataProvider {
    /**
     * Null until install is called; each install replaces the terminal for every later caller.
     */
    private static TerminalAccess current;

    public static TerminalAccess current() {
        return current;
    }

    public static void install(TerminalAccess terminal) {
        current = terminal;
    }

    /** 4 when connected to the server. */
    public abstract int networkConnectionStatus();
}
