/*
 * Collects recommendation categories from the configured navigation and loads their contents as
 * one grouped promise. The constructor fills the category list from the home page stripes. When
 * none of those stripes is a continue-watching category, it appends the first continue-watching
 * stripe found on any other page. promiseRecommendations starts one paging promise per selected
 * category and merges the results, while invalidateCache and resync work on the same list.
 */
package com.vallenex.android.backoffice.recommendations;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MXRecommendationManager extends AbsDataManager {

    public static final long NO_REFRESH = -1L;

    private static final String TAG = MXRecommendationManager.class.getSimpleName();

    /**
     * Ordered list used by fetching, cache invalidation and resync; filtering aside, its order is
     * the order in which category promises are started.
     */
    private ItvList<ItvParentObject> categories = new ItvList<>();

    public MXRecommendationManager(ItvSession itvSession, ConfigurationManager configurationManager, ItvEdgeManager edgeManager) {
        super(itvSession, edgeManager);
        NavItem homeNavItem = NavItem.getByContentType(
                configurationManager.getNavigation(),
                true, false,
                Stripe.ContentType.UNKNOWN
        );
        // Set when the home page already has a continue-watching stripe, which skips the search of
        // other pages below.
        boolean hasContinueWatching = false;
        if (homeNavItem != null){
            for (Stripe stripe : homeNavItem.getPage().getStripes()) {
                categories.add(stripe.category);
                if(VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(stripe.category))
                    hasContinueWatching = true;
            }
        }

        if(!hasContinueWatching){
            // Pages are searched in navigation order, and items without a page are skipped.
            for (NavItem navItem : configurationManager.getNavigation()) {
                if(navItem.getPage() == null)
                    continue;
                for (Stripe stripe :navItem.getPage().getStripes()){
                    if(VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(stripe.category)){
                        categories.add(stripe.category);
                        // Leaves the constructor at the first match, so the fallback search adds
                        // at most one category.
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void invalidateCache() {
        // Clears the cached children of every listed category, so the next paging promises must
        // reload them.
        for (ItvParentObject catItem : categories) {
            catItem.invalidateChildren();
        }
    }

    @SuppressWarnings("unchecked")
    public Promise<List<CommonInfo>> promiseSubCategory(ItvParentObject category) {
        return (Promise<List<CommonInfo>>) ItvSession.getInstance().home().also(category.getPagingPromise(), null);
    }

    @SuppressWarnings("unused")
    public List<ItvParentObject> getAllSubCategories() {
        return categories;
    }

    public void resync(MXRecommendationManager c) {
        // Copies the other manager's list reference, not its items, so both managers then share
        // and change the same list object.
        categories = c.categories;
    }

    /*
    Continue watching categories are only included when the flag is set.
    */
    public PromiseGroup<List<List<CommonInfo>>, List<CommonInfo>>  promiseRecommendations(boolean isCastingEnabled) {
        final List<Promise<List<CommonInfo>>> categoryPromises = new ArrayList<>();
        for (ItvParentObject category : categories) {
            if (isCastingEnabled || !VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(category)) {
                categoryPromises.add(promiseSubCategory(category));
            }
        }
        // The combiner runs over the futures handed in by PromiseGroup and builds one inner list
        // per future.
        return new PromiseGroup<>(futures -> {
            List<List<CommonInfo>> categories = new ArrayList<>();
            for (Future<List<CommonInfo>> future : futures) {
                try {
                    // future.get() blocks until that category resolves; interruption or an
                    // execution failure lands in the catch below.
                    categories.add(future.get());
                }catch(Exception e){
                    // a failed category is presented as an empty one
                    categories.add(new ArrayList<>());
                }
            }
            // The merged list is already complete here, so it is wrapped in an already-resolved
            // Present.
            return new Present<>(categories);
        }, categoryPromises);
    }

    @Override
    public <T extends CommonInfo> T get(CommonInfo in) {
        return null;
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject object) {
        return null;
    }
}
