/*
 * Turns one backoffice JSON stripe item into an object with an id, localized titles, an image id,
 * a target kind and a promise for its target. parse reads the common fields, chooses which poster
 * image id to read from the stripe type and item style, then builds the target promise by target
 * kind: some are made through the session, some are resolved at once, and missing or disallowed
 * targets make parse return null so the item is dropped. promiseTarget hands out one shared
 * promise per item, and StripeItemParent resolves and invalidates it.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvPageAd;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StripeItem extends ItvCommonObject {
    private static final String TAG = "StripeItem";

    enum StripeItemTarget {
        application, campaign, epg, page, stripe
    }

    public final String id;
    public final ArrayMap<String, String> titles;
    protected final String imageId;
    protected final StripeItemTarget stripeItemTarget;

    private final Promise<Object> targetPromise;

    /**
     * The id is stored both as the URI and as the id field, and getUri returns the field.
     */
    public StripeItem(String id, Promise<Object> targetPromise, String imageId, ArrayMap<String, String> titles, StripeItemTarget stripeItemTarget) {
        super(ItvObjectType.CATEGORY);

        this.setUri(id);
        this.id = id;
        this.imageId = imageId;
        this.targetPromise = targetPromise;
        this.titles = titles;
        this.stripeItemTarget = stripeItemTarget;
    }

    public String getImageUrl(int width, int height) {
        // Builds a resizer URL for the stored image id at the requested size, using the images
        // base URL from the current session's edge manager and empty mandatory and optional tag
        // lists.
        return ItvEdgeManager.makeNewImageResizerUrl(
                width,
                height,
                0,
                0,
                ItvSession.getInstance().getEdgeManager().getImagesUrl(),
                null,
                imageId,
                Collections.<String>emptyList(),
                Collections.<String>emptyList(),
                null);
    }

    public Promise<Object> promiseTarget() {
        // The promise is shared across calls, so a stored failure is dropped (FAILURES_ONLY)
        // before it is returned and the next resolution can try again;
        // StripeItemParent.invalidateChildren uses FULL instead to drop successful results too.
        targetPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);
        return targetPromise;
    }

    @Override
    public String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }

    @Override
    public String getUri() {
        return id;
    }

    @Nullable
    public static StripeItem parse(ItvSession session, JSONObject jStripeItem, int stripeType, int itemStyle)
            throws JSONException
    {
        StripeItem.Builder builder = new StripeItem.Builder();

        JSONArray jTitles = jStripeItem.getJSONArray("titles");
        ArrayMap<String, String> titles = ConfigurationManager.getStringsForLocales(jTitles);
        builder.setTitles(titles);

        builder.setId(jStripeItem.getString("id"));
        // Enum.valueOf throws IllegalArgumentException rather than JSONException for a value that
        // is not one of the five constants.
        StripeItemTarget stripeItemTarget = StripeItemTarget.valueOf(jStripeItem.getString("stripeItemTarget"));
        builder.setStripeItemTarget(stripeItemTarget);

        JSONArray jImageStyleConfigs = jStripeItem.getJSONArray("posterImageStyleConfigurations");
        // Only the first style configuration is read; an empty array makes getJSONObject throw
        // JSONException.
        JSONObject jImageStyleConfig = jImageStyleConfigs.getJSONObject(0);
        // The key depends on the stripe and item style, e.g. a stripe type with the SUPERHERO bit
        // (2048) always reads superHeroImageId; otherwise itemStyle 1 (HORIZONTAL) reads
        // horizontalImageId and VERTICAL (2) or any other style reads defaultPosterImageId.
        String imageId = jImageStyleConfig.getString(
                StripeStyle.isSuperhero(stripeType)
                        ? "superHeroImageId"
                        : 1 == itemStyle
                        ? "horizontalImageId"
                        : "defaultPosterImageId"
        );
        builder.setImageId(imageId);

        // Computed once so the log and error messages below can name the item.
        String title = UIUtils.getStringForCurrentLocale(titles);
        Promise<Object> targetPromise;
        switch (stripeItemTarget) {
            case application:
                String appId = jStripeItem.getJSONObject("app").getString("id");
                // The app lookup runs inside the promise body, so an app missing from session data
                // surfaces as a failed promise rather than a parse error.
                targetPromise = session.makePromise("Stripe Item for app: " + appId, () -> {
                    AppLibraryItem appLibraryItem = ItvSession.getInstance().getSessionData().getAppById(appId);
                    if (appLibraryItem == null) {
                        // Fail when the app is not present in the session data.
                        return Promise.forError(new IllegalArgumentException(String.format(
                                Locale.ROOT, "Throw away StripeItem '%s' with missing 'application' target with id: %s",
                                title, appId
                        )));
                    }
                    // Otherwise return the result
                    ItvLog.d(TAG, String.format(
                            Locale.ROOT,
                            "Do not throw away StripeItem '%s' with 'application' target with id: %s",
                            title, appId
                    ));
                    return Promise.forValue(appLibraryItem);
                });
                break;
            case campaign:
                // skip campaign items when page ads are not supported
                if (!Stripe.isPageAdSupported(session)) {
                    return null;
                }

                JSONObject jCampaign = jStripeItem.getJSONObject("campaign");
                if (!Stripe.checkEntitlement(session, jCampaign)) {
                    // if user is not entitled to campaign, don't show it
                    return null;
                }
                // The page ad reuses the image id chosen above for this item.
                ItvPageAd itvPageAd = new ItvPageAd(jCampaign.optString("targetUri"), imageId);
                String targetTypeStr = jCampaign.getString("targetType");
                int targetType = StripeButton.getTargetType(targetTypeStr);
                // The campaign's targetType string is mapped by StripeButton, and that number
                // selects both the navigation stripe and the target object id.
                Stripe pageAdStripe = Stripe.navigateTo(targetType, StripeButton.getTargetObjectId(jCampaign, targetType, session), titles);
                itvPageAd.setStipe(pageAdStripe);
                targetPromise = Promise.forValue(itvPageAd);
                break;
            case epg:
                // Without an EPG in the session the item is dropped at parse time instead of
                // failing later.
                if (session.getEpg() == null) {
                    ItvLog.d(TAG, "Throw away StripeItem with missing 'epg' target: %s", title);
                    return null;
                } else {
                    Stripe epgStripe = Stripe.navigateTo(5, null, null);
                    targetPromise = Promise.forValue(epgStripe);
                }
                break;
            case page:
                String pageId = jStripeItem.getString("pageId");
                // The page check runs when the promise body runs, not during parse; an unknown
                // page id fails the promise with IllegalArgumentException.
                targetPromise = session.makePromise("Page StripeItem " + UIUtils.getStringForCurrentLocale(titles), () -> {
                    if (ItvSession.getInstance().getConfigurationsManager().getPage(pageId) == null) {
                        throw new IllegalArgumentException("Page not found: " + pageId);
                    }
                    Stripe pageStripe = Stripe.navigateTo(3, pageId, titles);
                    return Promise.forValue(pageStripe);
                });
                break;
            case stripe:
                String stripeId = jStripeItem.getString("stripeId");
                // The referenced stripe is fetched from the edge manager and parsed inside the
                // promise body, so a failure there fails only this item's target.
                targetPromise = session.makePromise("Stripe StripeItem " + UIUtils.getStringForCurrentLocale(titles), () ->
                        Promise.forValue(Stripe.parseStripeExceptional(ItvSession.getInstance().getEdgeManager().getStripe(stripeId), ItvSession.getInstance(), null)));
                break;
            default:
                // Every enum constant has its own case, so this branch only guards the null check
                // below.
                targetPromise = null;
                break;
        }

        if (targetPromise == null) {
            throw new JSONException("Unable to create target promise for " + title);
        }

        builder.setTargetPromise(targetPromise);
        return builder.build();
    }

    /**
     * Collects the parsed values; build passes them straight to the constructor, so any setter not
     * called leaves that field null.
     */
    public static class Builder {
        private String id;
        private ArrayMap<String, String> titles;
        private String imageId;
        private StripeItemTarget stripeItemTarget;
        private Promise<Object> targetPromise;

        public void setTargetPromise(Promise<Object> targetPromise) {
            this.targetPromise = targetPromise;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setImageId(String imageId) {
            this.imageId = imageId;
        }

        public void setStripeItemTarget(StripeItemTarget stripeItemTarget) {
            this.stripeItemTarget = stripeItemTarget;
        }

        public void setTitles(ArrayMap<String, String> titles) {
            this.titles = titles;
        }

        public StripeItem build() {
            return new StripeItem(id, targetPromise, imageId, titles, stripeItemTarget);
        }
    }
}
