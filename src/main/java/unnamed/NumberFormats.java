package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** The one number formatter: a dot for decimals, no grouping, whatever the locale. */
public final class NumberFormats {
    /** Drops the trailing zeros of the fraction, and the point when nothing is left after it. */
    public static final int TRIM_ZEROS = 1;
    /** With TRIM_ZEROS: keeps at least two decimals. */
    public static final int KEEP_CENTS = 2;

    private NumberFormats() {
    }

    public static String format(double value, int digits, int flags) {
        // valueOf starts from the shortest decimal form, so 1.005 with 2 digits gives "1.01". NaN
        // or an infinite value throws NumberFormatException.
        BigDecimal number = BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP);
        if ((flags & TRIM_ZEROS) != 0) {
            // With both flags, 1.5 gives "1.50" and 2.0 with TRIM_ZEROS alone gives "2". Digits
            // under 2 keep at most that many places.
            int keep = (flags & KEEP_CENTS) != 0 ? Math.min(2, digits) : 0;
            // 100 strips to 1E+2, whose scale of -2 the next step raises back to 0.
            number = number.stripTrailingZeros();
            if (number.scale() < keep) {
                number = number.setScale(keep);
            }
        }
        // Plain form, never an exponent.
        return number.toPlainString();
    }

    /** The value with as many decimals as it needs, up to 8. */
    public static void append(StringBuilder builder, double value) {
        builder.append(format(value, 8, TRIM_ZEROS));
    }

    /** The value rounded to a whole number; with letters, thousands as K and millions as M. */
    public static void appendRounded(StringBuilder builder, double value, boolean letters) {
        double size = Math.abs(value);
        if (letters && size >= 1E06) {
            // 1234567 gives "1.23M" and 1500 gives "1.5K".
            builder.append(format(value / 1E06, 2, TRIM_ZEROS)).append('M');
        } else if (letters && size >= 1E03) {
            builder.append(format(value / 1E03, 2, TRIM_ZEROS)).append('K');
        } else {
            // Half up, so 2.5 gives "3".
            builder.append(format(value, 0, 0));
        }
    }
}
