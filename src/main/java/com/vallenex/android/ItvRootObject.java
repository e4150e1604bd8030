/*
 * Models a top-level branch of the content tree and, for roots with a search uri, produces derived
 * roots that each stand for one search. getSearch copies the root with the query and filters in a
 * fresh SearchStripeObject and overrides its pager, so every page is fetched from the edge
 * manager's search and parsed into content items. The JSON constructor and setSearch derive
 * searchable from whether a search uri is present; the four-argument constructor takes it as
 * given.
 */
package com.vallenex.android;

import android.text.TextUtils;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.SearchStripeObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A root of the content tree (live TV, on demand, recordings), from the content list:
 * {"contentType":"VOD","title":"…","uri":"…","children":"…","search":"/api/content/search/vod",
 * "listBulk":"…"}. A root with a search uri can be searched.
 */
public class ItvRootObject extends ItvParentObject {

    /** the search stripe settings, and the query while the root stands for a search */
    public SearchStripeObject searchStripeObject;

    private String search;
    private String listBulk;
    private boolean searchable;

    public ItvRootObject() {
    }

    public ItvRootObject(ItvObjectType type) {
        super(type);
    }

    public ItvRootObject(ItvObjectType type, String search, boolean searchable, SearchStripeObject searchStripeObject) {
        super(type);
        this.search = search;
        this.searchable = searchable;
        this.searchStripeObject = searchStripeObject;
        // The uri joins type name and search path, e.g. VOD:/api/content/search/vod, so roots of
        // different types or searches get different uris.
        setUri(type.name() + ":" + search);
    }

    public ItvRootObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        search = jo.optString("search", null);
        listBulk = jo.optString("listBulk", null);
        searchable = !TextUtils.isEmpty(search);
    }

    /** A copy of the root that stands for a search in it. */
    protected ItvRootObject(ItvRootObject root, String query, String filters) {
        super(root.getType());
        // The copy shares the root's common info unit and search settings but gets its own stripe
        // object, so setting the query leaves the root's stripe untouched.
        setCommonInfo(root.getCommonInfoUnit());
        search = root.search;
        listBulk = root.listBulk;
        searchable = root.searchable;
        searchStripeObject = new SearchStripeObject();
        // the row of results keeps the title that the configuration gives the root's stripe
        searchStripeObject.stripeTitles = root.searchStripeObject != null ? root.searchStripeObject.stripeTitles : null;
        searchStripeObject.setQuery(query);
        searchStripeObject.setSearchFilters(filters);
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
        this.searchable = !TextUtils.isEmpty(search);
    }

    public String getListBulk() {
        return listBulk;
    }

    public boolean isSearchable() {
        return searchable;
    }

    @Override
    public ItvRootObject getRoot() {
        return this;
    }

    /**
     * The results of searching this root for the text (with the filters), paged.
     */
    public ItvParentObject getSearch(final String query, final String filters) {
        return new ItvRootObject(this, query, filters) {
            @Override
            protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
                // Kept because inside the factory this means the factory, while the search call
                // needs the copy as the root being searched.
                final ItvRootObject searchRoot = this;
                return new PagerPromise.CategoryPageFactory(ItvSession.getInstance(), this) {
                    @Override
                    public List<CommonInfo> getPage(int page, int pageSize, List<CommonInfo> soFar, AtomicInteger skippedItems) throws Exception {
                        ItvEdgeManager edge = session.getEdgeManager();
                        JSONArray array = edge.getNextSearchPage(query, getFilterRestricted(), searchRoot, page, pageSize,
                                System.currentTimeMillis(), filters);
                        // Search pages always report zero skipped items.
                        skippedItems.set(0);
                        return new ItvList<CommonInfo>().parseFromJSONArray(array);
                    }

                    @Override
                    protected Object getBaseState() {
                        // Appending query and filters makes the base state differ between searches
                        // of the same root, such as one VOD root searched for news and for sports.
                        return super.getBaseState() + query + filters;
                    }
                };
            }
        };
    }
}
