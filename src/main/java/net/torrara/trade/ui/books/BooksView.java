/*
 * Draws an order book as a custom Android view and turns taps on its rows into order dialogs. Rows
 * given to setDrawableData are stacked with asks in the upper half and bids in the lower half, and
 * each row spans three columns: the volume, the price in the middle, and a right third holding
 * sell and buy arrow buttons with the labels of pending orders at that price between them. A
 * shaded bar behind each row ends at two thirds of the width and reaches further left as the
 * volume grows. Pending orders are pulled from the current terminal by reloadOrders, which
 * scheduleRefresh throttles and which setDrawableData and setRowHeight trigger. onTouchEvent
 * records a press on a button and, on release over the same button and row, asks the Books object
 * to open an order dialog whose type depends on the button and on whether the row is an ask or a
 * bid.
 */
package net.torrara.trade.ui.books;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.torrara.trade.R;
import net.torrara.trade.logosout.TerminalTrade;
import net.torrara.trade.types.RowBook;
import net.torrara.trade.types.SymbolInfo;
import net.torrara.trade.types.TradeOrder;

import net.torrara.trade.logosout.TerminalAccess;
import unnamed.Books;
import unnamed.Dimens;
import unnamed.NumberFormats;
import unnamed.Prices;
import unnamed.Volumes;

public class BooksView extends View {
    /**
     * Static, so every instance shares it; each initResources call overwrites it with the screen's
     * dpi ratio and uses it as the separator stroke width.
     */
    private static float density = 1.f;
    /**
     * Indexed by the label constants below; orderLabelsFor puts one of these in front of each
     * matching order's volume.
     */
    private static final String orderTypeLabels[] = {
        "sl",
        "tp",
        "SL",
        "SS",
        "BL",
        "BS",
        "N/A"
    };

    /**
     * Largest volume among the non-null rows, recomputed by setDrawableData; bar and separator
     * positions are volume / maxVolume of the first third, and bars are drawn only while it is
     * positive.
     */
    private double maxVolume = 0;

    /**
     * Indexes below length / 2 are ask rows and the rest are bid rows, as isBidRow and the shader
     * choice in onDraw assume; null entries are skipped everywhere.
     */
    private RowBook rows[];

    private Paint linePaint, fillPaint, smallTextPaint, textPaint;
    private int bidSeparator, askSeparator;
    private int askHighlight, bidHighlight;
    private int askSeparatorHighlight, bidSeparatorHighlight;
    private int askGradientStart, askGradientEnd;
    private int bidGradientStart, bidGradientEnd;
    private int separatorColor, sellLimitColor, buyStopColor;
    private int buyTextColor, sellTextColor, sltpBackground;
    private int buttonWidth;
    private LinearGradient askGradient, bidGradient;
    private Drawable sellArrow, buyArrow;

    private Rect textBounds = new Rect();
    private float textSize = 1.f;

    /**
     * While zero, onDraw draws nothing; setRowHeight supplies the value.
     */
    private int rowHeight = 0;

    // --- Touch handling
    private int modeFlags = 0;
    /**
     * Counts accepted presses not yet released; while it is nonzero, reloadOrders skips its
     * redraw, and the release path clears the pressed row only when it drops back to zero.
     */
    private int pressDepth = 0;
    /**
     * Held relative to the middle row (absolute index minus rows.length / 2); Integer.MIN_VALUE
     * means no press is shown.
     */
    private int pressedRow = Integer.MIN_VALUE;
    private int pressedArea = 0; // 1 — sell button, 2 — buy button
    private int pressedColor = 0;

    // Indexes into orderTypeLabels
    private final int labelSl = 0;
    private final int labelTp = 1;
    private final int labelSellLimit = 2;
    private final int labelSellStop = 3;
    private final int labelBuyLimit = 4;
    private final int labelBuyStop = 5;
    private final int labelNone = 6;

    private final int sideAsk = 1;
    private final int sideBid = 2;

    // --- Order & position data
    private Books books;
    /**
     * Refilled in place by reloadOrders and read at draw time by orderLabelsFor and rowTextColor
     * to mark prices that carry orders.
     */
    private final List<TradeOrder> orders = new ArrayList<>();

