/*
 * Base for trading screens, which supply a screen name and call the protected helpers. onCreate
 * turns on the options menu, and onResume logs a screen view when the subclass carries a
 * ScreenName annotation. Every helper goes through getActivity and does nothing, or returns null,
 * while the fragment is not attached. openScreen passes requests for other screens to the host as
 * an Intent limited to the app's own package.
 */
package net.torrara.trade.ui.books;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import net.torrara.helps.Settings;

import unnamed.Analytics;
import unnamed.Destination;
import unnamed.ScreenName;

/** A trading screen: options menu, action bar title and status, and requests for other screens. */
public abstract class BaseTradeFragment extends Fragment {
    /** The Intent action of a screen request; the screen is named by EXTRA_SCREEN. */
    public static final String ACTION_OPEN_SCREEN = "net.torrara.trade.OPEN_SCREEN";
    public static final String EXTRA_SCREEN = "screen";

    public abstract String getScreenName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's options menu callbacks are not called.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // ScreenName is kept at runtime, so getAnnotation finds it here; a subclass without it
        // logs no view.
        ScreenName name = this.getClass().getAnnotation(ScreenName.class);
        if (name != null) {
            Analytics.logEvent("screen_view", name.screen());
        }
    }

    /** Makes what a trade screen reads ready when it starts: the app's stored settings. */
    protected void initData() {
        Activity activity = this.getActivity();
        if (activity != null) {
            Settings.init(activity);
        }
    }

    protected void closeScreen() {
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected void invalidateMenu() {
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /** Hands the request for another screen, with its arguments, to the host as an Intent. */
    protected void openScreen(Destination destination, Bundle args) {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(ACTION_OPEN_SCREEN);
        // setPackage limits resolution to components of this app's package.
        intent.setPackage(activity.getPackageName());
        intent.putExtra(EXTRA_SCREEN, destination.name());
        if (args != null) {
            // The arguments become top-level extras beside EXTRA_SCREEN, so an argument keyed
            // "screen" would replace the destination name.
            intent.putExtras(args);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("BaseTradeFragment", "no host screen for " + destination);
        }
    }

    private ActionBar actionBar() {
        Activity activity = this.getActivity();
        return activity == null ? null : activity.getActionBar();
    }

    protected void setSymbolTitle(String symbol) {
        ActionBar bar = this.actionBar();
        if (bar != null) {
            bar.setTitle(symbol);
        }
    }

    protected String getStatusText() {
        ActionBar bar = this.actionBar();
        // Null when detached, when the activity has no action bar, or when no subtitle is set.
        CharSequence subtitle = bar == null ? null : bar.getSubtitle();
        return subtitle == null ? null : subtitle.toString();
    }

    protected void setStatusText(String text) {
        ActionBar bar = this.actionBar();
        if (bar != null) {
            bar.setSubtitle(text);
        }
    }

    protected Drawable resolveIcon(int id) {
        Activity activity = this.getActivity();
        return activity == null ? null : activity.getDrawable(id);
    }
}
