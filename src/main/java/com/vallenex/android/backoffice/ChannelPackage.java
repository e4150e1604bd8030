/*
 * Wraps one channel package read from a JSON object, with equality based on both its id and its
 * name.
 */
package com.vallenex.android.backoffice;

import org.json.JSONObject;

/** A channel package the customer subscribes to: {"id":"…","name":"…"}. */
public class ChannelPackage {

    private final String id;
    private final String name;

    public ChannelPackage(JSONObject json) {
        // optString returns an empty string for a missing key, so id and name are never null and
        // equals can dereference them without a check.
        id = json.optString("id");
        name = json.optString("name");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelPackage && id.equals(((ChannelPackage) o).id) && name.equals(((ChannelPackage) o).name);
    }

    @Override
    public int hashCode() {
        // Hashes only the id; this agrees with equals, because equal packages always share an id.
        return id.hashCode();
    }
}
