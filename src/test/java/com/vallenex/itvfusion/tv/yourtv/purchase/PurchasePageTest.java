/*
 * Walks through a purchase page shown as a menu row, which sells a channel package. The test opens
 * the page and checks its price and description. It confirms while billing refuses and expects the
 * not-completed result. It sets the backend to paid, confirms again and expects completion.
 * Viewing the result goes Home, where the page's menu row must have gone.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase;

import android.view.KeyEvent;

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
 * The purchase page: the stand-in's "Sports Premium" page (a menu row selling the premium channel
 * package) with its confirmation; billing refuses until the test sets paid, then the package is bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchasePageTest {

    /**
     * Built in start() for each test and closed in stop().
     */
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // This test's snapshots go into their own folder under target.
        app = new AppDriver(0, new File("target/shots/purchasepage"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void buyThePackageOfThePurchasePage() throws Exception {
        // The page is reached through its own menu row.
        app.openHeader("Sports Premium");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("SUBSCRIBE")));
        assertTrue(app.shows("$9.99") && app.shows("Every match live on Sports Premium."));
        app.snapshot("purchase-page");
        // Right moves from the menu onto the page's SUBSCRIBE button, and centre opens the
        // confirmation.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("The price will be charged to your next bill.")));
        app.snapshot("purchase-page-confirmation");

        // billing answers unpaid: the result says so, OK goes back to the page
        app.clickAction("Subscribe");
        // The refusal shows its result screen; the centre below is its OK.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("The purchase was not completed.")));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // OK returns to the page with the result gone.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("SUBSCRIBE") && !app.shows("The purchase was not completed.")));

        app.backend.setPaid(true);
        // Focus is back on the page's button, so centre alone opens the confirmation again.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("The price will be charged to your next bill.")));
        app.clickAction("Subscribe");
        // With billing set to paid, the same confirmation now completes the purchase.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Purchase complete.")));
        app.snapshot("purchase-page-bought");
        // View goes Home; the resynced customer has the package, so its purchase page leaves the menu
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Home's Channels must show while the Sports Premium row has left the menu.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Channels") && !app.shows("Sports Premium")));
    }
}
