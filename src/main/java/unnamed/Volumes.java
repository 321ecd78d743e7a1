package unnamed;

/** Volumes are held as longs scaled by 1E08: 1.0 lot is 100000000. */
public final class Volumes {
    private static final double SCALE = 1E08;

    private Volumes() {
    }

    public static double toDouble(long volume) {
        return volume / SCALE;
    }

    public static double value(long volume) {
        return toDouble(volume);
    }

    public static long toLong(double volume) {
        // Rounds to the nearest scaled unit: 0.015 lots gives 1500000.
        return Math.round(volume * SCALE);
    }

    /** The volume times a factor, such as a contract size that turns lots into units. */
    public static double scaled(long volume, double factor) {
        // Example: 150000000 with factor 100000 gives 150000.0.
        return Rounding.round(toDouble(volume) * factor, 8);
    }
}
