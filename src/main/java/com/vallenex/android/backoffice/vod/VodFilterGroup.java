/*
 * Holds one group of filters parsed from the backend. Its hidden flag is carried down into each
 * parsed filter, so a hidden group only ever holds hidden filters.
 */
package com.vallenex.android.backoffice.vod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of VOD filters (genres, years…): {"id":3,"name":"Genre","filters":[…]}; "hidden":true
 * for a group the user doesn't see (its filters are hidden too).
 */
public class VodFilterGroup {

    private final long id;
    private final String name;
    private final List<VodFilterItem> filters;
    private final boolean hidden;

    public VodFilterGroup(long id, String name, List<VodFilterItem> filters) {
        this(id, name, filters, false);
    }

    public VodFilterGroup(long id, String name, List<VodFilterItem> filters, boolean hidden) {
        this.id = id;
        this.name = name;
        // A null list becomes an empty one, so getFilters never returns null.
        this.filters = filters == null ? new ArrayList<>() : filters;
        this.hidden = hidden;
    }

    public VodFilterGroup(JSONObject jo) {
        // The hidden flag is read twice: once for the group and once to pass into every filter
        // parsed from "filters".
        this(jo.optLong("id"), jo.optString("name"),
                parseFilters(jo.optJSONArray("filters"), jo.optBoolean("hidden", false)), jo.optBoolean("hidden", false));
    }

    public boolean isHidden() {
        return hidden;
    }

    private static List<VodFilterItem> parseFilters(JSONArray array, boolean hidden) {
        List<VodFilterItem> filters = new ArrayList<>();
        if (array != null) {
            // Entries that are not JSON objects are skipped, so the group may hold fewer filters
            // than the array.
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    filters.add(new VodFilterItem(item, hidden));
                }
            }
        }
        return filters;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<VodFilterItem> getFilters() {
        // Returns the list itself, not a copy, so changes by the caller show in the group.
        return filters;
    }
}
