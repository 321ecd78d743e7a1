package net.torrara.trade.types;

import net.torrara.trade.R;

/** The server's answer to a request: its result code. */
public class TradeResult {
    public int retcode;

    /** The text that tells the user why a request with this code was refused. */
    public static int getError(int code) {
        // Any code not listed here, whatever it means, gets the general error text, so call this
        // only for refused requests.
        switch (code) {
            case 10013:
                return R.string.error_invalid_request;
            case 10014:
                return R.string.error_invalid_volume;
            case 10021:
                return R.string.error_no_liquidity;
            default:
                return R.string.error_general;
        }
    }
}
