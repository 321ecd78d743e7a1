package net.torrara.trade.ui.books;

import android.text.Editable;
import android.text.TextWatcher;

/** Hands every edit of the stop loss, take profit and volume fields to the fragment. */
class PriceTextWatcher implements TextWatcher {
    private final DepthOfMarketFragment fragment;

    PriceTextWatcher(DepthOfMarketFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Runs on every change, including text set from code, so applyInputValues must accept
        // partly typed numbers.
        this.fragment.applyInputValues();
    }
}
