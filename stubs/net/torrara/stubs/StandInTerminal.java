/*
 * STAND-IN: the trade server, and the terminal core that talks to it, can't be had here. This
 * class stands in for both with an in-memory market: EURUSD, XAUUSD and GBPUSD, and USDJPY known
 * but not selected, a ten-level book on each side for the symbols with depth of market, and one
 * account, hedging or netting, always connected and allowed to trade. Deals fill against the book
 * at once and are answered with the server's result codes; changes are published on the Publisher
 * topics the screens listen to.
 */
package net.torrara.stubs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.torrara.trade.logosout.TerminalAccess;
import net.torrara.trade.types.RowBook;
import net.torrara.trade.types.SelectedRecord;
import net.torrara.trade.types.SymbolInfo;
import net.torrara.trade.types.TradeAction;
import net.torrara.trade.types.TradeOrder;
import net.torrara.trade.types.TradePosition;
import net.torrara.trade.types.TradeResult;
import net.torrara.ui.Publisher;

import unnamed.Prices;
import unnamed.Rounding;
import unnamed.Volumes;

public class StandInTerminal extends TerminalAccess {
    public static final int PLACED = 10008;
    public static final int DONE = 10009;
    public static final int INVALID_REQUEST = 10013;
    public static final int INVALID_VOLUME = 10014;
    public static final int NO_LIQUIDITY = 10021;

    private static final short TOPIC_BOOKS = 1;
    private static final short TOPIC_POSITIONS = 19;
    private static final short TOPIC_TICK = 21;
    private static final short TOPIC_ACCOUNT = 29;
    private static final int LEVELS = 10;

    private static class Market {
        final long id;
        final SymbolInfo info;
        final boolean book;
        boolean selected = true;
        /** Volumes in units scaled by 1E08, best price first on both sides. */
        final List<RowBook> asks = new ArrayList<>();
        final List<RowBook> bids = new ArrayList<>();

        Market(long id, SymbolInfo info, boolean book) {
            this.id = id;
            this.info = info;
            this.book = book;
        }
    }

    private final Map<String, Market> markets = new LinkedHashMap<>();
    private final boolean hedging;
    private final List<TradePosition> positions = new ArrayList<>();
    private final List<TradeOrder> orders = new ArrayList<>();
    private long nextPositionId = 1;
    private String booksSymbol;

    public StandInTerminal(boolean hedging) {
        this.hedging = hedging;
        // execution modes: 0 request, 1 instant, 2 market
        this.add(1, "EURUSD", true, 5, 100000, 0.01, 1, 5, true, 1.08500);
        this.add(2, "XAUUSD", false, 2, 100, 0.001, 2, 0, true, 2650.00);
        this.add(3, "GBPUSD", true, 5, 100000, 0.01, 0, 0, false, 1.27000);
        // known to the terminal, but not among the selected symbols
        this.add(4, "USDJPY", true, 3, 100000, 0.01, 1, 5, true, 151.500);
        this.markets.get("USDJPY").selected = false;
    }

    private void add(long id, String symbol, boolean forex, int digits, double contractSize, double volumeStep,
                     int execMode, double instantLots, boolean book, double price) {
        SymbolInfo info = new SymbolInfo();
        info.symbol = symbol;
        info.forex = forex;
        info.digits = digits;
        info.tradeContractSize = contractSize;
        info.volumeStep = Volumes.toLong(volumeStep);
        info.tradeExecMode = execMode;
        info.instantValue = Volumes.toLong(instantLots);
        info.orderFlags = 0x3f;
        double point = info.point();
        info.bid = price;
        info.ask = Prices.normalize(price + point, digits);
        Market market = new Market(id, info, book);
        if (book) {
            // one point apart, the volume growing with the distance from the best price
            for (int level = 0; level < LEVELS; level++) {
                market.asks.add(new RowBook(Prices.normalize(info.ask + level * point, digits), Volumes.toLong((1 + level) * contractSize)));
                market.bids.add(new RowBook(Prices.normalize(info.bid - level * point, digits), Volumes.toLong((2 + level) * contractSize)));
            }
        }
        this.markets.put(symbol, market);
    }

