package unnamed;

import net.torrara.trade.logosout.TerminalAccess;
import net.torrara.trade.logosout.TerminalTrade;
import net.torrara.trade.types.TradeAction;
import net.torrara.trade.types.TradeResult;

/** Sends requests through the current terminal and reports each answer to its listener. */
public class TradeSender {
    public interface ResultListener {
        /** success is false when nothing could be sent; code is the server's result code. */
        void onTradeResult(TradeSender sender, boolean success, int code, TradeResult result);
    }

    private final ResultListener listener;

    public TradeSender(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * The answer is reported on the calling thread before send returns.
     */
    public void send(TradeAction action) {
        TerminalTrade terminal = TerminalAccess.current();
        TradeResult result = new TradeResult();
        // No current terminal counts as not sent, but the listener is still called with the
        // untouched result.
        boolean sent = terminal != null && terminal.tradeSend(action, result);
        // A null listener is allowed: the request still goes out and its answer is dropped.
        if (this.listener != null) {
            this.listener.onTradeResult(this, sent, result.retcode, result);
        }
    }
}
