package com.vallenex.android.backoffice.vod;

import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** One VOD filter (a genre, a year, …): {"id":"12","name":"Drama","count":40}. */
public class VodFilterItem {

    private final String id;
    private final String name;
    private final int count;

    public VodFilterItem(String id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public VodFilterItem(JSONObject jo) {
        this(jo.optString("id"), jo.optString("name"), jo.optInt("count", 0));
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
            return new ArrayList<>(((VodStorefrontManager.VodStorefrontFilterStripe) category).getFilters());
        }
        return new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VodFilterItem && id.equals(((VodFilterItem) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
