// Stand-in for the TV companion library's InternalProviderData (the library is on no registry): the
// app's own data kept in a channel's or program's internal_provider_data column, as JSON. Values
// put are kept in their string form, which is how the app reads them back.
package com.google.android.media.tv.companionlibrary.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class InternalProviderData {
    private static final String KEY_VIDEO_URL = "video_url";
    private static final String KEY_VIDEO_TYPE = "video_type";
    private static final String KEY_REPEATABLE = "repeatable";
    private static final String KEY_CUSTOM = "custom";

    private final JSONObject mJson;

    public InternalProviderData() {
        this(new JSONObject());
    }

    private InternalProviderData(JSONObject json) {
        mJson = json;
    }

    /** Reads the column's bytes; null or unreadable bytes give empty data. */
    static InternalProviderData fromBytes(byte[] bytes) {
        if (bytes != null) {
            try {
                return new InternalProviderData(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
            } catch (JSONException ignored) {
                // falls through to empty data
            }
        }
        return new InternalProviderData();
    }

    byte[] toBytes() {
        return mJson.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getVideoUrl() {
        return mJson.optString(KEY_VIDEO_URL, null);
    }

    public void setVideoUrl(String videoUrl) {
        putInternal(KEY_VIDEO_URL, videoUrl);
    }

    public void setVideoType(int videoType) {
        putInternal(KEY_VIDEO_TYPE, videoType);
    }

    public void setRepeatable(boolean repeatable) {
        putInternal(KEY_REPEATABLE, repeatable);
    }

    /**
     * Here put and get throw JSONException, where the library declares its own
     * InternalProviderData.ParseException.
     */
    public void put(String key, Object value) throws JSONException {
        JSONObject custom = mJson.optJSONObject(KEY_CUSTOM);
        if (custom == null) {
            custom = new JSONObject();
            mJson.put(KEY_CUSTOM, custom);
        }
        custom.put(key, value == null ? null : String.valueOf(value));
    }

    /** The value put under the key, or null if there is none. */
    public Object get(String key) throws JSONException {
        JSONObject custom = mJson.optJSONObject(KEY_CUSTOM);
        return custom == null || custom.isNull(key) ? null : custom.get(key);
    }

    private void putInternal(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
