package com.vallenex.android;

import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.StripeItemParent;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * A promise that builds results in chunks of pages mimicing a circular buffer.
 * Intended to be used with a UI component that calls <code>itemHit()</code> that passes item indices
 * as they are iterated over.
 * <p/>
 * If the hit is close the start or the end of existing pages then this object asks for the
 * next page dynamically to keep up.
 *
 * @param <T> The parent type that accumulates a list
 */
public class PagerPromise<T> extends Promise<T> {
    private static final String TAG = "PagerPromise";

    public static class MixedStripeGOPPagerFactory extends BasePageFactory<VodFilterResult> {
        PageFactory<List<CommonInfo>> internalPageFactory;

        public MixedStripeGOPPagerFactory(ItvSession sess, StripeItemParent parentObject) {
            super(sess, parentObject);
            internalPageFactory = parentObject.createPagerFactory();
        }

        @Override
        public Promise<VodFilterResult> getNextPagePromise(PagerPromise<VodFilterResult> pagerPromise, int page, int pageSize, VodFilterResult soFar,
                                                           AtomicInteger skippedItems) {
            // The wrapped factory pages independently with a fresh pager and an empty list; only
            // its page is adapted into a VodFilterResult.
            return internalPageFactory.getNextPagePromise(new PagerPromise<>(session, internalPageFactory),
                    page, pageSize, Collections.emptyList(), skippedItems)
                    .then(VodFilterResult::new);
        }

        @Override
        public VodFilterResult accumulate(VodFilterResult nextPage, VodFilterResult soFar) {
            // Pages are not merged; the accumulated result stays the one already held.
            return soFar;
        }

        @Override
        public int size(VodFilterResult soFar) {
            return soFar.getFilteredVodList().size();
        }
    }

    /**
     * Stripe page factory meant to be used for building stripe pages from blessed applications
     */
    public static class AppItemGOPPageFactory extends BasePageFactory<VodFilterResult> {
        /**
         * @param sess        The session object
         * @param parentObject The stripe object this pager is paging over
         */
        public AppItemGOPPageFactory(ItvSession sess, ItvParentObject parentObject) {
            super(sess, parentObject);
        }

        @Override
        public Promise<VodFilterResult> getNextPagePromise(PagerPromise<VodFilterResult> pagerPromise, int page, int pageSize, VodFilterResult soFar, final AtomicInteger skippedItems) {
            // Application items are all returned by page 0, so every later page is empty and ends
            // paging.
            if (page != 0) {
                return Promise.forValue(new VodFilterResult(Collections.emptyList()));
            }
            return session.getSessionData().getApplicationLibraryItems()
                    .then(session.getBus().cpu, items -> {
                        final List<AppLibraryItem> applicationLibraryItems = new ArrayList(items);
                        ItvLog.d(TAG, "AppLibraryItem AppItemGOPPageFactory.getPage() - all apps unfiltered size: " + applicationLibraryItems.size());
                        Iterator<AppLibraryItem> itr = applicationLibraryItems.iterator();
                        while (itr.hasNext()) {
                            AppLibraryItem item = itr.next();
                            // Items with a stripe order below 1 are not shown on the stripe.
                            if (item.getStripeOrder() < 1) {
                                itr.remove();
                            }
                        }

                        return new VodFilterResult(applicationLibraryItems);
                    });
        }


        @Override
        public int size(VodFilterResult soFar) {
            return soFar.getFilteredVodList().size();
        }

        @Override
        public VodFilterResult accumulate(VodFilterResult nextPage, VodFilterResult soFar) {
            return soFar;
        }
    }

    /**
     * Stripe page factory meant to be used for building stripe pages from smart highlights audience query
     */
    public static class VodFilterPageFactory implements PageFactory<VodFilterResult> {
        private final ItvSession session;
        private final Cacheable parentObject;
        private final List<VodFilterItem> items;

        /**
         * @param session        The session object
         * @param parentObject The stripe object this pager is paging over
         * @param items The items to filter on (e.g. "AUDIENCE"="RANDOM")
         */
        public VodFilterPageFactory(ItvSession session, Cacheable parentObject, List<VodFilterItem> items) {
            this.session = session;
            this.parentObject = parentObject;
            this.items = items;
        }

        @Override
        public VodFilterResult getPage(int page, int pageSize, VodFilterResult vodFilteredResult, final AtomicInteger skippedItems)
                throws Exception {
            return session.getEdgeManager().getVodFilterResult(items, page, session.getParental().isLocked(),
                            pageSize, parentObject, false);
        }

