/*
 * Fetches details of on-demand items, buys them through the edge manager, and loads trailers.
 * purchase checks the session's permission first and posts a body built from the item's uri and
 * price. It then drops the cache, tells the session and fetches the item's details again.
 * getPurchasePromise runs that same sequence through the network's promise.
 */
package com.vallenex.android.backoffice.vod;

import android.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-demand content: details of assets and their purchase. A purchase goes to the backend only
 * while the session allows purchases.
 */
public class VodCategoriesManager extends AbsDataManager {

    private static final String TAG = "VodCategoriesManager";

    /**
     * May be null; purchase then sends share as false.
     */
    private final SessionDataManager sessionData;

    public VodCategoriesManager(ItvSession session, SessionDataManager sessionData, ItvEdgeManager edgeManager) {
        super(session, edgeManager);
        this.sessionData = sessionData;
    }

    /** The details of the item, fetched again. */
    public CommonInfo getVideoDetails(CommonInfo item) throws EdgeCommException, IOException, InstantiationException {
        return get(item);
    }

    /**
     * Buys the item and returns its details as they are after the purchase. Refused when the
     * session doesn't allow purchases.
     */
    public CommonInfo purchase(Purchasable item) throws EdgeCommException, IOException, InstantiationException, JSONException {
        // Checked before anything is sent, so a refused session makes no backend call.
        if (!edgeManager.isPurchaseAllowed()) {
            throw new EdgeCommException("Purchases are not allowed for this session");
        }
        // The item must also be a CommonInfo, otherwise this cast throws ClassCastException.
        CommonInfo info = (CommonInfo) item;
        JSONObject purchase = new JSONObject();
        purchase.put("content", info.getUri());
        // The price goes into the body as a string, while the same price is also passed to
        // edgeManager.purchase as is.
        purchase.put("price", String.valueOf(item.getPrice()));
        purchase.put("share", sessionData != null && sessionData.isVodPurchaseShared());
        purchase.put("purchaseItems", new JSONArray());
        String result = edgeManager.purchase(new JSONObject().put("purchase", purchase), info.getType(), null, item.getPrice());
        ItvLog.d(TAG, "purchase result: " + result);
        // The cache is dropped before the closing getVideoDetails, so the details returned are
        // asked for after the purchase.
        invalidateCache();
        mSession.onItemPurchased(info);
        return getVideoDetails(info);
    }

    /** Buys the item in the background: its details after the purchase and the backend's reply. */
    public Promise<Pair<CommonInfo, String>> getPurchasePromise(final Purchasable item) {
        return edgeManager.getNetwork().makePromise(() -> {
            CommonInfo details = purchase(item);
            // The pair's second value is the item's uri, or an empty string when no details came
            // back.
            return Promise.forValue(new Pair<>(details, details == null ? "" : details.getUri()));
        });
    }

    /** Loads the trailer of the asset and attaches it, so it can be played. */
    public static void loadTrailerObject(ItvEdgeManager edgeManager, ItvVodAssetObject asset, CommonInfo startInfo) throws Exception {
        JSONObject json = edgeManager.getTrailer(asset);
        ItvTrailerObject trailer = ItvJSONParser.parse(ItvTrailerObject.class, json);
        // Reached only when both the fetch and the parse succeed; any exception before it
        // propagates and nothing is attached.
        asset.setTrailerPlayable(trailer);
    }
}
