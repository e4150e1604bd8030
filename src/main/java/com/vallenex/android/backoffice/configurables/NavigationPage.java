/*
 * Holds one configured page: its id, active flag, localized names, stripes and an optional
 * purchase item. A page comes either from a JSON node, with names and stripes read from it, or
 * from the package-private constructor that NavItem uses to wrap a single stripe. Names and
 * stripes stay mutable, so a shared page can be retitled through setNames or given new stripes.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationPage {

    private static final String TAG = "NavigationPage";

    public final String id;
    /**
     * True when "active" is absent; the synthesized constructor also sets true.
     */
    public final boolean isActive;
    public final PurchasePageItem purchasePageItem;

    private final int titleRes;
    private ArrayMap<String, String> names;
    /**
     * Null when the JSON node has no "stripes" array or a synthesized page got no stripe;
     * invalidateChildren checks for this.
     */
    private List<Stripe> stripes;

    public List<Stripe> getStripes() {
        return stripes;
    }

    public void setStripes(List<Stripe> stripes) {
        this.stripes = stripes;
    }

    public String getTitle() {
        return UIUtils.getStringForCurrentLocale(names);
    }

    public NavigationPage(JSONObject node, ArrayMap<String, String> navItemNames, ItvSession session) throws JSONException {
        id = node.getString("id");
        isActive = node.optBoolean("active", true);
        final JSONArray jsonTitles = node.optJSONArray("titles");
        titleRes = -1;
        // A "titles" array takes precedence; without it the nav item's names are used, and NavItem
        // passes null for purchase pages.
        if (jsonTitles != null) {
            names = ConfigurationManager.getStringsForLocales(node.getJSONArray("titles"));
        } else {
            names = navItemNames;
        }

        final JSONArray jsonStripes = node.optJSONArray("stripes");
        if (jsonStripes != null) {
            stripes = new ArrayList<>(jsonStripes.length());
            for (int i = 0; i < jsonStripes.length(); ++i) {
                // Each array element wraps its stripe under a "stripe" key; elements without it
                // and stripes that fail to parse are skipped, so the list can be shorter than the
                // array.
                final JSONObject stripe = jsonStripes.getJSONObject(i).optJSONObject("stripe");
                if (stripe != null) {
                    final Stripe parsedStripe = Stripe.parseStripe(stripe, session, null);
                    if (parsedStripe != null) {
                        // Smart-highlight live stripes are kept only when the session data reports
                        // the feature, read through ItvSession.getInstance() rather than the
                        // session argument.
                        if (VodStorefrontManager.isSmartHighlightLiveStripe(parsedStripe)) {
                            if (ItvSession.getInstance().getSessionData().hasSmartHighlights()) {
                                stripes.add(parsedStripe);
                                ItvLog.i(TAG, "SmartHighlight Live: Add stripe ->" + parsedStripe.getTitle());
                            } else {
                                ItvLog.i(TAG, "SmartHighlight Live: Remove stripe ->" + parsedStripe.getTitle() + " since smart highlight feature not added in account level");
                            }
                        } else {
                            stripes.add(parsedStripe);
                        }
                    }
                }
            }
        }

        // The presence of "enableBuy" alone decides, whatever its value; the purchase item
        // receives the page's resolved names.
        if (node.has("enableBuy")) {
            purchasePageItem = PurchasePageItem.parse(node, names, session);
        } else {
            purchasePageItem = null;
        }
    }

    NavigationPage(String id, ArrayMap<String, String> names, int titleRes, List<Stripe> stripes) {
        this.isActive = true;
        this.id = id;
        this.names = names;
        this.titleRes = titleRes;
        this.stripes = stripes;
        purchasePageItem = null;
    }

    public void setNames(ArrayMap<String, String> titles) {
        names = titles;
    }

    /**
     * Forwards to each stripe's category; does nothing when there are no stripes.
     */
    public void invalidateChildren() {
        if (getStripes() != null) {
            for (Stripe stripe : getStripes()) {
                stripe.category.invalidateChildren();
            }
        }
    }
}
