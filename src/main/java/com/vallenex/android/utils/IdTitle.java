/*
 * Holds an immutable pair of id and title. Equality and hash both use the two fields, so it
 * behaves as a map key or set element, and either field may be null.
 */
package com.vallenex.android.utils;

import android.text.TextUtils;

import java.util.Objects;

/** An id with its display title. */
public class IdTitle {

    private final String id;
    private final String title;

    public IdTitle(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return !TextUtils.isEmpty(title);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdTitle && Objects.equals(id, ((IdTitle) o).id) && Objects.equals(title, ((IdTitle) o).title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title);
    }

    @Override
    public String toString() {
        // A null field prints as the word null, e.g. id 7 with no title gives "7:null".
        return id + ":" + title;
    }
}
