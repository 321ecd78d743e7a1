/*
 * Shows the depth of market for one symbol, taken from the "symbol" argument, with volume, take
 * profit and stop loss inputs, buy, sell and close buttons, and a switchable list of positions on
 * that symbol. The BookTradeModel is built lazily on first use and holds the entered values; the
 * text fields and buttons feed it and updateFields writes it back to the screen. onStart
 * subscribes four Publisher listeners and points the terminal books at the symbol, and onStop
 * undoes both. Tick events throttle relayouts through scheduleLayout into onGlobalLayout, which
 * sizes rows and fetches book data. selectedPosition is shared by the close button, the edit menu
 * item, the status text and the position list.
 */
package net.torrara.trade.ui.books;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import net.torrara.helps.Settings;
import net.torrara.trade.R;
import net.torrara.trade.logosout.TerminalAccess;
import net.torrara.trade.logosout.TerminalBooks;
import net.torrara.trade.logosout.TerminalSelected;
import net.torrara.trade.logosout.TerminalTrade;
import net.torrara.trade.types.SelectedRecord;
import net.torrara.trade.types.SymbolInfo;
import net.torrara.trade.types.TradeAction;
import net.torrara.trade.types.TradePosition;
import net.torrara.trade.types.TradeResult;
import net.torrara.ui.Publisher;

import unnamed.Analytics;
import unnamed.BookTradeModel;
import unnamed.Destination;
import unnamed.EventHandler;
import unnamed.Environment;
import unnamed.OrderRequest;
import unnamed.Rounding;
import unnamed.ScreenName;
import unnamed.Tips;
import unnamed.TradeDataProvider;
import unnamed.TradeFormat;
import unnamed.TradeNotifier;
import unnamed.TradeSender;
import unnamed.Volumes;

/**
 * Works as a click listener for its own buttons, a global layout listener on the books view, and a
 * receiver of trade results.
 */
@ScreenName(screen = "View Depth Of Market")
public class DepthOfMarketFragment extends BaseTradeFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, TradeSender.ResultListener {
    /**
     * Row heights in dp; onGlobalLayout divides the books view height in dp by the one
     * getRowHeight picks.
     */
    final float normalRowHeight = 36.0f;
    final float compactRowHeight = 24.0f;
    /**
     * Handed to the BookTradeModel when getSymbolData first builds it.
     */
    protected TradeDataProvider dataProvider;
    private View divider;
    private DecimalFormat priceFormat;
    private DecimalFormat volumeFormat;
    private ViewGroup positionContainer;
    private Button closeButton;
    private Button sellButton;
    private Button buyButton;
    private EventHandler booksListener;
    private EventHandler tickListener;
    /**
     * The books view shows twice this many rows, as set in onGlobalLayout, and this count is what
     * is asked of booksGetDrawableData; it starts at 1 until a layout pass runs.
     */
    private int visibleRowCount;
    /**
     * The position that close, edit and the status text act on; where it is picked, it is replaced
     * by the terminal's own record via tradePositionGet.
     */
    private TradePosition selectedPosition;

    private BookPositionView selectedPositionView;
    private EventHandler positionsListener;

    private EventHandler accountListener;

    private View.OnClickListener positionClickListener;
    /**
     * Stays null until onViewCreated, and reloadPositions and togglePositionList do nothing while
     * it is null; once filled it holds only positions whose symbol matches the model's symbol.
     */
    private List<TradePosition> positions;
    /**
     * Null until getSymbolData builds it, and null again if building fails.
     */
    private BookTradeModel symbolData;

    private View topBar;
    private View bottomBar;

    /**
     * Throttle state for scheduleLayout: a delayed relayout is posted while this is true, and it
     * is cleared only when onGlobalLayout runs to its end.
     */
    private boolean layoutPending;
    private long lastLayoutTime;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the posted task still hops through runOnUiThread.
     */
    private final Handler handler = new Handler();

    /**
     * Result of isPositionEditable cached when the menu was last built, so the account listener
     * rebuilds the menu only when editability actually changes.
     */
    private boolean editAllowed;

    /**
     * When true the top and bottom bars are hidden, the books view is disabled, rows use the 24 dp
     * height and the selected position view is hidden.
     */
    private boolean compactMode;

    private BooksView booksView;

