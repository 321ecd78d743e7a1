package net.torrara.trade.logosout;

/** The symbols chosen for trading. */
public interface TerminalSelected {
    /**
     * Whether trades may be sent for this chosen symbol, looked up by its name.
     */
    boolean selectedIsTradable(String symbol);
}
