/*
 * After a login, sends the on-demand remote key and carries the intent it starts back into the
 * running activity, then checks the storefront, the "See all" grid for the New stripe and that
 * grid's genre filter. Views are read by id through app.view, and a filter chip is found by its
 * text through chip. The filter step moves focus by hand because of how Robolectric treats views
 * that are not attached.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The on-demand key's content link reaching the running app, the storefront, and "see all" with its filters. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnDemandJobTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/shots/ondemand"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void onDemandKeyOpensTheStorefrontAndSeeAllFilters() throws Exception {
        // the key starts SingleActivity (singleTask) with the link; the system pauses the running
        // instance, hands it the intent and resumes it, and Home's page handles the link on resume
        app.key(KeyEvent.KEYCODE_TV_CONTENTS_MENU);
        // Under Robolectric the started intent is only recorded, so it is taken here and delivered
        // through the controller below.
        Intent link = shadowOf(app.activity()).getNextStartedActivity();
        assertNotNull(link);
        // Pause, newIntent and resume happen in that order, so the link is handled when Home's
        // page resumes.
        app.controller.pause().newIntent(link).resume();
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("On Demand") && app.shows("New") && !app.shows("Catch up")));
        app.snapshot("storefront");

        // the "New" stripe (rentals): its header card, two titles, then "See all"
        for (int i = 0; i < 3; i++) {
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        // The centre press on See all opens the grid; the applied-filters grid appearing shows
        // that it loaded.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.waitFor(() -> app.activity().findViewById(R.id.applied_filters_grid) != null));
        // The grid holds the stripe's two rentals.
        assertEquals(2, app.<ViewGroup>view(R.id.browse_grid).getChildCount());
        // the focused card's title shows below its poster, inside the card
        Rect title = new Rect();
        // A visible rect with a height above zero means the title is laid out and not clipped away
        // inside the card.
        assertTrue(app.<ViewGroup>view(R.id.browse_grid).getChildAt(0).findViewById(R.id.asset_card_title_tv).getGlobalVisibleRect(title)
                && title.height() > 0);
        app.snapshot("see-all");

        // the filter button above the grid opens the filter groups
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.waitFor(() -> app.shows("Genre") && app.shows("Price") && app.shows("Sci-Fi")));
        app.snapshot("see-all-filters");
        // the adapter gives its first chip the focus while the chip is not yet attached; Robolectric
        // keeps detached views in touch mode (a TV does not), so the focus is put on a chip here
        chip("Sci-Fi").requestFocus();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Back closes the filter groups, and the grid then shows only the chosen genre.
        app.key(KeyEvent.KEYCODE_BACK);
        // rentals that are Sci-Fi: Cosmic Drift only
        assertTrue(app.waitFor(() -> app.<ViewGroup>view(R.id.browse_grid).getChildCount() == 1));
        assertTrue(app.shows("Clear all filters"));
        assertEquals("Cosmic Drift", ((TextView) app.<ViewGroup>view(R.id.browse_grid).getChildAt(0)
                .findViewById(R.id.asset_card_title_tv)).getText().toString());
        assertFalse(app.shows("Night Shift"));
        app.snapshot("see-all-filtered");
    }

    private View chip(String name) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view under the list that has this text, ignoring case.
        app.<ViewGroup>view(R.id.filters_recyclerView).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        // The last match is used; when nothing matches, the list is empty and get throws.
        return found.get(found.size() - 1);
    }
}
