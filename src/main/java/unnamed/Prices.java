package unnamed;

public final class Prices {
    private Prices() {
    }

    /** The price rounded to the symbol's digits, so that equal prices compare equal. */
    public static double normalize(double price, int digits) {
        // 1.123456 with 5 digits gives 1.12346.
        return Rounding.round(price, digits);
    }
}
