/*
 * Logs in with the smart-highlights opt-in accepted and follows the feature from Home's Smart
 * highlights stripe into one programme's highlights page. storefront and row look up Home's
 * VodStorefrontFragment and the index of a titled, non-empty row anew on every call. They return
 * null or -1 until the page and its rows exist, so they can be polled inside waitFor. The test
 * reaches the stripe's first programme by setting the selection directly, then checks the shown
 * texts against the highlights the server returns.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/**
 * Smart highlights and the opt-in: the main profile's first login accepts smart highlights; Home's smart
 * highlights stripe then lists the sports channel's coming programmes, and one opens the highlights
 * the smart-highlight server (the stand-in's /sh, through the app's smart_highlight_server) has for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartHighlightsTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        // smart_highlight_server names port 7780
        app = new AppDriver(7780, new File("target/shots/smarthighlight"));
    }

    @After
    public void stop() {
        app.close();
    }

    /** Home's storefront page on screen. */
    private VodStorefrontFragment storefront() {
        // Only one level of child fragments is searched, because the storefront sits inside one of
        // the activity's fragments; null means Home's page is not built yet.
        for (Fragment fragment : app.activity().getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (child instanceof VodStorefrontFragment) {
                    return (VodStorefrontFragment) child;
                }
            }
        }
        return null;
    }

    /** The row of Home's page with this title, or -1. */
    private int row(String title) {
        // A missing page or adapter yields -1, so row can be polled before Home is built.
        VodStorefrontFragment page = storefront();
        ObjectAdapter rows = page == null ? null : page.getRowsAdapter();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Object row = rows.get(i);
            // A row counts only if it is a ListRow whose header is exactly the title and which
            // holds at least one item, so an empty stripe never matches.
            if (row instanceof ListRow && ((ListRow) row).getHeaderItem() != null
                    && title.equals(((ListRow) row).getHeaderItem().getName()) && ((ListRow) row).getAdapter().size() > 0) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void acceptingTheOptInShowsHighlightsOnHome() throws Exception {
        // true accepts the opt-in on the main profile's first login.
        app.logIn(true);
        // accepting turns the feature on, and Home's stripe (empty while it is off) lists the programmes
        assertTrue(ItvSession.getInstance().isSmartHighlightEnabled());
        assertTrue(app.texts().toString(), app.waitFor(() -> row("Smart highlights") >= 0));
        app.snapshot("home-highlights");

        // from the menu to the page, then to the stripe's first programme
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        ObjectAdapter items = ((ListRow) storefront().getRowsAdapter().get(row("Smart highlights"))).getAdapter();
        int first = 0;
        // Skips items that are not CommonInfo, so first ends on the first programme; with one
        // other item in front, for example, first ends at 1.
        while (!(items.get(first) instanceof CommonInfo)) {
            first++;
        }
        // The title is kept so that the highlights page can be checked for it.
        String title = ((CommonInfo) items.get(first)).getTitle();
        // Row and item are selected on the storefront directly instead of with keys; false asks
        // for no smooth scroll.
        storefront().setSelectedPosition(row("Smart highlights"), false, new ListRowPresenter.SelectItemViewHolderTask(first));
        // The pause lets the selection take effect before the centre press opens the selected
        // programme.
        app.settle(500);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // the server's highlights for that programme: its recap, top plays and players
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Top plays")));
        // Each text is checked on its own, so a failure names the missing one and lists everything
        // on screen.
        for (String shown : new String[] {title, "Game recap", "00:04:10", "Opening goal", "Late save", "Players"}) {
            assertTrue(shown + " in " + app.texts(), app.shows(shown));
        }
        app.snapshot("smart-highlights");
    }
}
