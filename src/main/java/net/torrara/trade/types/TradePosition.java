package net.torrara.trade.types;

/** An open position: type 0 buy or 1 sell, volume in lots scaled by 1E08. */
public class TradePosition {
    public long id;
    public String symbol;
    public int type;
    public long volume;
    public double priceOpen;
    public double sl;
    public double tp;
    public double profit;
    public int digits;
    /**
     * Decimal places of profit, as BookPositionView formats it; digits is for prices.
     */
    public int digitsCurrency;

    public boolean isBuy() {
        return this.type == 0;
    }
}
