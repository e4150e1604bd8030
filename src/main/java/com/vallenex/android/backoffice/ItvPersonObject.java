/*
 * Parses a JSON array of cast or crew into people whose name and role are never null. Each entry
 * may be an object with a name and a role, or a bare string naming the person. Equality and
 * hashing use both name and role, and toString shows only the name.
 */
package com.vallenex.android.backoffice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** A person of a content item's cast or crew: {"name":"…","role":"…"} or just the name. */
public class ItvPersonObject {

    private final String name;
    private final String role;

    public ItvPersonObject(String name, String role) {
        // Null becomes an empty string, so getters, equals and hashCode never see null.
        this.name = name == null ? "" : name;
        this.role = role == null ? "" : role;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    /**
     * A null array gives an empty list, never null.
     */
    public static List<ItvPersonObject> parseList(JSONArray array) {
        List<ItvPersonObject> people = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.optJSONObject(i);
                if (jo != null) {
                    people.add(new ItvPersonObject(jo.optString("name"), jo.optString("role")));
                } else if (!array.optString(i).isEmpty()) {
                    people.add(new ItvPersonObject(array.optString(i), ""));
                }
            }
        }
        return people;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItvPersonObject && name.equals(((ItvPersonObject) o).name)
                && role.equals(((ItvPersonObject) o).role);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, role);
    }

    @Override
    public String toString() {
        // Gives only the name, so two people with the same name and different roles print alike
        // while still being unequal.
        return name;
    }
}
