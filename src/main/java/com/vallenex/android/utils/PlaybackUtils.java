package com.vallenex.android.utils;

import android.text.TextUtils;

import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;

/** What the player and the search show of a content item. */
public final class PlaybackUtils {

    private PlaybackUtils() {
    }

    /** The episode of the season whose main airing runs at the time, or null. */
    public static EpisodeItem getCurrentlyRunningEpisode(TvSeason season, long time) {
        if (season == null || season.getEpisodes() == null) {
            return null;
        }
        for (EpisodeItem episode : season.getEpisodes()) {
            MultipleAvailableSources.MainSource source = episode.getMainSource();
            if (source != null && source.getStartDateTime() <= time && time < source.getEndDateTime()) {
                return episode;
            }
        }
        return null;
    }

    /** The series of an episode (the VOD series or the item itself). */
    public static CommonInfo getSeries(CommonInfo info) {
        if (info instanceof ItvVodAssetObject && ((ItvVodAssetObject) info).getSeries() != null) {
            return ((ItvVodAssetObject) info).getSeries();
        }
        return info;
    }

    /** The title shown in search results: the series' title for episodes. */
    public static String getSearchTitle(CommonInfo info) {
        if (info instanceof ItvVodAssetObject) {
            String seriesTitle = ((ItvVodAssetObject) info).getSeriesTitle();
            if (!TextUtils.isEmpty(seriesTitle)) {
                return seriesTitle;
            }
        }
        return info.getTitle();
    }

    /** The second line: the episode's title, else the channel, else the description. */
    public static String getSubtitle(CommonInfo info) {
        if (info instanceof Episodic && !TextUtils.isEmpty(((Episodic) info).getEpisodeTitle())) {
            return ((Episodic) info).getEpisodeTitle();
        }
        if (info instanceof TvProgram && ((TvProgram) info).getChannel() != null) {
            return ((TvProgram) info).getChannel().getTitle();
        }
        String description = info.getDescription();
        return description == null ? "" : description;
    }

    /** The release year, 0 when unknown. */
    public static int getYearNumber(CommonInfo info) {
        String year = info instanceof TvProgram ? ((TvProgram) info).getYear()
                : info instanceof VideoDetails ? ((VideoDetails) info).getYear() : null;
        if (TextUtils.isEmpty(year)) {
            return 0;
        }
        try {
            return Integer.parseInt(year.trim().length() > 4 ? year.trim().substring(0, 4) : year.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The duration in milliseconds, 0 when unknown. */
    public static long getDuration(CommonInfo info) {
        int seconds = 0;
        if (info instanceof TvProgram) {
            seconds = ((TvProgram) info).getDuration();
        } else if (info instanceof Playable) {
            seconds = ((Playable) info).getDuration();
        } else if (info instanceof VideoDetails) {
            seconds = ((VideoDetails) info).getDuration();
        }
        return seconds * 1000L;
    }

    /** The mime type of the stream the item plays, "video/*" when not known. */
    public static String getMimeType(CommonInfo info) {
        if (info instanceof Playable) {
            PlayableResource resource = ((Playable) info).getDefaultPlayableResource();
            if (resource != null) {
                return resource.getPlayableProtocol().getMimeType();
            }
        }
        return "video/*";
    }

    /** A channel, or a programme on air now. */
    public static boolean isLive(CommonInfo info) {
        return info instanceof TvChannel || (info instanceof TvProgram && ((TvProgram) info).isCurrentlyRunning());
    }

    /** a track's label: its language, then its audio format when known ("en-AC3") */
    public static String getAudioTrackMeta(String language, String audioType) {
        String lang = language == null ? "" : language;
        return audioType == null || audioType.isEmpty() ? lang : lang + "-" + audioType;
    }
}
