/*
 * Tests the depth-of-market screen: its rows show asks above bids around the spread, sides with
 * fewer levels than rows leave nulls at the outer ends, a gap between rows still draws, and
 * unknown, depth-less or unselected symbols finish the activity.
 */
package net.torrara.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import net.torrara.trade.types.RowBook;
import net.torrara.trade.ui.books.BooksView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DepthOfMarketTest {
    @After
    public void tearDown() {
        Screens.closeAll();
    }

    @Test
    public void opensTheBookWithAsksAboveBids() {
        MainActivity activity = Screens.start("EURUSD", true);
        assertFalse(activity.isFinishing());
        assertEquals("EURUSD", activity.getActionBar().getTitle());

        RowBook[] rows = Screens.rows(activity);
        assertNotNull(rows);
        // rows holds the ask half first, then the bid half, so half indexes the best bid and half
        // - 1 the best ask.
        int half = rows.length / 2;
        assertTrue("rows follow the view height", half > 1 && half < 10);
        // the ten levels a side fill every row: highest ask on top, best bid right below the best ask
        assertEquals(1.08501, rows[half - 1].price, 0);
        // If half were 7, the top ask is six points above 1.08501: 1.08500 + 7/1E05 = 1.08507.
        assertEquals(1.08500 + half / 1E05, rows[0].price, 1E-9);
        assertEquals(1.08500, rows[half].price, 0);
        // The lowest bid is half - 1 points under 1.08500, the same as 1.08501 - half/1E05.
        assertEquals(1.08501 - half / 1E05, rows[rows.length - 1].price, 1E-9);
        // 100000 units in the 1E08 scale that volumes use.
        assertEquals(100000L * 100000000L, rows[half - 1].volume);
    }

    @Test
    public void fewerLevelsThanRowsArePaddedAwayFromTheSpread() {
        MainActivity activity = Screens.start("XAUUSD", true);
        // a sell of all but the last bid level leaves one bid; buying all but one ask level leaves one ask
        Screens.type(activity, R.id.vol, "54");
        Screens.click(activity, R.id.sell);
        Screens.type(activity, R.id.vol, "45");
        Screens.click(activity, R.id.buy);

        RowBook[] rows = Screens.rows(activity);
        int half = rows.length / 2;
        // A single level a side fills only the row next to the spread, so the outer rows stay
        // null.
        assertNull(rows[0]);
        assertEquals(2650.10, rows[half - 1].price, 0);
        assertEquals(2649.91, rows[half].price, 0);
        assertNull(rows[rows.length - 1]);
    }

    @Test
    public void drawsAnAskHalfWithAGapBelowALevel() {
        MainActivity activity = Screens.start("EURUSD", true);
        BooksView book = Screens.book(activity);
        RowBook[] rows = Screens.rows(activity).clone();
        // A null between two ask rows must draw without throwing; the test passes if draw returns.
        rows[1] = null;
        book.setDrawableData(rows);
        book.draw(new Canvas(Bitmap.createBitmap(book.getWidth(), book.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void unknownSymbolClosesTheScreen() {
        assertTrue(Screens.start("NOSUCH", true).isFinishing());
    }

    @Test
    public void symbolWithoutDepthClosesTheScreen() {
        assertTrue(Screens.start("GBPUSD", true).isFinishing());
    }

    @Test
    public void symbolLeftOutOfTheSelectedOnesClosesTheScreen() {
        assertTrue(Screens.start("USDJPY", true).isFinishing());
    }
}
