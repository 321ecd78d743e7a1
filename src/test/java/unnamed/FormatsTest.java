/*
 * Checks number formatting: values from a thousand up shorten with K and M, and volume texts of
 * 1E08-scaled volumes read back as their volume.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatsTest {
    private static String rounded(double value) {
        StringBuilder builder = new StringBuilder();
        NumberFormats.appendRounded(builder, value, true);
        return builder.toString();
    }

    @Test
    public void lettersShortenThousandsAndMillions() {
        assertEquals("999", rounded(999.4));
        assertEquals("100K", rounded(100000));
        assertEquals("1.5M", rounded(1500000));
        // 150000000000 is 1500 in the 1E08 scale, shown as 1.5K.
        assertEquals("1.5K", TradeFormat.formatVolumeText(150000000000L, true));
    }

    @Test
    public void volumeTextsReadBackAsTheirVolume() {
        assertEquals("1.00", TradeFormat.formatVolumeText(100000000L, true));
        // 1500000 in the 1E08 scale is 0.015.
        assertEquals("0.015", TradeFormat.formatVolumeText(1500000L, true));
        assertEquals(999.5, Double.valueOf(TradeFormat.formatVolumeText(99950000000L, true)), 0);
        assertEquals("-12.30", NumberFormats.format(-12.3, 2, 0));
    }
}
