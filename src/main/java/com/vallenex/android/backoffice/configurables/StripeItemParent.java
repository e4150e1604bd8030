/*
 * Groups a list of StripeItems under localized titles and presents them as one page of CommonInfo
 * through a pager factory. On the first page request each item's target promise is resolved: adult
 * stripes are filtered by the session's adult setting and the parent's restriction flag, page ads
 * wait on their own target, and every success yields the StripeItem itself. The results are
 * gathered in item order, and failed items are logged and left out. invalidateChildren fully
 * forgets the targets so the next page request resolves them again.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.ItvPageAd;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class StripeItemParent extends ItvParentObject {
    private static final String TAG = "StripeItemParent";

    private final ArrayMap<String, String> titles;
    private final List<StripeItem> items;
    private final boolean showAdultContent;

    StripeItemParent(ArrayMap<String, String> titles, List<StripeItem> items, ItvSession activeSession) {
        this.titles = titles;
        this.items = items;
        // Read once at construction, so a later change to the session's adult setting is not seen
        // by this object.
        showAdultContent = activeSession.isAdultChannelsAllowed();
    }

    @Override
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        return new PagerPromise.BasePageFactory<List<CommonInfo>>(ItvSession.getInstance(), this) {
            @Override
            public Promise<List<CommonInfo>> getNextPagePromise(PagerPromise<List<CommonInfo>>promise, int currentRequestNumber, int pageNumber, List<CommonInfo> currentResult, AtomicInteger validityToken) {
                // All work happens on request 0; any later request gets an empty list.
                if (currentRequestNumber != 0) {
                    return Promise.forValue(Collections.emptyList());
                } else {
                    ArrayList<Promise<?>> itemPromises = new ArrayList<>();
                    for (StripeItem item : items) {
                        Promise<?> itemPromise = item.promiseTarget().also(obj -> {
                            if (obj instanceof Stripe) {
                                // Despite its name, filterRestricted is true when adult stripes
                                // may be shown: getFilterRestricted() false and showAdultContent
                                // true keep them, and any other combination fails an adult stripe
                                // with ParentallyRestrictedException.
                                boolean filterRestricted = !getFilterRestricted() && showAdultContent;
                                if (!filterRestricted && ((Stripe) obj).isAdult()) {
                                    return Promise.forError(new ParentallyRestrictedException("Filter adult stripe " + ((Stripe) obj).getTitle()));
                                }
                                // The value passed on is the item, not the resolved stripe, so the
                                // page lists StripeItems.
                                return Promise.forValue(item);
                            } else if (obj instanceof ItvPageAd) {
                                ItvPageAd pageAd = (ItvPageAd) obj;
                                // A failed page-ad target fails this promise too, so the item is
                                // dropped below.
                                return pageAd.promiseTarget().then(pageAdObj -> item); // convert page ad to original item
                            } else {
                                return Promise.forValue(item);
                            }
                        });
                        itemPromises.add(itemPromise);
                    }

                    // Relies on futures arriving in the same order as itemPromises, so index i
                    // also names items.get(i) in the log.
                    return new PromiseGroup<>(futures -> {
                        List<CommonInfo> result = new ArrayList<>();
                        for (int i = 0; i < futures.length; ++i) {
                            try {
                                // get throws for a failed promise; the catch skips that item, so
                                // one bad target never empties the page.
                                result.add((CommonInfo) ((Future) futures[i]).get());
                            } catch (Exception e) {
                                ItvLog.d(TAG, "Throw away StripeItem with failed target: " + items.get(i).getTitle(), e);
                            }
                        }
                        return new Present<>(result);
                    }, itemPromises);
                }
            }

            @Override
            public int size(List<CommonInfo> commonInfos) {
                return commonInfos.size();
            }

            @Override
            public List<CommonInfo> accumulate(List<CommonInfo> commonInfos, List<CommonInfo> list) {
                // The new list replaces the earlier result rather than being appended to it.
                return list;
            }
        };
    }

    /**
     * Exposes the protected factory; each call builds a new factory over the same items.
     */
    public PagerPromise.PageFactory<List<CommonInfo>> createPagerFactory() {
        return makePagerFactory();
    }

    @Override
    public String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }

    @Override
    public boolean showContentInRecommendations() {
        return false;
    }

    @Override
    public void invalidateChildren() {
        super.invalidateChildren();
        for (StripeItem item : items) {
            // FULL drops successful results as well, unlike the failures-only reset in
            // promiseTarget.
            item.promiseTarget().forgetResult(Promise.Amnesia.FULL);
        }
    }
}
