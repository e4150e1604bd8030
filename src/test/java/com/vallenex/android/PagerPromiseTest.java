/*
 * Drives PagerPromise with a PageFactory whose pages are slices of 0 .. total-1, and records every
 * page index asked for and every accumulated size the pager delivers. By the time the first
 * subscription returns, page 0 has been asked. After that, itemHit asks for the next page only
 * when the hit item is near the end of the content. A short page, an empty page or a failed page
 * ends the paging. The tests compare the asked and sizes lists to prove exactly which requests and
 * deliveries happened, and in what order.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.vallenex.android.utils.async.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** A pager fetches the next page as the viewer nears the end of what it has, until a short page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagerPromiseTest {

    /** Pages of the numbers 0 .. total-1. */
    private static class Numbers implements PagerPromise.PageFactory<List<Integer>> {
        /**
         * total bounds the numbers; asked records each requested page index in order; failing
         * names the page that fails with an IOException, and -1 means none because pages start at
         * 0.
         */
        final int total;
        final List<Integer> asked = new ArrayList<>();
        int failing = -1;

        Numbers(int total) {
            this.total = total;
        }

        @Override
        public Promise<List<Integer>> getNextPagePromise(PagerPromise<List<Integer>> pager, int page, int pageSize,
                                                         List<Integer> soFar, AtomicInteger skipped) {
            asked.add(page);
            if (page == failing) {
                return Promise.forError(new IOException("page " + page));
            }
            List<Integer> out = new ArrayList<>();
            // With a page size of 10 and a total of 25, page 1 gives 10..19 and page 2 gives
            // 20..24, a short page. Page 3 would be empty because min(25, 40) = 25 is below its
            // start of 30.
            for (int i = page * pageSize; i < Math.min(total, (page + 1) * pageSize); i++) {
                out.add(i);
            }
            return Promise.forValue(out);
        }

        @Override
        public List<Integer> accumulate(List<Integer> nextPage, List<Integer> soFar) {
            // Builds a new list and leaves soFar unchanged.
            List<Integer> all = new ArrayList<>(soFar);
            all.addAll(nextPage);
            return all;
        }

        @Override
        public int size(List<Integer> soFar) {
            return soFar.size();
        }

        @Override
        public Object getState(long timestamp) {
            // Returns the same value for every timestamp.
            return "same";
        }
    }

    private static PagerPromise<List<Integer>> pager(Numbers numbers, List<Integer> sizes) {
        // The page size is set before subscribing, so the first delivered result already holds 10
        // items.
        PagerPromise<List<Integer>> pager = new PagerPromise<>(null, numbers);
        pager.setPageSize(10);
        // The recurring listener records the size of each accumulated result, or -1 if a result
        // throws. The failed-page test shows that a failed next page adds nothing here.
        pager.subscribeRecurring(result -> {
            try {
                sizes.add(result.get().size());
            } catch (Exception e) {
                sizes.add(-1);
            }
        });
        return pager;
    }

    @Test
    public void nextPageComesNearTheEndUntilAShortPage() {
        Numbers numbers = new Numbers(25);
        List<Integer> sizes = new ArrayList<>();
        PagerPromise<List<Integer>> pager = pager(numbers, sizes);
        assertEquals(Arrays.asList(0), numbers.asked);
        assertEquals(Arrays.asList(10), sizes);

        pager.itemHit(3); // far from the end of the ten items: nothing more is asked
        assertEquals(Arrays.asList(0), numbers.asked);
        pager.itemHit(7); // within the margin (4 items for pages of 10)
        assertEquals(Arrays.asList(0, 1), numbers.asked);
        // After page 1 the content holds items 0..19.
        assertEquals(20, pager.getContent().size());
        assertFalse(pager.isEndPageReached());

        pager.itemHit(Integer.valueOf(17)); // by the item itself
        assertEquals(Arrays.asList(0, 1, 2), numbers.asked);
        assertEquals(25, pager.getContent().size());
        // Page 2 held only 5 of 10 items, so it is the last page.
        assertTrue(pager.isEndPageReached());
        // Once the end is reached, even a hit on the last item asks for nothing.
        pager.itemHit(24);
        assertEquals(Arrays.asList(0, 1, 2), numbers.asked);
        assertEquals(Arrays.asList(10, 20, 25), sizes);
        assertEquals(Integer.valueOf(24), pager.getContent().get(24));
    }

    @Test
    public void anEmptyPageAfterFullOnesEndsThePaging() {
        Numbers numbers = new Numbers(20);
        PagerPromise<List<Integer>> pager = pager(numbers, new ArrayList<>());
        // With exactly 20 numbers, hitting item 9 asks for page 1, which is full; hitting item 19
        // asks for page 2, which is empty. That empty page ends the paging without setting the
        // failure flag.
        pager.itemHit(9);
        pager.itemHit(19);
        assertEquals(Arrays.asList(0, 1, 2), numbers.asked);
        assertEquals(20, pager.getContent().size());
        assertTrue(pager.isEndPageReached());
        assertFalse(pager.isNextPageFailed());
    }

    @Test
    public void aFailedNextPageKeepsWhatCameAndStops() {
        Numbers numbers = new Numbers(50);
        numbers.failing = 1;
        List<Integer> sizes = new ArrayList<>();
        PagerPromise<List<Integer>> pager = pager(numbers, sizes);
        // Item 8 is within the margin, so page 1 is asked for and fails; the pager then counts as
        // both failed and ended.
        pager.itemHit(8);
        assertTrue(pager.isNextPageFailed());
        assertTrue(pager.isEndPageReached());
        assertEquals(10, pager.getContent().size());
        // Because the pager has ended, it does not retry page 1.
        pager.itemHit(9);
        assertEquals(Arrays.asList(0, 1), numbers.asked);
        assertEquals(Arrays.asList(10), sizes);
    }

    @Test
    public void aFailedFirstPageIsTheResult() throws Exception {
        Numbers numbers = new Numbers(50);
        numbers.failing = 0;
        List<Future<List<Integer>>> results = new ArrayList<>();
        PagerPromise<List<Integer>> pager = new PagerPromise<>(null, numbers);
        // The subscriber receives the failed future of page 0 itself.
        pager.subscribe(results::add);
        assertEquals(1, results.size());
        try {
            results.get(0).get();
            fail("the first page failed");
        } catch (ExecutionException e) {
            // Promise.unwrap gets the IOException out of the ExecutionException.
            assertTrue(Promise.unwrap(e) instanceof IOException);
        }
        // A pager whose first page failed doesn't count as fulfilled.
        assertFalse(pager.isFullfilled());
    }
}
