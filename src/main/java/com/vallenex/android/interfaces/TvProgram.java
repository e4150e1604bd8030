/*
 * Gives a schedule programme its behaviour by forwarding every TvProgramUnit method to a held
 * unit. It adds three derived answers: whether the programme is on air now, its recording task,
 * and its channel's type. The forwarding defaults carry no null check, so setTvProgramUnit must
 * run before any of them is called.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.Task;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.async.Promise;

/** A programme in the schedule, held in a {@link TvProgramUnit}. */
public interface TvProgram extends CommonInfo, TvProgramUnit {

    TvProgramUnit getTvProgramUnit();

    void setTvProgramUnit(TvProgramUnit unit);

    /** True while the programme is on air. */
    default boolean isCurrentlyRunning() {
        long now = System.currentTimeMillis();
        // The start is inclusive and the end exclusive: for a programme from 20:00 to 21:00, 20:00
        // counts as running and 21:00 does not.
        return getStartDateTime() <= now && now < getEndDateTime();
    }

    /** The recording task of the programme at the recording service, or null. */
    default Promise<RecordingsDataManager_v3.RecordChunk> getFutureTaskPromise() {
        // Without a recordings manager the result is a promise of null from Promise.forValue, so
        // callers chain it the same way in both cases.
        RecordingsDataManager_v3 recordings = ItvSession.getInstance().getRecordings_v3();
        return recordings == null ? Promise.forValue(null) : recordings.getRecordingTask(this);
    }

    /** The type of the programme's channel (PPV channels sell their programmes), LIVE when unknown. */
    default TvChannelUnit.ChannelType getChannelType() {
        // Read from the attached channel, not from the programme data, so the answer changes when
        // setChannel swaps the channel.
        TvChannel channel = getChannel();
        return channel == null ? TvChannelUnit.ChannelType.LIVE : channel.getChannelType();
    }

    @Override
    default int getChannelId() {
        // Forwards to the unit; with no unit set, this and the defaults below throw
        // NullPointerException.
        return getTvProgramUnit().getChannelId();
    }

    @Override
    default TvChannel getChannel() {
        return getTvProgramUnit().getChannel();
    }

    @Override
    default void setChannel(TvChannel channel) {
        // The channel is stored on the unit, so a later setTvProgramUnit replaces it with the new
        // unit's channel.
        getTvProgramUnit().setChannel(channel);
    }

    @Override
    default long getStartDateTime() {
        return getTvProgramUnit().getStartDateTime();
    }

    @Override
    default long getEndDateTime() {
        return getTvProgramUnit().getEndDateTime();
    }

    @Override
    default int getDuration() {
        return getTvProgramUnit().getDuration();
    }

    @Override
    default boolean isCatchupEnabled(long time) {
        // The check time is passed through unchanged, in ms since the epoch like the start and end
        // times.
        return getTvProgramUnit().isCatchupEnabled(time);
    }

    @Override
    default boolean isCatchupTrickplayEnabled() {
        return getTvProgramUnit().isCatchupTrickplayEnabled();
    }

    @Override
    default boolean isRestartEnabled() {
        return getTvProgramUnit().isRestartEnabled();
    }

    @Override
    default boolean isNetworkPauseLtvEnabled() {
        return getTvProgramUnit().isNetworkPauseLtvEnabled();
    }

    @Override
    default boolean isNdvrEnabled() {
        return getTvProgramUnit().isNdvrEnabled();
    }

    @Override
    default long getExpiresDateTime() {
        return getTvProgramUnit().getExpiresDateTime();
    }

    @Override
    default ScheduleType getScheduleType() {
        return getTvProgramUnit().getScheduleType();
    }

    @Override
    default boolean isRepeat() {
        return getTvProgramUnit().isRepeat();
    }

    @Override
    default boolean isHD() {
        return getTvProgramUnit().isHD();
    }

    @Override
    default boolean isCC() {
        return getTvProgramUnit().isCC();
    }

    @Override
    default String getYear() {
        return getTvProgramUnit().getYear();
    }

    @Override
    default String getOriginalAirDate() {
        return getTvProgramUnit().getOriginalAirDate();
    }

    @Override
    default String getProgramId() {
        return getTvProgramUnit().getProgramId();
    }

    @Override
    default boolean isEpisodic() {
        return getTvProgramUnit().isEpisodic();
    }

    @Override
    default String getSeasonUri() {
        return getTvProgramUnit().getSeasonUri();
    }

    @Override
    default String getSeriesUri() {
        return getTvProgramUnit().getSeriesUri();
    }

    /**
     * Returns the recording state as a Task, the same type that scheduleForRecording passes to the
     * unit.
     */
    @Override
    default Task isScheduled() {
        return getTvProgramUnit().isScheduled();
    }

    @Override
    default void scheduleForRecording(Task task) {
        getTvProgramUnit().scheduleForRecording(task);
    }
}
