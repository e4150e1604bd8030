/*
 * Holds a show's airings from "sources" and its video details, both read from one JSON object,
 * with details read through ItvTvAssetObject.ASSET_MAPPER. Parcel fields follow the common
 * object's fields in the order sources, then details.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import org.json.JSONObject;

/** A show (a programme outside a series) found by the live search, with its airings ("sources"). */
public class ItvTvShowObject extends ItvCommonObject implements MultipleSources, VideoDetails {

    /**
     * Never null after JSON parsing, though possibly empty.
     */
    private ItvSourcedProgramObject[] sources;
    private VideoDetailsUnit videoDetails;

    public ItvTvShowObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        // A malformed airing throws IllegalArgumentException and the show is not built.
        sources = ItvSourcedProgramObject.parseSources(jo.optJSONArray("sources"));
        videoDetails = new VideoDetailsImpl(ItvTvAssetObject.ASSET_MAPPER, parser, jo);
    }

    protected ItvTvShowObject(Parcel in) {
        super(in);
        // Read order must match writeToParcel.
        sources = in.createTypedArray(ItvSourcedProgramObject.CREATOR);
        videoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(sources, flags);
        dest.writeParcelable(videoDetails, flags);
    }

    public static final Parcelable.Creator<ItvTvShowObject> CREATOR = new Parcelable.Creator<ItvTvShowObject>() {
        @Override
        public ItvTvShowObject createFromParcel(Parcel source) {
            return new ItvTvShowObject(source);
        }

        @Override
        public ItvTvShowObject[] newArray(int size) {
            return new ItvTvShowObject[size];
        }
    };

    @Override
    public ItvSourcedProgramObject[] getSources() {
        // Returns the internal array itself.
        return sources;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return videoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        videoDetails = unit;
    }
}
