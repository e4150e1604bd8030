/*
 * Base class for parsed models whose equality and hash code both come from getUniqueId, so
 * subclasses define identity through that one string.
 */
package com.vallenex.android;

import org.json.JSONObject;

public abstract class ItvObject {

	protected ItvObject() {
	}

	protected ItvObject(ItvJSONParser<?> p, JSONObject jo) {

	}

	@Override
    public boolean equals(Object o) {
        // An empty id never equals anything, not even the same object.
        return ((o instanceof ItvObject) && !(getUniqueId().isEmpty())
                && getUniqueId().equals(((ItvObject) o).getUniqueId()));

    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString ()
    {
        return super.toString();
    }

    /**
     * @return unique ID string for ensuring equality of objects.
     */
    protected abstract String getUniqueId();

}
