package unnamed;

import android.app.ActivityManager;

public final class Environment {
    private Environment() {
    }

    /** True only when the device runs in an automated test harness. */
    public static boolean isTesting() {
        // A static platform query, so no context is needed.
        return ActivityManager.isRunningInTestHarness();
    }
}
