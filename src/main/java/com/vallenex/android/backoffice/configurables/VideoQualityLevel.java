/*
 * Parses one quality level an operator offers from JSON into an immutable object. The only way to
 * build one is the static parse method, which rejects incomplete entries by throwing.
 */
package com.vallenex.android.backoffice.configurables;

import org.json.JSONException;
import org.json.JSONObject;

/** A video quality the operator offers: {"id","name","bitrate","width","height"}. */
public class VideoQualityLevel {

    private final String id;
    private final String name;
    private final long bitrate;
    private final int width;
    private final int height;

    private VideoQualityLevel(String id, String name, long bitrate, int width, int height) {
        this.id = id;
        this.name = name;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    /** Reads a level; a level without an id or bitrate is refused. */
    public static VideoQualityLevel parseExceptional(JSONObject json) throws JSONException {
        // getString and getLong throw JSONException when "id" or "bitrate" is missing, while the
        // optional fields come back as "" for a missing name and 0 for missing width or height.
        return new VideoQualityLevel(json.getString("id"), json.optString("name"), json.getLong("bitrate"),
                json.optInt("width"), json.optInt("height"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getBitrate() {
        return bitrate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
