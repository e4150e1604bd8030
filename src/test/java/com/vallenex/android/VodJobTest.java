/*
 * Walks the VOD tree from the root, opens a title's details, lists similar titles, buys a title
 * before and after the server is marked paid, and searches across the searchables. find and titles
 * work on any CommonInfo list. movie chains them: the root categories, then the "Movies" category,
 * then the title within it, and getVideoDetails for the full object.
 */
package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.throwables.EdgeCommException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.vallenex.android.BackendLogin.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** VOD, purchase and search against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VodJobTest {

    @Rule
    public final BackendLogin backend = new BackendLogin();

    /**
     * Throws an AssertionError listing every title instead of returning null, so a miss shows what
     * was there.
     */
    private static CommonInfo find(List<CommonInfo> items, String title) {
        for (CommonInfo item : items) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        throw new AssertionError(title + " not in " + titles(items));
    }

    private static List<String> titles(List<? extends CommonInfo> items) {
        List<String> titles = new ArrayList<>();
        for (CommonInfo item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private CommonInfo movie(ManagerHolder home, String title) throws Exception {
        // Each level of the tree is fetched by awaiting its paging promise.
        List<CommonInfo> categories = await(home.edge.getRoot(ItvObjectType.VOD).getPagingPromise());
        ItvParentObject movies = (ItvParentObject) find(categories, "Movies");
        // getVideoDetails gives the object whose description and price are checked.
        return home.vodCategories.getVideoDetails(find(await(movies.getPagingPromise()), title));
    }

    @Test
    public void vodRootDetailsAndSimilarTitles() throws Exception {
        ManagerHolder home = backend.home();
        List<CommonInfo> categories = await(home.edge.getRoot(ItvObjectType.VOD).getPagingPromise());
        // The root categories must come in exactly this order.
        assertEquals(Arrays.asList("Movies", "Series", "Kids", "New"), titles(categories));

        CommonInfo details = movie(home, "The Long Road");
        assertEquals("Two brothers cross a continent to bury their father.", details.getDescription());

        // The similar list is built from the details' type and content id.
        List<CommonInfo> similar = await(new SimilarObject(details.getType(), details.getContentId(), false).getPagingPromise());
        // the other title of its first genre (Action)
        assertEquals(Arrays.asList("Cosmic Drift"), titles(similar));
    }

    @Test
    public void purchaseRefusedUnpaidAcceptedPaid() throws Exception {
        ManagerHolder home = backend.home();
        Purchasable movie = (Purchasable) movie(home, "Cosmic Drift");
        // Prices are doubles, so they are compared within 0.001.
        assertEquals(3.99, movie.getPrice(), 0.001);
        assertFalse(movie.isPurchased());

        // An unpaid purchase must fail with an EdgeCommException whose error has return code 2002.
        try {
            await(home.vodCategories.getPurchasePromise(movie));
            fail("bought while unpaid");
        } catch (EdgeCommException e) {
            assertEquals(2002, e.getError().getReturnCode());
        }
        backend.server.setPaid(true);
        // The first element of the resolved pair is the bought item, which must now report itself
        // as purchased.
        CommonInfo bought = await(home.vodCategories.getPurchasePromise(movie)).first;
        assertTrue(((Purchasable) bought).isPurchased());
    }

    @Test
    public void searchFindsByText() throws Exception {
        ManagerHolder home = backend.home();
        List<String> found = new ArrayList<>();
        // Each searchable is paged separately, and the titles of all of them are merged into one
        // list.
        for (ItvParentObject searchable : home.search.getSearchables("harbor", null)) {
            found.addAll(titles(await(searchable.getPagingPromise())));
        }
        assertTrue(found.contains("Harbor Lights"));
        assertTrue(found.contains("Harbor Town"));
        // Every result must contain the search text ignoring case; toLowerCase uses the default
        // locale.
        for (String title : found) {
            assertTrue(title, title.toLowerCase().contains("harbor"));
        }
    }
}
