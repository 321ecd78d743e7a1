package net.torrara.trade.types;

/**
 * What the terminal knows of a symbol. Volumes (volumeStep, instantValue) are lots scaled by
 * 1E08; bid and ask are the best prices of the book when the info was read.
 */
public class SymbolInfo {
    public String symbol;
    public int digits;
    public double tradeContractSize;
    public long volumeStep;
    public int tradeExecMode;
    public long instantValue;
    public double bid;
    public double ask;
    public boolean forex;
    /**
     * Defaults to true, so info that never sets it allows client trading.
     */
    public boolean clientTradeEnabled = true;
    public int orderFlags;

    public boolean isForex() {
        return this.forex;
    }

    public boolean isClientTradeEnabled() {
        return this.clientTradeEnabled;
    }

    public boolean isOrderEnabled(int flag) {
        // When flag has several bits, any one of them being set gives true.
        return (this.orderFlags & flag) != 0;
    }

    /** Decimal places of the volume step in lots: 0.01 gives 2, 0.001 gives 3. */
    public int getVolumeDigits() {
        int digits = 0;
        // Stops at 8, the scale's own places; a step of 0 gives 0. Example: 1000000 becomes
        // 10000000, then 100000000, which gives 2.
        for (long step = this.volumeStep; digits < 8 && step % 100000000L != 0; step *= 10) {
            digits++;
        }
        return digits;
    }

    /** The smallest price change: 10 to the power of minus digits. */
    public double point() {
        // Digits 5 gives 0.00001.
        return Math.pow(10, -this.digits);
    }
}
