/*
 * Drives the book screen's inputs through its views: the volume field and its steppers, stop loss
 * and take profit points, the lots/units switch, the compact view, the position picker and the
 * netting subtitle. Tests type or click through Screens, then read texts, visibility, private book
 * fields by reflection or the terminal's positions.
 */
package net.torrara.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.torrara.trade.types.RowBook;
import net.torrara.trade.types.TradePosition;
import net.torrara.trade.ui.books.BooksView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class InputsTest {
    @After
    public void tearDown() {
        Screens.closeAll();
    }

    /**
     * Calls the book's private formatVolume, so the test sees the text a row would show for that
     * volume.
     */
    private static String volumeText(BooksView book, long volume) {
        return ReflectionHelpers.callInstanceMethod(book, "formatVolume", ClassParameter.from(long.class, volume));
    }

    @Test
    public void storedVolumeIsRoundedToTheStepAndSteppersMoveIt() {
        // Saves 1.015 lots, scaled by 1E08, before the screen starts, so it is the volume the
        // screen begins with.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putLong("Trade.Volume", 101500000L).commit();
        MainActivity activity = Screens.start("EURUSD", true);
        // With a 0.01 step, as the +0.01 stepper shows, 1.015 is rounded to 1.02.
        assertEquals("1.02", Screens.text(activity, R.id.vol));
        assertEquals("+0.01", Screens.text(activity, R.id.vol_inc));
        // A two-digit step uses the text steppers, so the icon ones are gone.
        assertEquals(View.GONE, activity.findViewById(R.id.vol_inc_img).getVisibility());

        Screens.click(activity, R.id.vol_inc);
        assertEquals("1.03", Screens.text(activity, R.id.vol));
        Screens.click(activity, R.id.vol_dec);
        Screens.click(activity, R.id.vol_dec);
        assertEquals("1.01", Screens.text(activity, R.id.vol));

        // a finer step than two digits gets the icon steppers
        activity = Screens.start("XAUUSD", true);
        assertEquals(View.GONE, activity.findViewById(R.id.vol_inc).getVisibility());
        // 1.015 already lies on this symbol's 0.001 step, so one icon decrement gives 1.014.
        Screens.click(activity, R.id.vol_dec_img);
        assertEquals("1.014", Screens.text(activity, R.id.vol));
    }

    @Test
    public void textThatIsNoNumberIsRestoredAndZeroVolumeDisablesTrading() {
        MainActivity activity = Screens.start("EURUSD", true);
        // Text that parses to no number puts back the last valid volume.
        Screens.type(activity, R.id.vol, "abc");
        assertEquals("1.00", Screens.text(activity, R.id.vol));

        // Zero volume disables both buy and sell; a positive one enables them again.
        Screens.type(activity, R.id.vol, "0");
        assertFalse(activity.findViewById(R.id.buy).isEnabled());
        assertFalse(activity.findViewById(R.id.sell).isEnabled());

        Screens.type(activity, R.id.vol, "0.5");
        assertTrue(activity.findViewById(R.id.buy).isEnabled());
    }

    @Test
    public void stopLossAndTakeProfitPointsGoWithTheOrder() {
        MainActivity activity = Screens.start("XAUUSD", true);
        Screens.type(activity, R.id.sl, "20");
        Screens.click(activity, R.id.sl_inc);
        Screens.click(activity, R.id.tp_inc);
        Screens.click(activity, R.id.tp_inc);
        Screens.click(activity, R.id.tp_dec);
        assertEquals("21", Screens.text(activity, R.id.sl));
        Screens.click(activity, R.id.buy);

        TradePosition position = Screens.positions().get(0);
        // The buy fills at the ask 2650.01. At two digits, 21 stop loss points are 0.21 below it.
        // The take profit is 1 point after two increments and a decrement, so it is 0.01 above.
        assertEquals(2650.01 - 0.21, position.sl, 1E-9);
        assertEquals(2650.01 + 0.01, position.tp, 1E-9);

        // an empty field is none; a sell puts the stop loss above its price
        Screens.type(activity, R.id.tp, "");
        Screens.click(activity, R.id.sell);
        position = Screens.positions().get(1);
        // The buy took only asks, so the sell fills at the bid 2650.00 and its stop loss is 0.21
        // above.
        assertEquals(2650.00 + 0.21, position.sl, 1E-9);
        assertEquals(0, position.tp, 0);
    }

    @Test
    public void lotsAndUnitsSwitchIsKeptForTheNextScreen() {
        MainActivity activity = Screens.start("EURUSD", true);
        BooksView book = Screens.book(activity);
        // The top ask row, filled because EURUSD has a level for every row.
        long volume = Screens.rows(activity)[0].volume;
        String lots = volumeText(book, volume);

        // The switch shows units; one lot here is 100000 units, so the units text reads 100000
        // times the lots text.
        shadowOf(activity).clickMenuItem(R.id.books_switch_mode);
        String units = volumeText(book, volume);
        assertEquals(Double.parseDouble(lots) * 100000, Double.parseDouble(units), 0);

        // A new screen comes up in the alt mode again and formats the same way.
        activity = Screens.start("EURUSD", true);
        assertTrue(Screens.book(activity).isAltMode());
        assertEquals(units, volumeText(Screens.book(activity), volume));

        // offered for forex symbols only
        activity = Screens.start("XAUUSD", true);
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.books_switch_mode));
    }

    @Test
    public void compactModeHidesTheBarsAndShowsMoreRows() {
        MainActivity activity = Screens.start("EURUSD", true);
        int rows = Screens.rows(activity).length;

        // The compact view hides both bars, disables the book and gives it room for more rows;
        // settle lets the new layout run.
        shadowOf(activity).clickMenuItem(R.id.books_view);
        Screens.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertFalse(Screens.book(activity).isEnabled());
        assertTrue(Screens.rows(activity).length > rows);

        shadowOf(activity).clickMenuItem(R.id.books_view);
        Screens.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(rows, Screens.rows(activity).length);
    }

    @Test
    public void positionListSelectsAPosition() {
        MainActivity activity = Screens.start("EURUSD", true);
        // In hedging, the buy and the sell make two positions; the shown selection stays on id 1.
        Screens.click(activity, R.id.buy);
        Screens.click(activity, R.id.sell);
        View selected = activity.findViewById(R.id.selected_position);
        assertEquals(View.VISIBLE, selected.getVisibility());
        assertEquals(1, ((TradePosition) selected.getTag()).id);

        // Tapping the selection swaps the book for the list, one child per position, with the
        // current one checked.
        Screens.click(activity, R.id.selected_position);
        ViewGroup list = activity.findViewById(R.id.position_select);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.position_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.book).getVisibility());
        assertEquals(2, list.getChildCount());
        assertTrue((Boolean) ReflectionHelpers.getField(list.getChildAt(0), "checked"));

        // Picking the second child selects position 2 and brings the book back.
        list.getChildAt(1).performClick();
        Screens.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book).getVisibility());
        assertEquals(2, ((TradePosition) selected.getTag()).id);
    }

    @Test
    public void nettingSubtitleShowsSideVolumeAndProfit() {
        MainActivity activity = Screens.start("EURUSD", false);
        assertEquals(View.GONE, activity.findViewById(R.id.selected_position).getVisibility());
        Screens.click(activity, R.id.buy);
        // bought at 1.08501, the best bid is 1.08500: one point on 100000 units
        assertEquals("buy 1.00, -1.00", activity.getActionBar().getSubtitle());

        // An equal opposite deal closes the netted position, and the subtitle is cleared.
        Screens.click(activity, R.id.sell);
        List<TradePosition> positions = Screens.positions();
        assertTrue(positions.isEmpty());
        assertNull(activity.getActionBar().getSubtitle());
    }
}
