/*
 * Holds the volume, stop-loss and take-profit inputs of one book's screen and turns them into
 * TradeActions handed to a TradeSender. The constructor fails unless the data provider knows the
 * symbol; the provider is the given one, or else the installed terminal. placeOrder, closePosition
 * and the confirmed order dialog each build a request from the inputs and the symbol info read at
 * that moment. The inputs must therefore be set before these calls.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.security.InvalidParameterException;

import net.torrara.trade.R;
import net.torrara.trade.logosout.TerminalAccess;
import net.torrara.trade.logosout.TerminalTrade;
import net.torrara.trade.types.SelectedRecord;
import net.torrara.trade.types.SymbolInfo;
import net.torrara.trade.types.TradeAction;
import net.torrara.trade.types.TradePosition;

/**
 * The trade inputs of one symbol's book: the volume in lots and the stop loss and take profit in
 * points, and the requests sent with them. Answers go to the listener.
 */
public class BookTradeModel implements Books {
    private final String symbol;
    private final TradeDataProvider dataProvider;
    private final TradeSender sender;
    /**
     * Entered volume in lots as a plain double, such as 0.1; Volumes.toLong converts it only when
     * a request is built.
     */
    private double volume;
    /**
     * Distances counted in points from the request's price, not prices themselves.
     */
    private long stopLoss;
    private long takeProfit;

    public BookTradeModel(String symbol, TradeSender.ResultListener listener, TradeDataProvider dataProvider) {
        this.dataProvider = dataProvider != null ? dataProvider : TerminalAccess.current();
        // A null symbol, a missing provider with no installed terminal, or a symbol without info
        // all fail here. Info can still vanish later, which the trade methods check for.
        if (symbol == null || this.dataProvider == null || this.dataProvider.symbolsInfo(symbol) == null) {
            throw new InvalidParameterException("unknown symbol " + symbol);
        }
        this.symbol = symbol;
        this.sender = new TradeSender(listener);
    }

    public String getSymbol() {
        return this.symbol;
    }

    public SymbolInfo getSymbolInfo() {
        return this.dataProvider.symbolsInfo(this.symbol);
    }

    public SelectedRecord getSelectedRecord() {
        return this.dataProvider.selectedGet(this.symbol);
    }

    public double getVolume() {
        return this.volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public long getStopLoss() {
        return this.stopLoss;
    }

    public void setStopLoss(long stopLoss) {
        this.stopLoss = stopLoss;
    }

    public long getTakeProfit() {
        return this.takeProfit;
    }

    public void setTakeProfit(long takeProfit) {
        this.takeProfit = takeProfit;
    }

    /** A deal at the market for the entered volume. */
    public void placeOrder(boolean buy) {
        SymbolInfo info = this.getSymbolInfo();
        if (info == null) {
            return;
        }
        // A buy deals at the ask and a sell at the bid.
        this.sender.send(this.request(TradeAction.ACTION_DEAL, buy ? 0 : 1, buy ? info.ask : info.bid, info));
    }

    /** Closes the entered volume of the position, or all of it when the entered volume is not less. */
    public void closePosition(long id) {
        TerminalTrade terminal = TerminalAccess.current();
        SymbolInfo info = this.getSymbolInfo();
        TradePosition position = terminal == null ? null : terminal.tradePositionGet(this.symbol, id);
        if (position == null || info == null) {
            return;
        }
        TradeAction action = TradeAction.fromPosition(position, info);
        // The entered volume caps the closed amount: entering 0.3 lots against a 1-lot position
        // closes 0.3, and entering 5 closes the whole lot.
        action.volume = Math.min(position.volume, Volumes.toLong(this.volume));
        this.sender.send(action);
    }

    /**
     * A request for the entered volume at this price, with stop loss and take profit prices that
     * many points from it; 0 points is none.
     */
    private TradeAction request(int code, int type, double price, SymbolInfo info) {
        TradeAction action = new TradeAction();
        action.action = code;
        action.symbol = this.symbol;
        action.type = type;
        action.price = Prices.normalize(price, info.digits);
        action.volume = Volumes.toLong(this.volume);
        // buy types are even: 0 buy, 2 buy limit, 4 buy stop
        double direction = action.type % 2 == 0 ? 1 : -1;
        double point = info.point();
        // Worked example: a buy at 1.10000 with 5 digits, stop loss 50 and take profit 100 points,
        // gives sl 1.09950 and tp 1.10100. For a sell, the signs flip.
        action.sl = this.stopLoss == 0 ? 0 : Prices.normalize(action.price - direction * this.stopLoss * point, info.digits);
        action.tp = this.takeProfit == 0 ? 0 : Prices.normalize(action.price + direction * this.takeProfit * point, info.digits);
        return action;
    }

    @Override
    public double positionSize() {
        return this.volume;
    }

    @Override
    public int digits() {
        SymbolInfo info = this.getSymbolInfo();
        return info == null ? 0 : info.digits;
    }

    @Override
    public SymbolInfo symbolInfo() {
        return this.getSymbolInfo();
    }

    @Override
    public String symbol() {
        return this.symbol;
    }

    @Override
    public void openOrderDialog(Context context, int type, double price, double stopLimit) {
        SymbolInfo info = this.getSymbolInfo();
        if (info == null) {
            return;
        }
        // The request is built before the dialog shows, so editing the inputs while it is open
        // does not change what the place button sends.
        final TradeAction action = this.request(TradeAction.ACTION_PENDING, type, price, info);
        action.stopLimit = stopLimit;

        // The array is indexed by order type, so it needs an entry for every type passed in.
        String[] types = context.getResources().getStringArray(R.array.order_types);
        new AlertDialog.Builder(context)
                .setTitle(types[type])
                .setMessage(context.getString(R.string.order_dialog_message, types[type],
                        TradeFormat.formatVolumeText(action.volume, false), NumberFormats.format(action.price, info.digits, 0)))
                .setPositiveButton(R.string.order_place, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sender.send(action);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
