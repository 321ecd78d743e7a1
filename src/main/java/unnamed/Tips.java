package unnamed;

import net.torrara.helps.Settings;

/** First-use tips; whether a section's tip was shown is kept in Settings. */
public final class Tips {
    private Tips() {
    }

    public enum Section {
        DEPTH_OF_MARKET;

        public void markShown() {
            // Stored under "Tips." plus the constant's name, so renaming it forgets the flag.
            // Before Settings.init, nothing is stored.
            Settings.setBoolean("Tips." + name(), true);
        }
    }
}
