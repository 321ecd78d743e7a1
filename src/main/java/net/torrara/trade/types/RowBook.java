package net.torrara.trade.types;

/** One level of the order book: its price and its volume in units, scaled by 1E08. */
public class RowBook {
    public double price;
    /**
     * Units, not lots: 150000000 is 1.5 units.
     */
    public long volume;

    public RowBook(double price, long volume) {
        this.price = price;
        this.volume = volume;
    }
}
