package net.torrara.trade.ui.books;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** Applies the typed values when the keyboard's done action is pressed on the volume field. */
class VolumeEditorActionListener implements TextView.OnEditorActionListener {
    private final DepthOfMarketFragment fragment;

    VolumeEditorActionListener(DepthOfMarketFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Other action ids are ignored here; the typed values still reach the fragment through the
        // text watcher on every edit.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.fragment.applyInputValues();
        }
        // false lets the field close the keyboard as usual
        return false;
    }
}
