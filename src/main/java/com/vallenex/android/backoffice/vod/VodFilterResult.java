/*
 * Parses one page of filter search results, or wraps a plain list, and lets later pages be merged
 * into the first. The asset list, the total count and both filter lists are filled once at
 * construction. addNextPage then grows the asset list and the total in place.
 */
package com.vallenex.android.backoffice.vod;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the VOD filter search: the matching assets, how many match in all, the filters
 * applied and the filters available. The backend's "result":
 * {"contents":{"content":[…]},"totalCount":120,"activeFilters":[{"id","name"}],
 * "filterGroups":[{"id","name","filters":[…]}]}.
 */
public class VodFilterResult {

    private final List<CommonInfo> filteredVodList;
    private final List<VodFilterItem> activeVodFilters = new ArrayList<>();
    private final List<VodFilterGroup> vodAvailableFilters = new ArrayList<>();
    private int matchingVodCount;

    public VodFilterResult(List<? extends CommonInfo> items) {
        // Copies the items, so the result owns its list; without backend data the total is just
        // the list's size.
        filteredVodList = new ArrayList<>(items);
        matchingVodCount = filteredVodList.size();
    }

    public VodFilterResult(JSONObject result, int size) {
        JSONObject contents = result.optJSONObject("contents");
        JSONArray items = contents == null ? null : contents.optJSONArray("content");
        // A single content item may arrive as an object rather than an array; it is wrapped so
        // {"content":{…}} parses as a one-item list.
        if (items == null && contents != null && contents.optJSONObject("content") != null) {
            items = new JSONArray().put(contents.optJSONObject("content"));
        }
        // Missing contents parse as an empty list.
        filteredVodList = new ItvList<CommonInfo>().parseFromJSONArray(items == null ? new JSONArray() : items);
        // Without "totalCount" the total is the size of this page.
        matchingVodCount = result.optInt("totalCount", filteredVodList.size());
        JSONArray active = result.optJSONArray("activeFilters");
        if (active != null) {
            for (int i = 0; i < active.length(); i++) {
                JSONObject item = active.optJSONObject(i);
                if (item != null) {
                    // Active filters are never marked hidden here, since the one-argument
                    // constructor passes false.
                    activeVodFilters.add(new VodFilterItem(item));
                }
            }
        }
        JSONArray groups = result.optJSONArray("filterGroups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                if (group != null) {
                    vodAvailableFilters.add(new VodFilterGroup(group));
                }
            }
        }
    }

    public List<CommonInfo> getFilteredVodList() {
        return filteredVodList;
    }

    public List<VodFilterItem> getActiveVodFilters() {
        return activeVodFilters;
    }

    public List<VodFilterGroup> getVodAvailableFilters() {
        return vodAvailableFilters;
    }

    public int getMatchingVodCount() {
        return matchingVodCount;
    }

    /** Appends the assets of the next page that are not in the list yet. */
    public void addNextPage(VodFilterResult nextPage) {
        for (CommonInfo item : nextPage.filteredVodList) {
            // Duplicates are judged by the items' equals; an item already present keeps its place.
            if (!filteredVodList.contains(item)) {
                filteredVodList.add(item);
            }
        }
        // Keeps the larger total: a first page saying 120 and a next page saying 100 leaves 120.
        matchingVodCount = Math.max(matchingVodCount, nextPage.matchingVodCount);
    }
}
