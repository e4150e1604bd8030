/*
 * Holds an episode's title, its episode and season numbers and its season and series ids. It is
 * filled from a JSON response through a ResponseDataMapper or restored from a Parcel, and only
 * read afterwards. Strings start empty and numbers start at 0, so the no-argument constructor and
 * missing JSON keys give the same defaults.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/** Episode and season numbers, title and ids of an episode. */
public class EpisodicImpl implements EpisodicUnit {

    private String episodeTitle = "";
    private int episodeNumber;
    private int seasonNumber;
    private String seasonId = "";
    private String seriesId = "";

    public EpisodicImpl() {
    }

    public EpisodicImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jo) {
        episodeTitle = mapper.valueFor(parser, jo, EPISODE_TITLE, "");
        // 0 stands for a number the response lacks; it is also the field's default, so a plain
        // EpisodicImpl() reports episode 0 of season 0.
        episodeNumber = mapper.valueFor(parser, jo, EPISODE_NUMBER, 0);
        seasonNumber = mapper.valueFor(parser, jo, SEASON_NUMBER, 0);
        seasonId = mapper.valueFor(parser, jo, SEASON_ID, "");
        seriesId = mapper.valueFor(parser, jo, SERIES_ID, "");
    }

    /**
     * Reads the two ints between the strings, following writeToParcel's order: string, int, int,
     * string, string. A change in one method must be mirrored in the other.
     */
    protected EpisodicImpl(Parcel in) {
        episodeTitle = in.readString();
        episodeNumber = in.readInt();
        seasonNumber = in.readInt();
        seasonId = in.readString();
        seriesId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(episodeTitle);
        dest.writeInt(episodeNumber);
        dest.writeInt(seasonNumber);
        dest.writeString(seasonId);
        dest.writeString(seriesId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EpisodicImpl> CREATOR = new Parcelable.Creator<EpisodicImpl>() {
        @Override
        public EpisodicImpl createFromParcel(Parcel source) {
            return new EpisodicImpl(source);
        }

        @Override
        public EpisodicImpl[] newArray(int size) {
            return new EpisodicImpl[size];
        }
    };

    @Override
    public String getEpisodeTitle() {
        return episodeTitle;
    }

    @Override
    public int getEpisodeNumber() {
        return episodeNumber;
    }

    @Override
    public int getSeasonNumber() {
        return seasonNumber;
    }

    @Override
    public String getEpisodeSeasonId() {
        // Returns the seasonId field, read from the SEASON_ID key, under a getter name that
        // differs from both.
        return seasonId;
    }

    @Override
    public String getSeriesId() {
        return seriesId;
    }
}
