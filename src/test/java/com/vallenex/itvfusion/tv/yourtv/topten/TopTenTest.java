package com.vallenex.itvfusion.tv.yourtv.topten;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.VerticalGridView;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.R;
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

/**
 * Top 10: the stand-in's "Top 10" menu row (the account subscribes the Top 10 service) opens the
 * page with the app's default list and filters; a filter's choice replaces the list; a title opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopTenTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/shots/topten"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void topTenListThenAGenreFilterThenATitlesDetails() throws Exception {
        app.openHeader("Top 10");
        // ten titles in rank order: New's first three (the default configuration), topped up with
        // programmes on air and on-demand titles; the first selected with its info; posters with images
        assertTrue(app.texts().toString(), app.waitFor(() -> posters().size() == 10 && postersWithImages() > 0));
        assertEquals(Arrays.asList("Cosmic Drift", "Night Shift", "Harbor Town"), posters().subList(0, 3));
        assertTrue(app.waitFor(() -> app.shows("A cargo crew drifts past the edge of the map.")));
        app.snapshot("top-ten");

        // down to the filters, right to Genre: its choices; Sci-Fi lists the Sci-Fi titles and names the filter
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Sci-Fi") && app.shows("Comedy") && app.shows("Drama")));
        app.snapshot("top-ten-genres");
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> posters().equals(Arrays.asList("Cosmic Drift", "Space Cadets"))));
        assertTrue(app.texts().toString(), app.shows("Sci-Fi") && !app.shows("Genre") && !app.shows("Comedy"));
        app.snapshot("top-ten-sci-fi");

        // up to the posters; the first, a rental, opens its details
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Rent for")));
        app.snapshot("top-ten-details");
    }

    private VerticalGridView posterGrid() {
        ViewGroup row = app.view(R.id.row_view);
        return (VerticalGridView) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
    }

    /** The titles of the poster row, in its order (all are laid out for the row's ten at most). */
    private List<String> posters() {
        List<String> titles = new ArrayList<>();
        VerticalGridView grid = posterGrid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object item = ((ItemBridgeAdapter.ViewHolder) grid.getChildViewHolder(grid.getChildAt(i))).getItem();
            titles.add(((CommonInfo) item).getTitle());
        }
        return titles;
    }

    private int postersWithImages() {
        int count = 0;
        VerticalGridView grid = posterGrid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            count += ((AssetCardView) grid.getChildAt(i)).getMainImageDrawable() instanceof BitmapDrawable ? 1 : 0;
        }
        return count;
    }
}
