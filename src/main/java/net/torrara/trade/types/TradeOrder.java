package net.torrara.trade.types;

/** A pending order: type 2 to 5, state 1 once placed, volume in lots scaled by 1E08. */
public class TradeOrder {
    public String symbol;
    public int type;
    public int state;
    public double priceOpen;
    public double priceStopLimit;
    public double sl;
    public double tp;
    public int digits;
    /**
     * Scaled by 1E08 like every volume here: 50000000 is half a lot.
     */
    public long volumeCurrent;
}
