/*
 * Mutable holder for one search stripe's settings, its titles and raw JSON, plus the query and
 * filter strings set later.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import org.json.JSONObject;

public class SearchStripeObject {

    public ArrayMap<String, String> stripeTitles;
    public ArrayMap<String, String> showAllText;

    /**
     * strip's json
     */
    public JSONObject jsonStripe;

    //fallback settings
    public boolean isFallback;
    public boolean rowHeader;
    public String showStripeTitle;

    public int maxItems;
    public String showAll;

    private String searchFilters;


    /**
     * query json string
     */
    public String query;

    /**
     * Sets only titles, fallback flag and JSON; the other fields keep Java defaults, such as
     * maxItems 0 and showAll null, unlike the no-argument constructor.
     */
    public SearchStripeObject(ArrayMap<String, String> stripeTitles, boolean isFallback, JSONObject jsonStripe) {
        this.stripeTitles = stripeTitles;
        this.isFallback = isFallback;
        this.jsonStripe = jsonStripe;
    }

    /**
     * Defaults for a stripe filled in field by field: show-all "Off", stripe title "On", no row
     * header, item limit Integer.MAX_VALUE and an empty show-all text map.
     */
    public SearchStripeObject() {
        isFallback = false;
        rowHeader = false;
        showAll = "Off";
        maxItems = Integer.MAX_VALUE;
        showStripeTitle = "On";
        showAllText = new ArrayMap<>();
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public String getSearchFilters() {
        return searchFilters;
    }

    public void setSearchFilters(String searchFilters) {
        this.searchFilters = searchFilters;
    }
}
