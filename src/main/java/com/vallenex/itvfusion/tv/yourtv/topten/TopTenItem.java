/*
 * Turns one JSON entry of the top-ten configuration into an immutable description of a row: how it
 * is looked up, its URL, the content source, the content kind and how many items to show. Each
 * string field is matched case-sensitively against a fixed set of values, and anything else
 * becomes the UNKNOWN constant of its enum. isActive checks the session's feature flags for the
 * row's source.
 */
package com.vallenex.itvfusion.tv.yourtv.topten;

import com.vallenex.android.backoffice.session.SessionDataManager;

import org.json.JSONObject;

public class TopTenItem {

    private final TopTenType type;
    private final String url;
    private final TopTenSource source;
    private final TopTenContentType contentType;
    private final int itemCount;
    private final SessionDataManager sessionDataManager;

    /**
     * optString returns an empty string for a missing key, so an absent field reaches the switches
     * as "" and maps to UNKNOWN instead of throwing. The config itself must not be null. A missing
     * itemsCount defaults to 10.
     */
    public TopTenItem(JSONObject config, SessionDataManager sessionDataManager){
        type = getType(config.optString("type"));
        url = config.optString("url");
        source = getSource(config.optString("source"));
        contentType = getContentType(config.optString("contentType"));
        itemCount = config.optInt("itemsCount", 10);
        this.sessionDataManager = sessionDataManager;
    }

    public TopTenType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public TopTenSource getSource() {
        return source;
    }

    public TopTenContentType getContentType() {
        return contentType;
    }

    public enum TopTenType {
        SEARCH,
        FILTER,
        CATEGORY,
        CHANNEL,
        UNKNOWN
    }

    public enum TopTenSource {
        LIVE,
        VOD,
        RANDOM,
        CATCHUP,
        CONTINUE_WATCHING,
        UNKNOWN
    }

    public enum TopTenContentType {
        SERIES,
        MOVIES,
        UNKNOWN
    }

    /**
     * The match is exact and case-sensitive; for example "Category" or "categories" gives UNKNOWN.
     */
    private TopTenType getType(String type) {
        switch (type) {
            case "category":
                return TopTenType.CATEGORY;
            case "filter":
                return TopTenType.FILTER;
            case "channel":
                return TopTenType.CHANNEL;
            case "search":
                return TopTenType.SEARCH;
            default:
                return TopTenType.UNKNOWN;
        }
    }

    private TopTenSource getSource(String type) {
        switch (type) {
            case "live":
                return TopTenSource.LIVE;
            case "vod":
                return TopTenSource.VOD;
            case "random":
                return TopTenSource.RANDOM;
            case "catchup":
                return TopTenSource.CATCHUP;
            case "continue_watching":
                return TopTenSource.CONTINUE_WATCHING;
            default:
                return TopTenSource.UNKNOWN;
        }
    }

    private TopTenContentType getContentType(String type) {
        switch (type) {
            case "series":
                return TopTenContentType.SERIES;
            case "movies":
                return TopTenContentType.MOVIES;
            default:
                return TopTenContentType.UNKNOWN;
        }
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * A row counts as active only if the session offers what its source needs. Continue-watching
     * and VOD need VOD, live needs live TV, and catch-up needs both live TV and catch-up. Random
     * needs VOD for FILTER rows and live TV for every other type. An UNKNOWN source falls out of
     * the switch and returns false.
     */
    public boolean isActive() {
        switch (source) {
            case CONTINUE_WATCHING:
            case VOD:
                return sessionDataManager.hasVod();
            case LIVE:
                return sessionDataManager.hasLiveTv();
            case CATCHUP:
                return sessionDataManager.hasLiveTv() && sessionDataManager.hasCatchupTV();
            case RANDOM:
                if (type.equals(TopTenType.FILTER))
                    return sessionDataManager.hasVod();
                return sessionDataManager.hasLiveTv();

        }
        return false;
    }
}
