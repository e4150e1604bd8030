/*
 * Holds one season of an on-demand series. Its number and suggested first episode come from the
 * backend JSON or from a parcel, and its episodes come from the inherited paging promise.
 * getSuggestedEpisodeCurrentOffset turns the season-wide suggested index into an index into the
 * episodes loaded so far.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Seasoned;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A season of a VOD series; its children are its episodes. "suggestedEpisodeIdx" is the index
 * (in the whole season) of the episode to open first.
 */
public class ItvVodSeasonObject extends ItvParentObject implements Seasoned {

    private int seasonNumber;
    private int suggestedEpisodeIdx;

    public ItvVodSeasonObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        // Both values default to 0 when the JSON lacks them, so a season with no suggestion opens
        // at its first episode.
        seasonNumber = jo.optInt("seasonNumber", 0);
        suggestedEpisodeIdx = jo.optInt("suggestedEpisodeIdx", 0);
    }

    protected ItvVodSeasonObject(Parcel in) {
        super(in);
        // Reads the fields in the order writeToParcel writes them, after the parent's part;
        // changing one order without the other shifts every value.
        seasonNumber = in.readInt();
        suggestedEpisodeIdx = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(seasonNumber);
        dest.writeInt(suggestedEpisodeIdx);
    }

    public static final Parcelable.Creator<ItvVodSeasonObject> CREATOR = new Parcelable.Creator<ItvVodSeasonObject>() {
        @Override
        public ItvVodSeasonObject createFromParcel(Parcel source) {
            return new ItvVodSeasonObject(source);
        }

        @Override
        public ItvVodSeasonObject[] newArray(int size) {
            return new ItvVodSeasonObject[size];
        }
    };

    public int getSeasonNumber() {
        return seasonNumber;
    }

    /** The episodes loaded so far, as the caller's type of episode. */
    @SuppressWarnings("unchecked")
    public <T extends CommonInfo> List<T> getEpisodeList() {
        // The content may be null before any page arrives; the empty list then keeps size() at 0
        // instead of failing.
        List<CommonInfo> loaded = getPagingPromise().getContent();
        return (List<T>) (loaded == null ? Collections.<CommonInfo>emptyList() : loaded);
    }

    public int size() {
        return getEpisodeList().size();
    }

    public int getSuggestedEpisodeIdx() {
        return suggestedEpisodeIdx;
    }

    /** The suggested episode's index among the episodes loaded (paging may start past the first). */
    public int getSuggestedEpisodeCurrentOffset() {
        // This is the season-wide index of the first loaded episode. With initial page 2 and page
        // size 20 it is 40, so a suggested index of 45 gives offset 5 and one of 30 clamps to 0.
        int firstLoaded = getPagingPromise().getInitialPageIndex() * getPagingPromise().getPageSize();
        return Math.max(0, suggestedEpisodeIdx - firstLoaded);
    }
}
