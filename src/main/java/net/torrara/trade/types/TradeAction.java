package net.torrara.trade.types;

import java.io.Serializable;

/**
 * A trade request. action: 1 deal at the market, 5 pending order, 6 modification of a position's
 * stop loss and take profit. type: 0 buy, 1 sell, 2 buy limit, 3 sell limit, 4 buy stop, 5 sell
 * stop. Volume in lots scaled by 1E08; position is the id of the position a deal closes, or 0.
 */
public class TradeAction implements Serializable {
    public static final int ACTION_DEAL = 1;
    public static final int ACTION_PENDING = 5;

    public int action;
    public String symbol;
    public long volume;
    public int type;
    public double price;
    public double stopLimit;
    public double sl;
    public double tp;
    public long position;

    /** The deal that closes the whole position at the current opposite price. */
    public static TradeAction fromPosition(TradePosition position, SymbolInfo info) {
        TradeAction action = new TradeAction();
        action.action = ACTION_DEAL;
        action.symbol = position.symbol;
        action.volume = position.volume;
        // The closing deal takes the opposite side: a buy (0) is closed by a sell (1).
        action.type = position.isBuy() ? 1 : 0;
        // A buy closes at the bid and a sell at the ask, the prices a sell and a buy get.
        action.price = position.isBuy() ? info.bid : info.ask;
        action.sl = position.sl;
        action.tp = position.tp;
        // A non-zero position id makes this deal close that position rather than open a new one.
        action.position = position.id;
        return action;
    }
}
