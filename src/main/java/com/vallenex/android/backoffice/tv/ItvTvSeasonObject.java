/*
 * Holds a season's number, its episode items and its video details, all read from one JSON object.
 * Each episode is built directly with the same parser, so it brings its own main airing. Parcel
 * fields follow the common object's fields in the order episodes, number, details.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A season of a TV series found by the live search: "seasonNumber" and its "episodes" (episode
 * items, each with its main airing).
 */
public class ItvTvSeasonObject extends ItvCommonObject implements TvSeason, Seasoned, VideoDetails {

    private ItvTvEpisodeItemObject[] episodes;
    private int number;
    private VideoDetailsUnit videoDetails;

    public ItvTvSeasonObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        // Defaults to 0 when "seasonNumber" is absent.
        number = jo.optInt("seasonNumber", 0);
        JSONArray array = jo.optJSONArray("episodes");
        // A missing array gives zero episodes. Non-object entries are skipped, so the episode
        // array can be shorter than the JSON array.
        int count = array == null ? 0 : array.length();
        java.util.List<ItvTvEpisodeItemObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                // An episode with a malformed "mainSource" throws, which aborts this season's
                // construction.
                list.add(new ItvTvEpisodeItemObject(parser, item));
            }
        }
        episodes = list.toArray(new ItvTvEpisodeItemObject[0]);
        videoDetails = new VideoDetailsImpl(ItvTvAssetObject.ASSET_MAPPER, parser, jo);
    }

    protected ItvTvSeasonObject(Parcel in) {
        super(in);
        // The order episodes, number, details must match writeToParcel.
        episodes = in.createTypedArray(ItvTvEpisodeItemObject.CREATOR);
        number = in.readInt();
        videoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(episodes, flags);
        dest.writeInt(number);
        dest.writeParcelable(videoDetails, flags);
    }

    public static final Parcelable.Creator<ItvTvSeasonObject> CREATOR = new Parcelable.Creator<ItvTvSeasonObject>() {
        @Override
        public ItvTvSeasonObject createFromParcel(Parcel source) {
            return new ItvTvSeasonObject(source);
        }

        @Override
        public ItvTvSeasonObject[] newArray(int size) {
            return new ItvTvSeasonObject[size];
        }
    };

    @Override
    public EpisodeItem[] getEpisodes() {
        // Returns the internal array, not a copy.
        return episodes;
    }

    @Override
    public int getNumber() {
        // getNumber and getSeasonNumber both return this same value.
        return number;
    }

    @Override
    public int getSeasonNumber() {
        return number;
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
