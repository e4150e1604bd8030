/*
 * Pages through a fixed list of child parents, each with its own paging promise, so that groups
 * such as stripes load a few at a time and empty ones drop out. GroupPagerPromise drives the
 * paging: its index and size overrides make page 0 hold at least four children and later pages the
 * set page size. For each page, GroupFactory waits up to two seconds for the children's own
 * results and filters out empty, finished ones, with favorite stripes following the session's
 * setting. Once a page is published, onFinish keeps watching each shown child and removes it later
 * if it turns out empty or fails. Forget, invalidate and invalidation-check calls reach the
 * children as well.
 */
package com.vallenex.android.backoffice.configurables;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class GroupPager<T extends Cacheable.Parent<List<?>>> implements Cacheable.Parent<List<T>> {

    private static final String TAG = "GroupPager";
    /**
     * Longest wait, in milliseconds (2000), for a page's child promises before getPage falls back
     * to the unfiltered slice.
     */
    private static final long GROUP_PAGER_DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(2);
    /**
     * Reapplied as the minimum remaining items every time setPageSize runs, so a new page size
     * never replaces it.
     */
    private static final int GROUP_PAGER_FIRST_MIN_REMAINING_ITEMS = 2;
    /**
     * Lower bound for the size of page 0 only; later pages are not widened.
     */
    private static final int GROUP_PAGER_FIRST_PAGE_SIZE = 4;
    private final List<T> parentList;
    /**
     * Built lazily by getPagingPromise; GroupFactory reads its filter flag and sends hits to it
     * when a page is fully filtered.
     */
    private GroupPagerPromise<T> promise;

    /**
     * Create {@link GroupPagerPromise} for groups pager
     *
     * @param parentList parent container
     * @param <T>        type of initial list items from zero level container
     * @return configured group pager object
     */
    public static <T extends Cacheable.Parent<List<?>>> GroupPagerPromise<T> makePromise(
            List<T> parentList) {

        // The cast is needed because getPagingPromise declares PagerPromise, though it always
        // builds a GroupPagerPromise. The hash code in the tag keeps several pagers' promises
        // apart in logs.
        GroupPagerPromise<T> groupPagerPromise = (GroupPagerPromise<T>) new GroupPager<>(parentList).getPagingPromise();
        groupPagerPromise.setTag(TAG + "Promise" + "." + groupPagerPromise.hashCode());
        return groupPagerPromise;
    }

    private GroupPager(List<T> parentList) {
        this.parentList = parentList;
    }


    /**
     * Get page size for group pager
     *
     * @param requestedPageNumber zero based group pager page number
     * @param requestedPageSize   requested page size
     * @return page size, but ensure that first page has at least {@code GROUP_PAGER_FIRST_PAGE_SIZE} items
     */
    private static int getPageSize(int requestedPageNumber, int requestedPageSize) {
        // Example: page 0 with a requested size of 1 gives 4, with 6 gives 6; page 3 with 1 gives
        // 1.
        int pageSize;
        if (requestedPageNumber == 0) {
            // First page will return at least GROUP_PAGER_FIRST_PAGE_SIZE items
            pageSize = Math.max(GROUP_PAGER_FIRST_PAGE_SIZE, requestedPageSize);
        } else {
            pageSize = requestedPageSize;
        }
        return pageSize;
    }

    /**
     * Get first item index for group pager
     *
     * @param requestedPageNumber zero based group pager page number
     * @param requestedPageSize   requested page size
     * @return first item index
     */
    private static int getFirstItemIndex(int requestedPageNumber, int requestedPageSize) {
        // Page 0 starts at 0 because its own width cancels the -1 term; later pages start after
        // the widened first page. With size 1, page 1 starts at 4 and page 2 at 5; with size 6,
        // page 1 starts at 6 and page 2 at 12.
        final int firstPageSize = getPageSize(0, requestedPageSize);
        int pageSize = requestedPageNumber == 0 ? firstPageSize : requestedPageSize;
        return firstPageSize + ((requestedPageNumber - 1) * pageSize);
    }

    @Override
    public boolean isExpired(long ttl) {
        // The whole group counts as expired when its first child does; the list must not be empty
        // here, or get(0) throws.
        return parentList.get(0).isExpired(ttl);
    }

    @Override
    public void invalidateChildren() {
        for (T t : parentList) {
            t.invalidateChildren();
        }
    }

    @Override
    public PagerPromise<List<T>> getPagingPromise() {
        // Created once per pager, so every caller shares the same promise and its paging state.
        if (promise == null) {
            ItvSession session = ItvSession.getInstance();
            promise = new GroupPagerPromise<>(session, new GroupFactory<>(session, this), this);
        }
        return promise;
    }

    public static class GroupPagerPromise<T extends Cacheable.Parent<List<?>>> extends PagerPromise<List<T>>
            implements Cacheable.Parent {

        private static final int DEFAULT_PAGE_SIZE = 1;
        private final GroupPager<T> pager;
        /**
         * Last size passed to setPageSize; resetPaging applies it again after the base class
         * resets paging.
         */
        private int userPageSize = DEFAULT_PAGE_SIZE;
        /**
         * When false, hide does nothing and getPage keeps non-favorite children even when they are
         * empty.
         */
        private boolean isFilterEmptyEnabled;

        GroupPagerPromise(ItvSession session, PageFactory<List<T>> pageFactory, GroupPager<T> pager) {
            super(session, pageFactory);
            // Set filter all enabled by default
            isFilterEmptyEnabled = true;
            this.pager = pager;
            // Routed through the override, so the minimum remaining items and userPageSize are set
            // along with the size.
            setPageSize(DEFAULT_PAGE_SIZE);
        }

        public void setFilterEmptyEnabled(boolean filterEmptyEnabled) {
            this.isFilterEmptyEnabled = filterEmptyEnabled;
        }

        public boolean isFilterEmptyEnabled() {
            return isFilterEmptyEnabled;
        }

        @Override
        public void setPageSize(int pageSize) {
            super.setPageSize(pageSize);
            setMinRemainingItems(GROUP_PAGER_FIRST_MIN_REMAINING_ITEMS);
            userPageSize = pageSize;
        }

        @Override
        protected int getFirstItemIndex(int pageNumber) {
            // Uses the current pageSize field, so the promise and GroupFactory share one page
            // layout.
            return GroupPager.getFirstItemIndex(pageNumber, pageSize);
        }

        @Override
        protected int getPageSize(int requestedPageNumber) {
            return GroupPager.getPageSize(requestedPageNumber, pageSize);
        }

        @Override
        public synchronized void forgetResult(Amnesia amnesia) {
            // Enlarging the size first means the reload after forgetting covers every child
            // already hit.
            rememberPageSize();
            super.forgetResult(amnesia);
            // Children forget their results too, so their cached pages do not outlive the group's.
            for (Cacheable.Parent<?> parent : pager.parentList) {
                parent.getPagingPromise().forgetResult(amnesia);
            }
        }

        @Override
        public boolean checkInvalidate() {
            boolean invalidate = super.checkInvalidate();

            List<T> parentList = pager.parentList;
            // Only children up to the highest hit index are checked, bounded by the list size.
            for (int idx = 0; idx <= maxHitIndex && idx < parentList.size(); idx++) {
                // The child call stays to the left of the ||, so every such child is checked even
                // after one has returned true.
                invalidate = parentList.get(idx).getPagingPromise().checkInvalidate() || invalidate;
            }
            return invalidate;
        }

        @Override
        public Promise<List<T>> refresh(Pipeline.Priority priority) {
            rememberPageSize();
            return super.refresh(priority);
        }

        @Override
        protected void resetPaging() {
            super.resetPaging();
            // Reapplying userPageSize after the base reset restores the size and the minimum
            // remaining items together.
            setPageSize(userPageSize);
        }

        private void rememberPageSize() {
            // Example: maxHitIndex 9 with pageSize 1 gives 10, so a reload fetches every child up
            // to the last one hit.
            setPageSize(Math.max(maxHitIndex + 1, pageSize));
        }

        @Override
        public boolean isExpired(long ttl) {
            return pager.isExpired(ttl);
        }

        @Override
        public void invalidateChildren() {
            pager.invalidateChildren();
        }

        @Override
        public void itemHit(int index) {
            if (index < 0)
                return;

            // The published content can be shorter than parentList because hidden or filtered
            // children are left out, so the displayed index has to be mapped back.
            final List<T> currentPageContent = getContent();

            int realIndex = -1;
            if (currentPageContent != null && currentPageContent.size() > index) {
                T childObject = currentPageContent.get(index);
                // indexOf gives -1 when the child is not in parentList.
                realIndex = pager.parentList.indexOf(childObject);

                // If current displayed index is last in list
                // that means that clients is try to get new page
                // translate current user render index to index in last requested page
                if (index == currentPageContent.size() - 1) {
                    if (realIndex >= currentPageContent.size() - 1) {
                        // Example: requestedPageNumber 0 with pageSize 1 gives
                        // getFirstItemIndex(1) - 1 = 3, the last index of the most recently
                        // requested page.
                        realIndex = getFirstItemIndex(requestedPageNumber + 1) - 1;
                    }
                }
            }
            ItvLog.d(TAG, String.format(Locale.ROOT, "itemHit() (displayedIndex: %d) (realIndex: %d) (maxRequested: %d) (isEndPageReached: %s)", index, realIndex, maxHitIndex, isEndPageReached));

            // Taking the larger value makes a failed mapping (-1) fall back to the displayed
            // index; hits are always reported against parentList, not the filtered content.
            super.itemHit(Math.max(realIndex, index), pager.parentList);
        }

        @Override
        public void itemHit(Object object) {
            // An object missing from parentList gives -1, which is passed on unchanged.
            super.itemHit(pager.parentList.indexOf(object), pager.parentList);
        }

        @Override
        protected void onFinish() {
            super.onFinish();

            final List<T> currentPageContent = getContent();
            if (currentPageContent != null) {
                // One listener per shown child lets a child be removed after the page itself was
                // published.
                for (final T parent : currentPageContent) {
                    parent.getPagingPromise().subscribe(new AbstractCallback<List<?>>() {
                        @Override
                        protected void onArrival(List<?> pageContent) {
                            // If returned empty content and promise say "i'm not expecting more, that's it", hide parent
                            if (pageContent.isEmpty() && parent.getPagingPromise().isEndPageReached()) {
                                GroupPagerPromise.this.hide(parent);
                            } else {
                                ItvLog.d(TAG, "Don't hide " + parent);
                            }
                        }

                        @Override
                        protected void onError(Exception e) {
                            // A page that errors is of no use. Hide it.
                            GroupPagerPromise.this.hide(parent);
                        }
                    });
                }
            }
        }

        @Override
        public PagerPromise getPagingPromise() {
            // The promise is its own Cacheable.Parent, so callers using the parent interface reach
            // this same object.
            return this;
        }

        private void hide(T parent) {
            if (!isFilterEmptyEnabled()) {
                return;
            }

            if (parent instanceof Stripe) {
                // Keep an empty favorite stripe when the session asks to show it
                Stripe stripe = (Stripe) parent;
                if (VodStorefrontManager.isFavoriteStripe(stripe.category) && session.showEmptyWatchListStripe()) {
                    return;
                }
            }

            // Nothing can be removed before a first page is published.
            List<T> pickedUp = getContent();
            if (pickedUp == null) {
                return;
            }

            // A copy is edited so the list already handed out stays unchanged.
            List<T> newList = new ArrayList<>(pickedUp);

            int index = newList.indexOf(parent);
            ItvLog.d(TAG, String.format(Locale.ROOT, "hide (index: %d) (maxHitIndex: %d) (%s)", index, maxHitIndex, parent));
            if (index != -1) {
                newList.remove(index);
                // When the removed child sat right after the highest hit index, a hit at that
                // position is reported before the shorter list is sent, so paging keeps moving
                // past the gap.
                if ((index - 1) == maxHitIndex) {
                    itemHit(index);
                }
            }

            // The new list replaces the published result, even when the child was not found in it.
            super.sendResult(new Present<>(newList));
        }

        @Override
        protected boolean isEndOfPageReached(int valueSize, int pageSize, int requestedPageNumber) {
            ItvLog.d(TAG, "isEndOfPageReached() called with: valueSize = [" + valueSize + "], pageSize = [" + pageSize + "], pageNum = [" + requestedPageNumber + "]");

            // valueSize and the pageSize argument are ignored; paging ends once the next page
            // would start at or past the last child. Example: with 6 children and page size 1,
            // pages 0 and 1 are not last (the next starts at 4, then 5), page 2 is (the next
            // starts at 6).
            return getFirstItemIndex(requestedPageNumber + 1) >= pager.parentList.size();
        }
    }

    /**
     * Builds each page from a slice of parentList by waiting on the children's own promises and
     * keeping only those worth showing.
     */
    private static class GroupFactory<T extends Cacheable.Parent<List<?>>> extends PagerPromise.BasePageFactory<List<T>> {

        GroupFactory(ItvSession session, Cacheable.Parent object) {
            super(session, object);
        }

        @Override
        public List<T> getPage(int offset, int pageSize, List<T> previousAccumulation,
                               AtomicInteger expectedSize) throws Exception {
            // offset is used as a page number here, giving the same layout as the promise's index
            // overrides.
            final int firstItemIndex = GroupPager.getFirstItemIndex(offset, pageSize);
            final GroupPager pagerObject = (GroupPager) parentObject;
            // Clamped so the last page stops at the end of the list.
            final int endIndex = Math.min(firstItemIndex + pageSize, pagerObject.parentList.size());

            List<Promise<List<?>>> hitPromiseList = new ArrayList<>(endIndex);

            for (int index = firstItemIndex; index < endIndex; index++) {
                Cacheable.Parent<List<?>> subParent = (Cacheable.Parent<List<?>>) pagerObject.parentList.get(index);
                hitPromiseList.add(subParent.getPagingPromise());
            }

            final int finalEndIndex = endIndex;
            // The combining function reads result i as belonging to parent firstItemIndex + i,
            // matching the order hitPromiseList was filled in.
            PromiseGroup<List<T>, List<?>> promiseGroup = new PromiseGroup<>(
                    new Functions.FN<Future<List<T>>, Future<List<?>>>() {
                        @Override
                        public Future<List<T>> apply(Future<List<?>>... resultArray) {
                            final List<T> realList = new ArrayList<>();

                            for (int index = 0; index < resultArray.length; index++) {

                                // Every child in the slice must be a Stripe, or this cast throws.
                                Stripe stripe = (Stripe) pagerObject.parentList.get(firstItemIndex + index);
                                boolean shouldFilterEmpty = pagerObject.promise.isFilterEmptyEnabled();
                                // Favorites follow the session's setting instead of the filter
                                // flag.
                                if (VodStorefrontManager.isFavoriteStripe(stripe.category)) {
                                    shouldFilterEmpty = !session.showEmptyWatchListStripe();
                                }
                                if (shouldFilterEmpty) {
                                    try {
                                        List<?> content = resultArray[index].get();
                                        if (content.isEmpty() && stripe.getPagingPromise().isEndPageReached()) {
                                            // Empty content, that means that we hide current stripe if we're expecting no more replies
                                            shouldFilterEmpty = true;
                                        } else {
                                            // This stripe has items, don't hide
                                            shouldFilterEmpty = false;
                                        }
                                    } catch (Exception e) {
                                        // A stripe whose page failed stays filtered out
                                    }
                                }
                                T childObject = (T) pagerObject.parentList.get(firstItemIndex + index);

                                if (!shouldFilterEmpty) {
                                    realList.add(childObject);
                                }
                            }

                            if (realList.isEmpty()) {
                                // Every stripe of this page was filtered out; hit the last index to request the next page
                                pagerObject.promise.itemHit(finalEndIndex - 1);
                            }

                            return new Present<>(realList);
                        }
                    }, hitPromiseList);

            List<T> result;
            try {
                // Blocks the calling thread for up to two seconds; exceptions other than a timeout
                // leave getPage.
                result = new SyncAdapter<>(promiseGroup).get(GROUP_PAGER_DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (TimeoutException toe) {
                ItvLog.w(TAG, "getPage: SyncAdapter timeout exception");
                // The slice is returned unfiltered and copied because subList is a live view of
                // parentList; onFinish can still hide empty children later.
                result = new ArrayList<>(pagerObject.parentList.subList(firstItemIndex, endIndex));
            }

            return result;
        }

        @Override
        public List<T> accumulate(List<T> pageContent, List<T> previousAccumulation) {
            // Adds to the previous accumulation in place and returns that same list.
            previousAccumulation.addAll(pageContent);
            return previousAccumulation;
        }

        @Override
        public int size(List<T> content) {
            // Size is the number of children on the page.
            return content.size();
        }
    }

}
