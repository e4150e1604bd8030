/*
 * Holds one programme's schedule slot, service flags, descriptive data and recording state. It has
 * unit keys for mapping each of these from backend data and a parser for the show type string.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.Task;

/**
 * A programme in the schedule of a channel: times (ms since the epoch), duration (seconds), what
 * may be done with it (catch-up, restart, pause, network recording) and its recording state.
 */
public interface TvProgramUnit extends Parcelable, TimedUnit {

    /**
     * Unit keys that a ResponseDataMapper resolves to JSON paths.
     */
    String CHANNEL_ID = "TvProgramUnit.channel_id";
    String START_DATE_TIME = "TvProgramUnit.start_date_time";
    String END_DATE_TIME = "TvProgramUnit.end_date_time";
    String CATCHUP_ENABLED = "TvProgramUnit.catchup_enabled";
    String CATCHUP_TRICKPLAY = "TvProgramUnit.catchup_tv_trickplay";
    String RESTART_ENABLED = "TvProgramUnit.restart_enabled";
    String NETWORK_PAUSE_LTV_ENABLED = "TvProgramUnit.network_pause_ltv_enabled";
    String NDVR_ENABLED = "TvProgramUnit.ndvr_enabled";
    String EXPIRES_DATE_TIME = "TvProgramUnit.expires_date_time";
    String SCHEDULE_TYPE = "TvProgramUnit.schedule_type";
    String REPEAT = "TvProgramUnit.repeat";
    String DURATION = "TvProgramUnit.duration";
    String HD = "TvProgramUnit.hd";
    String CC = "TvProgramUnit.cc";
    String YEAR = "TvProgramUnit.year";
    String ORIGINAL_AIR_DATE = "TvProgramUnit.original_air_date";
    String PROGRAM_ID = "TvProgramUnit.program_id";
    String EPISODIC = "TvProgramUnit.episodic";
    String SEASON_URI = "TvProgramUnit.season_uri";
    String SERIES_URI = "TvProgramUnit.series_uri";

    /** What kind of programme it is ("showType"). */
    enum ScheduleType {
        MOVIE,
        EPISODE,
        SHOW,
        SPORTS,
        NEWS,
        OTHER;

        public static ScheduleType parse(String value) {
            // Matching ignores case and surrounding spaces: "movie " gives MOVIE, while null or an
            // unlisted value such as "series" gives OTHER.
            if (value != null) {
                for (ScheduleType type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return OTHER;
        }
    }

    int getChannelId();

    TvChannel getChannel();

    void setChannel(TvChannel channel);

    /**
     * Inherited from TimedUnit, so the start and end are in ms since the epoch while the duration
     * stays in seconds.
     */
    @Override
    long getStartDateTime();

    @Override
    long getEndDateTime();

    @Override
    int getDuration();

    /** Catch-up is offered and, at the given time, the programme has aired and not expired. */
    boolean isCatchupEnabled(long time);

    /** Catch-up playback of the programme may be sought and paused. */
    boolean isCatchupTrickplayEnabled();

    /**
     * Service flags per programme, held apart from the channel-level flags in TvChannelUnit.
     */
    boolean isRestartEnabled();

    boolean isNetworkPauseLtvEnabled();

    boolean isNdvrEnabled();

    /** When catch-up of the programme ends (ms), 0 when it doesn't. */
    long getExpiresDateTime();

    ScheduleType getScheduleType();

    boolean isRepeat();

    boolean isHD();

    boolean isCC();

    String getYear();

    String getOriginalAirDate();

    String getProgramId();

    boolean isEpisodic();

    String getSeasonUri();

    String getSeriesUri();

    /** The programme's recording state. */
    Task isScheduled();

    void scheduleForRecording(Task task);
}
