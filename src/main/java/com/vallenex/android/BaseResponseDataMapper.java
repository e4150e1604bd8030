/*
 * Reads typed values out of backend JSON: a key's path is looked up in a map a subclass fills once
 * in initResponseMap, the path is walked, and the value found is converted to the type of a
 * default. An optional per-key transformation sits between conversion and the result, and every
 * step that finds nothing falls back to the caller's default.
 */
package com.vallenex.android;

import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link ResponseDataMapper} whose map is filled once, on first use, by
 * {@link #initResponseMap}. Values are read along the key's path; a JSON array met on the way
 * stands for its first element, and a single object is taken where an array is expected.
 */
public abstract class BaseResponseDataMapper implements ResponseDataMapper {

    private HashMap<String, String[]> map;
    private final HashMap<String, ValueTransformation<?, ?>> transformations = new HashMap<>();

    protected BaseResponseDataMapper() {
    }

    /** Sets (or replaces) the transformation of the key's value. */
    protected void setTransformation(String key, ValueTransformation<?, ?> transformation) {
        transformations.put(key, transformation);
    }

    /**
     * The map is filled in a local and published only afterwards, so if initResponseMap throws the
     * field stays null and the next call tries again; synchronized keeps two threads from building
     * it twice.
     */
    private synchronized HashMap<String, String[]> map() {
        if (map == null) {
            HashMap<String, String[]> m = new HashMap<>();
            initResponseMap(m);
            map = m;
        }
        return map;
    }

    @Override
    public String[] pathFor(String key) {
        return map().get(key);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T valueFor(ItvJSONParser<?> parser, JSONObject json, String key, T defaultValue) {
        String[] path = pathFor(key);
        if (path == null || json == null) {
            return defaultValue;
        }
        ValueTransformation transformation;
        synchronized (this) {
            transformation = transformations.get(key);
        }
        Object raw = read(json, path);
        if (transformation != null) {
            // A missing value feeds the transformation its own inputDefault; a present one is
            // first converted to that default's type, so raw "7" with inputDefault 0 reaches
            // transform as 7.
            Object input = raw == null ? transformation.inputDefault : convert(raw, transformation.inputDefault);
            if (input == null) {
                return defaultValue;
            }
            Object out = transformation.transform(input);
            return out != null ? (T) out : defaultValue;
        }
        if (raw == null) {
            return defaultValue;
        }
        return (T) convert(raw, defaultValue);
    }

    /** The value at the path, or null. */
    static Object read(JSONObject json, String[] path) {
        Object current = json;
        // Before each step an array stands for its first element, or for nothing when empty; a
        // final value that is itself an array is returned whole. For path images, poster and
        // {"images":[{"poster":"p.jpg"}]} the result is "p.jpg".
        for (String step : path) {
            if (current instanceof JSONArray) {
                current = ((JSONArray) current).length() > 0 ? ((JSONArray) current).opt(0) : null;
            }
            if (!(current instanceof JSONObject)) {
                return null;
            }
            current = ((JSONObject) current).opt(step);
            if (current == null || current == JSONObject.NULL) {
                return null;
            }
        }
        return current;
    }

    /** The value as the type of the example (or as it is, when there is no example). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object raw, Object example) {
        if (example == null) {
            return raw;
        }
        // A failed parse returns the example: "abc" with example 0 throws NumberFormatException
        // and 0 comes back; an unknown enum name ends the same way.
        try {
            if (example instanceof String) {
                return raw instanceof JSONObject || raw instanceof JSONArray ? raw.toString() : String.valueOf(raw);
            } else if (example instanceof Integer) {
                return raw instanceof Number ? ((Number) raw).intValue() : Integer.parseInt(raw.toString().trim());
            } else if (example instanceof Long) {
                return raw instanceof Number ? ((Number) raw).longValue() : Long.parseLong(raw.toString().trim());
            } else if (example instanceof Double) {
                return raw instanceof Number ? ((Number) raw).doubleValue() : Double.parseDouble(raw.toString().trim());
            } else if (example instanceof Float) {
                return raw instanceof Number ? ((Number) raw).floatValue() : Float.parseFloat(raw.toString().trim());
            } else if (example instanceof Boolean) {
                if (raw instanceof Boolean) {
                    return raw;
                } else if (raw instanceof Number) {
                    // Any non-zero number is true, 2 included; strings count as true only for true
                    // or yes in any case, or exactly 1.
                    return ((Number) raw).intValue() != 0;
                }
                String s = raw.toString().trim();
                return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s);
            } else if (example instanceof JSONArray) {
                return raw instanceof JSONArray ? raw : new JSONArray().put(raw);
            } else if (example instanceof JSONObject) {
                return raw instanceof JSONObject ? raw : example;
            } else if (example instanceof Enum) {
                Class<? extends Enum> type = ((Enum) example).getDeclaringClass();
                // Names are upper-cased first, so "movie" finds MOVIE.
                return Enum.valueOf(type, raw.toString().trim().toUpperCase(java.util.Locale.ROOT));
            } else if (example.getClass().isInstance(raw)) {
                return raw;
            }
        } catch (RuntimeException e) {
            return example;
        }
        return example;
    }
}
