/*
 * Extends an episode item with every airing from "sources" and its own video details. getSource
 * and getMainSource fall back to those airings when no explicit main source exists. Parcel fields
 * follow the parent's in the fixed order sources, then details.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import org.json.JSONObject;

/** The full details of an episode of the live search, with all its airings ("sources"). */
public class ItvTvEpisodeObject extends ItvTvEpisodeItemObject implements TvEpisode, MultipleSources, VideoDetails {

    private ItvSourcedProgramObject[] sources;
    private VideoDetailsUnit videoDetails;

    public ItvTvEpisodeObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        // parseSources never returns null, so a JSON-built episode always has an array here,
        // though it may be empty.
        sources = ItvSourcedProgramObject.parseSources(jo.optJSONArray("sources"));
        videoDetails = new VideoDetailsImpl(ItvTvAssetObject.ASSET_MAPPER, parser, jo);
    }

    protected ItvTvEpisodeObject(Parcel in) {
        super(in);
        // The typed array must be read before the details, matching writeToParcel.
        sources = in.createTypedArray(ItvSourcedProgramObject.CREATOR);
        videoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(sources, flags);
        dest.writeParcelable(videoDetails, flags);
    }

    public static final Parcelable.Creator<ItvTvEpisodeObject> CREATOR = new Parcelable.Creator<ItvTvEpisodeObject>() {
        @Override
        public ItvTvEpisodeObject createFromParcel(Parcel source) {
            return new ItvTvEpisodeObject(source);
        }

        @Override
        public ItvTvEpisodeObject[] newArray(int size) {
            return new ItvTvEpisodeObject[size];
        }
    };

    @Override
    public ItvSourcedProgramObject[] getSources() {
        return sources;
    }

    /** The airing to show: the main one, else the one on air, else the first. */
    @Override
    public TvProgram getSource() {
        // super.getMainSource is used to see only an explicit main source and to skip this class's
        // fallback to sources[0]. For example, with no main source and airings [past, running],
        // the running one is returned. If none is running, the first is returned, and null if
        // there are no airings.
        ItvSourcedProgramObject main = super.getMainSource();
        if (main != null) {
            return main;
        }
        for (ItvSourcedProgramObject source : sources) {
            if (source.isCurrentlyRunning()) {
                return source;
            }
        }
        return sources.length > 0 ? sources[0] : null;
    }

    @Override
    public ItvSourcedProgramObject getMainSource() {
        ItvSourcedProgramObject main = super.getMainSource();
        // Unlike getSource, this does not look for a running airing. It takes the explicit main
        // source, else the first airing, else null.
        return main != null ? main : (sources != null && sources.length > 0 ? sources[0] : null);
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
