/*
 * Wraps one SharedPreferences file, named "settings", behind static accessors. init must run
 * first: until then getters return the caller's default and setBoolean silently drops the value.
 */
package net.torrara.helps;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored settings, kept in SharedPreferences; the start calls init. */
public final class Settings {
    private static SharedPreferences preferences;

    private Settings() {
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        if (preferences != null) {
            // apply makes the value visible to later reads at once but writes to disk in the
            // background.
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    public static long getLong(String key, long defaultValue) {
        return preferences == null ? defaultValue : preferences.getLong(key, defaultValue);
    }
}
