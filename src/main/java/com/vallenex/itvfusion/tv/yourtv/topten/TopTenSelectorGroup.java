/*
 * Reads one named group of top-ten selector entries from JSON. Entries are built from the "items"
 * array in order, and only those that end up with at least one item are kept. A missing "items"
 * array gives an empty group.
 */
package com.vallenex.itvfusion.tv.yourtv.topten;

import com.vallenex.android.backoffice.session.SessionDataManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopTenSelectorGroup {

    private final String filterName;
    private final List<TopTenSelectorItem> items = new ArrayList<>();

    public TopTenSelectorGroup(JSONObject config, SessionDataManager sessionDataManager){
        filterName = config.optString("filterName");
        JSONArray urlData = config.optJSONArray("items");
        if(urlData != null) {
            for(int i =0; i< urlData.length(); i++) {
                // optJSONObject returns null for an element that is not a JSON object, and that
                // value is passed on as is.
                TopTenSelectorItem item = new TopTenSelectorItem(urlData.optJSONObject(i), sessionDataManager);
                if(item.getItems().size() > 0) {
                    items.add(item);
                }
            }
        }
    }

    public String getFilterName() {
        return filterName;
    }

    /**
     * Returns the group's own list rather than a copy, so changes to it change the group.
     */
    public List<TopTenSelectorItem> getItems() {
        return items;
    }
}
