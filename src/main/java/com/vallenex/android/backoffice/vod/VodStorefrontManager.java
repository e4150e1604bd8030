/*
 * Fetches the VOD filter groups once, blocking, at construction, and looks up single filter items
 * by id or by name. It also defines the storefront stripe categories, each tagged with a
 * StripeType that is parceled by its ordinal. Filter stripes keep comma-separated filter ids as
 * their children string and turn them into bare filter items for a paging factory. Static
 * predicates classify categories by stripe type and pick a progress bar state. resync copies
 * another manager's filter list and cleanup empties it.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPresetObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VodStorefrontManager extends AbsDataManager {
    private static final String TAG = "VodStorefrontManager";

    /**
     * Left empty if fetching failed in the constructor.
     */
    private List<VodFilterGroup> availableFilters;

    /**
     * Delegates to NavItem with a predicate that keeps only items whose isVod flag is set, using
     * the session held by the base manager.
     */
    public List<ItvParentObject> getCategoriesList() {
        return NavItem.getCategoriesList(item -> item.isVod, mSession);
    }

    public static class VodStorefrontCategoryStripe extends VodStorefrontParentCategory
            implements Parcelable {
        VodStorefrontCategoryStripe(Parcel source) {
            super(source);
        }

        /**
         * The children string is handed to the parent constructor as the preset id, which
         * getChildren later returns.
         */
        public VodStorefrontCategoryStripe(String children, int titleRes, StripeType type) {
            super(children, titleRes, type);
        }

        public static final Parcelable.Creator<VodStorefrontCategoryStripe> CREATOR = new Parcelable.Creator<VodStorefrontCategoryStripe>() {
            @Override
            public VodStorefrontCategoryStripe createFromParcel(Parcel source) {
                return new VodStorefrontCategoryStripe(source);
            }

            @Override
            public VodStorefrontCategoryStripe[] newArray(int size) {
                return new VodStorefrontCategoryStripe[size];
            }
        };
    }

    public enum StripeType {
        AD_BANNER, ALL_FILTERS, BOOKMARK, CATCHUP_TV, CHANNELS, FAVORITES, FILTER, FIXED_LIVE_TV,
        FIXED_LIVE_TV_SMARTHIGHLIGHTS, FIXED_VOD, MINERVA_POPULAR_CATCHUP, PPV, RECOMMENDATIONS,
        TRAILER
    }

    /**
     * The instanceof test makes these predicates return false for null or for any other category
     * type instead of throwing.
     */
    public static boolean isPpvStripe(ItvParentObject category) {
        return category instanceof VodStorefrontCategoryStripe
                && ((VodStorefrontCategoryStripe) category).getStripeType() == StripeType.PPV;
    }

    public static boolean isSmartHighlightLiveStripe(ItvParentObject category) {
        return category instanceof VodStorefrontCategoryStripe
                && ((VodStorefrontCategoryStripe) category).getStripeType() == StripeType.FIXED_LIVE_TV_SMARTHIGHLIGHTS;
    }

    public static boolean isFavoriteStripe(ItvParentObject category) {
        return category instanceof VodStorefrontCategoryStripe
                && ((VodStorefrontCategoryStripe) category).getStripeType() == StripeType.FAVORITES;
    }

    /**
     * The stripe itself must be non-null, but its category may be any object; a non-stripe
     * category gives false.
     */
    public static boolean isSmartHighlightLiveStripe(Stripe stripe) {
        return isSmartHighlightLiveStripe(stripe.category);
    }

    public static class VodStorefrontFilterStripe extends VodStorefrontParentCategory
            implements Parcelable {
        private final String filterName;

        VodStorefrontFilterStripe(Parcel source) {
            super(source);
            // Must be read after super so the order matches writeToParcel, which writes the parent
            // fields first and filterName last.
            filterName = source.readString();
        }

        public VodStorefrontFilterStripe(String filterIds, int titleRes, String filterName, StripeType type) {
            super(filterIds, titleRes, type);
            this.filterName = filterName;
        }

        public String getFilterName() {
            return filterName;
        }

        @Override
        public String getTitle() {
            final String filterName = getFilterName();
            // Falls back to the title from titleRes when filterName is null or empty;
            // makeAllTitlesStripe passes "", so its title comes from the string resource.
            return TextUtils.isEmpty(filterName) ? super.getTitle() : filterName;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(filterName);
        }

        public String[] getFilterIds() {
            return getFilterIds(getChildren());
        }

        /**
         * The emptiness check matters because "".split(",") yields one empty id; "12,34" gives two
         * ids and nothing is trimmed, so "12, 34" keeps a leading space.
         */
        public static String[] getFilterIds(String filters) {
            final String[] filterIds;

            if (!TextUtils.isEmpty(filters)) {
                filterIds = filters.split(",");
            } else {
                filterIds = new String[0];
            }
            return filterIds;
        }

        /**
         * Each id becomes an item with an empty name and 0 as its third value, so these items
         * carry only their ids.
         */
        public List<VodFilterItem> getFilters() {
            final List<VodFilterItem> filters = new ArrayList<>(1);
            for (String filterId : getFilterIds()) {
                filters.add(new VodFilterItem(filterId, "", 0));
            }
            return filters;
        }

        @Override
        protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
            // Takes the singleton session rather than the session of any manager instance.
            final ItvSession session = ItvSession.getInstance();
            return new PagerPromise.VodFilterStripePageFactory(session, this, getFilters());
        }

        public static final Parcelable.Creator<VodStorefrontFilterStripe> CREATOR = new Parcelable.Creator<VodStorefrontFilterStripe>() {
            @Override
            public VodStorefrontFilterStripe createFromParcel(Parcel source) {
                return new VodStorefrontFilterStripe(source);
            }

            @Override
            public VodStorefrontFilterStripe[] newArray(int size) {
                return new VodStorefrontFilterStripe[size];
            }
        };
    }

    public static class VodStorefrontParentCategory extends ItvPresetObject implements Parcelable {
        private StripeType stripeType;

        VodStorefrontParentCategory(Parcel source) {
            super(source);
            // The ordinal is decoded with values(), so reordering or inserting StripeType
            // constants changes what older parcels decode to, and an out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            stripeType = StripeType.values()[source.readInt()];
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // stripeType must be non-null here, or ordinal() throws.
            dest.writeInt(stripeType.ordinal());
        }

        VodStorefrontParentCategory(String id, int titleRes, StripeType stripeType) {
            super(id, titleRes);
            this.stripeType = stripeType;
        }

        public StripeType getStripeType() {
            return stripeType;
        }

        public static boolean isContinueWatching(CommonInfo category) {
            return category instanceof VodStorefrontParentCategory
                    && ((VodStorefrontParentCategory) category).getStripeType() == StripeType.BOOKMARK;
        }

        public static boolean isChannelList(CommonInfo category) {
            if (category instanceof VodStorefrontParentCategory) {
                // equals is called on getStripeType(), so a category of this class with a null
                // type throws here rather than returning false.
                return ((VodStorefrontParentCategory) category).getStripeType().equals(StripeType.CHANNELS);
            } else {
                return false;
            }
        }

        public static final Parcelable.Creator<VodStorefrontParentCategory> CREATOR = new Parcelable.Creator<VodStorefrontParentCategory>() {
            @Override
            public VodStorefrontParentCategory createFromParcel(Parcel source) {
                return new VodStorefrontParentCategory(source);
            }

            @Override
            public VodStorefrontParentCategory[] newArray(int size) {
                return new VodStorefrontParentCategory[size];
            }
        };
    }

    /**
     * Blocks until the edge manager delivers the available filters; any failure is logged and
     * leaves the list empty instead of failing construction.
     */
    public VodStorefrontManager(ItvSession session, ItvEdgeManager edgeManager) {
        super(session, edgeManager);

        try {
            // Blocks the calling thread until the promise settles; a null result or list makes
            // size() throw, which the catch below turns into an empty list.
            availableFilters = SyncAdapter.valueForPromise(edgeManager.getAvailableFiltersPromise(true)).getVodAvailableFilters();
            ItvLog.d(TAG, "availableFilters count: " + availableFilters.size() + "");
        } catch (Exception e) {
            ItvLog.e(TAG, "Unable to get availableFilters", e);
            // The empty fallback keeps availableFilters non-null so findFilter, findFilterByName,
            // cleanup and resync can iterate without null checks.
            availableFilters = new ArrayList<>();
        }
    }

    @Override
    public void invalidateCache() {

    }

    @Override
    public void cleanup() {
        // Clears in place; after resync this list is a private copy, so another manager's list is
        // untouched.
        availableFilters.clear();
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject jobj) {
        return null;
    }

    @Override
    public <T extends CommonInfo> T  get(CommonInfo itvObject) {
        return null;
    }

    /**
     * When the category is not a continue-watching stripe, category and its children must be
     * non-null; both paths are exact, case-sensitive string matches.
     */
    public static boolean isShowProgressBar(CommonInfo category) {
        return VodStorefrontParentCategory.isContinueWatching(category)
                || category.getChildren().equals("CHANNELS_ROOT")
                || category.getChildren().equals("/api/recording/list/single");
    }

    public static int getProgressBarState(CommonInfo category) {
        // Chooses the first constant when isShowProgressBar is true and the second otherwise.
        return isShowProgressBar(category) ? 65536 : 131072;
    }

    /**
     * Scans groups in order and returns the first match, so a duplicate id in a later group is
     * never returned; null when nothing matches or the fetch failed.
     */
    public VodFilterItem findFilter(String filterId) {
        for (VodFilterGroup group : availableFilters) {
            for (VodFilterItem filter : group.getFilters()) {
                if (filter.getId().equals(filterId)) {
                    return filter;
                }
            }
        }
        return null;
    }

    /**
     * Same scan by name; every item name must be non-null, and a null filterName never matches.
     */
    public VodFilterItem findFilterByName(String filterName) {
        for (VodFilterGroup group : availableFilters) {
            for (VodFilterItem filter : group.getFilters()) {
                if (filter.getName().equals(filterName)) {
                    return filter;
                }
            }
        }
        return null;
    }

    /**
     * Empty filter ids make getFilters return an empty list, and the empty name makes getTitle
     * fall back to the all-titles string resource.
     */
    public static VodStorefrontParentCategory makeAllTitlesStripe() {
        return new VodStorefrontFilterStripe(
                "",
                R.string.filters_all_titles,
                "",
                StripeType.ALL_FILTERS);
    }

    public void resync(VodStorefrontManager syncedStorefrontManager) {
        // Copies the list so a later cleanup on either manager does not empty the other's list,
        // although the group objects themselves stay shared.
        availableFilters = new ArrayList<>(syncedStorefrontManager.availableFilters);
    }
}
