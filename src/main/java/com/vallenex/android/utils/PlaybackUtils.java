/*
 * Derives what the player, search results and cards display from a content item, branching on
 * which interfaces the item implements. Titles, subtitles and years come from ordered fallbacks.
 * Durations, bookmarks and progress values are in seconds, except getDuration, which returns
 * milliseconds. Each channel-service check combines a programme's own flag with its channel's.
 * Several helpers read the clock or the ItvSession singleton, so their results change with time
 * and session state.
 */
package com.vallenex.android.utils;

import java.util.Map;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.playback.Track;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.ItvSession;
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
        // A season without an episode list is treated like one in which no episode is running.
        if (season == null || season.getEpisodes() == null) {
            return null;
        }
        for (EpisodeItem episode : season.getEpisodes()) {
            MultipleAvailableSources.MainSource source = episode.getMainSource();
            // The start is inclusive and the end exclusive, so at the moment one airing ends and
            // the next begins, the next one is returned. The first match in list order wins.
            if (source != null && source.getStartDateTime() <= time && time < source.getEndDateTime()) {
                return episode;
            }
        }
        return null;
    }

    /** The series of an episode (the VOD series or the item itself). */
    public static CommonInfo getSeries(CommonInfo info) {
        // Only VOD asset objects know a series; any other item, or one without a series, is its
        // own series.
        if (info instanceof ItvVodAssetObject && ((ItvVodAssetObject) info).getSeries() != null) {
            return ((ItvVodAssetObject) info).getSeries();
        }
        return info;
    }

    /** The title shown in search results: the series' title for episodes. */
    public static String getSearchTitle(CommonInfo info) {
        if (info instanceof ItvVodAssetObject) {
            String seriesTitle = ((ItvVodAssetObject) info).getSeriesTitle();
            // An empty series title falls through, so the episode shows its own title instead.
            if (!TextUtils.isEmpty(seriesTitle)) {
                return seriesTitle;
            }
        }
        return info.getTitle();
    }

    /** The second line: the episode's title, else the channel, else the description. */
    public static String getSubtitle(CommonInfo info) {
        // Order matters: an episode title beats the channel, so an episodic programme with a
        // channel shows its episode title. The description is the last resort, and a null
        // description becomes "".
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
        // TvProgram is checked first, so an item that is both takes the programme's year; any
        // other type has no year.
        String year = info instanceof TvProgram ? ((TvProgram) info).getYear()
                : info instanceof VideoDetails ? ((VideoDetails) info).getYear() : null;
        if (TextUtils.isEmpty(year)) {
            return 0;
        }
        try {
            // Only the first four characters are parsed, so "2019-05-14" gives 2019. If those
            // characters aren't all digits, the parse fails and 0 is returned.
            return Integer.parseInt(year.trim().length() > 4 ? year.trim().substring(0, 4) : year.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The duration in milliseconds, 0 when unknown. */
    public static long getDuration(CommonInfo info) {
        int seconds = 0;
        // The checks run in order, so an item that is both a programme and Playable reports the
        // programme's duration. Values are seconds, and the long multiplication avoids int
        // overflow: 5400 gives 5400000.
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
                // A default resource always yields its protocol's type; only a missing resource
                // falls back to the wildcard.
                return resource.getPlayableProtocol().getMimeType();
            }
        }
        return "video/*";
    }

    /** A channel, or a programme on air now. */
    public static boolean isLive(CommonInfo info) {
        // A programme counts only while it is running now; one that has aired or is still
        // scheduled is not live.
        return info instanceof TvChannel || (info instanceof TvProgram && ((TvProgram) info).isCurrentlyRunning());
    }

    /** a track's label: its language, then its audio format when known ("en-AC3") */
    public static String getAudioTrackMeta(String language, String audioType) {
        String lang = language == null ? "" : language;
        // A null or empty format gives the language alone. A null language becomes "", so (null,
        // "AC3") gives "-AC3".
        return audioType == null || audioType.isEmpty() ? lang : lang + "-" + audioType;
    }

    // ---- titles ----

    /** the item's title */
    public static String getTitle(CommonInfo info) {
        return info == null || info.getTitle() == null ? "" : info.getTitle();
    }

    /** the series' title for an episode, else the item's */
    public static String getMainTitle(CommonInfo info) {
        // Only a null item gives "" here; any other item follows the search-title rules.
        return info == null ? "" : getSearchTitle(info);
    }

    /** a VOD item's title: an episode shows its series' title */
    public static String getTitleVod(CommonInfo info) {
        return getMainTitle(info);
    }

    /** the release year as text, "" when unknown */
    public static String getYear(CommonInfo info) {
        int year = info == null ? 0 : getYearNumber(info);
        // Zero covers both a missing and an unparsable year, so neither is shown.
        return year > 0 ? String.valueOf(year) : "";
    }

    /** "Title (2019)" */
    public static CharSequence addYearToTitle(String title, String year) {
        String name = title == null ? "" : title;
        // A null or empty year leaves the title alone: ("Film", "") gives "Film", and ("Film",
        // "2019") gives "Film (2019)".
        return TextUtils.isEmpty(year) ? name : name + " (" + year + ")";
    }

    /**
     * The second line of a card: the episode's title (a horizontal card), else the channel, else
     * the genres.
     */
    public static String getRegularStripeSubtitle(CommonInfo info, boolean horizontal) {
        if (info instanceof Episodic && !TextUtils.isEmpty(((Episodic) info).getEpisodeTitle())) {
            // Unlike getSubtitle, a vertical card whose item has an episode title shows nothing
            // rather than falling through to the channel or genre.
            return horizontal ? ((Episodic) info).getEpisodeTitle() : "";
        }
        if (info instanceof TvProgram && ((TvProgram) info).getChannel() != null) {
            return ((TvProgram) info).getChannel().getTitle();
        }
        if (info instanceof Genre && !TextUtils.isEmpty(((Genre) info).getGenre())) {
            return ((Genre) info).getGenre();
        }
        return "";
    }

    // ---- positions and progress (seconds) ----

    /** the item's bookmark (s), 0 when none */
    public static int getPosition(CommonInfo info) {
        return info instanceof Playable ? ((Playable) info).getPosition() : 0;
    }

    /** a bar's length for the item: its duration (s) */
    public static int getMaxProgressValue(CommonInfo info) {
        // Goes through getDuration, so it follows that method's type order, then truncates the
        // milliseconds back to whole seconds.
        return (int) (getDuration(info) / 1000);
    }

    /** how far a programme is at the time, else the item's bookmark (s) */
    public static int getCurrentProgressValue(CommonInfo info, long time) {
        if (info instanceof TvProgram) {
            TvProgram program = (TvProgram) info;
            // While the programme airs, progress is the elapsed seconds: a programme that started
            // at 20:00 gives 900 at 20:15.
            if (program.getStartDateTime() <= time && time < program.getEndDateTime()) {
                return (int) ((time - program.getStartDateTime()) / 1000);
            }
            // A finished programme that can't hold a bookmark shows as full; a Playable one falls
            // through to its bookmark.
            if (time >= program.getEndDateTime() && !(info instanceof Playable)) {
                return getMaxProgressValue(info);
            }
        }
        return getPosition(info);
    }

    /** how much of a recording still recording is there (s) */
    public static int getActiveRecordingProgressValue(RecAsset recording, long time) {
        // A scheduled start, when set, takes the place of the actual start.
        long start = recording.getScheduleStartDateTime() > 0 ? recording.getScheduleStartDateTime() : recording.getStartDateTime();
        // Elapsed time stops at the recording's end and never goes below 0: a start 10 minutes ago
        // with the end 20 minutes ahead gives 600.
        return (int) Math.max(0, Math.min(time, recording.getEndDateTime()) - start) / 1000;
    }

    /** a recording that is being recorded at the time */
    public static boolean isRecordingInProgress(CommonInfo info, long time) {
        if (!(info instanceof TvRecording)) {
            return false;
        }
        TvRecording recording = (TvRecording) info;
        // An ONGOING status always counts. Otherwise, being inside the time window counts unless
        // the status is FAILED.
        return recording.getStatus() == ScheduleStatus.ONGOING
                || (recording.getStartDateTime() <= time && time < recording.getEndDateTime()
                && recording.getStatus() != ScheduleStatus.FAILED);
    }

    public static boolean isOngoingRecording(CommonInfo info) {
        return isRecordingInProgress(info, System.currentTimeMillis());
    }

    /** "25m" left of a programme on air, "" otherwise */
    public static String getTimeLeft(CommonInfo info) {
        if (info instanceof TvProgram) {
            // Both a positive time remaining and the programme's own running flag are needed
            // before anything is shown.
            long left = ((TvProgram) info).getEndDateTime() - System.currentTimeMillis();
            if (left > 0 && ((TvProgram) info).isCurrentlyRunning()) {
                return DetailedInfoProvider.formatDuration(ItvSession.getInstance().getContext(), (int) (left / 1000), 1);
            }
        }
        return "";
    }

    /** the day of a programme's airing ("Today") */
    public static String getTimingString(CommonInfo info) {
        return info instanceof TvProgram ? ItvSession.getInstance().getSessionData().getInfoProvider().getTimingString(info) : "";
    }

    /** a programme's airing times ("20:00 - 21:00") and time left while on air */
    public static String getTimingValue(CommonInfo info, long time) {
        return info instanceof TvProgram ? ItvSession.getInstance().getSessionData().getInfoProvider().getTimingValue(info, time) : "";
    }

    // ---- streams ----

    /** the item's default stream, null when it has none */
    public static PlayableResource getPlaybackResource(CommonInfo info) {
        return info instanceof Playable ? ((Playable) info).getDefaultPlayableResource() : null;
    }

    /**
     * The stream a playback uses: the one resolved for it, else the item's default (a live
     * programme plays its channel's).
     */
    public static PlayableResource getPlaybackResource(CommonInfo info, PlayMode mode, PlayableResource resolved) {
        // A stream already resolved for this playback always wins over anything derived from the
        // item.
        if (resolved != null) {
            return resolved;
        }
        // Only in LIVE mode does a programme borrow its channel's stream; other modes use the
        // programme's own default.
        if (mode == PlayMode.LIVE && info instanceof TvProgram && ((TvProgram) info).getChannel() != null) {
            return ((TvProgram) info).getChannel().getDefaultPlayableResource();
        }
        return getPlaybackResource(info);
    }

    /** the URL of the item's default stream, "" when none */
    public static String getPlaybackUrl(CommonInfo info) {
        PlayableResource resource = getPlaybackResource(info);
        // A missing resource and a resource without a URL both give "".
        return resource == null || resource.getPlaybackUrl() == null ? "" : resource.getPlaybackUrl();
    }

    public static boolean isVodOrRecording(CommonInfo info) {
        return info instanceof VodAsset || info instanceof TvRecording;
    }

    // ---- channel services ----

    private static TvChannel channelOf(CommonInfo info) {
        return info == null ? null : TvChannel.getChannel(info);
    }

    /** whether a programme (on its channel) can be played again from its start */
    public static boolean hasRestartTv(CommonInfo info) {
        TvChannel channel = channelOf(info);
        // A programme's own flag can veto the service. Any other item depends on its channel
        // alone, and a missing channel always means false.
        if (info instanceof TvProgram && !((TvProgram) info).isRestartEnabled()) {
            return false;
        }
        return channel != null && channel.isRestartEnabled();
    }

    /** whether a programme that has aired can be watched on catch-up */
    public static boolean hasCatchupTv(CommonInfo info) {
        TvChannel channel = channelOf(info);
        // A programme's catch-up check is made against the current time, so the answer can change
        // as the programme ages.
        if (info instanceof TvProgram && !((TvProgram) info).isCatchupEnabled(System.currentTimeMillis())) {
            return false;
        }
        return channel != null && channel.isCatchupEnabled();
    }

    /** whether live TV can be paused on the network (NPLT) */
    public static boolean hasNetworkPauseLiveTv(CommonInfo info) {
        TvChannel channel = channelOf(info);
        // Same pattern as restart: the programme's own flag first, then the channel's
        // network-pause flag.
        if (info instanceof TvProgram && !((TvProgram) info).isNetworkPauseLtvEnabled()) {
            return false;
        }
        return channel != null && channel.isNetworkPauseEnabled();
    }

    /** network pause without restart: live can be paused but not restarted */
    public static boolean hasOnlyNPLTEnabled(CommonInfo info) {
        return hasNetworkPauseLiveTv(info) && !hasRestartTv(info);
    }

    /**
     * Whether asking to play starts another playback (and not the same one at the same place).
     * @param position where it starts (s); the default start (its pad-in) counts as none
     */
    public static boolean isNewPlayback(CommonInfo content, PlayMode mode, int position, int defaultStart,
                                        CommonInfo current, PlayMode currentMode) {
        // A missing item on either side, or a change of mode, always counts as a new playback.
        if (current == null || content == null || mode != currentMode) {
            return true;
        }
        // Items match by equality or, failing that, by an equal content id that isn't empty.
        boolean same = content.equals(current)
                || (!TextUtils.isEmpty(content.getContentId()) && content.getContentId().equals(current.getContentId()));
        // The same item still counts as new when a specific start is asked for. With defaultStart
        // 300, position 0 or 300 keeps the current playback, while position 600 starts a new one.
        return !same || (position > 0 && position != defaultStart);
    }

    /** Gives the tracks the names and ranks the app configures for their languages. */
    public static void renameTracksIfRequired(Map<String, Track> configuredTracks, Track[] tracks) {
        if (configuredTracks == null || tracks == null) {
            return;
        }
        for (Track track : tracks) {
            // Tracks are looked up by their language code passed through TrackUtils.safeSplitDash.
            // A track with no configured entry keeps its own name and priority.
            Track configured = configuredTracks.get(TrackUtils.safeSplitDash(track.getLangCode()));
            if (configured != null) {
                // The tracks are changed in place; nothing is returned.
                track.setName(configured.getName());
                track.setPriority(configured.getPriority());
            }
        }
    }
}
