/*
 * Holds the paged child list of a category and decides when cached children must be fetched again.
 * The PagerPromise is created on first request, using a page factory chosen by the kind of
 * category: continue watching, favorites, channel list, a category with a refresh interval, or a
 * plain category. isExpired merges three signals: an explicit invalidateChildren call, the
 * factory's own rule when that factory is Cacheable, and the refresh interval. Each nested factory
 * extends CategoryPageFactory and adds only state, expiry or filtering on top of its paging.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Use this class if you want to represent parents of sub elements, like
 * <p/>
 * Channel List, Programs List, Sub-folder....
 * <p/>
 * Children are browsed page by page through a {@link PagerPromise}.
 * <p/>
 * Use this class to represent objects such as VOD Stripe(s)
 */
public class ItvParentObject extends ItvCommonObject implements
        Cacheable.Parent<List<CommonInfo>>, Parcelable {
    private static final String TAG = "ItvParentObject";

    /**
     * Null until the first getPagingPromise call builds it.
     */
    private transient PagerPromise<List<CommonInfo>> pagingPromise;

    /**
     * Default expiry rule until makePagerPromise swaps in a factory that implements Cacheable.
     * Factory-specific expiry therefore applies only once the paging promise exists.
     */
    private transient Cacheable cachable = Cacheable.DEFAULT;
    /**
     * Time of the last invalidateChildren call; it is 0 until that first call.
     */
    private transient long mInvalidateTime;

    public ItvParentObject(Parcel in) {
        super(in);
    }

    public ItvParentObject() {
    }

    public ItvParentObject(ItvJSONParser<?> p, JSONObject jo) {
        super(p, jo);
    }

    public ItvParentObject(ItvObjectType defaultClass) {
        super(defaultClass);

    }

    @Override
    public PagerPromise<List<CommonInfo>> getPagingPromise()
    {
        // Built once and kept, so the factory chosen on the first call serves every later page.
        if (pagingPromise == null) {
            pagingPromise = makePagerPromise();
            ItvLog.d(TAG, "getPagingPromise with tag '%s' for %s",
                    pagingPromise.getTag(), ItvParentObject.this);
        }
        return pagingPromise;
    }

    @Override
    public String getTitle() {
        return super.getTitle();
    }

    private PagerPromise<List<CommonInfo>> makePagerPromise() {
        PagerPromise.PageFactory<List<CommonInfo>> factory = makePagerFactory();
        if (factory instanceof Cacheable) {
            cachable = (Cacheable) factory;
        }
        return new PagerPromise<>(ItvSession.getInstance(), factory);
    }

    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        ItvSession s = ItvSession.getInstance();

        // Checks run in order and the first match wins, so a category that is both
        // continue-watching and favorite gets VODPagerFactory. The lazy refresh factory is used
        // only when getRefreshIntervalMillis is above zero.
        return VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(this)
                ? new VODPagerFactory(s, this)
                : VodStorefrontManager.isFavoriteStripe(this)
                ? new VODFavoritesPagerFactory(s, this)
                : (VodStorefrontManager.VodStorefrontParentCategory.isChannelList(this)
                ? new ChannelListPageFactory(s, this)
                : getRefreshIntervalMillis() > 0 ? new LazyRefreshPageCategory(s, this)
                : new PagerPromise.CategoryPageFactory(s, this));
    }

    @Override
    public boolean isExpired(long cachedAt) {
        // Any entry cached at or before the last invalidateChildren call is expired. With a 60000
        // ms interval, an entry cached at 1000 expires once the clock reaches 61000. The default
        // -1 disables that test, while 0 would expire every entry at once.
        boolean res = mInvalidateTime >= cachedAt
                || cachable.isExpired(cachedAt)
                || (getRefreshIntervalMillis() != -1
                && cachedAt + getRefreshIntervalMillis() <= System.currentTimeMillis());
        return res;
    }

    public boolean isExpired() {
        // Reads the field directly, so getPagingPromise must have run first or this throws
        // NullPointerException.
        return pagingPromise.isExpired();
    }

    @Override
    public void invalidateChildren() {
        // The time is recorded first, so isExpired rejects older cache entries even when no paging
        // promise exists yet. The field is copied to a local so the null check and the call use
        // the same reference.
        mInvalidateTime = System.currentTimeMillis();
        PagerPromise<List<CommonInfo>> pagingPromise = this.pagingPromise;
        if (pagingPromise != null) {
            pagingPromise.forgetResult(Promise.Amnesia.FULL);
        }
    }

    /**
     * Polling interval to refresh the category.
     */
    public long getRefreshIntervalMillis() {
        // -1 turns off both interval-based expiry and the lazy refresh factory; subclasses
        // override it to enable them.
        return -1;
    }

    public ItvRootObject getRoot() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasOwnImage() {
        return false;
    }

    public static class VODPagerFactory extends PagerPromise.CategoryPageFactory implements Cacheable {
        private final ItvEdgeManager edge;

        protected VODPagerFactory(ItvSession s, ItvParentObject cat) {
            super(s, cat);
            this.edge = s.getEdgeManager();
        }

        @Override
        protected Object getBaseState() {
            // Appending the bookmark time makes the state differ whenever bookmarks change.
            return super.getBaseState() + String.valueOf(edge.getVodBookmarkTime());
        }

        @Override
        public boolean isExpired(long cachedAt) {
            // Anything cached before the last bookmark change is stale; for example, cachedAt 500
            // with bookmark time 800 expires.
            boolean bookmarkExpired = cachedAt < edge.getVodBookmarkTime();
            boolean res = bookmarkExpired || Cacheable.DEFAULT.isExpired(cachedAt);
            ItvLog.d(TAG, "'" + "VODPagerFactory expired: " + res);
            return res;
        }
    }

    protected static class VODFavoritesPagerFactory extends PagerPromise.CategoryPageFactory implements Cacheable {
        private final ItvEdgeManager edge;

        protected VODFavoritesPagerFactory(ItvSession s, ItvParentObject cat) {
            super(s, cat);
            this.edge = s.getEdgeManager();
        }

        @Override
        protected Object getBaseState() {
            // The base state follows only the watch list time, while isExpired below also checks
            // the bookmark time.
            return super.getBaseState() + String.valueOf(edge.getWatchListTime());
        }

        @Override
        public boolean isExpired(long cachedAt) {
            return cachedAt < edge.getWatchListTime() || cachedAt < edge.getVodBookmarkTime()
                    || Cacheable.DEFAULT.isExpired(cachedAt);
        }
    }

    public static class ChannelListPageFactory extends PagerPromise.CategoryPageFactory {

        public ChannelListPageFactory(ItvSession s, ItvParentObject cat) {
            super(s, cat);
        }

        @Override
        public List<CommonInfo> getPage(int startIndex, int pageSize, List<CommonInfo> current, AtomicInteger stateBox)
                throws Exception {
            List<CommonInfo> page = super.getPage(startIndex, pageSize, current, stateBox);
            //keep only channels known to the EPG
            EpgDataManager epg = ItvSession.getInstance().getEpg();
            // Every item is cast to TvChannel, so pages here must hold only channels. With no EPG
            // the page is returned unfiltered.
            return epg == null ? page : Functions.filter(
                    c -> epg.getChannelWithId(((TvChannel) c).getChannelId()) != null,
                    page);
        }

    }

    private static class LazyRefreshPageCategory extends PagerPromise.CategoryPageFactory {
        private final ItvParentObject category;
        /**
         * Base state recorded by the previous getPage. It is null before the first call, so the
         * first call always fetches.
         */
        private Object currentContentBaseState;

        LazyRefreshPageCategory(ItvSession s, ItvParentObject cat) {
            super(s, cat);
            this.category = cat;
        }

        @Override
        public List<CommonInfo> getPage(int startIndex, int pageSize, List<CommonInfo> current, AtomicInteger stateBox)
                throws Exception {
            // The current list is reused only for the first page and only while the base state is
            // unchanged since the last call; it is then filtered in place.
            List<CommonInfo> page = (startIndex == 0 && current != null
                    && getBaseState().equals(currentContentBaseState))
                    ? filterExpired(current)
                    : null;

            // A reused list that filtering emptied also triggers a fresh fetch. Only freshly
            // fetched programs get their channel set from the EPG.
            if (page == null || page.size() == 0) {
                page = super.getPage(startIndex, pageSize, current, stateBox);
                setChannelForPrograms(page, ItvSession.getInstance().getEpg());
            }

            // Recorded on every call, whether the page was reused or fetched.
            currentContentBaseState = getBaseState();
            return page;
        }

        private static void setChannelForPrograms(List<CommonInfo> page, EpgDataManager epg) {
            //if there is no epg for this object(e.g Press our on TVGuide before config init)
            if (epg == null) {
                return;
            }
            // Items other than TvProgram are left as they are.
            for (CommonInfo o : page) {
                if (o instanceof TvProgram) {
                    TvProgram p = (TvProgram) o;
                    epg.setChannelForProgram(p);

                }
            }
        }

        List<CommonInfo> filterExpired(List<CommonInfo> page) {
            // The cutoff is now plus the refresh interval. For example, now 1000000 and interval
            // 300000 give 1300000, so a program ending at 1200000 is dropped. Items that are not
            // programs always stay.
            long couldIStillCare = System.currentTimeMillis() + category.getRefreshIntervalMillis();
            page.size();
            // Removal goes through the iterator, so the list must be modifiable, and the caller's
            // own list shrinks.
            for (Iterator<CommonInfo> itr = page.iterator(); itr.hasNext(); ) {
                CommonInfo o = itr.next();
                if (o instanceof TvProgram) {
                    TvProgram p = (TvProgram) o;
                    if (p.getEndDateTime() < couldIStillCare) {
                        itr.remove(); //program ends within the refresh interval
                    }
                }
            }

            return page;
        }
    }

    public boolean showContentInRecommendations() {
        return true;
    }

    /**
     * Shared placeholder instance; it has no paging promise until one is requested.
     */
    public static final ItvParentObject DUMMY = new ItvParentObject();

    public static final Parcelable.Creator<ItvParentObject> CREATOR = new Parcelable.Creator<ItvParentObject>() {

        @Override
        public ItvParentObject createFromParcel(Parcel in) {
            // A restored object starts with fresh transient fields: no paging promise, the default
            // expiry rule and no invalidation time.
            return new ItvParentObject(in);
        }

        @Override
        public ItvParentObject[] newArray(int size) {
            return new ItvParentObject[size];
        }

    };
}
