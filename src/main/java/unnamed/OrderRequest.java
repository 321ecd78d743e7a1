/*
 * Key names and a builder for the Bundle of arguments to an ORDERS screen request. Each builder
 * call writes its keys into one Bundle, and build returns that same Bundle.
 */
package unnamed;

import android.os.Bundle;

import net.torrara.trade.types.TradeAction;

/** The arguments of a request for the ORDERS screen. */
public final class OrderRequest {
    public static final String SYMBOL = "symbol";
    public static final String VOLUME = "volume";
    public static final String ACTION = "action";
    public static final String MODIFY_ACTION = "modify_action";
    public static final String DESTINATION = "destination";

    private OrderRequest() {
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder symbolVolume(String symbol, long volume) {
            this.args.putString(SYMBOL, symbol);
            this.args.putLong(VOLUME, volume);
            return this;
        }

        public Builder action(TradeAction action) {
            // putSerializable works because TradeAction implements Serializable. ACTION and
            // MODIFY_ACTION are separate keys, so one bundle can carry both.
            this.args.putSerializable(ACTION, action);
            return this;
        }

        public Builder modifyAction(TradeAction action) {
            this.args.putSerializable(MODIFY_ACTION, action);
            return this;
        }

        /** The screen to return to once the order is done. */
        public Builder destination(Destination destination) {
            // Stored as the enum's name, the same form openScreen uses for EXTRA_SCREEN.
            this.args.putString(DESTINATION, destination.name());
            return this;
        }

        public Bundle build() {
            return this.args;
        }
    }
}
