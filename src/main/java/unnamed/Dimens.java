package unnamed;

import android.content.res.Resources;

public final class Dimens {
    private Dimens() {
    }

    /** Density-independent pixels to pixels on this screen. */
    public static float dp(float value) {
        // Uses the system display density, not a context's. At density 2, 16dp is 32 pixels.
        return value * Resources.getSystem().getDisplayMetrics().density;
    }
}
