package unnamed;

import net.torrara.trade.types.SelectedRecord;
import net.torrara.trade.types.SymbolInfo;

/** What a trade model reads of its symbol; null answers mean the symbol is not known. */
public interface TradeDataProvider {
    SymbolInfo symbolsInfo(String symbol);

    /**
     * Null when the symbol is not among the chosen ones.
     */
    SelectedRecord selectedGet(String symbol);
}
