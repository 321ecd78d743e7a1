package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Rounding {
    private Rounding() {
    }

    /** Rounds half up to the given decimal places, from the value's shortest decimal form. */
    public static double round(double value, int places) {
        // 0.125 to 2 places gives 0.13, because valueOf reads "0.125". NaN throws.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