        @Override
        public Object getState(long timestamp) {
            final ItvEdgeManager edgeManager = session.getEdgeManager();
            try {
                // The state is the address of the first page with the default page size, so a
                // change in the parental lock or filter items changes the state and forces a
                // refetch.
                return edgeManager.getVodFiltersAddress(0, session.getParental().isLocked(),
                        PagerPromise.DEFAULT_ITEMS_PER_PAGE, items, false);
            } catch (MalformedURLException e) {
                // The address is built from fixed inputs, so a malformed URL is reported
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        @Override
        public VodFilterResult accumulate(VodFilterResult nextPage, VodFilterResult soFar) {
            soFar.addNextPage(nextPage);
            return soFar;
        }

        @Override
        public int size(VodFilterResult soFar) {
            return soFar.getFilteredVodList().size();
        }
    }

    /**
     * Stripe page factory meant to be used for building stripe pages from smart highlights audience query
     */
    public static class VodFilterStripePageFactory extends CategoryPageFactory {
        private final List<VodFilterItem> items;

        /**
         * @param session        The session object
         * @param parentObject The stripe object this pager is paging over
         * @param items The items to filter on (e.g. "AUDIENCE"="RANDOM")
         */
        public VodFilterStripePageFactory(ItvSession session, ItvParentObject parentObject, List<VodFilterItem> items) {
            super(session, parentObject);
            this.items = items;
        }

        @Override
        public List<CommonInfo> getPage(int page, int pageSize, List<CommonInfo> soFar,
                                        final AtomicInteger skippedItems) throws Exception {

            VodFilterResult vodFilteredResult = session.getEdgeManager().getVodFilterResult(items, page,
                    session.getParental().isLocked(), pageSize, parentObject, false);
            return vodFilteredResult.getFilteredVodList();
        }
    }

    /**
     * A factory for generating pages for a <code>ItvParentObject</code> using default back-office API logic
     */
    public static class CategoryGOPPageFactory extends BasePageFactory<VodFilterResult> {
        @Override
        public VodFilterResult accumulate(VodFilterResult nextPage, VodFilterResult soFar) {
            soFar.addNextPage(nextPage);
            return soFar;
        }

        @Override
        public int size(VodFilterResult soFar) {
            return soFar.getFilteredVodList().size();
        }

        /**
         * @param sess        The session object
         * @param parentObject The stripe object this pager is paging over
         */
        public CategoryGOPPageFactory(ItvSession sess, ItvParentObject parentObject) {
            super(sess, parentObject);
        }

        @Override
        public VodFilterResult getPage(int page, int pageSize, VodFilterResult vodFilteredResult, final AtomicInteger skippedItems) throws Exception {
            final List<CommonInfo> list = PagerPromise.getPage(session, (ItvParentObject) parentObject, getFilterRestricted(), page, pageSize);

            // Live smart highlight items older than the enable timestamp are dropped, and the
            // count dropped is reported so a short filtered page is not mistaken for the end of
            // the list.
            if (VodStorefrontManager.isSmartHighlightLiveStripe((ItvParentObject) parentObject)) {
                final List<CommonInfo> filteredList = PagerPromise.filterSmartHighlight(list);
                skippedItems.set(list.size() - filteredList.size());
                return new VodFilterResult(filteredList);
            } else {
                skippedItems.set(0);
                return new VodFilterResult(list);
            }
        }
    }

    /**
     * A factory for generating pages for a <code>ItvParentObject</code> using default back-office API logic
     */
    public static class CategoryPageFactory extends BasePageFactory<List<CommonInfo>> {

        @Override
        public List<CommonInfo> accumulate(List<CommonInfo> nextPage, List<CommonInfo> soFar) {
            // A new list is built so the previously delivered content is not modified; duplicates
            // from overlapping pages are left out.
            final List<CommonInfo> merged = new ArrayList<>(soFar);
            Functions.addNonDuplicates(nextPage, merged);
            return merged;
        }

        /**
         * @param sess        The session object
         * @param parentObject The stripe object this pager is paging over
         */
        public CategoryPageFactory(ItvSession sess, ItvParentObject parentObject) {
            super(sess, parentObject);
        }

        @Override
        public int size(List<CommonInfo> soFar) {
            return soFar.size();
        }

        @Override
        public List<CommonInfo> getPage(int page, int pageSize, List<CommonInfo> soFar, final AtomicInteger skippedItems) throws Exception {
            final List<CommonInfo> list = PagerPromise.getPage(session, (ItvParentObject) parentObject, getFilterRestricted(), page, pageSize);

            if (VodStorefrontManager.isSmartHighlightLiveStripe((ItvParentObject) parentObject)) {
                final List<CommonInfo> filteredList = PagerPromise.filterSmartHighlight(list);
                skippedItems.set(list.size() - filteredList.size());
                return filteredList;
            } else {
                skippedItems.set(0);
                return list;
            }
        }
    }

    public static List<CommonInfo> getPage(ItvSession mSession, ItvParentObject parentObject, boolean restricted, int page, int pageSize) throws MalformedURLException, EdgeCommException {
        // The PPV stripe lists bought items locally and ignores paging, so every page returns the
        // same list.
        if (VodStorefrontManager.isPpvStripe(parentObject)) {
            return ItvSession.getInstance().getPpvController().getBoughtPpvList();
        } else if (VodStorefrontManager.isSmartHighlightLiveStripe(parentObject)) {
            // With smart highlights off, the live stripe is empty and no request is made.
            if (!mSession.isSmartHighlightEnabled()) {
                return Collections.emptyList();
            }
        }

        String query = "";
        String searchFilters = "";

        // Search stripes send their query and filters along; other stripes send empty strings.
        if (parentObject.getRoot() != null && parentObject.getRoot().isSearchable()) {
            if (null != parentObject.getRoot().searchStripeObject) {
                query = parentObject.getRoot().searchStripeObject.getQuery();
                searchFilters = parentObject.getRoot().searchStripeObject.getSearchFilters();
            }
        }

        URL url = new URL(mSession.getEdgeManager().getNextPageUrl(parentObject, restricted, page, pageSize, query, searchFilters));
        final JSONArray edgeArray = mSession.getEdgeManager().parseList(url, parentObject);

        if (VodStorefrontManager.isSmartHighlightLiveStripe(parentObject)) {
            ItvLog.d(TAG, "SmartHighlight Live: Collect program information for smart highlight stripe : " + url.toString());
            // Live smart highlight entries are parsed as ItvSmartHighlightObject, which
            // filterSmartHighlight relies on when it casts.
            return new ItvList<CommonInfo>().parseFromJSONArray(edgeArray, ItvSmartHighlightObject.class);
        } else {
            return new ItvList<CommonInfo>().parseFromJSONArray(edgeArray);
        }
    }

    private static List<CommonInfo> filterSmartHighlight(List<CommonInfo> list) {
        final ItvSession session = ItvSession.getInstance();
        // A resource flag can turn the timestamp filter off, in which case the list is returned as
        // is.
        if (session.getContext().getResources().getBoolean(R.bool.disable_smart_highlights_time_stamp)) {
            return list;
        } else {
            final List<CommonInfo> filteredList = new ArrayList<>();
            // Smart Highlight stripe need to filter out old items
            final long smartHighlightEnabledTimestamp = session.getSmartHighlightEnabledTimestamp();

            for (CommonInfo item : list) {
                // Only items starting strictly after smart highlights were enabled are kept.
                if (((ItvSmartHighlightObject) item).getStartDateTime() > smartHighlightEnabledTimestamp) {
                    filteredList.add(item);
                }
            }
            return filteredList;
        }
    }

    /**
     * @param <T> the type of data this page factory constructs
     */
    public static interface PageFactory<T> {
        /**
         * Called with the content of the responded page starting at zero, when a page is received
         *
         * @param page     the page number starting at zero
         * @param pageSize the expected size of the page in number of elements
         * @param soFar    the accumulated content of multiple pages
         * @param skippedItems The number of skipped items for unexpected reasons, eg smart highlight items may expire
         *                     between the call to getState() and getPage().
         * @return tha page result of type T
         * @throws Exception if the factory is unable to generate a page
         */
        default T getPage(int page, int pageSize, T soFar, final AtomicInteger skippedItems) throws Exception {
            // Reached only when an implementation overrides neither this nor getNextPagePromise,
            // because the default getNextPagePromise ends up here.
            throw new UnsupportedOperationException("PageFactory implementation must override either getPage() or getNextPagePromise()");
        }

        /**
         * Called with the content of the next page starting at zero, when a page is received
         * Implementations may choose to override this method instead of getPage() if the page is retrieved out-of-band.
         *
         * The default implementation calls
         *   pagerPromise.getNextPagePromise(page, pageSize, soFar, skippedItems).
         * However, it will fail with UnsupportedOperationException if getPage() is not overriden.
         *
         * @param pagerPromise A PagerPromise instance that may be used to fetch the next page, if implementation chooses to override getPage() instead of getNextPage()
         * @param page     the page number starting at zero
         * @param pageSize the expected size of the page in number of elements
         * @param soFar    p the accumulated content of multiple pages
         * @param skippedItems The integer value that can be used to return the number of elements skipped. This value is kept track of
         *                     to see if we've reached the end of the list.
         * @return tha page result of type T
         */
        default Promise<T> getNextPagePromise(PagerPromise<T> pagerPromise, int page, int pageSize, T soFar, final AtomicInteger skippedItems) {
            return pagerPromise.getNextPagePromise(page, pageSize, soFar, skippedItems);
        }

        /**
         * Accumulate the current page with the next new page
         *
         * @param nextPage the incoming new page result
         * @param soFar the current accumulated result
         * @return the accumulation result
         */
        T accumulate(T nextPage, T soFar);

        /**
         * The total content size of the current content. This is used to detect if the page fetched was less than the page size
         * which means the end has been reached.
         *
         * @param soFar the current content
         * @return the total number of child elements of the content result
         */
        int size(T soFar);

        /**
         * Get an object representing a state that detects when a re-fetch is necessary
         * @param timestamp the timestamp of the current request
         * @return a state object. Two invocations with the same state object should return identical results.
         */
        Object getState(long timestamp);

        default void contentUpdated(T content, PagerPromise<T> pagerPromise) {
            // do nothing
        }
    }

    public static abstract class BasePageFactory<T> implements PageFactory<T> {
        protected final ItvSession session;
        protected final Cacheable.Parent parentObject;
        private Object savedBaseState;
        private Object savedState;

        public BasePageFactory(ItvSession session, Cacheable.Parent parentObject) {
            this.session = session;
            this.parentObject = parentObject;
        }

        /**
         * Determine whether the stripe represented by parentObject has changed on the back-end,
         * or has expired, since the last time page() was called.
         *
         * @param timestamp the timestamp of the current request
         *
         * @return an object that represents the state of the page
         */
        @Override
        public Object getState(long timestamp) {
            final long currentTime = System.currentTimeMillis();
            final Object state = getBaseState();

            // A new state value is only made when the base state changes or the parent expired;
            // otherwise the saved value is returned so equal states compare equal between calls.
            if (!state.equals(savedBaseState) ||
                    parentObject.isExpired(timestamp)) {
                savedBaseState = state;
                savedState = currentTime;
            }

            return savedState;
        }

        protected Object getBaseState() {
            return getFilterRestricted();
        }

        protected boolean getFilterRestricted() {
            // Restricted filtering is only requested from API level 4 on and while the parental
            // lock is active.
            return ItvEdgeManager.getApiLevel() >= 4 && session.getParental() != null && session.getParental().isLocked();
        }
    }

    private int minRemainingItems;

    protected int maxHitIndex;
    protected int minHitIndex;
    protected boolean isEndPageReached;
    protected boolean isFirstPageReached;
    private boolean lastPageFailed;
    private Promise<T> nextPagePromise;

    protected int pageSize;
    protected final ItvSession session;

    /** current page being consumed by UI */
    protected int requestedPageNumber;
    private int nextPageNumber;
    private int prevPageNumber;

    private long requestTimestamp; // need to remember the original request timestamp to also carry the current responses
    private long responseTimestamp; // the request timestamp that came with the first received page
    private Object refreshState;

    private final PageFactory<T> pageFactory;

    /** The number of items the page factory skipped in the last page */
    private final AtomicInteger skippedItems = new AtomicInteger(0);

    private int initialPageIndex;

    /**
     * Sets the size to request in each page. The default size is <code>DEFAULT_ITEMS_PER_PAGE</code>.
     * <p/>
     * It may be more appropriate then to adjust the <code>minRemainingItems</code> to take this into account
     * depending on how many items are expected to be consumed at a time and how many pages to request in
     * advance and cache.
     *
     * @param pageSize the size of a page
     */
    public void setPageSize(int pageSize) {
        if (pageSize != this.pageSize) {
            this.pageSize = pageSize;
            // The prefetch margin is 40% of a page, at least 1 and at most 5; a page of 50 gives
            // 5, a page of 10 gives 4.
            setMinRemainingItems(Math.min(DEFAULT_MIN_REMAINING_ITEMS, Math.max(1, pageSize * 2 / 5)));
            // Changing the page size invalidates page numbering, so the content loaded so far is
            // discarded or refetched.
            wipeState();
        }
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getRequestedPageNumber(){
        return requestedPageNumber;
    }

    /**
     * @return offset starting at the page the UI is currently viewing
     */
    public int getCurrentOffset() {
        // prevPageNumber is one before the earliest loaded page, so this is that page's first item
        // offset; initial page 2 of size 50 gives 100.
        return (prevPageNumber + 1) * pageSize;
    }

    /**
     * Minimum number of items to keep loaded from the current position. When only this number of items is
     * remaining in the cache, take amount calculated in the <code>setPageSize()</code> method.
     *
     * @param minRemainingItems the number of items to try to always keep remaining at each end of the cache when expanding it
     */
    public void setMinRemainingItems(int minRemainingItems) {
        this.minRemainingItems = minRemainingItems;
    }

    /**
     * The timestamp of when the request was first submitted.
     *
     * This timestamp will be retained when the request is paged forward or backward.
     *
     * Note: The request could be refreshed without receiving an initial page. If the state changes, then the timestamp will update.
     *
     * @return the timestamp, or 0 if a request has not been submitted
     */
    public long getRequestTimestamp() {
        return requestTimestamp;
    }

    /**
     * The timestamp provided with the first received page.
     *
     * This timestamp will not change as subsequent pages are grabbed.
     *
     * @return the timestamp, or 0 if the initial page hasn't been received yet.
     */
    public long getResponseTimestamp() {
        return responseTimestamp;
    }

    /**
     * The default amount of items cached in either direction if possible.
     * This only applies if the calculation of min remaining items turns out higher than this number.
     *
     */
    protected static final int DEFAULT_MIN_REMAINING_ITEMS = 5;
    protected static final int DEFAULT_ITEMS_PER_PAGE = 50;

    /**
     * Create a new instance of a Promise whose result is generated one page at a time
     *
     * @param session     The session object
     * @param pageFactory the page factory to use to create new pages
     */
    public PagerPromise(ItvSession session, PageFactory<T> pageFactory) {
        // No work is started on construction; pages are requested on the first poke through
        // doRequest.
        super(null);
        this.pageFactory = pageFactory;
        this.session = session;
        setPageSize(DEFAULT_ITEMS_PER_PAGE);
    }

    /**
     * Sets the pager's initial page index.
     *
     * All pageFactory.getPage() calls will use the initial page index and prevPageIndex becomes one less than this.
     *
     * @param pageIndex The page that this pager should start paging from
     */
    public void setInitialPageIndex(int pageIndex){
        if (pageIndex != initialPageIndex) {
            this.initialPageIndex = pageIndex;
            wipeState();
        }
    }

    public int getInitialPageIndex(){
        return initialPageIndex;
    }

    @Override
    protected void reset() {
        super.reset();
        resetPaging();
    }

    /**
     * Reset all the paging data.
     */
    protected void resetPaging(){
        nextPageNumber = initialPageIndex;
        prevPageNumber = initialPageIndex - 1;
        requestedPageNumber = -1;

        maxHitIndex = 0;
        // With a non-zero initial page the minimum hit is unknown (-1) until a hit arrives, so
        // previous pages are not requested early.
        minHitIndex = (initialPageIndex == 0 ? 0 : -1);

        isEndPageReached = false;
        isFirstPageReached = false;
        lastPageFailed = false;

        responseTimestamp = 0;

    }

    /**
     * Request page by number.
     * A request for the initial page is skipped if the same state is already being requested.
     */
    private void doRequest(int page) {
        long requestTimestamp = System.currentTimeMillis();
        T content = getContent();

        if (page == initialPageIndex) {
            Object state = getState();
            // A repeat request for the initial page with the same state while it is still pending
            // is dropped.
            if (state.equals(refreshState) && requestedPageNumber == initialPageIndex && this.nextPagePromise != null) {
                return;
            }

            // Only the initial page renews the timestamp and state; later pages keep them so their
            // responses are matched to the same request.
            this.requestTimestamp = requestTimestamp;
            refreshState = state;
        }

        // A page already being requested is not asked for again.
        if (page != requestedPageNumber) {
            requestedPageNumber = page;
            nextPagePromise = pageFactory.getNextPagePromise(this, page, getPageSize(page), content, skippedItems);
            nextPagePromise.subscribe(makePageCallback(nextPagePromise, page, getPageSize(page), requestTimestamp, refreshState));
        }
    }


    protected Promise<T> getNextPagePromise(int page, int pageSize, T soFar, final AtomicInteger skippedItems) {
        // The page is built on the network pipeline, with or without splitting it into normalized
        // requests.
        return session.getBus().network.makePromise(() -> Promise.forValue(allowPageNormalization()
                ? getPageWithNormalizedRequests(page, pageSize, soFar, skippedItems)
                : pageFactory.getPage(page, pageSize, soFar, skippedItems)));
    }

    public void setTag(String tag) {
        super.setTag("[pagerpromise." + tag + "]");
    }

    /**
     * Get page or pages of a given page size and normalize them using a fixed min page size
     *
     * @param fetchPage the page to fetch, which may be a series of normalized pages generated from the page that was requested
     */
    protected final T getPageWithNormalizedRequests(int fetchPage, int fetchPageSize, T soFar, final AtomicInteger skippedItems)
            throws Exception {
        T response = null;
        final int normalizedPageSize = Math.min(fetchPageSize, DEFAULT_ITEMS_PER_PAGE);
        // Number of normalized requests needed to cover one fetch page, rounded up; a fetch size
        // of 120 gives a normalized size of 50 and 3 requests (pages 3k to 3k+2 for fetch page k).
        final int normalizedPages = fetchPageSize / normalizedPageSize + (fetchPageSize % normalizedPageSize != 0 ? 1 : 0);
        final int pageStart = fetchPage * normalizedPages;
        int normalizedFetchPage = pageStart;
        final int pageEnd = pageStart + normalizedPages;
        // we break out if an incomplete page is retrieved
        final int expectedResultSize = normalizedFetchPage + normalizedPages;
        int fetched = 0;
        int totalFetched = 0;
        // The bound is inclusive, so the loop can issue one request past the normalized range; in
        // practice the size checks below stop it earlier.
        for (; normalizedFetchPage <= expectedResultSize; normalizedFetchPage++) {
            T partialResult = pageFactory.getPage(normalizedFetchPage, normalizedPageSize, soFar, skippedItems);
            // Skipped items count as fetched, so a page whose items were all filtered out is still
            // treated as full and does not end the loop.
            fetched = size(partialResult) + skippedItems.get(); // TODO this is wrong if getPage implementation bundles normalized pages. not a problem for now
            // The first partial result becomes the response as is, even when empty, so an empty
            // first request still yields a non-null result.
            if (response == null) {
                response = partialResult;
            } else if (fetched > 0) {
                response = accumulate(partialResult, response);
            } else {
                break;
            }

            // exit if incomplete page is retrieved
            if (fetched != normalizedPageSize) {
                break;
            }

            // or if the expected size has been met
            totalFetched += fetched;
            // Stops once enough items cover the requested fetch size, e.g. 50 + 50 + 50 >= 120
            // after three requests.
            if (totalFetched >= fetchPageSize) {
                break;
            }

        }
        ItvLog.d(TAG, "%s reached end (page: %d) with (items: %d) (total items: %d). (max page index: %d)", tag, normalizedFetchPage, fetched, size(response), pageEnd);
        return response;
    }

    public void poke(Pipeline.Priority priority, boolean forceInitial) {
        checkInvalidate();
        super.poke(priority, forceInitial);
    }

    /**
     * Resets the paging and requests the initial page again,
     * or pokes the request if it is still pending.
     */
    public Promise<T> refresh(Pipeline.Priority priority){
        if(getStatus() != Status.PENDING) {
            resetPaging();
            doRequest(priority);
        }else{
            poke(priority);
        }
        return this;
    }

    /**
     * Forces a refresh when necessary
     * The default implementation checks to see if the state has changed from what was used for the last request.
     * Implementators may implement a different check because the state is only able to represent the condition
     * of freshness when the worst is assumed.
     * <p/>
     * The check is expensive to perform for persistent parent objects, as it may trigger a disk check on every lookup
     * and would require invalidation.
     * <p/>
     * UI developers managing a ItvParentObject should invalidate the parented object manually.
     * It is best to do this only when necessary, for instance when a screen resumes onscreen after a back action.
     *
     * @return true if the state required invalidation of the content
     */
    public boolean checkInvalidate() {
        forgetResult(Amnesia.FAILURES_ONLY);
        // Content that is neither loading nor fulfilled, or whose state no longer matches the one
        // requested, is stale and forgotten.
        boolean stale = !(isRunning() || isFullfilled()) || !getState().equals(refreshState);
        if (stale) {
            forgetResult(Amnesia.FULL);
        }
        return stale;
    }

    public boolean checkRefresh() {
        boolean stale = checkInvalidate();
        if (stale) {
            refresh(Pipeline.Priority.CRITICAL);
        }

        return stale;
    }

    /**
     * Notify the promise that this item was just viewed and maybe trigger a new page load.
     * This detemines if the item is near the beginning or end of a page.
     * <p/>
     * Consumers of this object should call itemHit every time a new item is seen, where index
     * is the item's index within the whole list.
     * If this behavior isn't possible, call the method itemHit(Object) instead.
     * <p/>
     *
     * @param index the index from all retrieved pages to proceed with
     */
    public void itemHit(final int index) {
        itemHit(index, getContent());
    }

    /**
     * Notify the promise that this object was just viewed and maybe trigger a new page load.
     * This detemines if the item is near the beginning or end of a page.
     * <p/>
     * To allow this identification to be as precies as possible, ensure that T implements indexOf,
     * or else the performance of this method is liable to be poor.
     * <p/>
     * Consumers of this object that can iterate over the list of items should prefer using the method itemHit(int)
     * taking indices instead, to avoid performance problems that may occur with indexOf.
     * <p/>
     * This is the default implementation that requires T to be a list.
     * If T is not a list, this method does nothing
     *
     * @param obj the object in all retrieved pages to proceed with
     */
    public void itemHit(final Object obj) {
        T soFar = getContent();
        if (soFar instanceof List) {
            itemHit(((List) soFar).indexOf(obj), soFar);
        }
    }

    protected void itemHit(final int index, T content) {
        if (size(content) == 0) {
            return;
        }

        maxHitIndex = Math.max(index, maxHitIndex);
        // A negative minHitIndex means no minimum yet, so the first hit sets it directly.
        minHitIndex = minHitIndex >= 0 ? Math.min(index, minHitIndex) : index;
        // A new page is only considered when no request is loading, to keep one page request in
        // flight.
        if (!isRunning() && nextPagePromise == null) {
            ensureContent();
        }
    }

    /**
     * Checks if next page requests have reached the end of the stripe, or have failed.
     */
    public boolean isEndPageReached() {
        return isEndPageReached || lastPageFailed;
    }

    /**
     * Checks if the requested next page failed
     */
    public boolean isNextPageFailed() {
        return lastPageFailed;
    }

    @Override
    protected void doRequest(Pipeline.Priority priority) {
        doRequest(initialPageIndex);
    }

    private void ensureContent() {
        if (getStatus() == Status.PENDING) {
            poke();
            return;
        }

        // Forward paging takes precedence; backward paging is tried only when no next page is due.
        if (!isEndPageReached && isNearNextPage() && !lastPageFailed) {
            doRequest(nextPageNumber);
        } else if (isNearPreviousPage()) {
            doRequest(prevPageNumber);
        }
    }

    /**
     * Returns true if the promise is near the previous page boundary,
     * unless the first page was already reached or a page request failed.
     */
    protected boolean isNearPreviousPage() {
        return !isFirstPageReached && !lastPageFailed &&
                minHitIndex >= 0 && minHitIndex < minRemainingItems;
    }

    /**
     * Returns true if the promise is near the next page boundary for the current page number.
     * In the event that the page size changed since the first page was loaded, then the current
     * page size is assumed to have the same amount of minimum remaining items as this was calculated
     * for when the page size was set, originally.
     * <p/>
     * If the first page was not fully loaded yet, we assume that a number of items remaining
     * equal to 40% of the number of items in the first page is sufficient to fetch the next but.
     */
    protected boolean isNearNextPage() {
        T currentContent = getContent();
        int firstItemIndex;
        int minRemaining;
        int size = size(currentContent);
        // While content is shorter than where the next page starts, or empty, the margin is 40% of
        // what is loaded; 30 items give a margin of 12, so hitting item 18 fetches more.
        if (size < getFirstItemIndex(nextPageNumber) || size == 0) {
            // do a check for empty results and normalize the available count
            // limit the first page to have 40% left (using ints)
            firstItemIndex = size;
            minRemaining = Math.max(1, size * 2 / 5);
        } else {
            firstItemIndex = getFirstItemIndex(nextPageNumber);
            minRemaining = minRemainingItems;
        }
        int nextPageIndex = firstItemIndex - minRemaining;
        return maxHitIndex >= nextPageIndex;
    }

    /**
     * Get the index of the first item that will be found in the next page.
     *
     * @param page - the next page
     */
    protected int getFirstItemIndex(int page) {
        return page * pageSize;
    }

    /**
     * Get the page size of the next page to be issued. It is preferred to return a value greater or equal to pageSize parameter.
     * This should be done in for example Smart Highlights, whereas the UI continues to build a list even outside of the visible range.
     */
    protected int getPageSize(int nextPage) {
        return pageSize;
    }

    private Object getState() {
        return pageFactory.getState(requestTimestamp);
    }

    public boolean isExpired() {
        if (isFullfilled() && pageFactory instanceof BasePageFactory) {
            return ((BasePageFactory) pageFactory).parentObject.isExpired(responseTimestamp);
        } else {
            return false;
        }
    }

    private Callback<Object> makePageCallback(final Promise<T> nextPage, final int page, final int pageSize, final long timeStamp, final Object originalState) {
        return new Callback<Object>() {
            @Override
            public void onFinish(Future<Object> obj) {
                onPage(nextPage, page, pageSize, timeStamp, originalState, obj);
            }
        };
    }

    private void onPage(Promise<T> fromPage, int forPage, int pageSize, long timestamp, Object state, Future<Object> f) {

        // The in-flight marker is cleared first so a stale response does not block later requests.
        if (fromPage == nextPagePromise) {
            nextPagePromise = null;
        }

        // Responses older than the latest initial request, or for pages no longer at either edge,
        // are dropped.
        if (requestTimestamp > timestamp ||
                (nextPageNumber != forPage &&
                        prevPageNumber != forPage)){
            // Content is stale, ignore any responses
            return;
        }

        if (refreshState != null && !refreshState.equals(state)) {
            // stale request, ignore any responses
            return;
        }

        T currentContent = getContent();
        T content = null;
        int prevSize = size(currentContent);
        boolean pageFailed = true;

        // The caller addressed a page that was just asked for. Try to add this page
        try {
            content = (T) f.get();

            int assumedSize = content == null ? 0 : pageFactory.size(content);
            // Skipped items count toward the page, so filtering alone does not mark the end.
            boolean partialPage = isEndOfPageReached(assumedSize + skippedItems.get(), pageSize, forPage);
            if (partialPage) {
                // A short page only marks the end if content was empty or the page is beyond page
                // 0.
                isEndPageReached = prevSize == 0 || forPage > 0;
            }

            if (nextPageNumber == forPage) {
                if (initialPageIndex != forPage) {
                    // The initial page replaces content; later pages are appended after it.
                    content = accumulate(content, currentContent);
                }
                nextPageNumber++;
            } else if (prevPageNumber == forPage) {
                if (initialPageIndex != forPage) {
                    // A previous page goes in front, so hit indices shift by the number of items
                    // it added to keep pointing at the same items.
                    content = accumulate(currentContent, content);
                    int newPagesAdded = size(content) - prevSize;
                    minHitIndex += newPagesAdded;
                    maxHitIndex += newPagesAdded;
                }
                prevPageNumber--;
            }
            pageFailed = false;
        } catch (Exception e) {
            ItvLog.d(TAG, tag + ": Bad page: ", e);
            lastPageFailed = true;
        } finally {
            // The timestamp of the first received response is kept for later expiry checks.
            if (responseTimestamp == 0){
                responseTimestamp = timestamp;
            }
            if (forPage == 0 && !isFirstPageReached) {
                isFirstPageReached = true;
            }
        }

        // Only the currently requested page is passed on as a result
        if (requestedPageNumber == forPage) {
            // The initial page result is passed on even if it failed, so the failure reaches
            // subscribers; other pages only on success.
            if (forPage == initialPageIndex) {
                sendResult(f);
            } else if (!pageFailed) {
                sendResult(new Present<>(content));
            }
        }
    }

    // Utility functions that operate on type T. Comment below describes usage of
    // certain parameters that do not have content in some cases

    /**
     * @param soFar may be null for a newly initialized page
     * @return a number representing the size of the page
     */
    private int size(T soFar) {
        return soFar == null ? 0 : pageFactory.size(soFar);
    }

    private T accumulate(T nextPage, T soFar) {
        if (nextPage == null || soFar == null) {
            // A null side yields the other, so the first page needs no merge.
            return soFar != null ? soFar : nextPage;
        } else {
            return pageFactory.accumulate(nextPage, soFar);
        }
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        if (isFullfilled()) {
            pageFactory.contentUpdated(getContent(), this);
        }
        // After each delivered result the next page may be due if the hits already reached the
        // margin.
        ensureContent();
    }

    /**
     * Send the result of this promise but does not forget the result of a pending request yet.
     * Status.PENDING will be reported while this objecs's callbacks are running.
     *
     * @param f the result.
     */
    protected void sendResult(Future<Object> f) {
        this.internalCallback.onFinish(f, true);
    }

    protected boolean isEndOfPageReached(int newPageSize, int pageSize, int pageNumber) {
        return newPageSize < getPageSize(pageNumber);
    }

    protected boolean allowPageNormalization() { return mAllowPageNormalization; }
    public void setAllowPageNormalization(boolean allowPageNormalization){
        mAllowPageNormalization = allowPageNormalization;
    }

    /** small flag to disable page normalization. if we ever need this for more use cases, we should
     * consider the builder pattern */
    private boolean mAllowPageNormalization = true;

    private void wipeState() {
        // A finished result is forgotten, a running request restarted, and an idle pager just has
        // its paging reset.
        if (isFinished()) {
            forgetResult(Amnesia.FULL);
        } else if (isRunning()) {
            refresh(Pipeline.Priority.CRITICAL);
        } else {
            resetPaging();
        }
    }
}
