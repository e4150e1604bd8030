/*
 * Builds lists of content items from backend JSON arrays by appending into this list and returning
 * it typed as the caller needs. Entries that aren't objects are skipped, an item's contentType
 * decides whether it is ignored, and ItvJSONParser builds each item, choosing the class itself or
 * using the given one; an item that throws is logged and dropped so one bad entry doesn't lose the
 * rest. toCastArray and toJSONArray turn a list back into a typed array or JSON.
 */
package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of content items parsed from a backend list. Each item's class comes from its
 * "contentType" (see {@link ItvObjectType}) or is given; items of ignored types, and items that
 * fail to parse, are left out.
 */
public class ItvList<T> extends ArrayList<T> {

    private static final String TAG = "ItvList";

    /** Parse every item, whatever its content type. */
    public static final Set<ItvObjectType> NO_IGNORE_TYPES = Collections.unmodifiableSet(EnumSet.noneOf(ItvObjectType.class));

    /** By default items of no known content type are left out. */
    public static final Set<ItvObjectType> DEFAULT_IGNORE_TYPES = Collections.unmodifiableSet(EnumSet.of(ItvObjectType.GENERIC));

    /** An item that can be written back as JSON. */
    public interface JSONItem {
        JSONObject toJSON() throws JSONException;
    }

    public ItvList() {
    }

    public ItvList(Collection<? extends T> items) {
        super(items);
    }

    /** Items with the class of their content type in lists. */
    public <R> ItvList<R> parseFromJSONArray(JSONArray array) {
        return parseFromJSONArray(array, true);
    }

    /** @param browse the class for lists (true) or the class for full details (false) */
    @SuppressWarnings("unchecked")
    public <R> ItvList<R> parseFromJSONArray(JSONArray array, boolean browse) {
        if (array == null) {
            // Returning this rather than a new list means repeated calls accumulate into the same
            // list; a null array leaves it unchanged.
            return (ItvList<R>) this;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            if (jo == null) {
                continue;
            }
            ItvObjectType type = ItvObjectType.valueOfOpt(jo.optString("contentType"));
            // This overload always uses DEFAULT_IGNORE_TYPES, so items whose type resolves to
            // GENERIC are never parsed here.
            if (DEFAULT_IGNORE_TYPES.contains(type)) {
                continue;
            }
            try {
                // The cast is unchecked under erasure, so each element's real class is whatever
                // the parser returns.
                add((T) ItvJSONParser.parse(jo, browse));
            } catch (Exception e) {
                ItvLog.w(TAG, "Can't parse " + type + " item", e);
            }
        }
        return (ItvList<R>) this;
    }

    /**
     * Items of the given class, leaving out those of no known content type. The list is handed
     * back typed as the caller needs it.
     */
    public <R> ItvList<R> parseFromJSONArray(JSONArray array, Class<?> clazz) {
        return parseFromJSONArray(array, clazz, DEFAULT_IGNORE_TYPES);
    }

    /** Items of the given class, leaving out those whose content type is ignored. */
    @SuppressWarnings("unchecked")
    public <R> ItvList<R> parseFromJSONArray(JSONArray array, Class<?> clazz, Set<ItvObjectType> ignoreTypes) {
        if (array == null) {
            return (ItvList<R>) this;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            if (jo == null) {
                continue;
            }
            // An empty ignore set skips the contentType lookup entirely, which is how
            // NO_IGNORE_TYPES lets every item through.
            if (!ignoreTypes.isEmpty() && ignoreTypes.contains(ItvObjectType.valueOfOpt(jo.optString("contentType")))) {
                continue;
            }
            try {
                add((T) ItvJSONParser.parse(clazz, jo));
            } catch (Exception e) {
                ItvLog.w(TAG, "Can't parse " + clazz.getSimpleName() + " item", e);
            }
        }
        return (ItvList<R>) this;
    }

    /** The items in an array of the given type; each must be of it. */
    @SuppressWarnings("unchecked")
    public <S> S[] toCastArray(Class<S> clazz) {
        S[] result = (S[]) Array.newInstance(clazz, size());
        for (int i = 0; i < result.length; i++) {
            // clazz.cast throws ClassCastException for an item not of that class, so no partial
            // array is returned.
            result[i] = clazz.cast(get(i));
        }
        return result;
    }

    /** The items as a JSON array; each must be a {@link JSONItem}. */
    public static JSONArray toJSONArray(List<?> items) throws JSONException {
        JSONArray array = new JSONArray();
        if (items != null) {
            for (Object item : items) {
                // A null list gives an empty array; an item that isn't a JSONItem throws
                // ClassCastException, and an exception from toJSON propagates.
                array.put(((JSONItem) item).toJSON());
            }
        }
        return array;
    }
}
