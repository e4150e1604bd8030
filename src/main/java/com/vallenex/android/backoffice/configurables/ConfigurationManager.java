/*
 * Builds the app's navigation panel and its page map from the server configuration, falling back
 * to bundled asset JSON files when the server gives nothing. initNavigation fetches pages first,
 * because parsing each nav item looks it up in the pages map. It then loads the search page's
 * stripes into the edge manager's search list, adds local header and footer items, and prunes the
 * downloads item and adult home stripes. When this session is not the current singleton (a resync)
 * and the fetch yields nothing, it takes the live manager's navigation and pages instead. resync
 * and invalidateCache call invalidateChildren on the pages and stripes they hold.
 */
package com.vallenex.android.backoffice.configurables;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager extends AbsDataManager {
    private static final String TAG = "ConfigurationManager";

    /**
     * Kept for the identity test against ItvSession.getInstance() in initNavigation, which tells a
     * resync session apart from the live one, and for device and PPV checks.
     */
    private final ItvSession session;
    /**
     * Starts as an immutable empty list; a successful server parse or the asset fallback replaces
     * it with a mutable ArrayList.
     */
    private List<NavItem> navigation = Collections.emptyList();
    /**
     * Maps page id to page and must be filled before nav items are parsed, since
     * NavItem.parseNavItem receives this map.
     */
    private ArrayMap<String, NavigationPage> pages = new ArrayMap<>();

    /**
     * Stripes with one of these source types are flagged searchable in their ItvRootObject;
     * "search" also short-circuits to VOD in getContentTypeByUri.
     */
    private final String[] SEARCHABLE_SOURCE_TYPES = new String[]{"live_tv_search_results", "channel_search_results", "vod_search_results",
            "recordings_search_results", "search"};
    /**
     * isValidSearchStripe also accepts these source types, but the stripes are not flagged
     * searchable.
     */
    private final String[] NO_SEARCHABLE_SOURCE_TYPES_1 = new String[]{"filters", "continue_watching", "application", "Advertisement", "mixed", "favorites"};
    /**
     * Accepted like the previous group, except that isValidSearchStripe rejects them when the
     * stripe has no uri.
     */
    private final String[] NO_SEARCHABLE_SOURCE_TYPES_2 = new String[]{"recom_partner", "minerva_trending", "fixed_vod", "fixed_live_tv",
            "catchup_tv", "minerva_popular_catchup", "operator_defined_channels"};
    /**
     * Matched exactly and case-sensitively against a stripe's contentType, so "advertisement" here
     * does not match "Advertisement".
     */
    private final String[] CONFIGURABLE_SEARCH_CONTENT_TYPES = new String[]{"VOD", "LiveTV", "Continue Watching", "Channels", "Application", "Favorites",
            "Live TV Search Results", "Recordings Search Results", "Channel Search Results", "VOD Search Results", "advertisement", "Mixed"};

    private static boolean roulette;

    /**
     * Immutable empty defaults; imageTagsConverter replaces an empty set with a new HashSet rather
     * than adding to it.
     */
    private Set<String> imageTagsMandatory = Collections.emptySet();
    private Set<String> imageTagsOptional = Collections.emptySet();

    /**
     * Set only from a server navigation response carrying navPanel; keeps 0 and "" when the asset
     * fallback is used.
     */
    private int activeNavPanelId = 0;
    private String activeNavPanelName = "";

    public ConfigurationManager(ItvSession session) {
        super(session, session.getEdgeManager());
        this.session = session;
    }

    public void initNavigation() throws IOException, JSONException {
        // Pages are assigned before nav items are parsed. If the second call throws, pages keeps
        // the server result while navigation stays empty, and the fallback below then overwrites
        // both.
        try {
            pages = getPages();
            navigation = getNavItems();
            ItvLog.d(TAG, "Finished successfully fetch/parse the server configuration!");
        } catch (Exception ex) {
            ItvLog.w(TAG, "Failed to fetch/parse the server configuration, falling back to local config.", ex);
        }
        // Runs whatever the outcome above: it fetches the navigation again on its own and logs its
        // own errors, so it never aborts initialisation.
        getSearchPageStripes();
        // The singleton still holds the previous session during a resync, so a different session
        // means this manager is a resync copy.
        boolean inResync = session != ItvSession.getInstance();
        if (navigation.isEmpty()) {
            if (inResync) {
                ItvLog.d(TAG, "Navigation empty and in resync, will use existing one");
                ConfigurationManager cm = ItvSession.getInstance().getConfigurationsManager();
                pages = cm.getPagesResult();
                navigation = cm.getNavigation();
                // The live list already holds the header, footer and search items.
                return;
            } else {
                // Asset fallback; getNavItems returns an ArrayList, which the addAll below can
                // change.
                pages = getPages(getLocalContent("itv-pages.json"));
                navigation = getNavItems(getLocalContent("itv-navigation.json"));
            }
        }

        // Non-mobile builds always get a search entry: if the list has none, the bundled default
        // is appended.
        if (!session.isMobileDevice()) {
            checkSearchItemExistInNavpanel(navigation);
        }
        List<NavItem> header = getNavItems(getLocalContent("itv-navigation-header.json"));
        // Header items are inserted ahead of the server or fallback items. Before this point
        // navigation must be a mutable list, because a failed fetch leaves it as
        // Collections.emptyList(). Only the fallback branch replaces it with a list that addAll can
        // change; the resync branch returns before this point.
        navigation.addAll(0, header);
        // Footer items go after everything else; a footer SETTINGS item is dropped if one is
        // already present.
        addPostItems(getNavItems(getLocalContent("itv-navigation-footer.json")));
        // Reads the downloads flag from the live singleton, not from this.session.
        if (!ItvSession.getInstance().isDownloadsEnabled()) {
            removeItem(navigation, Stripe.ContentType.DOWNLOADS);
        }
        // Remove adult stripes from pages which are shown in the home
        removeAdultStripesFromHome(navigation, pages);
    }

    /**
     * Removes only the first item with the given content type, so two DOWNLOADS entries would
     * leave one; returns whether anything was removed.
     */
    private boolean removeItem(final List<NavItem> navigation, Stripe.ContentType contentType) {
        NavItem found = null;
        for (NavItem item : navigation) {
            if (item.contentType == contentType) {
                found = item;
                break;
            }
        }
        if (found != null) {
            navigation.remove(found);
            return true;
        }

        return false;
    }

    /**
     * Appends items in their given order. Only SETTINGS is checked for duplicates, so an existing
     * server or header settings item wins; every other type is appended even if already present.
     */
    private void addPostItems(List<NavItem> items) {
        for (NavItem item : items) {
            boolean add = true;
            if (item.contentType == Stripe.ContentType.SETTINGS) {
                add = true;
                for (NavItem navItem : navigation) {
                    if (navItem.contentType == item.contentType) {
                        add = false;
                        break;
                    }
                }
            }
            if (add) {
                navigation.add(item);
            }
        }
    }

    /**
     * Handles only the first home item that has a page, stopping after it. The page is taken from
     * the map by id, so its stripe list is edited in place; the iterator's remove avoids a
     * ConcurrentModificationException.
     */
    private void removeAdultStripesFromHome(List<NavItem> navigation, ArrayMap<String, NavigationPage> pages) {
        for (NavItem item : navigation) {
            if (item.isHome && item.getPage() != null) {
                NavigationPage page = pages.get(item.getPage().id);
                if (page == null) {
                    continue;
                }
                List<Stripe> stripes = page.getStripes();
                if (stripes != null) {
                    Iterator<Stripe> stripeIterator = stripes.iterator();
                    while (stripeIterator.hasNext()) {
                        Stripe stripe = stripeIterator.next();
                        if (stripe.isAdult()) {
                            ItvLog.d(TAG, "Remove adult stripe from home: " + stripe.getTitle());
                            stripeIterator.remove();
                        }
                    }
                }
                break;
            }
        }
    }

    private void checkSearchItemExistInNavpanel(List<NavItem> navItems) {
        boolean found = false;
        for (NavItem item : navItems) {
            if (item.contentType == Stripe.ContentType.SEARCH) {
                found = true;
                break;
            }
        }
        // The default item is parsed against the current pages map; on an IO or JSON failure the
        // list stays without a search entry and only a warning is logged.
        if (!found) {
            ItvLog.w(TAG, "Search item not exist in navpanel");
            JSONObject json;
            try {
                json = getLocalSearchItem("itv-navigation-search-item.json");
                NavItem item = NavItem.parseNavItem(json, pages, mSession);
                navItems.add(item);
                ItvLog.w(TAG, "Add local default search item - " + json);
            } catch (IOException e) {
                ItvLog.w(TAG, "Failed add LocalSearchItem");
            } catch (JSONException e) {
                ItvLog.w(TAG, "Failed to parse LocalSearchItem");
            }
        }
    }

    /**
     * IO, EdgeCommException and JSON errors propagate to initNavigation's catch, which triggers
     * the fallback.
     */
    private ArrayMap<String, NavigationPage> getPages() throws IOException, EdgeCommException, JSONException {
        JSONObject json = edgeManager.getConfigurablePages();
        return getPages(json);
    }

    /**
     * A missing "pages" array throws, but a single malformed page is logged and skipped. Pages
     * with the same id overwrite, so the last one wins.
     */
    private ArrayMap<String, NavigationPage> getPages(JSONObject json) throws JSONException {
        JSONArray content = json.getJSONArray("pages");
        ArrayMap<String, NavigationPage> pages = new ArrayMap<>(content.length());
        for (int i = 0; i < content.length(); i++) {
            try {
                NavigationPage np = new NavigationPage(content.getJSONObject(i), null, mSession);
                pages.put(np.id, np);
            } catch (JSONException ex) {
                ItvLog.w(TAG, "Failed to parse page", ex);
            }
        }
        return pages;
    }

    private List<NavItem> getNavItems() throws IOException, EdgeCommException, JSONException {
        JSONObject json = edgeManager.getConfigurableNavigation();
        if (json != null) {
            JSONObject navPanel = json.getJSONObject("navPanel");
            if (navPanel != null) {
                // Records the active panel's id and name before the items are parsed; getInt and
                // getString throw if either field is absent.
                activeNavPanelId = navPanel.getInt("id");
                activeNavPanelName = navPanel.getString("name");
                ItvLog.d(TAG, "activeNavId : %d,  activeNavPanelName : %s ", activeNavPanelId, activeNavPanelName);
            }
        }
        return getNavItems(json);
    }

    /**
     * Keeps the server order and drops entries that parse to null, fail isValid for the session,
     * or are advertisements.
     */
    private List<NavItem> getNavItems(JSONObject json) throws JSONException {
        JSONArray content = json.getJSONObject("navPanel").getJSONArray("navItems");
        List<NavItem> items = new ArrayList<>(content.length());
        for (int i = 0; i < content.length(); i++) {
            NavItem item = NavItem.parseNavItem(content.getJSONObject(i).getJSONObject("item"), pages, mSession);
            if (item != null && item.isValid(mSession) && !item.isAdvertisement()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Splits a comma list and merges it into collectionSet, returning the set to use. Example:
     * "a,b" with an empty set returns a new {"a","b"}, because the empty defaults cannot be added
     * to; with {"c"} it adds into that set and returns {"a","b","c"}. Tags are not trimmed, so "a,
     * b" yields " b".
     */
    public Set<String> imageTagsConverter(String imageTags, Set<String> collectionSet) {
        if (!TextUtils.isEmpty(imageTags)) {
            List<String> imageTagsList = Arrays.asList(imageTags.split(","));
            if (collectionSet.isEmpty()) {
                collectionSet = new HashSet<>(imageTagsList);
            } else {
                collectionSet.addAll(imageTagsList);
            }
        }
        return collectionSet;
    }

    private void getSearchPageStripes() {
        try {
            JSONObject json = edgeManager.getConfigurableNavigation();
            if (json != null) {
                ItvList<ItvRootObject> roots = new ItvList<>();

                // Each entry wraps a "page" object; only pages of type "Search" or "System Search"
                // are read, and a malformed entry is logged and skipped.
                JSONArray content = json.getJSONObject("navPanel").getJSONArray("pages");
                for (int i = 0; i < content.length(); i++) {
                    try {
                        JSONObject page = content.getJSONObject(i).getJSONObject("page");
                        String type = page.optString("type");
                        if (type.equals("Search") || type.equals("System Search")) {
                            // No-result texts come from each locale entry's "text" field and are
                            // resolved for the current locale.
                            UIUtils.setNoResult(UIUtils.getStringForCurrentLocale(getStringsForLocales(page.getJSONArray("noResults"), "text")));
                            UIUtils.setNoDefaultResult(UIUtils.getStringForCurrentLocale(getStringsForLocales(page.getJSONArray("noDefaultResults"), "text")));
                            edgeManager.searchList.clear();
                            JSONArray stripes = page.getJSONArray("stripes");
                            for (int x = 0; x < stripes.length(); x++) {
                                JSONObject stripeJson = stripes.getJSONObject(x).getJSONObject("stripe");
                                // Fallback stripes are kept on TV but skipped on mobile.
                                if (stripeJson.optBoolean("isFallback", false) && session.isMobileDevice()) {
                                    continue;
                                }
                                ArrayMap<String, String> titles = getStringsForLocales(stripeJson.optJSONArray("titles"));
                                JSONObject sourceInfo = stripeJson.getJSONObject("sourceInfo");
                                String sourceType = sourceInfo.optString("sourceType", "");
                                String contentType = stripeJson.optString("contentType", "");
                                String uri = sourceInfo.optString("uri", "");

                                // With PPV enabled, the TV schedule search uses the dedicated PPV endpoint
                                if (session.getSessionData() != null && session.getSessionData().isPpvEnabled()) {
                                    if ("/api/content/search/tv_schedule".equals(uri)) {
                                        uri = "/api/content/searchPPV/tv_schedule";
                                    }
                                }

                                // Example: contentType "VOD", sourceType "vod_search_results" and
                                // a custom uri give a VOD root flagged searchable. "Favorites"
                                // with source "favorites" is kept but not flagged.
                                if (isValidSearchStripe(contentType, sourceType, uri)) {
                                    roots.add(new ItvRootObject(getContentTypeByUri(uri, sourceType), uri,
                                            Arrays.asList(SEARCHABLE_SOURCE_TYPES).contains(sourceType),
                                            new SearchStripeObject(titles, stripeJson.optBoolean("isFallback", false), stripeJson)));
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        ItvLog.w(TAG, "Failed to parse navigation page ", ex);
                    }
                }
                // Replaces the search list with the collected roots in one step. A null navigation
                // response leaves the list untouched, and an error outside the per-page catch ends
                // here without replacing it.
                edgeManager.searchList.clear();
                edgeManager.searchList.addAll(roots);
            }
        } catch (Exception ex) {
            ItvLog.w(TAG, "Failed to parse navigation pages ", ex);
        }
    }

    /**
     * Example: an empty uri with source "catchup_tv" returns false; "Favorites" with source
     * "favorites" returns true; a contentType outside the configurable list always returns false.
     */
    private boolean isValidSearchStripe(String contentType, String sourceType, String uri) {
        // Check to see if we have a configured uri
        if (uri == null || uri.equals("")) {
            if (Arrays.asList(NO_SEARCHABLE_SOURCE_TYPES_2).contains(sourceType)) {
                return false;
            }
        }

        return (Arrays.asList(CONFIGURABLE_SEARCH_CONTENT_TYPES).contains(contentType) && (Arrays.asList(SEARCHABLE_SOURCE_TYPES).contains(sourceType)
                || Arrays.asList(NO_SEARCHABLE_SOURCE_TYPES_1).contains(sourceType) || Arrays.asList(NO_SEARCHABLE_SOURCE_TYPES_2).contains(sourceType)));
    }

    /**
     * Source "search" always gives VOD. Otherwise the uri decides: the recording search gives DVR,
     * both schedule searches give LIVE_TV, an empty uri gives LIVE_CHANNEL, and anything else
     * gives VOD.
     */
    private ItvObjectType getContentTypeByUri(String uri, String sourceType) {
        ItvObjectType itvObjectType;
        String newSourceType = sourceType;
        if (newSourceType.equals("search")) {
            return ItvObjectType.VOD;
        }
        switch (uri) {
            case "/api/content/search/customer_recording":
                itvObjectType = ItvObjectType.DVR;
                break;
            case "/api/content/search/tv_schedule":
            case "/api/content/searchPPV/tv_schedule":
                itvObjectType = ItvObjectType.LIVE_TV;
                break;
            case "":
                itvObjectType = ItvObjectType.LIVE_CHANNEL;
                break;
            default:
                itvObjectType = ItvObjectType.VOD;
        }

        return itvObjectType;
    }

    public static ArrayMap<String, String> getStringsForLocales(JSONArray strings) throws JSONException {
        return getStringsForLocales(strings, "title");
    }

    /**
     * Maps language to text; a null array gives an empty map, an empty value is skipped, and a
     * repeated language keeps its last value.
     */
    public static ArrayMap<String, String> getStringsForLocales(JSONArray arr, String fieldName) throws JSONException {
        int length = arr != null ? arr.length() : 0;
        ArrayMap<String, String> tmp = new ArrayMap<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject obj = arr.getJSONObject(i);
            String lang = obj.getString("language");
            String value = obj.getString(fieldName);
            if (!"".equals(value)) {
                tmp.put(lang, value);
            }
        }
        return tmp;
    }

    /**
     * Reads the whole asset as UTF-8 and returns its "content" object; a missing asset throws
     * IOException.
     */
    private JSONObject getLocalContent(String name) throws IOException, JSONException {
        InputStream is = session.getContext().getAssets().open(name);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        JSONObject json = new JSONObject(new String(buffer, "UTF-8"));
        return json.getJSONObject("content");
    }

    /**
     * Same reading as getLocalContent, but returns the "item" object.
     */
    private JSONObject getLocalSearchItem(String name) throws IOException, JSONException {
        InputStream is = session.getContext().getAssets().open(name);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        JSONObject json = new JSONObject(new String(buffer, "UTF-8"));
        return json.getJSONObject("item");
    }

    public NavigationPage getPage(String id) {
        return pages.get(id);
    }

    /**
     * Lets a resync manager in initNavigation copy the live manager's pages.
     */
    protected ArrayMap<String, NavigationPage> getPagesResult() {
        return pages;
    }

    public List<NavItem> getNavigation() {
        return navigation;
    }

    public int getActiveNavPanelId() {
        return activeNavPanelId;
    }

    public String getActiveNavPanelName() {
        return activeNavPanelName;
    }

    /**
     * Returns the first nav item whose page has the given id, or null if none matches.
     */
    public NavItem getNavItemByPageId(String pageId) {
        for (NavItem item : navigation) {
            NavigationPage page = item.getPage();
            if (page != null && page.id.equals(pageId)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void invalidateCache() {
        // Pages reachable from nav items and those in the map are merged into one set so that each
        // page present in both is invalidated once.
        Set<NavigationPage> pages = new HashSet<>();
        for (NavItem item : navigation) {
            NavigationPage page = item.getPage();
            if (page != null) {
                pages.add(page);
            }
        }
        pages.addAll(this.pages.values());

        for (NavigationPage page : pages) {
            page.invalidateChildren();
        }
    }

    /**
     * Invalidates stripes of the pages being replaced, then adopts the source's list and map by
     * reference, so both managers share the same objects afterwards.
     */
    public void resync(ConfigurationManager syncSource) {
        for (NavigationPage page : pages.values()) {
            if (page.getStripes() != null) {
                for (Stripe stripe : page.getStripes()) {
                    stripe.invalidateChildren();
                }
            }
        }
        navigation = syncSource.navigation;
        pages = syncSource.pages;
    }

    public NavItem getDownloadsItem() {
        for (NavItem item : navigation) {
            if (item.contentType == Stripe.ContentType.DOWNLOADS) {
                return item;
            }
        }
        return null;
    }

    /**
     * Selection of the VOD item is left to NavItem.getIsVodNavItem over the current list.
     */
    public NavItem getVodItem() {
        return NavItem.getIsVodNavItem(navigation);
    }


    public static class NavigationChangeException extends Exception {
        public NavigationChangeException(String message) {
            super(message);
        }
    }

}
