/*
 * Joins a schedule programme with a playable unit and a video details unit, both built from the
 * same JSON through ASSET_MAPPER. The "season" and "metadata" objects are kept as JSON text so
 * they travel through a Parcel as strings. They are parsed only when their getters are first
 * called, and the results are cached in transient fields that the Parcel constructor never fills.
 * seasonDetails is supplied from outside through setSeasonDetails and is not parcelled.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The full details of a programme of the schedule (a TV_SCHEDULE item's details). Besides the
 * programme keys it reads "trailer", "playbackResources", and what it belongs to: "season" (an
 * item, else a season item is made from "seasonUri") and "metadata" (the show, movie or episode
 * item with all its airings).
 */
public class ItvTvAssetObject extends ItvProgramObject implements TvAsset, VideoDetails, Playable {

    private static final String TAG = "ItvTvAssetObject";

    /** Maps the streams and details screen data of programmes. */
    public static final ResponseDataMapper ASSET_MAPPER = new ItvCommonObject.CommonResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);
            map.put(PlayableUnit.PLAYABLE_ID, new String[]{"contentId"});
            map.put(PlayableUnit.POSITION, new String[]{"bookmarkPosition"});
            map.put(PlayableUnit.DURATION, new String[]{"duration"});
            map.put("PlayableResource.resource_playback_url", new String[]{"url"});
            map.put("PlayableResource.resource_encryption", new String[]{"encryption"});
            map.put(VideoDetailsUnit.TRAILER, new String[]{"trailer"});
            map.put(VideoDetailsUnit.YEAR, new String[]{"releasedYear"});
            map.put(VideoDetailsUnit.HD, new String[]{"hd"});
            map.put(VideoDetailsUnit.CC, new String[]{"closedCaptioning"});
            map.put(VideoDetailsUnit.DURATION, new String[]{"duration"});
            map.put(VideoDetailsUnit.FAVORITE, new String[]{"favorite"});
            map.put(EpisodicUnit.EPISODE_TITLE, new String[]{"episodeTitle"});
            map.put(EpisodicUnit.EPISODE_NUMBER, new String[]{"episodeNumber"});
            map.put(EpisodicUnit.SEASON_NUMBER, new String[]{"seasonNumber"});
            map.put(EpisodicUnit.SEASON_ID, new String[]{"seasonId"});
            map.put(EpisodicUnit.SERIES_ID, new String[]{"seriesId"});
        }
    };

    private PlayableUnit playable;
    private VideoDetailsUnit videoDetails;
    /**
     * Each string is null when its key is absent or is not a JSON object.
     */
    private String seasonJson;
    private String metadataJson;
    /**
     * These caches are filled lazily from the JSON strings. An object rebuilt from a Parcel starts
     * with them null and parses again on first use.
     */
    private transient CommonInfo seasonObject;
    private transient CommonInfo metadataObject;
    private transient ItvTvSeasonObject seasonDetails;

    public ItvTvAssetObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        playable = new PlayableImpl(ASSET_MAPPER, parser, jo);
        videoDetails = new VideoDetailsImpl(ASSET_MAPPER, parser, jo);
        JSONObject season = jo.optJSONObject("season");
        // The object is stored as its text form so it can be written with writeString.
        seasonJson = season == null ? null : season.toString();
        JSONObject metadata = jo.optJSONObject("metadata");
        metadataJson = metadata == null ? null : metadata.toString();
    }

    protected ItvTvAssetObject(Parcel in) {
        super(in);
        // Reads in exactly the order writeToParcel writes: playable, details, season, metadata.
        playable = in.readParcelable(PlayableImpl.class.getClassLoader());
        videoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        seasonJson = in.readString();
        metadataJson = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(playable, flags);
        dest.writeParcelable(videoDetails, flags);
        dest.writeString(seasonJson);
        dest.writeString(metadataJson);
    }

    public static final Parcelable.Creator<ItvTvAssetObject> CREATOR = new Parcelable.Creator<ItvTvAssetObject>() {
        @Override
        public ItvTvAssetObject createFromParcel(Parcel source) {
            return new ItvTvAssetObject(source);
        }

        @Override
        public ItvTvAssetObject[] newArray(int size) {
            return new ItvTvAssetObject[size];
        }
    };

    /**
     * Null text gives null. A parse failure is logged and also gives null, so callers see the same
     * result as an absent item.
     */
    private static CommonInfo parseItem(String json) {
        if (json == null) {
            return null;
        }
        try {
            return ItvJSONParser.parse(new JSONObject(json));
        } catch (Exception e) {
            ItvLog.w(TAG, "Can't parse " + json, e);
            return null;
        }
    }

    @Override
    public synchronized CommonInfo getSeasonObject() {
        // A null result is not cached. If parsing fails and there is no season URI, each later
        // call tries again. When parsing gives nothing but getSeasonUri is non-empty, a bare
        // SEASON item is built that carries only that URI.
        if (seasonObject == null) {
            seasonObject = parseItem(seasonJson);
            if (seasonObject == null && !TextUtils.isEmpty(getSeasonUri())) {
                ItvCommonObject season = new ItvCommonObject(ItvObjectType.SEASON);
                season.setUri(getSeasonUri());
                seasonObject = season;
            }
        }
        return seasonObject;
    }

    @Override
    public synchronized CommonInfo getMetadataObject() {
        // As with the season, a null result is not kept, so an absent metadata object is checked
        // again on every call.
        if (metadataObject == null) {
            metadataObject = parseItem(metadataJson);
        }
        return metadataObject;
    }

    /** The season details, once loaded for this programme. */
    public ItvTvSeasonObject getSeasonDetails() {
        // Stays null until setSeasonDetails is called. It is also lost when the object goes
        // through a Parcel.
        return seasonDetails;
    }

    public void setSeasonDetails(ItvTvSeasonObject seasonDetails) {
        this.seasonDetails = seasonDetails;
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return playable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit playableUnit) {
        playable = playableUnit;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return videoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        videoDetails = unit;
    }

    @Override
    public boolean isHD() {
        // Either source is enough. videoDetails may be null here, for example after
        // setVideoDetailsUnit(null), so it is checked first. isCC follows the same rule.
        return getTvProgramUnit().isHD() || (videoDetails != null && videoDetails.isHD());
    }

    @Override
    public boolean isCC() {
        return getTvProgramUnit().isCC() || (videoDetails != null && videoDetails.isCC());
    }

    @Override
    public String getPlayableId() {
        // Calls the playable unit directly, so that unit must have been set.
        return playable.getPlayableId();
    }
}
