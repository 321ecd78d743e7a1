package unnamed;

import android.content.Context;

import net.torrara.trade.types.SymbolInfo;

/** What the book view needs of the screen's trade model. */
public interface Books {
    /** The entered volume in lots. */
    double positionSize();

    /**
     * Price decimal places of the symbol; BookTradeModel gives 0 once the symbol is unknown.
     */
    int digits();

    /**
     * BookTradeModel returns null here once the symbol is no longer known.
     */
    SymbolInfo symbolInfo();

    String symbol();

    /** Asks the user to confirm a pending order of this type at this price, then sends it. */
    void openOrderDialog(Context context, int type, double price, double stopLimit);
}
