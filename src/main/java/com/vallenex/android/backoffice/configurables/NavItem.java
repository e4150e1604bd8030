/*
 * Turns navigation entries of a JSON configuration into NavItem values and looks items up in a
 * navigation list. parseNavItem first resolves the item's NavigationPage from the shared pages map
 * or builds one. It then settles the ContentType from the stripe, the itemType key and the English
 * name, and maps that type to a built-in SystemNavItem for a fallback title. isValid combines the
 * session checks in isAvailable with stripe presence and content-type support, while the static
 * finders walk a list in order and return the first match. Pages taken from the map are shared
 * objects whose names the parser overwrites.
 */
package com.vallenex.android.backoffice.configurables;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.configurables.Stripe.ContentType;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NavItem {

    private static final String TAG = "NavItem";

    private static final String HOME_ID = "1";
    private static final String LIVE_TV_ID = "2";
    private static final String ON_DEMAND_ID = "3";
    private static final String RECORDINGS_ID = "4";

    private static final String APPS_MENU_ID = "-1";
    private static final String CUSTOM_APP_ID = "-2";
    private static final String SEARCH_ID = "-3";
    private static final String DIVIDER_ID = "-4";
    private static final String SETTINGS_ID = "-5";
    private static final String PARENTAL_ID = "-6";
    private static final String FULLSCREEN_ID = "-7";
    private static final String DOWNLOADS_ID = "-8";

    private static final String DEFAULT_SVG_ID = "e97f";
    /**
     * DEFAULT_SVG_ID is a compile-time constant, so it is already set when this static initializer
     * runs; parseSvgId also falls back to it when a configured value can't be parsed.
     */
    public static final char DEFAULT_SVG_ID_CHAR = parseSvgId(DEFAULT_SVG_ID);

    /**
     * Compared exactly and case-sensitively with the English nav item name to switch an item to
     * ContentType.TOP10; the same text is written into the stripe JSON as its contentType.
     */
    public static final String TOP_10_NAME = "Top 10";

    /**
     * Returns the categories of the stripes on one page: the page of the first item for which f
     * returns true, or, when none matches, the first non-null page seen in list order. For
     * example, with items A (no page), B (page P) and C (match, page Q) the result comes from Q,
     * and without C it comes from P. If the matching item has no page, or there is no
     * configuration manager or no page at all, an empty list is returned.
     */
    public static List<ItvParentObject> getCategoriesList(Functions.F1<Boolean, NavItem> f, ItvSession session) {
        final ConfigurationManager mgr = session.getConfigurationsManager();
        if (mgr != null) {
            NavigationPage mainPage = null;
            for (NavItem item : mgr.getNavigation()) {
                if (f.apply(item)) {
                    mainPage = item.getPage();
                    break;
                } else if (mainPage == null) {
                    mainPage = item.getPage();
                }
            }
            if (mainPage != null) {
                return Functions.map(stripe -> stripe.category, mainPage.getStripes());
            }
        }
        return Collections.emptyList();
    }

    /**
     * Parsed from the required "type" key; within this class only SYSTEM changes behavior, by
     * allowing a string-resource title.
     */
    public enum Type {
        SYSTEM("System"),
        CUSTOM("Custom"),
        UNKNOWN("unknown");

        String type;

        Type(String type) {
            this.type = type;
        }

        /**
         * Exact, case-sensitive match on the configuration text, so "system" gives UNKNOWN rather
         * than SYSTEM; null or unknown text also gives UNKNOWN instead of throwing.
         */
        public static Type getType(String type) {
            for (Type itemType : Type.values()) {
                if (itemType.type.equals(type)) {
                    return itemType;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Built-in entries, each tying an id, a default title resource, a ContentType and an icon id
     * together. Lookup by content type returns the first constant in declaration order, so HOME,
     * whose type is ContentType.UNKNOWN, is also the result for any item whose content type stayed
     * UNKNOWN.
     */
    public enum SystemNavItem {
        HOME(HOME_ID, R.string.landing_page_title, ContentType.UNKNOWN, "e932"),
        LIVE_TV(LIVE_TV_ID, R.string.live_tv, ContentType.EPG, "e924"),
        VOD(ON_DEMAND_ID, R.string.on_demand, ContentType.VOD, "e977"),
        RECORDINGS(RECORDINGS_ID, R.string.recordings, ContentType.RECORDINGS, "e954"),
        APPS_MENU(APPS_MENU_ID, R.string.apps, ContentType.APPS_MENU, "e902"),
        CUSTOM_APP(CUSTOM_APP_ID, R.string.apps, ContentType.CUSTOM_APP, "e902"),
        SEARCH(SEARCH_ID, R.string.search, ContentType.SEARCH, "e961"),
        FULLSCREEN(FULLSCREEN_ID, R.string.empty_message, ContentType.FULLSCREEN, DEFAULT_SVG_ID),
        PARENTAL(PARENTAL_ID, R.string.empty_message, ContentType.PARENTAL, "e980"),
        SETTINGS(SETTINGS_ID, R.string.settings, ContentType.SETTINGS, "e966"),
        DIVIDER(DIVIDER_ID, R.string.empty_message, ContentType.DIVIDER, ""),
        DOWNLOADS(DOWNLOADS_ID, R.string.dl_downloads, ContentType.DOWNLOADS, "e9b8");

        final String id;
        final int title;
        final ContentType contentType;
        final String svgId;

        SystemNavItem(String id, int title, ContentType contentType, String svgId) {
            this.id = id;
            this.title = title;
            this.contentType = contentType;
            this.svgId = svgId;
        }

        /**
         * isHome wins over the content type, so a home item maps to HOME even if its stripe made
         * it, say, VOD; otherwise the result is null when no constant uses that type.
         */
        static SystemNavItem getByNavItem(boolean isHome, ContentType contentType) {
            SystemNavItem systemNavItem = null;
            if (isHome) {
                systemNavItem = HOME;
            } else {
                systemNavItem = getByContentType(contentType);

            }
            return systemNavItem;
        }

        /**
         * In isValid a null result makes a page-less item invalid, and during parsing it leaves
         * the title resource at -1.
         */
        private static SystemNavItem getByContentType(ContentType contentType) {
            for (SystemNavItem item : values()) {
                if (item.contentType == contentType) {
                    return item;
                }
            }
            return null;
        }

    }

    /**
     * Configuration id as given in JSON; also used to name synthesized pages as "gop-" + id.
     */
    public final String id;
    public final ContentType contentType;
    public final boolean isHome;
    public final boolean isVod;
    /**
     * Per-locale names from the "name" array; the second title source and part of equals.
     */
    private final ArrayMap<String, String> names;
    /**
     * A string resource id only for SYSTEM items with no configured names and a matching
     * SystemNavItem; otherwise -1, which getTitle skips because it checks for values above zero.
     */
    private final int titleResourceId;
    public final Type type;
    /**
     * Character from UIUtils.getCharFromHex applied to the "svgId" text, or DEFAULT_SVG_ID_CHAR
     * when that text is missing or fails to parse.
     */
    public final char svgId; //using character in place of svg string
    /**
     * Either a page shared with the pages map given to parseNavItem, a page built from the item's
     * own JSON, or a one-stripe page synthesized from its stripe; null when the item has none of
     * these.
     */
    private final NavigationPage page;
    private final boolean isGOP; // true - Grid Of Posters
    private final boolean isAdvertisement;
    /**
     * Id from the "app" object, or an empty string when there is none; isAvailable looks it up
     * among external apps for CUSTOM_APP items.
     */
    public final String appId;

    public NavigationPage getPage() {
        return page;
    }

    /**
     * Tries three sources in order and stops at the first non-empty one: the string resource, the
     * name for the current locale, then the title of the first stripe on the page. May still
     * return null or empty when all three fail.
     */
    public String getTitle() {
        String title = null;
        if (titleResourceId > 0) {
            title = ItvFusionApp.getInstance().getString(titleResourceId);
        }
        if (TextUtils.isEmpty(title)) {
            title = UIUtils.getStringForCurrentLocale(names);
        }
        if (TextUtils.isEmpty(title) && page != null) {
            final List<Stripe> stripes = page.getStripes();
            if (stripes != null && stripes.size() > 0) {
                title = stripes.get(0).getTitle();
            }
        }

        return title;
    }

    public boolean isGOP() {
        return isGOP;
    }

    /**
     * Session availability is checked first. Items with a page then need either a purchase page or
     * TOP10 type that the session supports, or at least one stripe; items without a page must map
     * to a SystemNavItem whose type the session supports.
     */
    boolean isValid(ItvSession session) {
        if (!isAvailable(session)) {
            return false;
        }
        if (page != null) {
            // Purchase pages and Top 10 items skip the stripe check, so they count as valid even
            // with no stripes as long as the session supports their type.
            if (getPurchasePageItem() != null || contentType.equals(ContentType.TOP10)) {
                return contentType.isSupported(session);
            }

            final List<Stripe> stripes = page.getStripes();
            return stripes != null && stripes.size() > 0;
        } else {
            //system NavItem
            SystemNavItem systemNavItem = SystemNavItem.getByContentType(contentType);
            // The lookup goes by content type only, not isHome, so an UNKNOWN type resolves to
            // HOME.
            return systemNavItem != null && systemNavItem.contentType.isSupported(session);

        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Private: in this class instances are built only by parseNavItemExceptional.
     */
    private NavItem(String id, @NonNull ContentType contentType, boolean home, boolean vod, ArrayMap<String, String> names,
                    int titleResourceId, Type type, char svgId, NavigationPage page,
                    boolean isGOP, boolean isAdvertisement, String appId) {
        this.id = id;
        this.contentType = contentType;
        this.isHome = home;
        this.isVod = vod;
        this.names = names;
        this.titleResourceId = titleResourceId;
        this.type = type;
        this.svgId = svgId;
        this.page = page;
        this.isGOP = isGOP;
        this.isAdvertisement = isAdvertisement;
        this.appId = appId;
    }

    /**
     * Returns null instead of throwing when a required key such as "id", "type", "itemType", the
     * page's "id" or the stripe's "contentType" is missing or mistyped, after logging the raw
     * entry; callers must skip null results. Exceptions other than JSONException still propagate.
     */
    static NavItem parseNavItem(JSONObject jsonNavItem, ArrayMap<String, NavigationPage> navigationPages, ItvSession session) {
        try {
            return parseNavItemExceptional(jsonNavItem, navigationPages, session);
        } catch (JSONException ignore) {
            ItvLog.w(TAG, "Ignore NavItem " + jsonNavItem.toString(), ignore);
            return null;
        }
    }

    private static NavItem parseNavItemExceptional(JSONObject jsonNavItem,
                                                   ArrayMap<String, NavigationPage> navigationPages,
                                                   ItvSession session) throws JSONException {
        final String id = jsonNavItem.getString("id");
        final Type type = Type.getType(jsonNavItem.getString("type"));
        final boolean isHome = jsonNavItem.optBoolean("isHome");
        final boolean isVod = jsonNavItem.optBoolean("isVod");
        // The "en" entry drives the Top 10 detection below, and an empty map lets a SYSTEM item
        // use a title resource.
        ArrayMap<String, String> navItemNames = ConfigurationManager.getStringsForLocales(jsonNavItem.optJSONArray("name"));
        final boolean isGOP = jsonNavItem.optBoolean("gridOfPosters");
        ContentType contentType = ContentType.UNKNOWN;
        NavigationPage page = null;

        // Page resolution comes first because the stripe branch only synthesizes a page when none
        // was found here.
        final JSONObject jsonPage = jsonNavItem.optJSONObject("page");
        if (jsonPage != null) {
            final String pageId = jsonPage.getString("id");
            // A page already in the shared map is reused and its names are replaced by this item's
            // names, so when several items point at one page the last one parsed sets its title.
            if (navigationPages.containsKey(pageId)) {
                page = navigationPages.get(pageId);
                page.setNames(navItemNames);
            } else {
                // Pages not found in the map are built from the item's own JSON and are not added
                // to the map.
                page = new NavigationPage(jsonPage, navItemNames, session);
            }
        }

        final JSONObject jsonStripe = jsonNavItem.optJSONObject("stripe");
        if (jsonStripe != null) {
            // Rewrites the stripe JSON in place before reading it, so both the content type below
            // and Stripe.parseStripe see the Top 10 value; the caller's JSON object is changed
            // too.
            if (TOP_10_NAME.equals(UIUtils.getStringForLanguageCode(navItemNames, "en")) && ContentType.TOP10.isSupported(session)) {
                jsonStripe.put("contentType", TOP_10_NAME);
            }
            contentType = ContentType.getContentType(jsonStripe.getString("contentType"));
            // Only stripe-based types get a synthesized page; for other types contentType is still
            // set but page stays null.
            if (page == null) {
                switch (contentType) {
                    case VOD:
                    case LIVE_TV:
                    case CONTINUE_WATCHING:
                    case CHANNELS:
                    case APPLICATION:
                    case PURCHASE_PAGE:
                    case TOP10:
                        // If the stripe fails to parse, the page is still created with a null
                        // stripe list, which isValid rejects unless the type is TOP10.
                        List<Stripe> stripes = null;
                        final Stripe stripe = Stripe.parseStripe(jsonStripe, session, null);
                        if (stripe != null) {
                            // Grid-of-posters items give the stripe the nav item's names as its
                            // titles.
                            if (isGOP) {
                                stripe.setTitles(navItemNames);
                            }
                            stripes = new ArrayList<>(1);
                            stripes.add(stripe);
                        }
                        // Synthesized id is "gop-" plus the item id, e.g. item "12" gives page
                        // "gop-12", with title resource -1.
                        page = new NavigationPage("gop-" + id, navItemNames, -1, stripes);
                        break;
                }
            }
        }

        final JSONObject jsonApp = jsonNavItem.optJSONObject("app");
        final String appId = jsonApp != null ? jsonApp.optString("id") : "";
        // itemType is required and overrides any stripe-derived type for the listed values; any
        // other value keeps the stripe's type, or UNKNOWN when there was no stripe.
        switch (jsonNavItem.getString("itemType")) {
            case "app":
                contentType = ContentType.CUSTOM_APP;
                break;
            case "apps_menu":
                contentType = ContentType.APPS_MENU;
                break;
            case "downloads":
                contentType = ContentType.DOWNLOADS;
                break;
            case "settings":
                contentType = ContentType.SETTINGS;
                break;
            case "fullscreen":
                contentType = ContentType.FULLSCREEN;
                break;
            case "parental_builtin":
                contentType = ContentType.PARENTAL;
                break;
            case "epg":
                contentType = ContentType.EPG;
                break;
            case "divider":
                contentType = ContentType.DIVIDER;
                break;
            case "page":
                // A "page" item becomes PURCHASE_PAGE when its page JSON has an "enableBuy" key,
                // whatever its value; the page is rebuilt without fallback names and replaces the
                // page chosen above.
                if (jsonPage != null && jsonPage.has("enableBuy")) {
                    contentType = ContentType.PURCHASE_PAGE;
                    page = new NavigationPage(jsonPage, null, session);
                }
                break;
        }
        // Second Top 10 check, after itemType, so an item named "Top 10" in English becomes TOP10
        // even without a stripe or when itemType set another type: itemType "app" with that name
        // ends as TOP10 if the session supports it.
        if (!contentType.equals(ContentType.TOP10)) {
            String pageTitle = UIUtils.getStringForLanguageCode(navItemNames, "en");
            if (pageTitle != null && pageTitle.equals(TOP_10_NAME) && ContentType.TOP10.isSupported(session)) {
                contentType = ContentType.TOP10;
            }
        }

        // The content type is final here, so the system lookup and title resource reflect every
        // override above.
        final SystemNavItem systemNavItem = SystemNavItem.getByNavItem(isHome, contentType);
        // A missing "svgId" key falls back to the DEFAULT_SVG_ID text; a present but unparseable
        // value falls back inside parseSvgId.
        final char svgId = parseSvgId(jsonNavItem.optString("svgId", DEFAULT_SVG_ID));
        final int titleResourceId = type == Type.SYSTEM && navItemNames.isEmpty() && systemNavItem != null
                ? systemNavItem.title : -1;
        final boolean isAd = jsonNavItem.optBoolean("isAdvertisement");

        return new NavItem(id, contentType, isHome, isVod, navItemNames, titleResourceId, type,
                svgId, page, isGOP, isAd, appId);
    }


    /**
     * Returns the character from UIUtils.getCharFromHex, or the default icon character when that
     * call throws NumberFormatException.
     */
    private static char parseSvgId(String svgId) {
        try {
            return UIUtils.getCharFromHex(svgId);
        } catch (NumberFormatException ex) {
            return parseSvgId(DEFAULT_SVG_ID);
        }
    }

    /**
     * Preference order is home, then VOD, then exact content type, each taking the first match in
     * list order. For example, with preferHome true and no home item, preferVod true returns the
     * first VOD item before content type is considered; null when nothing matches.
     */
    public static NavItem getByContentType(List<NavItem> navigation, boolean preferHome, boolean preferVod, ContentType contentType) {
        if (preferHome) {
            for (NavItem item : navigation) {
                if (item.isHome) {
                    return item;
                }
            }
        }
        if (preferVod) {
            for (NavItem item : navigation) {
                if (item.isVod) {
                    return item;
                }
            }
        }
        for (NavItem item : navigation) {
            if (item.contentType == contentType) {
                return item;
            }
        }
        return null;
    }

    public static NavItem getIsVodNavItem(List<NavItem> navigation) {
        for (NavItem item : navigation) {
            if (item.isVod) {
                return item;
            }
        }
        return null;
    }

    public boolean isAdvertisement() {
        return isAdvertisement;
    }

    /**
     * Non-null only when the page was built from JSON that had an "enableBuy" key.
     */
    public PurchasePageItem getPurchasePageItem() {
        return page != null ? page.purchasePageItem : null;
    }

    /**
     * Compares every field except page, so two items with equal settings but different pages are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NavItem) {
            final NavItem other = (NavItem) o;
            return Functions.equals(other.id, id)
                    && Functions.equals(other.contentType, contentType)
                    && Functions.equals(other.isHome, isHome)
                    && Functions.equals(other.isVod, isVod)
                    && Functions.equals(other.names, names)
                    && Functions.equals(other.titleResourceId, titleResourceId)
                    && Functions.equals(other.type, type)
                    && Functions.equals(other.svgId, svgId)
                    && Functions.equals(other.isGOP, isGOP)
                    && Functions.equals(other.isAdvertisement, isAdvertisement)
                    && Functions.equals(other.appId, appId);
        }
        return false;
    }

    /**
     * isValid runs this first. Only APPLICATION and CUSTOM_APP items can be rejected here; every
     * other type passes.
     */
    private boolean isAvailable(ItvSession session) {
        switch (contentType) {
            case APPLICATION:
                // Build-time switch read from a boolean resource; the log shows the first stored
                // name, or an empty string when there are none.
                if (!session.getContext().getResources().getBoolean(R.bool.session_enable_apps_nav_item)) {
                    ItvLog.i(TAG, "Disable 'apps' nav item build time: %s", names.size() > 0 ? names.values().iterator().next() : "");
                    return false;
                }
                break;
            case CUSTOM_APP:
                try {
                    // A CUSTOM_APP item needs an external app with its appId; a failure of any
                    // kind while looking it up also disables the item instead of propagating.
                    if (session.getSessionData().getAppById(appId) == null) {
                        ItvLog.i(TAG, "Disable 'application' nav item because there is no matching app id in external apps: " + appId);
                        return false;
                    }
                } catch (Exception ignore) {
                    ItvLog.i(TAG, "Disable 'application' nav item for appId '" + appId + "' because loading the list of external apps fails!", ignore);
                    return false;
                }
                break;
        }
        return true;
    }
}
