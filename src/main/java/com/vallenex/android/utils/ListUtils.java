/*
 * Static helpers over lists of CommonInfo items and JSON arrays: interleaving several lists
 * without repeats, converting JSON arrays to lists, finding an item by uri, and ordering items by
 * type. Each helper returns a new list and leaves its inputs unchanged.
 */
package com.vallenex.android.utils;

import android.text.TextUtils;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/** Helpers for lists of content items. */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * The lists merged in turns: up to count items of each list per turn, in the lists' order,
     * leaving out items already taken.
     */
    public static List<CommonInfo> combineLists(int count, List<List<CommonInfo>> lists) {
        // Builds a count list as long as lists, so every list takes the same number per turn.
        return combineLists(java.util.Collections.nCopies(lists == null ? 0 : lists.size(), count), lists);
    }

    /** As above, with its own count per list (the counts in the lists' order; 1 for a list without one). */
    public static List<CommonInfo> combineLists(List<Integer> counts, List<List<CommonInfo>> lists) {
        List<CommonInfo> result = new ArrayList<>();
        if (lists == null) {
            return result;
        }
        List<Iterator<CommonInfo>> iterators = new ArrayList<>();
        List<Integer> steps = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i) != null) {
                iterators.add(lists.get(i).iterator());
                // Each step is paired with its iterator but read at the list's original index, so
                // skipping a null list keeps counts aligned. Counts below 1 become 1.
                steps.add(Math.max(1, i < counts.size() ? counts.get(i) : 1));
            }
        }
        boolean more = true;
        while (more) {
            more = false;
            for (int i = 0; i < iterators.size(); i++) {
                Iterator<CommonInfo> iterator = iterators.get(i);
                // taken grows only for new items, so a duplicate does not use up a slot. The loop
                // reads on until it has enough new items or the list ends.
                for (int taken = 0; taken < steps.get(i) && iterator.hasNext(); ) {
                    CommonInfo item = iterator.next();
                    if (!result.contains(item)) {
                        result.add(item);
                        taken++;
                    }
                }
                // The turns stop once a full turn leaves every iterator exhausted. For example,
                // counts 2 and 1 over [a,b,c] and [b,d] give a, b, then d (b is skipped), then c.
                more |= iterator.hasNext();
            }
        }
        return result;
    }

    public static ArrayList<Integer> fromJsonArrayToArrayListInt(JSONArray array) {
        ArrayList<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optInt gives 0 for an entry that is not a number, so the result is always as
                // long as the array.
                list.add(array.optInt(i));
            }
        }
        return list;
    }

    public static ArrayList<String> fromJsonArrayToArrayListString(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    /** The index of the item with the uri, -1 when none. */
    public static int indexOfUri(List<? extends CommonInfo> list, String uri) {
        if (list != null && uri != null) {
            for (int i = 0; i < list.size(); i++) {
                if (uri.equals(list.get(i).getUri())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The items ordered by the order of their types (types not named go last, in their order). */
    public static <T extends CommonInfo> List<T> sortListByType(List<T> list, ItvObjectType... order) {
        List<ItvObjectType> types = Arrays.asList(order);
        List<T> sorted = new ArrayList<>(list);
        // List.sort is stable, so items of equal rank keep their input order. The rank difference
        // cannot overflow, since ranks stay between 0 and the number of types.
        sorted.sort((a, b) -> rank(types, a) - rank(types, b));
        return sorted;
    }

    private static int rank(List<ItvObjectType> types, CommonInfo item) {
        int index = types.indexOf(item.getType());
        return index < 0 ? types.size() : index;
    }

    /** A 32-bit hash of a time, used to find a programme again by its start. */
    public static long getLongHash(long value) {
        // Long.hashCode folds the high and low halves together with XOR, so different times can
        // share a hash.
        return Long.hashCode(value);
    }

    public static String toString(Object[] items) {
        return items == null ? "null" : "[" + TextUtils.join(", ", items) + "]";
    }
}
