/*
 * Holds a movie's airings from "sources" and its video details, both read from the same JSON, with
 * details read through ItvTvAssetObject.ASSET_MAPPER. Parcel fields follow the common object's
 * fields in the order sources, then details.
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

/** A movie shown on TV, found by the live search, with its airings ("sources"). */
public class ItvTvMovieObject extends ItvCommonObject implements MultipleSources, VideoDetails {

    /**
     * Never null after JSON parsing, but may be empty when "sources" is missing or holds no
     * objects.
     */
    private ItvSourcedProgramObject[] sources;
    private VideoDetailsUnit videoDetails;

    public ItvTvMovieObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        // A malformed airing throws IllegalArgumentException, so the whole movie fails to build.
        sources = ItvSourcedProgramObject.parseSources(jo.optJSONArray("sources"));
        videoDetails = new VideoDetailsImpl(ItvTvAssetObject.ASSET_MAPPER, parser, jo);
    }

    protected ItvTvMovieObject(Parcel in) {
        super(in);
        // Must be read in the same order writeToParcel writes them.
        sources = in.createTypedArray(ItvSourcedProgramObject.CREATOR);
        videoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(sources, flags);
        dest.writeParcelable(videoDetails, flags);
    }

    public static final Parcelable.Creator<ItvTvMovieObject> CREATOR = new Parcelable.Creator<ItvTvMovieObject>() {
        @Override
        public ItvTvMovieObject createFromParcel(Parcel source) {
            return new ItvTvMovieObject(source);
        }

        @Override
        public ItvTvMovieObject[] newArray(int size) {
            return new ItvTvMovieObject[size];
        }
    };

    @Override
    public ItvSourcedProgramObject[] getSources() {
        // Returns the internal array. Changes to its elements are visible in this object.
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
