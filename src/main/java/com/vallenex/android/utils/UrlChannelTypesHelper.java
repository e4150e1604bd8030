/*
 * Adds a default channelTypes entry to the query parameters of channel-list requests and returns
 * the url unchanged. Types the caller already gave win, whether in the map or in the url.
 */
package com.vallenex.android.utils;

import java.util.Map;

/**
 * Lists of channels are asked with the channel types the app shows, unless the caller already
 * names types.
 */
public final class UrlChannelTypesHelper {

    public static final String PARAM_CHANNEL_TYPES = "channelTypes";
    private static final String DEFAULT_CHANNEL_TYPES = "LIVE,PPV,EAS,LIVE_LINK";

    private UrlChannelTypesHelper() {
    }

    /** Adds the channel types to the parameters of a channel list url; returns the url. */
    public static String addParamToUrlIfNeeded(String url, Map<String, Object> params) {
        // The default goes in only if the url contains tv_channel, both arguments are non-null,
        // and neither the map nor the url already names channelTypes.
        if (url != null && params != null && url.contains("tv_channel") && !params.containsKey(PARAM_CHANNEL_TYPES)
                && !url.contains(PARAM_CHANNEL_TYPES + "=")) {
            params.put(PARAM_CHANNEL_TYPES, DEFAULT_CHANNEL_TYPES);
        }
        return url;
    }
}
