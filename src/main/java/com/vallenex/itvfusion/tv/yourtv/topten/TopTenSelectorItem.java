/*
 * Builds one top-ten selector from a JSON object. The name and colours are read with optString,
 * and each entry of the "items" array becomes a TopTenItem built with the session data manager,
 * kept only if it passes a filter.
 */
package com.vallenex.itvfusion.tv.yourtv.topten;

import android.text.TextUtils;

import com.vallenex.android.backoffice.session.SessionDataManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopTenSelectorItem {
	private final String name;
	private final String backgroundColor;
	private final String textColor;
	private final List<TopTenItem> items;

	public TopTenSelectorItem(JSONObject json, SessionDataManager sessionDataManager) {
		items = new ArrayList<>();
		name = json.optString("name");
		backgroundColor = json.optString("background_color");
		textColor = json.optString("text_color");

		// A missing "items" key, or one that is not an array, leaves the list empty instead of
		// failing.
		JSONArray itemsArray = json.optJSONArray("items");
		if (itemsArray != null) {
			for (int i = 0; i < itemsArray.length(); i++) {
				TopTenItem item = new TopTenItem(itemsArray.optJSONObject(i), sessionDataManager);
				// An entry is kept only if it has a non-empty URL or a known type, and is also
				// active. For example, an active entry with an empty URL and an UNKNOWN type is
				// dropped.
				if (!TextUtils.isEmpty(item.getUrl()) || !item.getType().equals(TopTenItem.TopTenType.UNKNOWN)) {
					if (item.isActive()) {
						items.add(item);
					}
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public List<TopTenItem> getItems() {
		return items;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getTextColor() {
		return textColor;
	}

}
