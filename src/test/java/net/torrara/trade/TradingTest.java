/*
 * Tests trading from the book screen: direct deals that fill from the book and redraw it, a deal
 * routed to the order screen, the close, edit and info actions, and a pending order from a row
 * tap. It also covers refusals with a toast and the negative tone, and netting. Outcomes are read
 * from the terminal's positions, the next started intent, the last tone and the latest toast or
 * dialog.
 */
package net.torrara.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;

import net.torrara.trade.types.RowBook;
import net.torrara.trade.types.TradeAction;
import net.torrara.trade.types.TradePosition;
import net.torrara.trade.ui.books.BooksView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TradingTest {
    @After
    public void tearDown() {
        Screens.closeAll();
    }

    /**
     * Asserts that the activity started another screen and returns its intent, taking it off
     * Robolectric's queue of started activities.
     */
    private static Intent nextScreen(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Type of the tone played last; throws when none was played.
     */
    private static int lastTone() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        return tones.get(tones.size() - 1).type();
    }

    @Test
    public void directBuyOpensPositionAndTakesVolumeFromTheBook() {
        MainActivity activity = Screens.start("XAUUSD", true);
        Screens.type(activity, R.id.vol, "1.5");
        Screens.click(activity, R.id.buy);

        List<TradePosition> positions = Screens.positions();
        assertEquals(1, positions.size());
        assertTrue(positions.get(0).isBuy());
        // 1.5 lots, 150000000 in the 1E08 scale, filled at the best ask 2650.01.
        assertEquals(150000000L, positions.get(0).volume);
        assertEquals(2650.01, positions.get(0).priceOpen, 0);
        assertEquals(ToneGenerator.TONE_PROP_ACK, lastTone());
        // the 1 lot level went, half a lot of the next one is left, and the book was redrawn
        RowBook[] rows = Screens.rows(activity);
        // The best ask is the last row of the ask half.
        RowBook bestAsk = rows[rows.length / 2 - 1];
        assertEquals(2650.02, bestAsk.price, 0);
        // 1.5 lots are 150 units: the first level's 100 are used up, and taking 50 of the next
        // level's 200 leaves 150.
        assertEquals(150L * 100000000L, bestAsk.volume);
    }

    @Test
    public void instantSymbolAboveInstantVolumeAsksForTheOrderScreen() {
        MainActivity activity = Screens.start("EURUSD", true);
        // 6 lots exceed this symbol's 5 lot instant volume, so the sell is not sent.
        Screens.type(activity, R.id.vol, "6");
        Screens.click(activity, R.id.sell);

        Intent intent = nextScreen(activity);
        // The order screen gets the volume in the 1E08 scale and BOOKS as its destination, and no
        // position is opened.
        assertEquals("ORDERS", intent.getStringExtra("screen"));
        assertEquals("EURUSD", intent.getStringExtra("symbol"));
        assertEquals(600000000L, intent.getLongExtra("volume", 0));
        assertEquals("BOOKS", intent.getStringExtra("destination"));
        assertTrue(Screens.positions().isEmpty());
    }

    @Test
    public void closeRemovesTheSelectedPosition() {
        MainActivity activity = Screens.start("EURUSD", true);
        Screens.click(activity, R.id.buy);
        assertEquals(1, Screens.positions().size());
        // Close becomes enabled once a position exists and disabled after it is closed.
        assertTrue(activity.findViewById(R.id.close).isEnabled());

        Screens.click(activity, R.id.close);
        assertTrue(Screens.positions().isEmpty());
        assertTrue(!activity.findViewById(R.id.close).isEnabled());
    }

    @Test
    public void editAndInfoAskForTheirScreens() {
        MainActivity activity = Screens.start("EURUSD", true);
        // The edit item is absent while there is no position.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.books_edit));
        Screens.click(activity, R.id.buy);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.books_edit));

        shadowOf(activity).clickMenuItem(R.id.books_edit);
        Intent intent = nextScreen(activity);
        assertEquals("ORDERS", intent.getStringExtra("screen"));
        TradeAction action = (TradeAction) intent.getSerializableExtra("modify_action");
        // The modify request carries action 6 and the position's id.
        assertEquals(6, action.action);
        assertEquals(Screens.positions().get(0).id, action.position);

        shadowOf(activity).clickMenuItem(R.id.books_info);
        intent = nextScreen(activity);
        assertEquals("SYMBOL_INFO", intent.getStringExtra("screen"));
        assertEquals(1L, intent.getLongExtra("symbol_id", 0));
    }

    @Test
    public void pendingOrderFromARowShowsItsLabelOnThatRow() {
        MainActivity activity = Screens.start("EURUSD", true);
        BooksView book = Screens.book(activity);
        RowBook[] rows = Screens.rows(activity);
        int row = rows.length / 2 + 1; // the second bid row
        int rowHeight = ReflectionHelpers.getField(book, "rowHeight");
        // Rows are centred, so the top margin is half the unused height, then come row rows and
        // half a row more. With height 500 and 14 rows of 30, row 8 gives 40 + 240 + 15 = 295.
        float y = (book.getHeight() - rowHeight * rows.length) / 2 + row * rowHeight + rowHeight / 2;
        float x = book.getWidth() - 2; // the buy button
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at one point make a tap.
        book.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        book.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The second bid row is one point under the best bid 1.08500, so a buy there is a Buy
        // Limit at 1.08499.
        assertEquals("Buy Limit 1.00 at 1.08499", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();

        // The private orderLabelsFor gives the labels drawn on a row, here type letters and
        // volume, and null for a row with no order.
        String labels = ReflectionHelpers.callInstanceMethod(book, "orderLabelsFor", ClassParameter.from(RowBook.class, rows[row]));
        assertEquals("BL 1", labels);
        assertNull(ReflectionHelpers.callInstanceMethod(book, "orderLabelsFor", ClassParameter.from(RowBook.class, rows[row + 1])));
        assertEquals(ToneGenerator.TONE_PROP_ACK, lastTone());
    }

    @Test
    public void volumeOffTheStepIsRefusedWithItsText() {
        MainActivity activity = Screens.start("EURUSD", true);
        // 0.015 is no multiple of the 0.01 step.
        Screens.type(activity, R.id.vol, "0.015");
        Screens.click(activity, R.id.buy);

        assertEquals("Invalid volume", ShadowToast.getTextOfLatestToast());
        assertEquals(ToneGenerator.TONE_PROP_NACK, lastTone());
        assertTrue(Screens.positions().isEmpty());
    }

    @Test
    public void dealLargerThanTheBookIsRefused() {
        MainActivity activity = Screens.start("XAUUSD", true);
        // 56 lots of 100 units need 5600, more than the 5500 the ten ask levels hold, 100 up to
        // 1000 units.
        Screens.type(activity, R.id.vol, "56");
        Screens.click(activity, R.id.buy);

        assertEquals("Not enough volume in the book", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.positions().isEmpty());
    }

    @Test
    public void nettingNetsOppositeDeals() {
        MainActivity activity = Screens.start("EURUSD", false);
        // Buy 1 then sell 3: the sell nets the long lot away and leaves a 2 lot short.
        Screens.click(activity, R.id.buy);
        Screens.type(activity, R.id.vol, "3");
        Screens.click(activity, R.id.sell);

        List<TradePosition> positions = Screens.positions();
        assertEquals(1, positions.size());
        assertTrue(!positions.get(0).isBuy());
        assertEquals(200000000L, positions.get(0).volume);
    }

    @Test
    public void tickRedrawsTheBookOnceTheThrottlePasses() {
        MainActivity activity = Screens.start("EURUSD", true);
        RowBook[] before = Screens.rows(activity);
        Screens.click(activity, R.id.sell);

        RowBook[] after = Screens.rows(activity);
        // A redraw puts a new array in rows, so the same reference would mean the book was not
        // redrawn.
        assertTrue(before != after);
        // the best bid level held 2 lots; one is left
        assertEquals(100000L * 100000000L, after[after.length / 2].volume);
    }
}
