/*
 * Covers two ways into search. One is the remote's search key, which opens the search page where
 * typed text yields a row of TV programmes and a row of on-demand titles. The other is the
 * system's global search, which queries SearchContentProvider and resolves the chosen suggestion
 * through SearchResultResolveActivity. Rows are found by walking the view tree for shown
 * HorizontalGridViews, and card titles are read from each row's children. Both tests end on a
 * details page, recognised by its description text.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;

import com.vallenex.android.SearchContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search from the search key, and the system's global search through the provider and the resolver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/shots/search"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void searchKeyShowsResultsPerKindAndOpensDetails() throws Exception {
        app.key(KeyEvent.KEYCODE_SEARCH);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT); // from the microphone to the text field
        app.type("harbor");
        // a row of TV programmes and a row of on-demand titles, each with its own cards
        assertTrue(app.waitFor(() -> rows().size() == 2));
        app.snapshot("search-results");
        // each row under the title its stripe has in the search page's configuration
        assertTrue(app.texts().toString(), app.shows("TV") && app.shows("On demand"));
        // The TV row only has to contain the title somewhere, while the on-demand row has to lead
        // with it.
        assertTrue(cardTitles(rows().get(0)).contains("Harbor Lights"));
        assertEquals("Harbor Lights", cardTitles(rows().get(1)).get(0));
        rows().get(0).requestFocus(); // down to the first row
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("A lighthouse keeper finds love")));
        app.snapshot("search-result-details");
    }

    private List<HorizontalGridView> rows() {
        List<HorizontalGridView> rows = new ArrayList<>();
        find(app.activity().getWindow().getDecorView(), HorizontalGridView.class, rows);
        return rows;
    }

    private static List<String> cardTitles(ViewGroup row) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Only cards currently laid out in the grid are children, so cards scrolled out of the
            // row are not listed.
            titles.add(((TextView) row.getChildAt(i).findViewById(R.id.asset_card_title_tv)).getText().toString());
        }
        return titles;
    }

    private static <T extends View> void find(View view, Class<T> type, List<T> found) {
        // A match is not searched further down, so a grid inside a grid is not collected; isShown
        // also requires every ancestor to be visible.
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void globalSearchSuggestionOpensTheItem() throws Exception {
        String authority = RuntimeEnvironment.getApplication().getString(R.string.search_provider_authority);
        // Registers the provider under the authority from the app's resources, as the manifest
        // would.
        SearchContentProvider provider = Robolectric.setupContentProvider(SearchContentProvider.class, authority);
        Uri uri = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // the system asks from its own thread; the app's callbacks run on the main looper meanwhile
        CompletableFuture<Cursor> asked = CompletableFuture.supplyAsync(
                () -> provider.query(uri, null, " ?", new String[]{"cosmic"}, null));
        // The boolean result is ignored; asked.get() below waits anyway if the query has not
        // finished.
        app.waitFor(asked::isDone);
        Cursor cursor = asked.get();
        assertNotNull(cursor);
        assertTrue(cursor.moveToFirst());
        assertEquals("Cosmic Drift", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));

        // The intent is built from the suggestion's data and extra-data columns, as the system's
        // search screen does when a suggestion is chosen.
        Intent chosen = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
                .putExtra(SearchManager.EXTRA_DATA_KEY, cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)))
                .setClassName(RuntimeEnvironment.getApplication(), SearchResultResolveActivity.class.getName());
        SearchResultResolveActivity resolver = Robolectric.buildActivity(SearchResultResolveActivity.class, chosen).setup().get();
        // The resolver finishes once it has looked up the item and started the details intent.
        assertTrue(app.waitFor(resolver::isFinishing));
        Intent details = shadowOf(resolver).getNextStartedActivity();
        assertNotNull(details);
        // Delivered to the running SingleActivity instead of building a new one, so the session
        // and its screens stay.
        app.activity().onNewIntent(details);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("A cargo crew drifts past the edge of the map.")));
        app.snapshot("suggestion-details");
    }
}
