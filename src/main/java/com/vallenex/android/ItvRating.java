/*
 * Reads a parental rating from backend JSON, keeping its id and numeric level.
 */
package com.vallenex.android;

import org.json.JSONObject;

/**
 * A parental rating of the backend's list: {"id":"TV-14","title":"TV-14","description":"…",
 * "contentType":"TV_RATING","level":4}. A higher level is for older viewers.
 */
public class ItvRating extends ItvCommonObject {

    private final String id;
    private final int level;

    public ItvRating(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        String jsonId = jo.optString("id", "");
        // An absent or empty id falls back to the content id.
        id = jsonId.isEmpty() ? getContentId() : jsonId;
        level = jo.optInt("level", 0);
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String getUri() {
        // Without a uri the rating builds one from its id, e.g. rating:TV-14.
        String uri = super.getUri();
        return uri == null ? "rating:" + id : uri;
    }
}