    private Market marketOf(long id) {
        for (Market market : this.markets.values()) {
            if (market.id == id) {
                return market;
            }
        }
        return null;
    }

    @Override
    public int networkConnectionStatus() {
        return 4;
    }

    @Override
    public SymbolInfo symbolsInfo(String symbol) {
        Market market = this.markets.get(symbol);
        return market == null ? null : market.info;
    }

    @Override
    public SelectedRecord selectedGet(String symbol) {
        Market market = this.markets.get(symbol);
        return market == null || !market.selected ? null : new SelectedRecord(market.id, market.book);
    }

    @Override
    public boolean selectedIsTradable(String symbol) {
        Market market = this.markets.get(symbol);
        return market != null && market.info.isClientTradeEnabled();
    }

    @Override
    public void booksSet(String symbol) {
        if (symbol != null && !symbol.equals(this.booksSymbol)) {
            this.booksSymbol = symbol;
            Publisher.publish(TOPIC_BOOKS, 0, symbol);
        }
    }

    @Override
    public void booksClear() {
        this.booksSymbol = null;
    }

    @Override
    public RowBook[] booksGetDrawableData(long id, int count) {
        RowBook[] rows = new RowBook[count * 2];
        Market market = this.marketOf(id);
        if (market == null || !market.book || !market.info.symbol.equals(this.booksSymbol)) {
            return rows;
        }
        for (int i = 0; i < count && i < market.asks.size(); i++) {
            RowBook level = market.asks.get(i);
            rows[count - 1 - i] = new RowBook(level.price, level.volume);
        }
        for (int i = 0; i < count && i < market.bids.size(); i++) {
            RowBook level = market.bids.get(i);
            rows[count + i] = new RowBook(level.price, level.volume);
        }
        return rows;
    }

    @Override
    public boolean tradeAllowed() {
        return true;
    }

    @Override
    public boolean tradeAllowedHedge() {
        return this.hedging;
    }

    @Override
    public boolean tradeOrdersGet(List<TradeOrder> orders) {
        orders.addAll(this.orders);
        return true;
    }

    @Override
    public boolean tradePositionsGet(List<TradePosition> positions) {
        for (TradePosition position : this.positions) {
            positions.add(this.copyOf(position));
        }
        return true;
    }

    @Override
    public TradePosition tradePositionGet(String symbol, long id) {
        TradePosition position = this.positionOf(id);
        return position == null || !position.symbol.equals(symbol) ? null : this.copyOf(position);
    }

    @Override
    public void tradePositionUpdate(TradePosition position) {
        TradePosition current = this.positionOf(position.id);
        if (current != null) {
            this.copy(current, position);
        }
    }

    @Override
    public boolean tradePositionExists(TradePosition position) {
        return position != null && this.positionOf(position.id) != null;
    }

    @Override
    public boolean tradeSend(TradeAction action, TradeResult result) {
        Market market = this.markets.get(action.symbol);
        if (market == null) {
            result.retcode = INVALID_REQUEST;
        } else if (action.volume <= 0 || action.volume % market.info.volumeStep != 0) {
            result.retcode = INVALID_VOLUME;
        } else if (action.action == TradeAction.ACTION_DEAL && (action.type == 0 || action.type == 1)) {
            result.retcode = this.deal(market, action);
        } else if (action.action == TradeAction.ACTION_PENDING && action.type >= 2 && action.type <= 5) {
            TradeOrder order = new TradeOrder();
            order.symbol = action.symbol;
            order.type = action.type;
            order.state = 1;
            order.digits = market.info.digits;
            order.priceOpen = Prices.normalize(action.price, order.digits);
            order.priceStopLimit = action.stopLimit;
            order.sl = action.sl;
            order.tp = action.tp;
            order.volumeCurrent = action.volume;
            this.orders.add(order);
            Publisher.publish(TOPIC_ACCOUNT, 0, null);
            result.retcode = PLACED;
        } else {
            result.retcode = INVALID_REQUEST;
        }
        return true;
    }

