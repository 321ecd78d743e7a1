package net.torrara.trade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.torrara.helps.Settings;
import net.torrara.stubs.StandInTerminal;
import net.torrara.trade.logosout.TerminalAccess;
import net.torrara.trade.ui.books.DepthOfMarketFragment;

/**
 * The start: the depth-of-market screen for the launch intent's extra "symbol" (EURUSD when
 * absent), against the stand-in terminal with a hedging account, or netting when the extra
 * "hedging" is false.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the restore check, so the settings are ready after a recreation too.
        Settings.init(this);
        // On recreation the fragment manager brings back the fragment already shown, so no new one
        // is put in its place.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = this.getIntent();
        // The terminal is installed before the fragment is committed, so TerminalAccess.current()
        // is set by the time the screen reads it.
        TerminalAccess.install(new StandInTerminal(intent.getBooleanExtra("hedging", true)));
        String symbol = intent.getStringExtra("symbol");

        Bundle args = new Bundle();
        args.putString("symbol", symbol == null ? "EURUSD" : symbol);
        DepthOfMarketFragment fragment = new DepthOfMarketFragment();
        fragment.setArguments(args);
        this.getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
