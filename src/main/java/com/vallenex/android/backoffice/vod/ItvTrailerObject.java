/*
 * Represents a trailer as a common object of type TRAILER that is also Playable, and hands all
 * playback data to a PlayableUnit. The JSON constructor reads both the common fields and the
 * playable fields with the VOD asset's key mapping, so trailers use the same JSON keys as assets.
 * Parceling writes the common part first and the unit after it, and the parcel constructor reads
 * them back in that order.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.impl.PlayableImpl;

import org.json.JSONObject;

/** The trailer of an asset or programme: a playable item with its own streams. */
public class ItvTrailerObject extends ItvCommonObject implements Playable {

    private PlayableUnit playable;

    /** An empty trailer (nothing to play). */
    public ItvTrailerObject() {
        super(ItvObjectType.TRAILER);
        // A fresh PlayableImpl is set so that getPlayableUnit is not null even for an empty
        // trailer.
        playable = new PlayableImpl();
    }

    public ItvTrailerObject(ItvJSONParser<?> parser, JSONObject jo) {
        // VOD_MAPPER has package access in ItvVodAssetObject, so this class must stay in the same
        // package to use it.
        super(parser, jo, ItvVodAssetObject.VOD_MAPPER);
        playable = new PlayableImpl(ItvVodAssetObject.VOD_MAPPER, parser, jo);
    }

    protected ItvTrailerObject(Parcel in) {
        super(in);
        // Must come after super(in), because the superclass's fields come first in the parcel.
        playable = in.readParcelable(PlayableImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(playable, flags);
    }

    public static final Parcelable.Creator<ItvTrailerObject> CREATOR = new Parcelable.Creator<ItvTrailerObject>() {
        @Override
        public ItvTrailerObject createFromParcel(Parcel source) {
            return new ItvTrailerObject(source);
        }

        @Override
        public ItvTrailerObject[] newArray(int size) {
            return new ItvTrailerObject[size];
        }
    };

    @Override
    public PlayableUnit getPlayableUnit() {
        return playable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit playableUnit) {
        // Replaces the unit outright. A null argument makes getPlayableUnit return null.
        playable = playableUnit;
    }
}
