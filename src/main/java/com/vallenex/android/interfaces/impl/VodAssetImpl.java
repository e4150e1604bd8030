/*
 * Holds an on-demand asset's series title, series and season URIs, subscription flags and an
 * optional trailer Playable. The strings and flags come from a JSON reply through the mapper or
 * from a Parcel, and the write and read use the same field order. The trailer is neither read from
 * JSON nor parceled; it is attached later through setTrailerPlayable. A copy rebuilt from a parcel
 * has no trailer until it is set again.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VodAssetUnit;

import org.json.JSONObject;

/** Series, season, trailer and subscription data of an on-demand asset. */
public class VodAssetImpl implements VodAssetUnit {

    /**
     * Empty defaults keep the string getters from returning null for an object built with the
     * no-argument constructor.
     */
    private String seriesTitle = "";
    private String seriesUri = "";
    private String seasonUri = "";
    private boolean subscribed;
    private boolean subscriptionPart;
    /**
     * Null until setTrailerPlayable is called, and whatever is stored here stays outside the
     * parcel.
     */
    private Playable mTrailer;

    public VodAssetImpl() {
    }

    public VodAssetImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jo) {
        seriesTitle = mapper.valueFor(parser, jo, SERIES_TITLE, "");
        seriesUri = mapper.valueFor(parser, jo, SERIES_URI, "");
        seasonUri = mapper.valueFor(parser, jo, SEASON_URI, "");
        subscribed = mapper.valueFor(parser, jo, SUBSCRIBED, false);
        subscriptionPart = mapper.valueFor(parser, jo, SUBSCRIPTION_PART, false);
    }

    protected VodAssetImpl(Parcel in) {
        seriesTitle = in.readString();
        seriesUri = in.readString();
        seasonUri = in.readString();
        // Each flag is one byte, 1 or 0, read in the order writeToParcel writes them.
        subscribed = in.readByte() != 0;
        subscriptionPart = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(seriesTitle);
        dest.writeString(seriesUri);
        dest.writeString(seasonUri);
        dest.writeByte((byte) (subscribed ? 1 : 0));
        dest.writeByte((byte) (subscriptionPart ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<VodAssetImpl> CREATOR = new Parcelable.Creator<VodAssetImpl>() {
        @Override
        public VodAssetImpl createFromParcel(Parcel source) {
            return new VodAssetImpl(source);
        }

        @Override
        public VodAssetImpl[] newArray(int size) {
            return new VodAssetImpl[size];
        }
    };

    @Override
    public String getSeriesTitle() {
        return seriesTitle;
    }

    @Override
    public String getSeriesUri() {
        return seriesUri;
    }

    @Override
    public String getSeasonUri() {
        return seasonUri;
    }

    @Override
    public Playable getTrailerPlayable() {
        return mTrailer;
    }

    @Override
    public void setTrailerPlayable(Playable trailer) {
        mTrailer = trailer;
    }

    @Override
    public boolean isSubscribed() {
        return subscribed;
    }

    @Override
    public boolean isSubscriptionPart() {
        return subscriptionPart;
    }
}