    private boolean refreshPending = false;
    /**
     * Starts at construction time, so a refresh requested within refreshTimeout of creation is
     * deferred rather than run at once.
     */
    private long lastRefreshTime = System.currentTimeMillis();
    private static final long refreshTimeout = 100; // ms

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so deferred
     * reloads run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * State sets handed to Drawable.setState to show the arrow buttons as enabled or disabled.
     */
    private static final int[] activeState = new int[] { android.R.attr.state_enabled };
    private static final int[] inactiveState = new int[]{ -android.R.attr.state_enabled };

    /**
     * Flips bit 0 of modeFlags; any other bits are reset to zero either way. Alt mode changes only
     * how volumes are formatted.
     */
    public void toggleAltMode() {
        if (isAltMode()) {
            modeFlags = 0;
        } else {
            modeFlags = 1;
        }
    }

    public boolean isAltMode() {
        return (modeFlags & 1) != 0;
    }

    /**
     * Runs reloadOrders at most once per refreshTimeout. Example: last reload at t=1000 ms, call
     * at t=1030 ms, so a reload is posted with a 70 ms delay; further calls before it runs post
     * nothing because refreshPending is set.
     */
    public void scheduleRefresh() {
        final long currentTime = System.currentTimeMillis();
        if (lastRefreshTime + refreshTimeout <= currentTime) {
            reloadOrders();
        } else {
            // Only one deferred reload is queued at a time; reloadOrders clears the flag when it
            // completes.
            if (!refreshPending) {
                refreshPending = true;
                final Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        reloadOrders();
                    }
                };
                handler.postDelayed(runner, lastRefreshTime + refreshTimeout - currentTime);
            }
        }
    }

    public BooksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paints, colors and drawables load here; the gradients wait for onSizeChanged, which
        // onDraw requires.
        initResources(context);
    }

    public BooksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources(context);
    }

    /**
     * Paints the right third of each row: the pressed-row highlight, a sell arrow at its left end
     * and a buy arrow at the right edge, and between them either the order labels for that price
     * or a short dash.
     */
    private void drawRowOverlays(Canvas canvas) {
        if (books == null || rows == null || sellArrow == null || buyArrow == null) {
            return;
        }
        final int x = getWidth() * 2 / 3;
        final int arrowWidth = sellArrow.getIntrinsicWidth();
        final int arrowHeight = sellArrow.getIntrinsicHeight();
        // Margin that centers the arrow inside a buttonWidth-wide slot; a 90 px slot and a 48 px
        // arrow give 21 px on each side.
        final int delta = (buttonWidth - arrowWidth) / 2;

        // The arrows look enabled only while positionSize is positive, the same condition under
        // which onTouchEvent accepts a press.
        if (books.positionSize() > 0) {
            sellArrow.setState(activeState);
            buyArrow.setState(activeState);
        } else {
            sellArrow.setState(inactiveState);
            buyArrow.setState(inactiveState);
        }

        // --- Draw button press state
        if (pressedRow != Integer.MIN_VALUE) {
            // We suppose that the button is pressed now
            final int row = rows.length / 2 + pressedRow;

            // Adding rows.length / 2 back to the relative pressedRow gives the absolute row; with
            // 10 rows and pressedRow -2 the fill covers row 3 from the right third's start to the
            // edge.
            fillPaint.setColor(pressedColor);
            canvas.drawRect(x, row * rowHeight, getWidth(), row * rowHeight + rowHeight, fillPaint);
        }

        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == null) continue;

            // --- Draw "sell deal" button

            if (isEnabled()) {
                // Arrows are centered vertically in the row: top = i * rowHeight + (rowHeight -
                // arrowHeight) / 2.
                sellArrow.setBounds(x + delta, i * rowHeight + (rowHeight - arrowHeight) / 2, x + arrowWidth + delta, i
                        * rowHeight + (rowHeight - arrowHeight) / 2 + arrowHeight);
                sellArrow.draw(canvas);

                // --- Draw "buy deal" button
                buyArrow.setBounds(getWidth() - arrowWidth - delta, i * rowHeight + (rowHeight - arrowHeight) / 2,
                        getWidth() - delta, i * rowHeight + (rowHeight - arrowHeight) / 2 + arrowHeight);
                buyArrow.draw(canvas);
            }

            // --- Draw order labels
            final String labels = orderLabelsFor(rows[i]);
            if (labels == null) {
                // With no order at this price a thin dash in sltpBackground stands in for the
                // labels.
                fillPaint.setColor(sltpBackground);
                // Draw small rect instead of "SL/TP"
                final int centerY = i * rowHeight + rowHeight / 2;
                final int shortWidth = (int) Dimens.dp(20.f);
                // The dash is shortWidth wide and centered in the right third: with width 900 and
                // shortWidth 60, the margin is (300 - 60) / 2 = 120, so it runs from 720 to 780.
                canvas.drawRect(((getWidth() / 3 - shortWidth) / 2) + x, centerY - Dimens.dp(1.f), getWidth()
                        - ((getWidth() / 3 - shortWidth) / 2), centerY + Dimens.dp(1.f), fillPaint);
            } else {
                final int area = getWidth() / 3;
                // Labels are cut with an ellipsis to the room between the two button slots, the
                // third's width minus two buttonWidths.
                final CharSequence ellipsized = TextUtils.ellipsize(labels,
                    new TextPaint(smallTextPaint), area - buttonWidth * 2 , TextUtils.TruncateAt.END);
                smallTextPaint.getTextBounds(ellipsized.toString(), 0, ellipsized.length(), textBounds);
                smallTextPaint.setColor(rowTextColor(rows[i]));

                // Draw "order" text
                canvas.drawText(ellipsized, 0, ellipsized.length(),
                    ((area - textBounds.width()) / 2) + x,
                    i * rowHeight + rowHeight - ((rowHeight - textBounds.height()) / 2), smallTextPaint);
            }
        }
    }

    /**
     * Puts the volume right-aligned in the first third with 5 dp padding, shrunk to fit, and the
     * price centered across the full width, which puts it in the middle third.
     */
    private void drawRowTexts(Canvas canvas) {
        if (books == null || rows == null) return;
        final int digits = books.digits();

        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == null) continue;
            final String volumeText = formatVolume(rows[i].volume);
            final String priceNumeric = NumberFormats.format(rows[i].price, digits, 0);
            final int maxWidth = (int)(getWidth() / 3 - Dimens.dp(5.f) * 2);
            // Reset for each row because the previous row may have left a shrunken size.
            textPaint.setTextSize(this.textSize);
            // Measure volume
            textPaint.getTextBounds(volumeText, 0, volumeText.length(), textBounds);
            int currentWidth = textBounds.width();
            // Text width scales roughly linearly with size, so the size is multiplied by maxWidth
            // / currentWidth; maxWidth 90 and a measured width of 120 give 0.75 of the normal
            // size.
            if (currentWidth > maxWidth) {
                // Reduce text size
                textPaint.setTextSize(this.textSize * (maxWidth / (float) currentWidth));
            } else {
                textPaint.setTextSize(this.textSize);
            }
            // Re-measure volume
            textPaint.getTextBounds(volumeText, 0, volumeText.length(), textBounds);

            // Draw volume
            canvas.drawText(volumeText, getWidth() / 3 - textBounds.width() - Dimens.dp(5.f),
                i * rowHeight + rowHeight - ((rowHeight - textBounds.height()) / 2), textPaint);

            // Restored so the price is drawn at full size whatever happened to the volume.
            textPaint.setTextSize(this.textSize);
            // Measure price
            textPaint.getTextBounds(priceNumeric, 0, priceNumeric.length(), textBounds);
            // Draw price
            canvas.drawText(priceNumeric, (getWidth() - textBounds.width()) / 2,
                i * rowHeight + rowHeight - ((rowHeight - textBounds.height()) / 2), textPaint);
        }
    }

    /**
     * For forex symbols in normal mode the volume value is divided by tradeContractSize, so a
     * value of 250000 with a contract size of 100000 prints 2.5; alt mode and other symbols print
     * Volumes.value unchanged.
     */
    private String formatVolume(long volume) {
        final StringBuilder builder = new StringBuilder();
        final SymbolInfo info = books.symbolInfo();

        if (info != null && info.isForex()) {
            if (isAltMode()) {
                NumberFormats.append(builder, Volumes.value(volume));
            } else {
                NumberFormats.append(builder, Volumes.value(volume) / info.tradeContractSize);
            }
        } else {
            NumberFormats.append(builder, Volumes.value(volume));
        }
        return builder.toString();
    }

    /**
     * Formats an order's volume for the labels; forex symbols in alt mode use Volumes.scaled with
     * the contract size via appendRounded, and every other case prints Volumes.value.
     */
    private String formatVolumeLots(long volume) {
        final StringBuilder builder = new StringBuilder();
        final SymbolInfo info = books.symbolInfo();

        if (info != null && info.isForex()) {
            if (isAltMode()) {
                NumberFormats.appendRounded(builder, Volumes.scaled(volume, info.tradeContractSize) , true);
            } else {
                NumberFormats.append(builder, Volumes.value(volume));
            }
        } else {
            NumberFormats.append(builder, Volumes.value(volume));
        }
        return builder.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Gradients exist only after onSizeChanged, and rowHeight only after setRowHeight.
        if (rows == null || rows.length == 0 || askGradient == null || bidGradient == null || rowHeight == 0) return;

        final int length = rows.length;
        final int half = length / 2;
        final int thirdWidth = getWidth() / 3;
        final int twoThirdsWidth = getWidth() * 2 / 3;

        // Centers the rows vertically: height 500 and 10 rows of 40 shift everything down by 50;
        // onTouchEvent subtracts the same offset.
        canvas.translate(0, (getHeight() - (rowHeight * length)) / 2);

        // --- Draw volume bars

        if (maxVolume > 0) {
            for (int i = 0; i < length; ++i) {
                // With an even row count, the last ask row (half - 1) and the first bid row (half)
                // get flat highlight colors; the shader must be cleared because a shader overrides
                // the paint color. With an odd count neither case matches.
                if (i * 2 + 2 == length) {
                    fillPaint.setColor(askHighlight);
                    fillPaint.setShader(null);
                } else if (i * 2 == length) {
                    fillPaint.setColor(bidHighlight);
                    fillPaint.setShader(null);
                } else
                    fillPaint.setShader((i * 2 < length ? askGradient : bidGradient));
                if (rows[i] == null) continue;

                // A bar grows leftwards from the end of the first third, so the largest volume
                // starts at x = 0. With a width of 300 (thirdWidth 100) and half the max volume,
                // the bar starts at x = 50.
                float lineOffset = (float) ((1.0 - rows[i].volume / maxVolume) * thirdWidth);

                canvas.drawRect(lineOffset, i * rowHeight, twoThirdsWidth, (i + 1) * rowHeight, fillPaint);
            }
        }

        // --- Separators

        // ASK(highest): Draw upper border of highest ASK rect
        for (int i = 0; i < length; ++i) {
            // Only the first non-null row from the top gets its upper edge; the break stops after
            // it.
            if (rows[i] == null) continue;
            // Draw horizontal line
            final double top = Math.max(1 - rows[i].volume / maxVolume, 0);
            linePaint.setColor(askSeparator);
            canvas.drawLine((float) (top * thirdWidth), i * rowHeight, twoThirdsWidth, i * rowHeight, linePaint);
            break;
        }

        // BID(highest): Draw lower border of highest BID rect
        for (int i = 1; i <= length; ++i) {
            // Scans up from the bottom for the last non-null row; the line sits one pixel above
            // its lower edge so it stays inside that row.
            if (rows[length - i] == null) continue;
            final double top = 1 - rows[length - i].volume / maxVolume;
            linePaint.setColor(bidSeparator);
            canvas.drawLine((float) (top * thirdWidth), (length - i + 1) * rowHeight - 1, twoThirdsWidth,
                (length - i + 1) * rowHeight - 1, linePaint);
            break;
        }

        // ASK: Draw upper border except highest rect of ASK
        // BID: Draw lower border of except highest rect of BID
        for (int i = 1; i < half; ++i) {
            // Each ask boundary starts at the left edge of the wider of the two neighbouring bars:
            // 0.5 and 0.8 of maxVolume give topMax 0.2, so the line starts at 0.2 of thirdWidth.
            if (rows[i - 1] == null) continue;
            final double prevMax = rows[i - 1] == null ? 0.0 : rows[i - 1].volume / maxVolume;
            final double rowMax = rows[i] == null ? 0.0 : rows[i].volume / maxVolume;
            final double topMax = Math.max(1 - Math.max(prevMax, rowMax), 0);

            // Draw horizontal line for ASK
            linePaint.setColor(askSeparator);
            canvas.drawLine((float) (topMax * thirdWidth), i * rowHeight, twoThirdsWidth, (i) * rowHeight, linePaint);
            // Draw vertical line
            final float prevLeft = (float) ((1 - prevMax) * thirdWidth);
            // Three vertical lines span row i - 1: its bar's left edge, the price column's left
            // border at thirdWidth and its right border at twoThirdsWidth. Row half - 1 is
            // outlined by the splitter instead.
            canvas.drawLine(prevLeft, i * rowHeight, prevLeft, (i - 1) * rowHeight,
                linePaint);
            canvas.drawLine(thirdWidth, i * rowHeight, thirdWidth, (i - 1) * rowHeight,
                linePaint);
            canvas.drawLine(twoThirdsWidth, i * rowHeight, twoThirdsWidth, (i - 1) * rowHeight,
                linePaint);
        }

        // Bid boundaries sit at each row's top and their vertical lines span the row itself; the
        // first bid row is left to the splitter below.
        for (int i = half + 1; i < length; ++i) {
            if (rows[i] == null) continue;
            final double prevMax = rows[i - 1] == null ? 0.0 : rows[i - 1].volume / maxVolume;
            final double rowMax = rows[i].volume / maxVolume;
            final double topMax = Math.max(0, 1 - Math.max(prevMax, rowMax));

            // Draw horizontal line for BID
            linePaint.setColor(bidSeparator);
            canvas.drawLine((float) (topMax * thirdWidth), i * rowHeight, twoThirdsWidth, i * rowHeight, linePaint);
            // Draw vertical line
            final float rowLeft = (float) ((1 - rowMax) * thirdWidth);
            canvas.drawLine(rowLeft, i * rowHeight,
                rowLeft, (i + 1) * rowHeight,
                linePaint);
            canvas.drawLine(thirdWidth, i * rowHeight, thirdWidth, (i + 1) * rowHeight,
                linePaint);
            canvas.drawLine(twoThirdsWidth, i * rowHeight, twoThirdsWidth, (i + 1) * rowHeight,
                linePaint);
        }

        // Draw splitter
        if (rows.length >= 2) {
            // A row count of at least 2 keeps half - 1 a valid index; the last ask row is boxed in
            // askSeparatorHighlight from its bar's left edge to twoThirdsWidth.
            if (rows[half - 1] != null) {
                final double topMaxHigh = Math.max(1 - rows[half - 1].volume / maxVolume, 0);
                // Draw horizontal line for ASK
                linePaint.setColor(askSeparatorHighlight);
                // Draw side lines for splitter border
                canvas.drawLine((float) (topMaxHigh * thirdWidth), (half - 1) * rowHeight,
                    (float) (topMaxHigh * thirdWidth), (half) * rowHeight, linePaint);
                canvas.drawLine(twoThirdsWidth, (half - 1) * rowHeight, twoThirdsWidth, (half) * rowHeight, linePaint);
                canvas.drawLine((float) (topMaxHigh * thirdWidth), (half - 1) * rowHeight, twoThirdsWidth, (half - 1) * rowHeight, linePaint);
                canvas.drawLine((float) (topMaxHigh * thirdWidth), (half) * rowHeight, twoThirdsWidth, (half) * rowHeight, linePaint);
            }
            // Draw vertical border before price text
            canvas.drawLine(thirdWidth, ((half - 1) * rowHeight), thirdWidth, half * rowHeight, linePaint);

            // The first bid row gets the same box in bidSeparatorHighlight, plus its own border at
            // thirdWidth.
            if (rows[half] != null) {
                final double topMinLow = 1 - rows[half].volume / maxVolume;
                linePaint.setColor(bidSeparatorHighlight);
                canvas.drawLine((float) (topMinLow * thirdWidth), ((half + 1) * rowHeight),
                    (float) (topMinLow * thirdWidth), (half) * rowHeight, linePaint);
                canvas.drawLine(twoThirdsWidth, ((half + 1) * rowHeight), twoThirdsWidth, (half) * rowHeight,
                    linePaint);
                canvas.drawLine((float) (topMinLow * thirdWidth), ((half + 1) * rowHeight), twoThirdsWidth,
                    (half + 1) * rowHeight, linePaint);
                canvas.drawLine((float) (topMinLow * thirdWidth), ((half) * rowHeight), twoThirdsWidth,
                    (half) * rowHeight, linePaint);

                canvas.drawLine(thirdWidth, (half) * rowHeight, thirdWidth, (half + 1) * rowHeight, linePaint);
            }
        }

        // Draw right border of price text
        linePaint.setColor(separatorColor);
        // Splits the button column between the last ask row and the first bid row.
        canvas.drawLine(twoThirdsWidth, half * rowHeight, getWidth(), (half) * rowHeight, linePaint);

        // Drops any gradient left by the bar loop so the fills in drawRowOverlays use plain
        // colors.
        fillPaint.setShader(null);

        // Text and overlays come last so they are painted over the bars and lines.
        drawRowTexts(canvas);
        drawRowOverlays(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both gradients run from x = 0 to two thirds of the new width, the same span the bars
        // use, and are rebuilt on every size change; MIRROR reflects the colors past that span.
        askGradient = new LinearGradient(0, 0, w * 2 / 3, 0, askGradientStart,
                askGradientEnd, Shader.TileMode.MIRROR);
        bidGradient = new LinearGradient(0, 0, w * 2 / 3, 0, bidGradientStart,
                bidGradientEnd, Shader.TileMode.MIRROR);
    }

    /**
     * With 10 rows, indexes 5 to 9 are bids.
     */
    private boolean isBidRow(int row) {
        return row >= (rows.length / 2);
    }

    /**
     * Returns the color of the first order whose raw open price equals the row price exactly and
     * whose symbol matches: types 2 and 4 give buyTextColor, 3 and 5 give sellTextColor, other
     * types keep the scan going, and black is the fallback.
     */
    private int rowTextColor(final RowBook row) {
        if (row == null) return Color.BLACK;
        for (int i = 0; i < orders.size(); ++i) {
            final TradeOrder order = orders.get(i);
            if (books == null || order.priceOpen != row.price || !order.symbol.equals(books.symbol())) {
                continue;
            } else {
                switch (order.type) {
                    case 2:
                    case 4:
                        return buyTextColor;
                    case 3:
                    case 5:
                        return sellTextColor;
                }
            }
        }
        return Color.BLACK;
    }

    /**
     * Joins "label volume" entries for each order in state 1 or 3 with type 2 to 5 whose
     * normalized price and symbol match the row, for example "BL 1.5, SS 0.2"; null when nothing
     * matches, which drawRowOverlays shows as a dash.
     */
    private String orderLabelsFor(final RowBook row) {
        if (orders == null) return null;
        String results = null;
        for (int i = 0; i < orders.size(); ++i) {
            final TradeOrder order = orders.get(i);
            if (order.state != 1 && order.state != 3) {
                continue;
            }
            // Orders of any type other than 2 to 5 are skipped before a label is chosen.
            switch (order.type) {
                case 2:
                case 4:
                case 3:
                case 5:
                    break;
                default:
                    continue;
            }

            int type;
            switch (order.type) {
                case 2:
                    type = labelBuyLimit;
                    break;
                case 3:
                    type = labelSellLimit;
                    break;
                case 4:
                    type = labelBuyStop;
                    break;
                case 5:
                    type = labelSellStop;
                    break;
                default:
                    type = labelNone;
            }

            // Normalized to the order's digits before the exact comparison with the row price.
            final double orderPrice = Prices.normalize(order.priceOpen, order.digits);

            if (books == null || orderPrice != row.price || !order.symbol.equals(books.symbol())) {
                continue;
            } else {
                if (results == null) {
                    results = orderTypeLabels[type] + ' ' +
                        formatVolumeLots(order.volumeCurrent);
                } else {
                    results += ", " + orderTypeLabels[type] + ' ' +
                        formatVolumeLots(order.volumeCurrent);
                }
            }
        }
        return results;
    }

    /**
     * Hit test on x alone: 1 for the sell slot at the start of the right third, 2 for the buy slot
     * at the right edge, 0 elsewhere; both ranges are inclusive and sell wins if they overlap.
     * Width 900 and buttonWidth 90 give sell at 600 to 690 and buy at 810 to 900.
     */
    private int areaAt(int x) {
        final int divider = getWidth() * 2 / 3;
        if (divider <= x && (x <= divider + buttonWidth)) {
            return 1;
        }
        if (getWidth() - buttonWidth <= x && (x <= getWidth())) {
            return 2;
        }
        return 0;
    }

    /**
     * An ask row opens type 3 (labelled SL) and a bid row type 5 (labelled SS); rows out of range
     * or null do nothing.
     */
    private void placeSellAtRow(int row) {
        if (row < 0 || rows.length <= row || books == null || rows[row] == null) return;
        final RowBook r = rows[row];
        final int type = isBidRow(row) ? 5 : 3;
        books.openOrderDialog(getContext(), type, r.price, 0.0);
    }

    /**
     * A bid row opens type 2 (labelled BL) and an ask row type 4 (labelled BS).
     */
    private void placeBuyAtRow(int row) {
        if (row < 0 || rows.length <= row || books == null || rows[row] == null) return;
        final RowBook r = rows[row];
        final int type = isBidRow(row) ? 2 : 4;
        books.openOrderDialog(getContext(), type, r.price, 0.0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true on every path so the view keeps receiving the rest of the gesture.
        if (event == null || rows == null || !this.isEnabled()) return true;

        // Same vertical offset as the translate in onDraw, so y maps onto the drawn rows.
        final float startYOfs = (getHeight() - (rowHeight * rows.length)) / 2;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // --- Press button and remember area
            pressedArea = areaAt((int)event.getX());
            if (pressedArea == 0) return true;
            // Presses are refused while positionSize is not positive, matching the disabled
            // arrows.
            if (books.positionSize() <= 0.0) return true;
            // The cast truncates toward zero, so a touch less than one row above the block maps to
            // row 0.
            pressedRow = (int)((event.getY() - startYOfs) / rowHeight);
            // Skip events outside of book rows
            if (pressedRow < 0) {
                pressedRow = Integer.MIN_VALUE; // Reset pressed row
                return true;
            }
            if (pressedRow >= rows.length) {
                pressedRow = Integer.MIN_VALUE; // Reset pressed row
                return true;
            }
            // Stored relative to the middle row, as drawRowOverlays expects.
            pressedRow = pressedRow - rows.length / 2;
            if (pressedArea == 1) {
                pressedColor = sellLimitColor;
            } else {
                pressedColor = buyStopColor;
            }
            // Balanced by the decrement on release or cancel.
            pressDepth++;
            invalidate();
        }

        if ((event.getActionMasked() == MotionEvent.ACTION_UP) ||
            (event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            // --- Release button if area is similar to saved one
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The dialog opens only if the release lands on the same button and row as the
                // press; with no accepted press pending, pressedRow is Integer.MIN_VALUE and the
                // row test fails.
                final int area = areaAt((int)event.getX());
                final int row = (int)((event.getY() - startYOfs) / rowHeight);
                if (area == pressedArea && row == (pressedRow + rows.length / 2)) {
                    // --- This is pressed row
                    if (area == 1) {
                        placeSellAtRow(row);
                    } else {
                        placeBuyAtRow(row);
                    }
                }
            }
            // The guard keeps the counter from going negative on releases with no accepted press;
            // the highlight clears and redraws only once it reaches zero.
            if (pressDepth > 0) pressDepth--;
            if (pressDepth == 0) {
                pressedColor = 0;
                pressedRow = Integer.MIN_VALUE;
                invalidate();
            }
        }

        return true;
    }

    /**
     * Replaces the cached orders with the terminal's current list; with no terminal it returns
     * leaving the list, the timestamp and the pending flag as they were.
     */
    private void reloadOrders() {
        final TerminalTrade terminal = TerminalAccess.current();
        if (terminal == null) return;
        this.orders.clear();
        terminal.tradeOrdersGet(this.orders);
        // Skipped while a button is held; the release path redraws when the press ends.
        if (pressDepth == 0) {
            invalidate();
        }
        // Stamped after the reload so the throttle window counts from its completion.
        lastRefreshTime = System.currentTimeMillis();
        refreshPending = false;
    }

    /**
     * Builds paints, colors, text sizes, arrows and button width; if Resources is null only the
     * line and fill paints exist.
     */
    private void initResources(Context context) {
        linePaint = new Paint();
        linePaint.setAntiAlias(false);
        linePaint.setStrokeWidth(1.f);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(false);
        fillPaint.setColor(Color.RED);
        fillPaint.setStyle(Paint.Style.FILL);

        final Resources res = context.getResources();
        if (res == null) return;

        askSeparator = res.getColor(R.color.books_row_ask_separator);
        bidSeparator = res.getColor(R.color.books_row_bid_separator);
        askHighlight = res.getColor(R.color.books_row_ask_highlight);
        bidHighlight = res.getColor(R.color.books_row_bid_highlight);
        askSeparatorHighlight = res.getColor(R.color.books_row_ask_separator_highlight);
        bidSeparatorHighlight = res.getColor(R.color.books_row_bid_separator_highlight);
        sellLimitColor = res.getColor(R.color.books_order_SL);
        buyStopColor = res.getColor(R.color.books_order_BS);
        sltpBackground = res.getColor(R.color.books_sltp_background);

        separatorColor = res.getColor(R.color.books_separator);
        buyTextColor = res.getColor(R.color.books_order_buy_text);
        sellTextColor = res.getColor(R.color.books_order_sell_text);

        askGradientStart = res.getColor(R.color.books_ask_grad_start);
        askGradientEnd = res.getColor(R.color.books_ask_grad_end);
        bidGradientStart = res.getColor(R.color.books_bid_grad_start);
        bidGradientEnd = res.getColor(R.color.books_bid_grad_end);

        // densityDpi over DENSITY_DEFAULT (160): a 480 dpi screen gives 3, so separators are 3 px
        // wide.
        density = res.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        linePaint.setStrokeWidth(density);

        // --- Create text paint
        textPaint = new Paint();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        if (metrics != null) {
            // 14 scaled by scaledDensity, so a scaledDensity of 2.0 gives 28 px; 14 px is the
            // fallback.
            textSize = 14.0f * metrics.scaledDensity;
        } else {
            textSize = 14.0f;
        }
        textPaint.setTextSize(textSize);
        textPaint.setColor(res.getColor(R.color.books_text));
        textPaint.setAntiAlias(true);

        smallTextPaint = new Paint();
        if (metrics != null) {
            // Without metrics the small paint keeps Paint's default text size.
            smallTextPaint.setTextSize(12.0f * metrics.scaledDensity);
        }
        smallTextPaint.setAntiAlias(true);

        // Tinted once here; drawRowOverlays then switches each arrow between enabled and disabled
        // states.
        sellArrow = res.getDrawable(R.drawable.ic_dir_down);
        sellArrow.setTint(res.getColor(R.color.book_sell_selector));
        buyArrow = res.getDrawable(R.drawable.ic_dir_up);
        buyArrow.setTint(res.getColor(R.color.book_buy_selector));

        // One slot width shared by arrow placement, label room and the areaAt hit test.
        buttonWidth = (int)Dimens.dp(30.f);
    }

    // --- Setup stuff

    public void setBooks(final Books books) {
        // Row texts and overlays are skipped while this is null; formatting and touch read symbol
        // info, digits and position size from it.
        this.books = books;
    }

    /**
     * maxVolume becomes the largest non-null row volume, or 0 for a null or empty array; then
     * orders are reloaded (throttled) and the view redrawn.
     */
    public void setDrawableData(RowBook drawableData[]) {
        this.rows = drawableData;
        this.maxVolume = 0;
        if (drawableData != null) {
            for (int i = 0; i < drawableData.length; ++i) {
                if (drawableData[i] != null && this.maxVolume < drawableData[i].volume) {
                    this.maxVolume = drawableData[i].volume;
                }
            }
        }
        scheduleRefresh();
        invalidate();
    }

    public void setRowHeight(int rowHeight) {
        // Only an actual change triggers the refresh and redraw.
        if (this.rowHeight != rowHeight) {
            this.rowHeight = rowHeight;
            scheduleRefresh();
            invalidate();
        }
    }
}
