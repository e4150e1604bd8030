/*
 * Wraps a JSONArray from a backend reply so callers always hold an array, never null: a missing
 * array becomes empty and a single value becomes an array of one.
 */
package com.vallenex.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON array read from a backend reply; a single value stands for an array holding it.
 */
public class ItvArray {

    private final JSONArray array;

    public ItvArray() {
        array = new JSONArray();
    }

    public ItvArray(JSONArray array) {
        this.array = array == null ? new JSONArray() : array;
    }

    /** From text: a JSON array, a JSON object (an array of one) or a plain value (an array of one). */
    public ItvArray(String text) {
        JSONArray parsed = new JSONArray();
        // Null or empty text gives an empty array. The first non-blank character decides the form,
        // so text starting with a brace gives one object and "abc" gives ["abc"]; JSON that fails
        // to parse is kept as one string holding the text.
        if (text != null && !text.isEmpty()) {
            String trimmed = text.trim();
            try {
                if (trimmed.startsWith("[")) {
                    parsed = new JSONArray(trimmed);
                } else if (trimmed.startsWith("{")) {
                    parsed.put(new JSONObject(trimmed));
                } else {
                    parsed.put(text);
                }
            } catch (JSONException e) {
                parsed = new JSONArray().put(text);
            }
        }
        array = parsed;
    }

    public int length() {
        return array.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        return array.getJSONObject(index);
    }

    public JSONArray getJSONArray() {
        return array;
    }

    /** The array's values as strings (nulls as empty strings). */
    public static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return new String[0];
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            Object value = array.opt(i);
            // A missing slot and JSON null both become "", so the result always has exactly
            // array.length() entries.
            result[i] = value == null || value == JSONObject.NULL ? "" : value.toString();
        }
        return result;
    }
}
