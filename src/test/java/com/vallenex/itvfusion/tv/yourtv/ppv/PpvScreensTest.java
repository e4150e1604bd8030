/*
 * Buys a pay-per-view event on channel 106 through its details page, then cancels the purchase.
 * The test reads the programme guide to pick an event that starts at least ten minutes later and
 * opens its details. It tries to buy while billing refuses, sets the backend to paid, buys again
 * and cancels. press() and find() locate buttons by the start of their text and press them the way
 * the D-pad would.
 */
package com.vallenex.itvfusion.tv.yourtv.ppv;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.android.BackendLogin;
import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.itvfusion.tv.yourtv.AppDriver;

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
 * PPV through the screens: the next event of the stand-in's PPV channel 106 (inside its purchase
 * window, as it starts later) bought from its details page and the purchase cancelled again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PpvScreensTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        // This test's snapshots go into their own folder under target.
        app = new AppDriver(0, new File("target/shots/ppv"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    /** Focuses the shown button whose text starts with this title and presses the centre key. */
    private void press(String title) {
        // find() returns the first visible TextView whose text starts with the title.
        View button = find(app.activity().getWindow().getDecorView(), title);
        assertTrue(title + " not in " + app.texts(), button != null);
        // Climbs from the text up to the first focusable ancestor, since the text may sit inside a
        // button that is not itself a TextView.
        while (!button.isFocusable()) {
            button = (View) button.getParent();
        }
        button.requestFocus();
        // Lets the focus change settle before centre is pressed on it.
        app.settle(300);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static View find(View view, String title) {
        // Any view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A prefix match lets "Buy for" find a button whose text goes on with the price.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(title)) {
            return view;
        }
        // Searches the children depth first and in order, returning the first match; a view that
        // is not a ViewGroup skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void buyAndCancelAnEvent() throws Exception {
        // The programme on air on 106 right now.
        TvProgram running = BackendLogin.programAt(ItvSession.getInstance().getEpg(), 106, System.currentTimeMillis());
        // One second past the running programme's end falls inside the programme that follows it.
        TvProgram next = BackendLogin.programAt(ItvSession.getInstance().getEpg(), 106, running.getEndDateTime() + 1000);
        // For example, if the next event starts in 4 minutes, which is under the 10-minute margin,
        // the test moves on to the one after it.
        if (next.getStartDateTime() - System.currentTimeMillis() < 10 * 60_000L) {
            // it would start during the test: the one after it
            next = BackendLogin.programAt(ItvSession.getInstance().getEpg(), 106, next.getEndDateTime() + 1000);
        }
        // the details of the event, as a launcher card's intent opens them
        app.openDetails(next.getUri());
        // The details page of a purchasable event shows a button starting "Buy for".
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Buy for")));
        app.snapshot("ppv-details");

        press("Buy for");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Buy this event")));
        app.snapshot("ppv-confirmation");
        // billing answers unpaid: the details say so and still offer to buy
        app.clickAction("Yes");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("The purchase failed.")));
        // After the failure the confirmation is gone and the buy button is offered again.
        assertTrue(app.shows("Buy for") && !app.shows("Buy this event"));
        app.snapshot("ppv-unpaid");

        // From here on the backend's billing accepts the purchase.
        app.backend.setPaid(true);
        press("Buy for");
        app.clickAction("Yes");
        // A bought event shows "Cancel purchase" in place of the buy button.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Cancel purchase")));
        assertTrue(app.texts().toString(), !app.shows("Buy this event") && !app.shows("The purchase failed."));
        app.snapshot("ppv-bought");

        press("Cancel purchase");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Cancel your purchase of")));
        app.snapshot("ppv-cancel-confirmation");
        // Confirming the cancellation brings back the buy button.
        app.clickAction("Yes");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Buy for")));
        assertTrue(app.texts().toString(), !app.shows("Cancel purchase"));
        app.snapshot("ppv-cancelled");
    }
}
