/*
 * Carries the next episode to play, with two flags from the backend, and passes it between Android
 * components as a Parcelable. It is built either from the backend's "contents" JSON or from an
 * item that is already known. The JSON constructor parses "content" into a Playable through the
 * shared parser. It keeps null when "content" is absent, cannot be parsed or is not playable. The
 * parcel constructor must read the playable and the two flags in the same order that writeToParcel
 * writes them.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

/**
 * What to play after the current episode ("binge next"): the backend's "contents"
 * {"content":{…next episode…},"consecutive":true,"previousMissed":false}; no "content" when there
 * is nothing next.
 */
public class BingeObject implements Parcelable {

    private final Playable playable;
    private final boolean consecutive;
    private final boolean previousMissed;

    public BingeObject(JSONObject contents) {
        // A null contents gives no next episode, consecutive true and previousMissed false.
        JSONObject content = contents == null ? null : contents.optJSONObject("content");
        Playable next = null;
        if (content != null) {
            try {
                Object item = ItvJSONParser.parse(content, false);
                // A parsed item that is not a Playable is dropped rather than failing, so
                // getPlayableObject returns null for it.
                next = item instanceof Playable ? (Playable) item : null;
            } catch (Exception e) {
                // A parse failure is only logged; the object is still built, with a null next
                // episode.
                ItvLog.w("BingeObject", "Can't parse the next episode", e);
            }
        }
        playable = next;
        // This is true both when contents is null and when the key is missing, so {"content":{…}}
        // counts as consecutive.
        consecutive = contents == null || contents.optBoolean("consecutive", true);
        previousMissed = contents != null && contents.optBoolean("previousMissed", false);
    }

    /** The next item is known already (the player moves to it directly). */
    public BingeObject(CommonInfo next) {
        playable = next instanceof Playable ? (Playable) next : null;
        consecutive = true;
        previousMissed = false;
    }

    protected BingeObject(Parcel in) {
        // The cast is needed because readParcelable returns a Parcelable. This class's loader is
        // used to find the playable's class.
        playable = (Playable) in.readParcelable(BingeObject.class.getClassLoader());
        consecutive = in.readByte() != 0;
        previousMissed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(playable, flags);
        // Each boolean is written as one byte, 1 or 0, in the order the parcel constructor reads
        // it back with != 0.
        dest.writeByte((byte) (consecutive ? 1 : 0));
        dest.writeByte((byte) (previousMissed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BingeObject> CREATOR = new Creator<BingeObject>() {
        @Override
        public BingeObject createFromParcel(Parcel source) {
            return new BingeObject(source);
        }

        @Override
        public BingeObject[] newArray(int size) {
            return new BingeObject[size];
        }
    };

    /** The next episode, or null. */
    public Playable getPlayableObject() {
        return playable;
    }

    /** The next episode directly follows the current one. */
    public boolean isConsecutive() {
        return consecutive;
    }

    /** The viewer skipped an episode between the current and the next one. */
    public boolean isPreviousMissed() {
        return previousMissed;
    }
}
