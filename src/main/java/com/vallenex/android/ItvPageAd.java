/*
 * An ad banner stripe whose content is one page holding the ad itself, delivered once its click
 * target has been resolved. The constructor installs a placeholder Stripe. resolveTarget switches
 * on that stripe's button target type to return the stripe, check that a target page exists, load
 * a target stripe, or read the first item of this stripe's own first page.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ItvPageAd extends VodStorefrontManager.VodStorefrontCategoryStripe {

    private static final String TAG = "ItvPageAd";
    private Stripe stripe;
    /**
     * Image identifier that getImageUrl passes to the edge image resizer.
     */
    private final String imageId;

    public ItvPageAd(String title, String imageId) {
        super(title, -1, VodStorefrontManager.StripeType.AD_BANNER);
        this.imageId = imageId;
        // Placeholder stripe built from this ad and an empty string. setStipe can replace it, and
        // resolveTarget reads its button.
        setStipe(new Stripe.Builder(this, "").build());
    }

    public void setStipe(Stripe stripeChild) {
        this.stripe = stripeChild;
    }

    @Override
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        return new PagerPromise.PageFactory<List<CommonInfo>>() {
            @Override
            public Object getState(long accumulatedContentChangeTime) {
                // Returns the same value on every call, so the accumulated content change time
                // never alters the state.
                return true;
            }

            @Override
            public Promise<List<CommonInfo>> getNextPagePromise(PagerPromise<List<CommonInfo>> pagerPromise,
                                                                int startIndex, int count,
                                                                List<CommonInfo> current, AtomicInteger childState) {
                // The value that promiseTarget resolves is not used here; the page is always a
                // one-element list holding this ad.
                return promiseTarget().then(o -> {
                    ArrayList<CommonInfo> children = new ArrayList<>();
                    children.add(ItvPageAd.this);
                    return children;
                });
            }

            @Override
            public int size(List<CommonInfo> page) {
                return page.size();
            }

            @Override
            public List<CommonInfo> accumulate(List<CommonInfo> index, List<CommonInfo> page) {
                // Each new page replaces what was accumulated, so the list stays at that page's
                // single entry.
                return page;
            }
        };
    }

    public String getImageUrl(int width, int height) {
        // Builds a PNG resizer URL for imageId at the requested width and height on the edge's
        // image base URL.
        return ItvEdgeManager.makeNewImageResizerUrl(width, height, 0, 0,
                ItvSession.getInstance().getEdgeManager().getImagesUrl(),
                null, imageId, Collections.emptyList(), Collections.emptyList(), "png");
    }

    public Promise<Object> promiseTarget() {
        final ItvSession main = ItvSession.getInstance();
        // Wraps the work in a session promise labelled with the ad title; resolveTarget runs when
        // that supplier is called.
        return main.makePromise("ItvPageAd '" + getTitle() + "'", () -> Promise.forValue(resolveTarget(main)));
    }

    private Object resolveTarget(ItvSession main) throws Exception {
        ItvLog.d(TAG, "BEGIN resolveTarget() (targetType: %d)", stripe.button.targetType);

        switch (stripe.button.targetType) {
            // These target types need no lookup, so the placeholder stripe is returned as it
            // stands.
            case -1:
            case 1:
            case 2:
            case 5:
            case 6: {
                return stripe;
            }
            case 3: {
                // Type 3 points at a configured page; if that page is unknown, the exception
                // propagates out of resolveTarget.
                if (main.getConfigurationsManager().getPage(stripe.button.targetObjectId) == null) {
                    throw new Exception("Throw away Page Ad with missing target page: " + stripe.getTitle());
                } else {
                    return stripe;
                }
            }
            case 4: {
                // Type 4 fetches the target stripe by id from the edge and parses it, passing null
                // as the third argument.
                return Stripe.parseStripeExceptional(main.getEdgeManager().getStripe(stripe.button.targetObjectId),
                        main, null);
            }
            default: {
                // Any other type fetches a one-item first page of this stripe, honouring the
                // parental lock, and returns its element; an empty page throws
                // IndexOutOfBoundsException.
                return PagerPromise.getPage(main, this, main.getParental().isLocked(), 0, 1).get(0);
            }
        }
    }

    @Override
    public String getUri() {
        return getChildren();
    }

    @Override
    public boolean hasOwnImage() {
        return true;
    }

    @Override
    public boolean showContentInRecommendations() {
        return false;
    }
}
