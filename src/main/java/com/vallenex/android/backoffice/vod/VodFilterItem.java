/*
 * Represents one filter value with an id, a display name, a match count and a hidden flag, built
 * directly or from JSON. Two filters count as equal when their ids match, which is what
 * containsFilter and list lookups rely on. forStripe hands out a fresh copy of a filter stripe's
 * filters.
 */
package com.vallenex.android.backoffice.vod;

import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One VOD filter (a genre, a year, …): {"id":"12","name":"Drama","count":40}; "hidden":true for a
 * filter that is applied but not shown (a stripe's own, the user can't take it off).
 */
public class VodFilterItem {

    private final String id;
    private final String name;
    private final int count;
    private final boolean hidden;

    public VodFilterItem(String id, String name, int count) {
        this(id, name, count, false);
    }

    public VodFilterItem(String id, String name, int count, boolean hidden) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.hidden = hidden;
    }

    public VodFilterItem(JSONObject jo) {
        this(jo, false);
    }

    /** @param inHiddenGroup the filter's group is hidden, so the filter is too */
    public VodFilterItem(JSONObject jo, boolean inHiddenGroup) {
        // Missing fields give "" for id and name and 0 for count. A filter is hidden when its
        // group is hidden or its own "hidden" is true, so {"hidden":false} inside a hidden group
        // is still hidden.
        this(jo.optString("id"), jo.optString("name"), jo.optInt("count", 0),
                inHiddenGroup || jo.optBoolean("hidden", false));
    }

    /** applied without being shown */
    public boolean isHidden() {
        return hidden;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** how many assets match the filter, 0 when unknown */
    public int getCount() {
        return count;
    }

    /** True when the list holds a filter with the id. */
    public static boolean containsFilter(String id, List<VodFilterItem> filters) {
        if (filters != null) {
            for (VodFilterItem filter : filters) {
                // Compares by id only, the same rule equals uses.
                if (filter.getId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The filters a category of filtered assets pages over (none for other categories). */
    public static List<VodFilterItem> forStripe(CommonInfo category) {
        if (category instanceof VodStorefrontManager.VodStorefrontFilterStripe) {
            // Returns a copy, so callers can add or remove filters without changing the stripe's
            // own list.
            return new ArrayList<>(((VodStorefrontManager.VodStorefrontFilterStripe) category).getFilters());
        }
        return new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        // Only the id decides equality; name, count and hidden are ignored, so the same id from
        // two pages matches.
        return o instanceof VodFilterItem && id.equals(((VodFilterItem) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals in sets and maps.
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Shows the name alone, without id or count.
        return name;
    }
}
