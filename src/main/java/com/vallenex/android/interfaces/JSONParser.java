/*
 * Reads typed values from nested JSON along key paths and writes strings; each varargs path
 * descends one object per key.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.ItvArray;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads values along paths of keys in JSON objects. */
public interface JSONParser {
    /**
     * Paths run outermost first, so ("images", "image") reads the "image" key inside the "images"
     * object.
     */
    String getString(JSONObject jo, String... args);

    String optString(JSONObject jo, String... args);

    int getInt(JSONObject jo, String... args);

    long getLong(JSONObject jo, String... args);

    boolean getBoolean(JSONObject jo, String... args);

    boolean getBoolean(JSONObject jo, boolean _default, String... args);

    Double getDouble(JSONObject jo, String... args);

    void putString(JSONObject jo, String key, String value);

    ItvArray getItvArray(JSONObject jo, String... args);

    JSONArray getJSONArray(JSONObject jo, String... args);

    JSONObject getJSONObject(JSONObject jo, String... args);

    boolean has(JSONObject jo, String... args);
}
