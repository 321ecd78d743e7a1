package unnamed;

import android.util.Log;

/** Usage events. No analytics service is used: events go to the log. */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String event, String screen) {
        // Info level under the tag Analytics, as the event, " @ " and the screen.
        Log.i("Analytics", event + " @ " + screen);
    }
}
