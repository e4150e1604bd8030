/*
 * Represents a TV series as a common object with video details, read from JSON or a Parcel. The
 * details are read with the TV asset mapper, so a series uses the same key names as an asset.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import org.json.JSONObject;

/** A TV series (its content id is the series id), e.g. to record all its episodes. */
public class ItvSeriesObject extends ItvCommonObject implements VideoDetails {

    private VideoDetailsUnit videoDetails;

    public ItvSeriesObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        // ItvTvAssetObject.ASSET_MAPPER decides which JSON keys fill the details.
        videoDetails = new VideoDetailsImpl(ItvTvAssetObject.ASSET_MAPPER, parser, jo);
    }

    protected ItvSeriesObject(Parcel in) {
        super(in);
        // Reads the details after the superclass part, in the same order writeToParcel writes
        // them.
        videoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(videoDetails, flags);
    }

    public static final Parcelable.Creator<ItvSeriesObject> CREATOR = new Parcelable.Creator<ItvSeriesObject>() {
        @Override
        public ItvSeriesObject createFromParcel(Parcel source) {
            return new ItvSeriesObject(source);
        }

        @Override
        public ItvSeriesObject[] newArray(int size) {
            return new ItvSeriesObject[size];
        }
    };

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return videoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        // Replaces the details in place; the next writeToParcel writes this unit.
        videoDetails = unit;
    }
}