    /** Fills at the best opposite price, taking the volume out of the book level by level. */
    private int deal(Market market, TradeAction action) {
        boolean buy = action.type == 0;
        TradePosition target = null;
        long volume = action.volume;
        if (action.position != 0) {
            target = this.positionOf(action.position);
            if (target == null || !target.symbol.equals(action.symbol) || target.isBuy() == buy) {
                return INVALID_REQUEST;
            }
            volume = Math.min(volume, target.volume);
        } else if (!this.hedging) {
            target = this.positionOf(action.symbol);
        }

        List<RowBook> side = buy ? market.asks : market.bids;
        long units = Math.round(volume * market.info.tradeContractSize);
        long available = 0;
        for (RowBook level : side) {
            available += level.volume;
        }
        if (side.isEmpty() || units > available) {
            return NO_LIQUIDITY;
        }
        double price = side.get(0).price;
        for (Iterator<RowBook> levels = side.iterator(); units > 0; ) {
            RowBook level = levels.next();
            long taken = Math.min(units, level.volume);
            level.volume -= taken;
            units -= taken;
            if (level.volume == 0) {
                levels.remove();
            }
        }
        if (!market.asks.isEmpty()) {
            market.info.ask = market.asks.get(0).price;
        }
        if (!market.bids.isEmpty()) {
            market.info.bid = market.bids.get(0).price;
        }

        if (target == null) {
            TradePosition position = new TradePosition();
            position.id = this.nextPositionId++;
            position.symbol = action.symbol;
            position.type = action.type;
            position.volume = volume;
            position.priceOpen = price;
            position.sl = action.sl;
            position.tp = action.tp;
            position.digits = market.info.digits;
            position.digitsCurrency = 2;
            this.positions.add(position);
        } else if (target.isBuy() == buy) {
            target.priceOpen = Prices.normalize((target.priceOpen * target.volume + price * volume) / (target.volume + volume), market.info.digits);
            target.volume += volume;
        } else if (volume < target.volume) {
            target.volume -= volume;
        } else if (volume == target.volume) {
            this.positions.remove(target);
        } else {
            // a netting deal larger than the position turns it around
            target.type = action.type;
            target.volume = volume - target.volume;
            target.priceOpen = price;
            target.sl = action.sl;
            target.tp = action.tp;
        }

        Publisher.publish(TOPIC_TICK, 0, action.symbol);
        // the account first, so that a selection it changes is current when positions are redrawn
        Publisher.publish(TOPIC_ACCOUNT, 0, null);
        Publisher.publish(TOPIC_POSITIONS, 0, null);
        return DONE;
    }

    private TradePosition positionOf(long id) {
        for (TradePosition position : this.positions) {
            if (position.id == id) {
                return position;
            }
        }
        return null;
    }

    private TradePosition positionOf(String symbol) {
        for (TradePosition position : this.positions) {
            if (position.symbol.equals(symbol)) {
                return position;
            }
        }
        return null;
    }

    private TradePosition copyOf(TradePosition position) {
        TradePosition copy = new TradePosition();
        this.copy(position, copy);
        return copy;
    }

    /** Copies the position with its profit at the current best opposite price. */
    private void copy(TradePosition from, TradePosition to) {
        SymbolInfo info = this.markets.get(from.symbol).info;
        double close = from.isBuy() ? info.bid : info.ask;
        double change = from.isBuy() ? close - from.priceOpen : from.priceOpen - close;
        to.id = from.id;
        to.symbol = from.symbol;
        to.type = from.type;
        to.volume = from.volume;
        to.priceOpen = from.priceOpen;
        to.sl = from.sl;
        to.tp = from.tp;
        to.digits = from.digits;
        to.digitsCurrency = from.digitsCurrency;
        to.profit = Rounding.round(change * Volumes.toDouble(from.volume) * info.tradeContractSize, from.digitsCurrency);
    }
}
