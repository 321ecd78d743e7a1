package unnamed;

/** Texts of volumes and money. Volume texts read back as numbers, unless letters shorten them. */
public final class TradeFormat {
    private TradeFormat() {
    }

    /** A volume scaled by 1E08 as lots, with at least two decimals: "1.00", "0.015". */
    public static String formatVolumeText(long volume, boolean letters) {
        StringBuilder builder = new StringBuilder();
        appendVolume(builder, volume, letters);
        return builder.toString();
    }

    public static void appendVolume(StringBuilder builder, long volume, boolean letters) {
        // 150000000 becomes 1.5 lots and reads "1.50".
        appendLots(builder, Volumes.toDouble(volume), letters);
    }

    /** Lots with at least two decimals; with letters, a thousand lots or more as K or M. */
    public static void appendLots(StringBuilder builder, double lots, boolean letters) {
        // Only with letters and 1000 lots or more. 2500 lots reads "2.5K", rounded, so it no
        // longer reads back exactly.
        if (letters && Math.abs(lots) >= 1E03) {
            NumberFormats.appendRounded(builder, lots, true);
        } else {
            // 8 places match the 1E08 scale, so no scaled volume loses a digit.
            builder.append(NumberFormats.format(lots, 8, NumberFormats.TRIM_ZEROS | NumberFormats.KEEP_CENTS));
        }
    }

    public static void appendMoney(StringBuilder builder, double money, int digits) {
        // Fixed decimals with no trimming: 12.5 with 2 digits gives "12.50".
        builder.append(NumberFormats.format(money, digits, 0));
    }
}
