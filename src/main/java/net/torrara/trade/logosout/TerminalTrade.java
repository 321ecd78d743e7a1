package net.torrara.trade.logosout;

import java.util.List;

import net.torrara.trade.types.TradeAction;
import net.torrara.trade.types.TradeOrder;
import net.torrara.trade.types.TradePosition;
import net.torrara.trade.types.TradeResult;

/** The account side of the terminal: permissions, orders, positions and sending requests. */
public interface TerminalTrade {
    boolean tradeAllowed();

    /**
     * Whether the account may hold opposite positions on one symbol; MainActivity sets this from
     * the "hedging" extra.
     */
    boolean tradeAllowedHedge();

    /** Adds the account's pending orders to the list; false when they can't be read. */
    boolean tradeOrdersGet(List<TradeOrder> orders);

    /** Adds the account's open positions to the list; false when they can't be read. */
    boolean tradePositionsGet(List<TradePosition> positions);

    /**
     * BookTradeModel sends nothing when this returns null for an unknown id or symbol.
     */
    TradePosition tradePositionGet(String symbol, long id);

    /** Brings the position's volume, prices and profit up to date in place. */
    void tradePositionUpdate(TradePosition position);

    /**
     * Whether the position is still open on the account.
     */
    boolean tradePositionExists(TradePosition position);

    /** Sends the request and puts the server's answer in result; false when nothing was sent. */
    boolean tradeSend(TradeAction action, TradeResult result);
}