    public DepthOfMarketFragment() {
        // Book updates re-point the terminal books at this symbol and then refresh the button
        // states and the menu.
        this.booksListener = new EventHandler() {
            @Override
            public void onEvent(int id, int size, Object object) {
                TerminalBooks terminalBooks = TerminalAccess.current();
                BookTradeModel book = getSymbolData();
                if (terminalBooks != null) {
                    terminalBooks.booksSet(book.getSymbol());
                }
                updateButtons();
                invalidateMenu();
            }
        };
        this.visibleRowCount = 1;
        // Ticks can arrive often, so they only request a throttled relayout.
        this.tickListener = new EventHandler() {
            @Override
            public void onEvent(int id, int size, Object object) {
                scheduleLayout();
            }
        };
        this.positionsListener = new EventHandler() {
            @Override
            public void onEvent(int id, int size, Object object) {
                refreshPosition();
            }
        };
        // Account changes redraw the book, refilter the positions, refresh the visible list, and
        // rebuild the menu only when the edit item should appear or disappear.
        this.accountListener = new EventHandler() {
            @Override
            public void onEvent(int id, int size, Object object) {
                if (booksView != null) {
                    booksView.scheduleRefresh();
                }
                reloadPositions();
                refreshPositionList();

                if (editAllowed != isPositionEditable()) {
                    invalidateMenu();
                }
            }
        };
        // Each row in the position list carries its TradePosition as a tag; clicking one selects
        // the terminal's copy of that position and toggles back from the list to the book.
        this.positionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TerminalTrade terminal = TerminalAccess.current();
                Object tag = view.getTag();
                if (tag instanceof TradePosition && terminal != null) {
                    TradePosition position = (TradePosition) tag;
                    selectedPosition = terminal.tradePositionGet(position.symbol, position.id);
                }
                togglePositionList();
                invalidateMenu();
            }

        };
        this.symbolData = null;
        this.selectedPosition = null;
        this.topBar = null;
        this.bottomBar = null;
        this.layoutPending = false;
        this.lastLayoutTime = System.currentTimeMillis();
        this.editAllowed = false;
        this.compactMode = false;
    }

    /**
     * Fills the position list only while it is on screen, reusing row views so their count matches
     * positions, then tags and highlights them.
     */
    private void refreshPositionList() {
        View root = this.getView();
        if (root == null) {
            return;
        }

        View positionListView = root.findViewById(R.id.position_list);
        if (positionListView == null) {
            return;
        }
        if (positionListView.getVisibility() != View.VISIBLE) {
            return;
        }

        // With 5 rows and 3 positions, two rows are removed from the front; which rows go does not
        // matter because every row is retagged below.
        while (this.positionContainer.getChildCount() > this.positions.size()) {
            this.positionContainer.removeViewAt(0);
        }
        while (this.positionContainer.getChildCount() < this.positions.size()) {
            BookPositionView positionView = new BookPositionView(root.getContext());
            positionView.setClickable(true);
            positionView.setOnClickListener(this.positionClickListener);
            this.positionContainer.addView(positionView);
        }

        // Tags are set only after the counts match, so index i names both the row and the
        // position.
        for (int i = 0; i < this.positionContainer.getChildCount(); i++) {
            BookPositionView positionView = (BookPositionView) this.positionContainer.getChildAt(i);
            positionView.setTag(this.positions.get(i));
        }


        for (int i = 0; i < this.positionContainer.getChildCount(); i++) {
            BookPositionView positionView = (BookPositionView) this.positionContainer.getChildAt(i);

            TradePosition position = (TradePosition) positionView.getTag();
            // Positions are matched by id alone; the selected row and the row above it are
            // highlighted.
            if (this.selectedPosition != null && this.selectedPosition.id == position.id) {
                positionView.setChecked(true);
                positionView.setHighlighted(true);
                if (i > 0) {
                    BookPositionView prev = (BookPositionView) this.positionContainer.getChildAt(i - 1);
                    prev.setHighlighted(true);
                }
                // When the first row is selected there is no row above it, so the divider takes
                // the selected color instead.
                if (i == 0 && this.divider != null) {
                    this.divider.setBackgroundResource(R.color.color_list_divider_selected);
                }
            } else {
                positionView.setChecked(false);
                positionView.setHighlighted(false);
            }
        }

        // With no positions left the list is toggled away so the book shows again.
        if (this.positions.size() == 0) {
            this.togglePositionList();
        }
    }

    /**
     * Builds the model from the "symbol" argument on first call; missing arguments
     * (NullPointerException) or InvalidParameterException close the screen and leave the field
     * null, so the next call tries again.
     */
    private BookTradeModel getSymbolData() {
        if (this.symbolData == null) {
            try {
                Bundle args = this.getArguments();
                String symbol = args.getString("symbol");
                this.symbolData = new BookTradeModel(symbol, this, this.dataProvider);
            } catch (InvalidParameterException | NullPointerException error) {
                this.closeScreen();
            }
        }
        return this.symbolData;
    }

    /**
     * Sell and buy are enabled only when the terminal allows trading, the symbol allows client
     * trading, isOrderEnabled(1) holds and the entered volume is above zero; a volume of 0.0
     * disables both.
     */
    private void updateButtons() {
        TerminalTrade terminalTrade = TerminalAccess.current();
        BookTradeModel model = this.getSymbolData();
        SymbolInfo symbolInfo = model.getSymbolInfo();
        if (terminalTrade == null || symbolInfo == null || this.symbolData == null) {
            return;
        }

        boolean enabled = true;
        if (!terminalTrade.tradeAllowed() || !symbolInfo.isClientTradeEnabled()) {
            enabled = false;
        }

        if (enabled && !symbolInfo.isOrderEnabled(1)) {
            enabled = false;
        }

        if (this.sellButton != null) {
            this.sellButton.setEnabled(enabled && this.symbolData.getVolume() > 0);
        }

        if (this.buyButton != null) {
            this.buyButton.setEnabled(enabled && this.symbolData.getVolume() > 0);
        }
    }

    /**
     * Accepts whatever Double.valueOf parses, which includes "1e3", "NaN" and "Infinity" as well
     * as plain decimals; null gives false.
     */
    private static boolean isNumeric(String text) {
        if (text == null) {
            return false;
        }
        try {
            Double.valueOf(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Editing needs a terminal, a selected position, network status 4, trading allowed and the
     * position still existing in the terminal, checked in that order.
     */
    private boolean isPositionEditable() {
        TerminalAccess terminal = TerminalAccess.current();

        if (terminal == null) {
            return false;
        }

        if (this.selectedPosition == null) {
            return false;
        }

        if (terminal.networkConnectionStatus() != 4) {
            return false;
        }

        if (!terminal.tradeAllowed()) {
            return false;
        }

        return terminal.tradePositionExists(this.selectedPosition);
    }


    /**
     * Logs the buy before any check, then either sends the order through the model or opens the
     * order screen. With tradeExecMode 1, instantValue 500 and volume 1000, it opens the order
     * screen; with instantValue 0, any volume is sent directly.
     */
    private void openBuyOrder() {
        SymbolInfo info = this.symbolData.getSymbolInfo();
        TerminalSelected terminalSelected = TerminalAccess.current();
        if (info == null || terminalSelected == null) {
            return;
        }

        Analytics.logEvent("buy", this.getScreenName());
        long volume = Volumes.toLong(this.symbolData.getVolume());
        // mode 0, and mode 1 above the instant volume, go through the order screen
        switch (info.tradeExecMode) {
            case 0:
                break;
            case 1:
                if (volume > info.instantValue && info.instantValue > 0) {
                    break;
                }
                this.symbolData.placeOrder(true);
                return;
            default:
                this.symbolData.placeOrder(true);
                return;
        }


        // The order screen is opened only for a symbol the terminal reports as tradable in its
        // selection.
        if (!terminalSelected.selectedIsTradable(info.symbol)) {
            return;
        }

        Bundle args = new OrderRequest.Builder()
                .symbolVolume(info.symbol, volume)
                .destination(Destination.BOOKS).build();
        this.openScreen(Destination.ORDERS, args);
    }

    /**
     * Uses the same execution-mode routing as openBuyOrder; the direct path closes by the selected
     * position's id and does nothing without a selection.
     */
    private void closeSelectedPosition() {
        SymbolInfo info = this.symbolData.getSymbolInfo();
        TerminalAccess terminal = TerminalAccess.current();
        if (info == null || terminal == null) {
            return;
        }

        Analytics.logEvent("close", this.getScreenName());
        long volume = Volumes.toLong(this.symbolData.getVolume());
        // mode 0, and mode 1 above the instant volume, go through the order screen
        switch (info.tradeExecMode) {
            case 0:
                break;
            case 1:
                if (volume > info.instantValue && info.instantValue > 0) {
                    break;
                }
                if (this.selectedPosition != null) {
                    this.symbolData.closePosition(this.selectedPosition.id);
                }
                return;
            default:
                if (this.selectedPosition != null) {
                    this.symbolData.closePosition(this.selectedPosition.id);
                }
                return;
        }

        // The order screen path needs a selection, symbol info, network status 4 and trading
        // allowed before it builds a request.
        if (this.selectedPosition == null) {
            return;
        }

        SymbolInfo symbolInfo = terminal.symbolsInfo(info.symbol);
        if (symbolInfo == null) {
            return;
        }

        int status = terminal.networkConnectionStatus();
        if (status != 4) {
            return;
        }

        if (!terminal.tradeAllowed()) {
            return;
        }

        // The action is built from the position, but its volume is replaced with the entered
        // volume, so the order screen closes that amount rather than the whole position.
        TradeAction action = TradeAction.fromPosition(this.selectedPosition, symbolInfo);
        action.volume = volume;

        Bundle args = new OrderRequest.Builder()
                .action(action)
                .destination(Destination.BOOKS).build();
        this.openScreen(Destination.ORDERS, args);
    }

    /**
     * Mirror of openBuyOrder with placeOrder(false); same logging, routing and tradable check.
     */
    private void openSellOrder() {
        SymbolInfo info = this.symbolData.getSymbolInfo();
        TerminalSelected terminalSelected = TerminalAccess.current();
        if (info == null || terminalSelected == null) {
            return;
        }

        Analytics.logEvent("sell", this.getScreenName());
        long volume = Volumes.toLong(this.symbolData.getVolume());
        // mode 0, and mode 1 above the instant volume, go through the order screen
        switch (info.tradeExecMode) {
            case 0:
                break;
            case 1:
                if (volume > info.instantValue && info.instantValue > 0) {
                    break;
                }
                this.symbolData.placeOrder(false);
                return;
            default:
                this.symbolData.placeOrder(false);
                return;
        }

        if (!terminalSelected.selectedIsTradable(info.symbol)) {
            return;
        }

        Bundle args = new OrderRequest.Builder()
                .symbolVolume(info.symbol, volume)
                .destination(Destination.BOOKS).build();
        this.openScreen(Destination.ORDERS, args);
    }

    private float getRowHeight() {
        return this.compactMode ? this.compactRowHeight : this.normalRowHeight;
    }

    /**
     * Refilters the terminal's positions down to this symbol, clears or fills in the selection,
     * and sets the selected position view and divider visibility.
     */
    private void reloadPositions() {
        if (this.positions == null) {
            return;
        }

        // If the terminal query fails, the cached positions, the selection and the views are left
        // as they were.
        TerminalTrade terminal = TerminalAccess.current();

        List<TradePosition> positions = new ArrayList<>();
        if (terminal == null || !terminal.tradePositionsGet(positions)) {
            return;
        }

        this.positions.clear();
        for (TradePosition position : positions) {
            // Null entries from the terminal are skipped.
            if (position == null) {
                continue;
            }

            if (position.symbol != null && position.symbol.equals(this.symbolData.getSymbol())) {
                this.positions.add(position);
            }
        }

        // With no matching positions the selection is dropped and the selected position view and
        // divider are hidden.
        if (this.positions.size() == 0) {
            this.selectedPosition = null;
            this.selectedPositionView.setVisibility(View.GONE);
            if (this.divider != null) {
                this.divider.setVisibility(View.GONE);
            }
            return;
        }

        // An existing selection is kept as is; only a null selection is replaced, by the first
        // matching position.
        if (this.selectedPosition == null) {
            this.selectedPosition = this.positions.get(0);
            this.selectedPosition = terminal.tradePositionGet(this.selectedPosition.symbol, this.selectedPosition.id);
            this.refreshPosition();
        }

        // The selected position view shows only when the account allows hedging and the screen is
        // not compact; the divider follows its visibility.
        boolean shouldBeVisible = terminal.tradeAllowedHedge() && !this.compactMode;

        this.selectedPositionView.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
        this.selectedPositionView.setTag(this.selectedPosition);
        if (this.divider != null) {
            this.divider.setVisibility(this.selectedPositionView.getVisibility());
        }
    }

    /**
     * Drops the action once the fragment is detached from its activity, so posted work never
     * touches a missing activity.
     */
    private void runOnUiThread(Runnable action) {
        Activity activity = this.getActivity();
        if (activity != null && action != null) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * onStart calls this with the current value to reapply it to a recreated view; requestLayout
     * leads to a new global layout pass, which resizes rows for the new row height.
     */
    private void setCompactMode(boolean compact) {
        this.compactMode = compact;
        if (this.topBar != null) {
            this.topBar.setVisibility(compact ? View.GONE : View.VISIBLE);
        }

        if (this.bottomBar != null) {
            this.bottomBar.setVisibility(this.compactMode ? View.GONE : View.VISIBLE);
        }

        this.booksView.setEnabled(!this.compactMode);

        View root = this.getView();
        if (root != null) {
            root.requestLayout();
        }
        this.invalidateMenu();
    }

    /**
     * Null or unparsable text gives 0.0.
     */
    private static double parseDoubleSafe(String text) {
        if (text == null) {
            return 0.0;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException er) {
            return 0.0;
        }
    }

    /**
     * Parses as a double and rounds half up: "1.5" gives 2, "-1.5" gives -1, "abc" gives 0, and
     * "Infinity" gives Long.MAX_VALUE.
     */
    private static long parseLongSafe(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Math.round(Double.parseDouble(text));
        } catch (NumberFormatException er) {
            return 0;
        }
    }

    /**
     * Switches between the book and the position list; the divider color is reset and every row is
     * removed first, so the list is always rebuilt from scratch.
     */
    private void togglePositionList() {
        View root = this.getView();
        if (root == null || this.positions == null) {
            return;
        }

        View bookView = root.findViewById(R.id.book);
        View positionListView = root.findViewById(R.id.position_list);
        if (bookView == null || this.positionContainer == null) {
            return;
        }

        if (this.divider != null) {
            this.divider.setBackgroundResource(R.color.color_list_divider);
        }

        this.positionContainer.removeAllViews();

        // The book is shown when the list was showing or when there are no positions; otherwise
        // the list replaces the book.
        if (bookView.getVisibility() != View.VISIBLE || this.positions.size() <= 0) {
            positionListView.setVisibility(View.GONE);
            bookView.setVisibility(View.VISIBLE);
            if (this.selectedPositionView != null) {
                this.selectedPositionView.setTag(this.selectedPosition);
                refreshPosition();
                this.selectedPositionView.invalidate();
            }
        } else {
            positionListView.setVisibility(View.VISIBLE);
            bookView.setVisibility(View.GONE);
            // This runs after the list is made visible, because refreshPositionList does nothing
            // while the list is hidden.
            this.refreshPositionList();
        }
    }

    // relayouts run at most once per 100 ms; a later request is posted once
    private void scheduleLayout() {
        // With lastLayoutTime 1000 and now 1040, one relayout is posted 60 ms later and further
        // ticks are ignored until it runs; at 1100 or later it runs at once.
        long current = System.currentTimeMillis();
        if (this.lastLayoutTime + 100 > current) {
            if (!this.layoutPending) {
                this.layoutPending = true;
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onGlobalLayout();
                            }
                        });
                    }
                }, this.lastLayoutTime + 100 - current);
            }
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onGlobalLayout();
                }
            });
        }
    }

    /**
     * Syncs the selected position with the terminal, updates the close button, title and status
     * text, and refreshes the row views.
     */
    private void refreshPosition() {
        TerminalTrade terminal = TerminalAccess.current();

        if (terminal != null && this.selectedPosition != null) {
            terminal.tradePositionUpdate(this.selectedPosition);
        }

        boolean alivePosition = this.selectedPosition != null && terminal != null && terminal.tradeAllowed() && terminal.tradePositionExists(this.selectedPosition);

        // The menu and close button change only when the position's alive state flips, which
        // avoids rebuilding the menu on every update.
        if (this.closeButton.isEnabled() != alivePosition) {
            invalidateMenu();
            this.closeButton.setEnabled(alivePosition);
            if (this.selectedPositionView != null) {
                this.selectedPositionView.setAlive(terminal != null && terminal.tradePositionExists(this.selectedPosition));
            }
        }

        // Without a selection the status text is cleared and the title reset, but only if a status
        // text was showing.
        if (this.selectedPosition == null) {

            if (this.getStatusText() != null) {
                this.setStatusText(null);
                if (this.symbolData != null) {
                    this.setSymbolTitle(this.symbolData.getSymbol());
                }
            }
            return;
        }


        if (this.symbolData != null) {
            this.setSymbolTitle(this.symbolData.getSymbol());
        }

        // With hedging the position is drawn in its own views, so those are refreshed and no
        // status text is written.
        if (this.selectedPositionView != null && terminal != null && terminal.tradeAllowedHedge()) {
            this.selectedPositionView.invalidate();
            if (this.positionContainer != null) {
                for (int i = 0; i < this.positionContainer.getChildCount(); i++) {
                    View view = this.positionContainer.getChildAt(i);
                    Object tag = view.getTag();
                    if (tag instanceof TradePosition) {
                        terminal.tradePositionUpdate((TradePosition) tag);
                    }

                    view.setTag(tag);
                    view.invalidate();
                }
            }
            return;
        }

        if (Environment.isTesting()) {
            return;
        }

        // The status reads "buy " or "sell ", the volume, ", ", then the profit, prefixed with '+'
        // only when above zero; a zero profit gets no sign.
        StringBuilder buffer = new StringBuilder();
        if (this.selectedPosition.isBuy()) {
            buffer.append("buy ");
        } else {
            buffer.append("sell ");
        }

        boolean showLetters = true;
        TradeFormat.appendVolume(buffer, this.selectedPosition.volume, showLetters);
        buffer.append(", ");
        if (this.selectedPosition.profit > 0) {
            buffer.append('+');
        }
        TradeFormat.appendMoney(buffer, this.selectedPosition.profit, this.selectedPosition.digitsCurrency);

        // The status is set only when the text changes, and the menu is rebuilt when a status
        // first appears after none.
        if (!buffer.toString().equals(this.getStatusText())) {
            if (this.getStatusText() == null) {
                invalidateMenu();
            }
            this.setStatusText(buffer.toString());
        }
    }

    /**
     * Writes the model's take profit, stop loss and volume into the three fields; setText runs
     * only when the text differs, so no text-change callbacks fire for unchanged values.
     */
    final void updateFields() {
        if (this.symbolData == null) {
            return;
        }

        View root = this.getView();
        if (root == null) {
            return;
        }

        TextView tp = root.findViewById(R.id.tp);
        TextView sl = root.findViewById(R.id.sl);
        TextView vol = root.findViewById(R.id.vol);

        long stopLoss = this.symbolData.getStopLoss();
        long takeProfit = this.symbolData.getTakeProfit();

        SymbolInfo info = this.getSymbolData().getSymbolInfo();

        if (info == null) {
            return;
        }

        if (tp != null) {
            // A zero level shows as an empty field; priceFormat applied to a long prints just its
            // digits, so 1234 shows as "1234".
            String text = takeProfit == 0 ? "" : this.priceFormat.format(takeProfit);
            if (!text.contentEquals(tp.getText())) {
                tp.setText(text);
            }
        }

        if (sl != null) {
            String text = stopLoss == 0 ? "" : this.priceFormat.format(stopLoss);
            if (!text.contentEquals(sl.getText())) {
                sl.setText(text);
            }
        }

        if (vol != null) {
            StringBuilder buffer = new StringBuilder();

            boolean showLetters = true;
            TradeFormat.appendLots(buffer, this.symbolData.getVolume(), showLetters);
            String text = buffer.toString();
            if (!text.contentEquals(vol.getText())) {
                vol.setText(text);
            }
        }
    }

    /**
     * Reads the three fields back into the model; the volume keeps its fraction, so "0.5" sets
     * 0.5, and any unparsable field makes updateFields rewrite all three fields from the model.
     */
    final void applyInputValues() {
        if (this.symbolData == null) {
            return;
        }

        View root = this.getView();
        if (root == null) {
            return;
        }

        TextView tp = root.findViewById(R.id.tp);
        TextView sl = root.findViewById(R.id.sl);
        TextView vol = root.findViewById(R.id.vol);

        if (tp == null || sl == null || vol == null) {
            return;
        }

        String tpText = tp.getText().toString();
        String slText = sl.getText().toString();
        String volText = vol.getText().toString();


        // Empty text counts as valid and sets the level to zero. Anything numeric is rounded to
        // whole points, so "1.5" gives 2. Any other text restores the field from the model.
        if (tpText == null || tpText.length() == 0 || DepthOfMarketFragment.isNumeric(tpText)) {
            this.symbolData.setTakeProfit(DepthOfMarketFragment.parseLongSafe(tpText));
        } else {
            this.updateFields();
        }

        if (slText == null || slText.length() == 0 || DepthOfMarketFragment.isNumeric(slText)) {
            this.symbolData.setStopLoss(DepthOfMarketFragment.parseLongSafe(slText));
        } else {
            this.updateFields();
        }

        if (volText == null || volText.length() == 0 || DepthOfMarketFragment.isNumeric(volText)) {
            this.symbolData.setVolume(DepthOfMarketFragment.parseDoubleSafe(volText));
            // The book is redrawn and the buttons rechecked because both depend on the entered
            // volume.
            this.booksView.invalidate();
            if (this.sellButton != null && this.buyButton != null) {
                this.updateButtons();
            }
        } else {
            this.updateFields();
        }

    }

    /**
     * Opens the order screen to modify the selected position on the given symbol, after the same
     * terminal, network status 4 and trading checks as closing.
     */
    public void modifyPosition(String symbol) {
        if (symbol == null) {
            return;
        }

        TerminalAccess terminal = TerminalAccess.current();

        if (terminal == null || this.selectedPosition == null) {
            return;
        }

        SymbolInfo info = terminal.symbolsInfo(symbol);

        if (info == null) {
            return;
        }

        int status = terminal.networkConnectionStatus();
        if (status != 4) {
            return;
        }

        if (!terminal.tradeAllowed()) {
            return;
        }

        TradeAction action = TradeAction.fromPosition(this.selectedPosition, info);
        // Action code 6 and the passed symbol replace the values copied from the position.
        action.action = 6;
        action.symbol = symbol;

        Bundle args = new OrderRequest.Builder()
                .modifyAction(action)
                .destination(Destination.BOOKS).build();

        this.openScreen(Destination.ORDERS, args);
    }

    /**
     * Opens the symbol info screen with the id under "symbol_id"; nothing happens while detached.
     */
    public void showSymbolInfo(long id) {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putLong("symbol_id", id);

        this.openScreen(Destination.SYMBOL_INFO, arguments);
    }

    /**
     * The view mode item is always added, with an icon chosen by compact mode; the edit item is
     * added only when isPositionEditable holds, and that result is cached in editAllowed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.add(Menu.NONE, R.id.books_view, Menu.NONE, R.string.books_view_mode);
        int icon = this.compactMode ? R.drawable.ic_book_normal : R.drawable.ic_book_large;
        item.setIcon(this.resolveIcon(icon));
        this.editAllowed = this.isPositionEditable();

        if (this.editAllowed) {
            item = menu.add(Menu.NONE, R.id.books_edit, Menu.NONE, R.string.menu_edit);
            item.setIcon(this.resolveIcon(R.drawable.ic_edit));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        item = menu.add(Menu.NONE, R.id.books_info, Menu.NONE, R.string.info);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        BookTradeModel data = this.getSymbolData();

        if (data == null) {
            return;
        }

        SymbolInfo info = data.getSymbolInfo();

        // The mode switch item appears only for forex symbols, with a title picked by the books
        // view's current alt mode.
        if (info != null && info.isForex() && this.booksView != null) {
            int title = this.booksView.isAltMode() ? R.string.books_lot_mode : R.string.books_digits_mode;
            item = menu.add(Menu.NONE, R.id.books_switch_mode, Menu.NONE, title);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * Both formats use '.' as the decimal separator whatever the locale; "#.##" prints at most two
     * fraction digits, while "0.00" always prints two.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        dfs.setDecimalSeparator('.');
        this.priceFormat = new DecimalFormat("#.##", dfs);
        this.volumeFormat = new DecimalFormat("0.00", dfs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_books, container, false);
    }

    /**
     * Failed sends are ignored; the listed command codes count as success, and any other code is
     * turned into an error string resource via TradeResult.getError, shown as a long toast, and
     * reported as a failure.
     */
    @Override
    public void onTradeResult(TradeSender sender, boolean success, int command, TradeResult result) {
        if (!success) {
            return;
        }
        switch (command) {
            case 10001:
            case 10002:
            case 10003:
            case 10008:
            case 10009:
            case 10010:
                TradeNotifier.notifyResult(TradeNotifier.SUCCESS, getActivity());
                return;
            default:
                Activity activity = this.getActivity();
                if (activity == null) {
                    return;
                }

                Resources res = activity.getResources();
                if (res == null) {
                    return;
                }

                int error = TradeResult.getError(command);

                String text = res.getString(error);

                if (this.getActivity() != null && text != null) {
                    Toast.makeText(this.getActivity(), text, Toast.LENGTH_LONG).show();
                }
                TradeNotifier.notifyResult(TradeNotifier.FAILURE, getActivity());
        }

    }

    /**
     * Returns false, leaving the item unhandled, while there is no model or terminal.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TerminalAccess terminal = TerminalAccess.current();
        if (this.symbolData == null || terminal == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.books_info:
                SelectedRecord record = this.symbolData.getSelectedRecord();
                if (record != null) {
                    this.showSymbolInfo(record.id);
                }
                return true;
            case R.id.books_edit:
                this.modifyPosition(this.symbolData.getSymbol());
                return true;
            case R.id.books_view:
                // Positions are reloaded after the switch because the selected position view's
                // visibility depends on compact mode.
                this.setCompactMode(!this.compactMode);
                this.reloadPositions();
                return true;
            case R.id.books_switch_mode:
                this.booksView.toggleAltMode();
                // The alt mode is saved under "Trade.BookMode" so onViewCreated can restore it.
                Settings.setBoolean("Trade.BookMode", this.booksView.isAltMode());
                this.invalidateMenu();
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Steps the volume by the symbol's volume step and take profit or stop loss by 1, or runs the
     * trade buttons; updateFields then shows the new values.
     */
    @Override
    public void onClick(View view) {
        SymbolInfo info = this.getSymbolData().getSymbolInfo();
        if (info == null) {
            return;
        }

        double step = Volumes.toDouble(info.volumeStep);
        if (this.symbolData == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.vol_dec:
            case R.id.vol_dec_img:
                // Rounding to 8 places removes floating drift, so 0.1 plus 0.2 stores 0.3, not
                // 0.30000000000000004.
                this.symbolData.setVolume(Rounding.round(this.symbolData.getVolume() - step, 8));
                break;
            case R.id.vol_inc:
            case R.id.vol_inc_img:
                this.symbolData.setVolume(Rounding.round(this.symbolData.getVolume() + step, 8));
                break;
            case R.id.tp_inc:
                this.symbolData.setTakeProfit(this.symbolData.getTakeProfit() + 1);
                break;
            case R.id.tp_dec:
                this.symbolData.setTakeProfit(this.symbolData.getTakeProfit() - 1);
                break;
            case R.id.sl_inc:
                this.symbolData.setStopLoss(this.symbolData.getStopLoss() + 1);
                break;
            case R.id.sl_dec:
                this.symbolData.setStopLoss(this.symbolData.getStopLoss() - 1);
                break;
            case R.id.close:
                this.closeSelectedPosition();
                break;
            case R.id.buy:
                this.openBuyOrder();
                break;
            case R.id.sell:
                this.openSellOrder();
                break;
            case R.id.selected_position:
                this.togglePositionList();
                break;
            default:
                break;
        }

        this.updateFields();
    }

    /**
     * A configuration change relayouts at once, without the throttle.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        this.onGlobalLayout();
    }

    /**
     * Sizes the rows to the books view's height and fetches book data for that many rows, then
     * records the layout time for scheduleLayout.
     */
    @Override
    public void onGlobalLayout() {
        if (this.getActivity() == null) {
            return;
        }

        Resources resources = this.getResources();
        View root = this.getView();
        if (resources == null || this.booksView == null || root == null) {
            return;
        }

        DisplayMetrics dm = resources.getDisplayMetrics();
        if (dm == null) {
            return;
        }

        int height = this.booksView.getHeight();
        // Pixels become dp by dividing by densityDpi / 160; a 720 px view at 320 dpi is 360 dp.
        float heightDp = height / (dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);

        // At 360 dp with 36 dp rows this gives 10 rows, so 5 rows a side and a row height of 720 /
        // 10 = 72 px; compact 24 dp rows give 15, then 7 a side and 720 / 14 = 51 px.
        int rows = (int) (heightDp / this.getRowHeight());

        if (rows > 0 && height > 0) {
            // A single row gives a count of 0, so the row height is left alone.
            this.visibleRowCount = rows / 2;
            if (this.visibleRowCount > 0) {
                this.booksView.setRowHeight(height / (this.visibleRowCount * 2));
            }
        }

        TerminalBooks terminalBooks = TerminalAccess.current();
        BookTradeModel symbolData = this.getSymbolData();
        if (symbolData == null) {
            return;
        }

        SelectedRecord record = symbolData.getSelectedRecord();

        if (terminalBooks != null && record != null) {
            this.booksView.setDrawableData(terminalBooks.booksGetDrawableData(record.id, this.visibleRowCount));
        }

        // These are reset only on a full run; after an early return the pending flag stays set,
        // and the next tick once 100 ms have passed relayouts directly.
        this.lastLayoutTime = System.currentTimeMillis();
        this.layoutPending = false;
    }

    /**
     * Subscribes the four listeners, points the terminal books at the symbol and closes the screen
     * when there is no terminal, model or enabled book for it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.initData();

        Publisher.subscribe((short) 1, this.booksListener);
        Publisher.subscribe((short) 21, this.tickListener);
        Publisher.subscribe((short) 19, this.positionsListener);
        Publisher.subscribe((short) 29, this.accountListener);

        BookTradeModel symbolData = this.getSymbolData();
        TerminalBooks terminalBooks = TerminalAccess.current();
        if (terminalBooks == null || symbolData == null) {
            this.closeScreen();
            return;
        }

        terminalBooks.booksSet(symbolData.getSymbol());
        SelectedRecord record = symbolData.getSelectedRecord();

        // A symbol that is not selected or has no depth of market closes the screen.
        if (record == null || !record.isBookEnabled()) {
            this.closeScreen();
            return;
        }

        this.setSymbolTitle(symbolData.getSymbol());
        // Reapplies the current mode to the view, then reloads positions, which also picks a first
        // selection.
        this.setCompactMode(this.compactMode);
        this.reloadPositions();
        this.updateButtons();
    }

    /**
     * Unsubscribes exactly the listeners onStart subscribed and clears the terminal books set in
     * onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe((short) 1, this.booksListener);
        Publisher.unsubscribe((short) 21, this.tickListener);
        Publisher.unsubscribe((short) 19, this.positionsListener);
        Publisher.unsubscribe((short) 29, this.accountListener);
        TerminalBooks terminalBooks = TerminalAccess.current();
        if (terminalBooks != null) {
            terminalBooks.booksClear();
        }
    }

    /**
     * Wires the views to the model: buttons, steppers, inputs and the saved book mode, then fills
     * the fields and clears the selection.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BookTradeModel data = this.getSymbolData();

        if (data == null) {
            this.closeScreen();
            return;
        }

        this.topBar = view.findViewById(R.id.top_bar);
        this.bottomBar = view.findViewById(R.id.bottom_bar);

        // Creating the list here lets reloadPositions and togglePositionList run from now on.
        this.positions = new ArrayList<>();
        this.booksView = view.findViewById(R.id.booksListBackground);
        this.booksView.setBooks(data);
        this.booksView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The saved mode is applied by toggling, since the view only offers a toggle.
        if (Settings.getBoolean("Trade.BookMode", false) != this.booksView.isAltMode()) {
            this.booksView.toggleAltMode();
        }

        this.sellButton = view.findViewById(R.id.sell);
        if (this.sellButton != null) {
            this.sellButton.setOnClickListener(this);
        }
        this.buyButton = view.findViewById(R.id.buy);
        if (this.buyButton != null) {
            this.buyButton.setOnClickListener(this);
        }
        this.closeButton = view.findViewById(R.id.close);
        if (this.closeButton != null) {
            this.closeButton.setOnClickListener(this);
        }

        this.positionContainer = view.findViewById(R.id.position_select);

        View incrementSL = view.findViewById(R.id.sl_inc);
        if (incrementSL != null) {
            incrementSL.setOnClickListener(this);
        }

        View decrementSL = view.findViewById(R.id.sl_dec);
        if (decrementSL != null) {
            decrementSL.setOnClickListener(this);
        }

        View incrementTP = view.findViewById(R.id.tp_inc);
        if (incrementTP != null) {
            incrementTP.setOnClickListener(this);
        }

        View decrementTP = view.findViewById(R.id.tp_dec);
        if (decrementTP != null) {
            decrementTP.setOnClickListener(this);
        }

        TextView decVol = view.findViewById(R.id.vol_dec);
        View decImg = view.findViewById(R.id.vol_dec_img);
        TextView incVol = view.findViewById(R.id.vol_inc);
        View incImg = view.findViewById(R.id.vol_inc_img);
        SymbolInfo info = this.getSymbolData().getSymbolInfo();

        if (info != null) {
            // Steps with at most two volume digits show as text buttons; longer ones use the image
            // buttons instead.
            int volumeDigits = info.getVolumeDigits();

            if (incVol != null) {
                incVol.setText("+" + TradeFormat.formatVolumeText(info.volumeStep, false));
                incVol.setVisibility(volumeDigits <= 2 ? View.VISIBLE : View.GONE);
                incVol.setOnClickListener(this);
            }

            if (incImg != null) {
                incImg.setVisibility(volumeDigits <= 2 ? View.GONE : View.VISIBLE);
                incImg.setOnClickListener(this);
            }

            if (decVol != null) {
                decVol.setText("-" + TradeFormat.formatVolumeText(info.volumeStep, false));
                decVol.setVisibility(volumeDigits <= 2 ? View.VISIBLE : View.GONE);
                decVol.setOnClickListener(this);
            }

            if (decImg != null) {
                decImg.setVisibility(volumeDigits <= 2 ? View.GONE : View.VISIBLE);
                decImg.setOnClickListener(this);
            }
        }

        this.updateFields();

        /* watch the take profit, stop loss and volume inputs */
        PriceTextWatcher watcher = new PriceTextWatcher(this);
        TextView tpText = view.findViewById(R.id.tp);
        if (tpText != null) {
            tpText.addTextChangedListener(watcher);
        }

        TextView slText = view.findViewById(R.id.sl);
        if (slText != null) {
            slText.addTextChangedListener(watcher);
        }

        TextView volText = view.findViewById(R.id.vol);
        if (volText != null) {
            if (this.symbolData != null) {
                long defaultValue = 100000000;
                long volume = Settings.getLong("Trade.Volume", defaultValue);
                if (info != null) {
                    long step = info.volumeStep;
                    if (step > 0) {
                        // Rounds the saved volume to the nearest step in integer units: 100000000
                        // with step 30000000 gives (100000000 + 15000000) / 30000000 = 3, so
                        // 90000000, stored in the model as 0.9.
                        volume = (volume + step / 2) / step * step;
                    }
                }

                this.symbolData.setVolume(Rounding.round(volume / 1E08, 8));
                String volumeText = TradeFormat.formatVolumeText(volume, true);
                // The text is set before the watcher is added, so this initial value does not
                // trigger it.
                volText.setText(volumeText);
            }

            volText.addTextChangedListener(watcher);
        }

        if (volText != null) {
            volText.setOnEditorActionListener(new VolumeEditorActionListener(this));
        }

        this.updateButtons();
        // These run before the selected position view and divider are looked up; the selection is
        // then cleared, so onStart's reloadPositions picks the first position.
        this.refreshPosition();

        this.selectedPositionView = view.findViewById(R.id.selected_position);
        if (this.selectedPositionView != null) {
            this.selectedPositionView.setChecked(false);
            this.selectedPositionView.setHighlighted(false);
            this.selectedPositionView.setOnClickListener(this);
        }
        this.divider = view.findViewById(R.id.divider);

        this.selectedPosition = null;
        Tips.Section.DEPTH_OF_MARKET.markShown();
    }

    /**
     * Used as the screen name on the buy, sell and close analytics events.
     */
    @Override
    public String getScreenName() {
        return "depth_of_market";
    }

}
