/*
 * Holds an item's trailer reference, year, HD and CC flags, duration and favourite mark, filled
 * from a JSON reply through the mapper or from a Parcel. writeToParcel and the Parcel constructor
 * keep the same field order and write each boolean as a single byte. Only the favourite mark can
 * change after construction.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetailsUnit;

import org.json.JSONObject;

/** Trailer, year, HD/CC flags, duration and favourite mark of an item. */
public class VideoDetailsImpl implements VideoDetailsUnit {

    private String trailer;
    /**
     * Starts empty rather than null so the no-argument constructor also gives a non-null year, and
     * the JSON default is empty as well.
     */
    private String year = "";
    private boolean hd;
    private boolean cc;
    private int duration;
    private boolean favorite;

    public VideoDetailsImpl() {
    }

    public VideoDetailsImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jo) {
        // The cast makes Java choose the String overload of valueFor for a null default. The
        // trailer therefore defaults to null, while the year defaults to an empty string.
        trailer = mapper.valueFor(parser, jo, TRAILER, (String) null);
        year = mapper.valueFor(parser, jo, YEAR, "");
        hd = mapper.valueFor(parser, jo, HD, false);
        cc = mapper.valueFor(parser, jo, CC, false);
        duration = mapper.valueFor(parser, jo, DURATION, 0);
        favorite = mapper.valueFor(parser, jo, FAVORITE, false);
    }

    protected VideoDetailsImpl(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them: trailer, year, hd, cc,
        // duration, favorite. A change to one side must be made to the other.
        trailer = in.readString();
        year = in.readString();
        hd = in.readByte() != 0;
        cc = in.readByte() != 0;
        duration = in.readInt();
        favorite = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trailer);
        dest.writeString(year);
        dest.writeByte((byte) (hd ? 1 : 0));
        dest.writeByte((byte) (cc ? 1 : 0));
        dest.writeInt(duration);
        dest.writeByte((byte) (favorite ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<VideoDetailsImpl> CREATOR = new Parcelable.Creator<VideoDetailsImpl>() {
        @Override
        public VideoDetailsImpl createFromParcel(Parcel source) {
            return new VideoDetailsImpl(source);
        }

        @Override
        public VideoDetailsImpl[] newArray(int size) {
            return new VideoDetailsImpl[size];
        }
    };

    @Override
    public String getTrailer() {
        return trailer;
    }

    @Override
    public String getYear() {
        return year;
    }

    @Override
    public boolean isHD() {
        return hd;
    }

    @Override
    public boolean isCC() {
        return cc;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public void setFavorite(boolean favorite) {
        // Changes only this object's field; this class writes the mark nowhere else.
        this.favorite = favorite;
    }
}
