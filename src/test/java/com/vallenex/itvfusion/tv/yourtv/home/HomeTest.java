/*
 * Logs the app in before each test, with the output directory target/home, and checks the home
 * screen through its texts, key presses and focus. cardsWithImages walks up from a stripe's title
 * to the first container that holds AssetCardView cards and counts those whose main image is a
 * bitmap. find and cards are the recursive view-tree searches it uses, and focusedText reads
 * whatever has focus.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Home from the start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/home"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void homeShowsTheNavigationPagesAndStripes() throws Exception {
        List<String> texts = app.texts();
        // the backend's navigation panel, with the app's header and footer items, and the profile header
        for (String header : new String[] {"Main", "Home", "Live TV", "On Demand", "Recordings", "Settings", "Sports Premium", "Top 10", "Search", "Unlock"}) {
            assertTrue(header + " in " + texts, texts.contains(header));
        }
        // the start selects Home: its page with stripes of channel and film cards, their images set
        assertEquals("Home", focusedText());
        assertHomeStripes();
        app.snapshot("home");

        // below the last row, the profile header shows the account page; Home's row selected again brings its page
        for (int i = 0; i < 10 && !app.shows("Log out"); i++) {
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // At most 10 presses down; if Log out never shows, the failure message lists the screen's
        // texts.
        assertTrue(app.texts().toString(), app.shows("Log out"));
        app.snapshot("account");
        // Selecting Home's header again must bring back its page with stripes whose images load
        // anew.
        app.openHeader("Home");
        assertHomeStripes();
        app.snapshot("stripes");
    }

    /**
     * Waits for both stripe titles, then for at least one card in each to show a backend image,
     * and checks that the text 101 is on the screen.
     */
    private void assertHomeStripes() {
        // the first two stripes: a focused card's title below it can push the third (Catch up) off the screen
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Channels") && app.shows("Movies")));
        assertTrue(app.texts().toString(), app.waitFor(() -> cardsWithImages("Channels") > 0 && cardsWithImages("Movies") > 0));
        assertTrue(app.shows("101"));
    }

    /** The cards of the stripe with this title showing an image from the backend (0 without such a stripe). */
    private int cardsWithImages(String stripe) {
        // Null when no visible TextView has exactly that text; the loop below then does not run
        // and the count is 0.
        View title = find(app.activity().getWindow().getDecorView(), stripe);
        // the stripe's title and its cards share the row's container
        for (View row = title; row != null && row.getParent() instanceof View; row = (View) row.getParent()) {
            // The first ancestor, starting at the title itself, that contains any card is taken as
            // the row; the walk ends at the root, whose parent is not a View.
            List<AssetCardView> cards = new ArrayList<>();
            cards(row, cards);
            if (!cards.isEmpty()) {
                // A card counts only when its main image is a BitmapDrawable, not another kind of
                // drawable or none.
                return (int) cards.stream().filter(card -> card.getMainImageDrawable() instanceof BitmapDrawable).count();
            }
        }
        return 0;
    }

    /**
     * Depth-first in child order, and the first match wins; visibility is checked only on the view
     * that would match, so the search still goes into the children of a hidden group.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every card below the view whatever its visibility, without looking inside a card.
     */
    private static void cards(View view, List<AssetCardView> cards) {
        if (view instanceof AssetCardView) {
            cards.add((AssetCardView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cards(((ViewGroup) view).getChildAt(i), cards);
            }
        }
    }

    @Test
    public void theParentalRowUnlocksWithThePin() throws Exception {
        // down the headers from Home, one row a step, to the parental row
        List<String> steps = new ArrayList<>();
        // Eight presses from Home, recording the focused header's text after each, so a skipped or
        // extra row shows up in the list comparison.
        for (int i = 0; i < 8; i++) {
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            steps.add(focusedText());
        }
        assertEquals(Arrays.asList("Live TV", "On Demand", "Recordings", "Settings", "Sports Premium", "Top 10", "Search", "Unlock"), steps);
        // Center on Unlock opens the PIN entry.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.snapshot("pin");
        // Typing 1234 has to unlock, after which the text Lock appears on the screen.
        app.type("1234");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("Lock")));
        app.snapshot("unlocked");
    }

    /**
     * The text of the focused view when it is a TextView, otherwise its toString, or "null" when
     * nothing has focus, so a failed comparison still shows what had focus.
     */
    private String focusedText() {
        View focus = app.activity().getWindow().getDecorView().findFocus();
        return focus instanceof TextView ? ((TextView) focus).getText().toString() : String.valueOf(focus);
    }
}
