package net.torrara.trade;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.torrara.trade.logosout.TerminalAccess;
import net.torrara.trade.types.RowBook;
import net.torrara.trade.types.TradePosition;
import net.torrara.trade.ui.books.BooksView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as a user would and reads what the screen shows. */
final class Screens {
    private Screens() {
    }

    /**
     * Every controller started since the last closeAll, so all of them are closed together.
     */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /** Leaves the screens started before, as the book follows one symbol at a time, and starts the app. */
    static MainActivity start(String symbol, boolean hedging) {
        closeAll();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("symbol", symbol)
                .putExtra("hedging", hedging);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // Kept before setup, so closeAll reaches the screen even if setup throws.
        started.add(controller);
        controller.setup();
        // The screen is returned only after its posted, throttled work has run.
        settle();
        return controller.get();
    }

    /** Stops the screens a test started, as leaving them does, so none listens into the next test. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** Runs what is posted, with the clock moved past the 100 ms throttles. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        // Every input settles, so a test can read the outcome on the next line.
        settle();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static BooksView book(MainActivity activity) {
        return activity.findViewById(R.id.booksListBackground);
    }

    static RowBook[] rows(MainActivity activity) {
        // The view's own array, read by reflection: a caller that changes it must clone it first.
        return ReflectionHelpers.getField(book(activity), "rows");
    }

    static List<TradePosition> positions() {
        List<TradePosition> positions = new ArrayList<>();
        // A new list on each call, filled from whatever terminal is current.
        TerminalAccess.current().tradePositionsGet(positions);
        return positions;
    }
}
