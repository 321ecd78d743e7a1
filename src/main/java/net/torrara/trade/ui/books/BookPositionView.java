/*
 * Draws one open position as a fixed-height row from the TradePosition set as the view's tag. The
 * setters for checked, highlighted and alive each store the flag and invalidate, so the next
 * onDraw picks the background, divider and text colours from them. Without a TradePosition tag,
 * only the background and divider are drawn.
 */
package net.torrara.trade.ui.books;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.torrara.trade.R;
import net.torrara.trade.types.TradePosition;

import unnamed.Dimens;
import unnamed.NumberFormats;
import unnamed.TradeFormat;

/**
 * One position row: side, volume, open price and profit of the TradePosition in its tag. Checked
 * rows get the selected background, highlighted rows draw their bottom divider in the selected
 * colour, and a position that is no longer alive is drawn in grey.
 */
public class BookPositionView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private boolean highlighted;
    private boolean alive = true;

    public BookPositionView(Context context) {
        super(context);
    }

    public BookPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        this.invalidate();
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        this.invalidate();
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's measure spec, but height is always 40dp whatever the spec
        // asks.
        this.setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) Dimens.dp(40.f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Resources res = this.getResources();
        int width = this.getWidth();
        int height = this.getHeight();

        canvas.drawColor(res.getColor(this.checked ? R.color.position_checked : R.color.position_background));
        this.paint.setColor(res.getColor(this.highlighted ? R.color.color_list_divider_selected : R.color.color_list_divider));
        // The divider is the bottom 1dp strip of the row.
        canvas.drawRect(0, height - Dimens.dp(1.f), width, height, this.paint);

        Object tag = this.getTag();
        if (!(tag instanceof TradePosition)) {
            return;
        }
        TradePosition position = (TradePosition) tag;

        StringBuilder text = new StringBuilder(position.isBuy() ? "buy " : "sell ");
        TradeFormat.appendVolume(text, position.volume, true);
        text.append(" at ").append(NumberFormats.format(position.priceOpen, position.digits, 0));
        // Only a positive profit gets a "+"; a negative one carries the minus from the formatter,
        // and zero has no sign.
        StringBuilder profit = new StringBuilder(position.profit > 0 ? "+" : "");
        TradeFormat.appendMoney(profit, position.profit, position.digitsCurrency);

        // Integer division halves the height before the offset is added; e.g. a 105px row at
        // density 2 gives 52 + 10 = 62.
        float baseline = height / 2 + Dimens.dp(5.f);
        this.paint.setTextSize(Dimens.dp(14.f));
        this.paint.setColor(res.getColor(this.alive ? R.color.books_text : R.color.position_dead_text));
        this.paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text.toString(), Dimens.dp(8.f), baseline, this.paint);
        // A dead position keeps the grey for the profit too; a live one shows a loss in the sell
        // colour and zero or a gain in the buy colour.
        if (this.alive) {
            this.paint.setColor(res.getColor(position.profit < 0 ? R.color.books_order_sell_text : R.color.books_order_buy_text));
        }
        // With right alignment, x is where the text ends, 8dp in from the right edge.
        this.paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(profit.toString(), width - Dimens.dp(8.f), baseline, this.paint);
    }
}
