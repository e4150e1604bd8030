/*
 * Adds JSON round-tripping to the playable channel model, along with a lookup that gets a channel
 * from either a channel or a programme.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.tv.ItvChannelObject;

import org.json.JSONException;
import org.json.JSONObject;

/** A channel, playable live. */
public interface TvChannel extends Playable, TvChannelUnit {

    /** The channel as the backend gave it, to be kept outside the app (the TV input's programs). */
    JSONObject toJSON() throws JSONException;

    /** The channel kept by {@link #toJSON}. */
    static TvChannel fromJSON(JSONObject json) throws ReflectiveOperationException {
        // Parses into ItvChannelObject through reflection, as the counterpart of toJSON.
        return ItvJSONParser.parse(ItvChannelObject.class, json);
    }

    /** the channel itself, or the channel of a programme; null for other content */
    static TvChannel getChannel(CommonInfo content) {
        if (content instanceof TvChannel) {
            return (TvChannel) content;
        }
        // A programme's own channel may still be null, and anything else, null included, gives
        // null.
        return content instanceof TvProgram ? ((TvProgram) content).getChannel() : null;
    }
}
