/*
 * Keeps one programme's slot (channel, start, end, duration), its catch-up, restart, pause and
 * nDVR permissions, its descriptive flags and its recording state. The JSON constructor reads each
 * value through the mapper and then derives a missing duration or end from the other values. The
 * Parcel constructor and writeToParcel mirror each other field for field and pack the nine
 * booleans into one array. That derivation treats start and end as milliseconds and duration as
 * seconds. The linked TvChannel is transient and never parceled, so after unparceling only
 * channelId remains until setChannel is called.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgramUnit;

import org.json.JSONObject;

/** The schedule data of a programme. */
public class TvProgramImpl implements TvProgramUnit {

    private int channelId;
    private long startDateTime;
    private long endDateTime;
    private int duration;
    private boolean catchupEnabled;
    /**
     * This flag starts true, unlike the others, so an object from the no-argument constructor
     * allows trick play; the JSON default is also true.
     */
    private boolean catchupTrickplay = true;
    private boolean restartEnabled;
    private boolean networkPauseLtvEnabled;
    private boolean ndvrEnabled;
    private long expiresDateTime;
    private String scheduleType;
    private boolean repeat;
    private boolean hd;
    private boolean cc;
    private String year;
    private String originalAirDate;
    private String programId;
    private boolean episodic;
    private String seasonUri;
    private String seriesUri;
    /**
     * Never null, because scheduleForRecording maps null to UNSCHEDULED and the parcel stores only
     * an ordinal.
     */
    private Task scheduled = Task.UNSCHEDULED;
    /**
     * Left out of the parcel, so a restored programme has a null channel.
     */
    private transient TvChannel channel;

    public TvProgramImpl() {
    }

    public TvProgramImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jo) {
        channelId = mapper.valueFor(parser, jo, CHANNEL_ID, 0);
        startDateTime = mapper.valueFor(parser, jo, START_DATE_TIME, 0L);
        endDateTime = mapper.valueFor(parser, jo, END_DATE_TIME, 0L);
        duration = mapper.valueFor(parser, jo, DURATION, 0);
        // When the reply gives no usable duration, it is derived in seconds from the time span.
        // Example: start 1,000,000 and end 1,600,000 give 600. The integer division drops any
        // fraction of a second.
        if (duration <= 0 && endDateTime > startDateTime) {
            duration = (int) ((endDateTime - startDateTime) / 1000);
        }
        // When there is a start but no end, the end is rebuilt from the duration. Example: start
        // 1,000,000 with duration 600 gives 1,600,000. The 1000L keeps the product in long
        // arithmetic so a large duration cannot overflow int. If neither an end nor a duration was
        // given, the end equals the start.
        if (endDateTime <= 0 && startDateTime > 0) {
            endDateTime = startDateTime + duration * 1000L;
        }
        catchupEnabled = mapper.valueFor(parser, jo, CATCHUP_ENABLED, false);
        catchupTrickplay = mapper.valueFor(parser, jo, CATCHUP_TRICKPLAY, true);
        restartEnabled = mapper.valueFor(parser, jo, RESTART_ENABLED, false);
        networkPauseLtvEnabled = mapper.valueFor(parser, jo, NETWORK_PAUSE_LTV_ENABLED, false);
        ndvrEnabled = mapper.valueFor(parser, jo, NDVR_ENABLED, false);
        expiresDateTime = mapper.valueFor(parser, jo, EXPIRES_DATE_TIME, 0L);
        scheduleType = mapper.valueFor(parser, jo, SCHEDULE_TYPE, "");
        repeat = mapper.valueFor(parser, jo, REPEAT, false);
        hd = mapper.valueFor(parser, jo, HD, false);
        cc = mapper.valueFor(parser, jo, CC, false);
        year = mapper.valueFor(parser, jo, YEAR, "");
        originalAirDate = mapper.valueFor(parser, jo, ORIGINAL_AIR_DATE, "");
        programId = mapper.valueFor(parser, jo, PROGRAM_ID, "");
        episodic = mapper.valueFor(parser, jo, EPISODIC, false);
        seasonUri = mapper.valueFor(parser, jo, SEASON_URI, "");
        seriesUri = mapper.valueFor(parser, jo, SERIES_URI, "");
    }

    protected TvProgramImpl(Parcel in) {
        channelId = in.readInt();
        startDateTime = in.readLong();
        endDateTime = in.readLong();
        duration = in.readInt();
        // The length must equal the nine booleans written by writeToParcel, because
        // Parcel.readBooleanArray rejects an array of another length. The index order here is the
        // write order, so the two lists must change together.
        boolean[] flags = new boolean[9];
        in.readBooleanArray(flags);
        catchupEnabled = flags[0];
        restartEnabled = flags[1];
        networkPauseLtvEnabled = flags[2];
        ndvrEnabled = flags[3];
        repeat = flags[4];
        hd = flags[5];
        cc = flags[6];
        episodic = flags[7];
        catchupTrickplay = flags[8];
        expiresDateTime = in.readLong();
        scheduleType = in.readString();
        year = in.readString();
        originalAirDate = in.readString();
        programId = in.readString();
        seasonUri = in.readString();
        seriesUri = in.readString();
        // This relies on the Task constants being in the same order on both sides of the parcel.
        // An ordinal that is out of range throws ArrayIndexOutOfBoundsException.
        scheduled = Task.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channelId);
        dest.writeLong(startDateTime);
        dest.writeLong(endDateTime);
        dest.writeInt(duration);
        // catchupTrickplay comes last, at index 8, which is where the Parcel constructor reads it.
        dest.writeBooleanArray(new boolean[]{catchupEnabled, restartEnabled, networkPauseLtvEnabled,
                ndvrEnabled, repeat, hd, cc, episodic, catchupTrickplay});
        dest.writeLong(expiresDateTime);
        dest.writeString(scheduleType);
        dest.writeString(year);
        dest.writeString(originalAirDate);
        dest.writeString(programId);
        dest.writeString(seasonUri);
        dest.writeString(seriesUri);
        dest.writeInt(scheduled.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TvProgramImpl> CREATOR = new Parcelable.Creator<TvProgramImpl>() {
        @Override
        public TvProgramImpl createFromParcel(Parcel source) {
            return new TvProgramImpl(source);
        }

        @Override
        public TvProgramImpl[] newArray(int size) {
            return new TvProgramImpl[size];
        }
    };

    @Override
    public int getChannelId() {
        return channelId;
    }

    /**
     * Changes only the id and leaves any channel linked earlier in place.
     */
    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    @Override
    public TvChannel getChannel() {
        return channel;
    }

    @Override
    public void setChannel(TvChannel channel) {
        // Keeps channelId in step with the linked channel. Passing null clears the link but keeps
        // the old id.
        this.channel = channel;
        if (channel != null) {
            channelId = channel.getChannelId();
        }
    }

    @Override
    public long getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(long startDateTime) {
        // The length is taken from the old start before it is replaced, so the slot moves without
        // changing its length. Example: start 1000 and end 4000 with a new start of 2000 give end
        // 5000. When the old end was not after the old start, the end is left unchanged.
        long length = endDateTime - this.startDateTime;
        this.startDateTime = startDateTime;
        if (length > 0) {
            endDateTime = startDateTime + length;
        }
    }

    @Override
    public long getEndDateTime() {
        return endDateTime;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    /** Offered for catch-up, already started at the time, and not yet expired. */
    @Override
    public boolean isCatchupEnabled(long time) {
        // Example: with start 1000 and expiry 9000, time 500 gives false because the programme has
        // not started, 5000 gives true, and 9000 gives false. An expiry of 0 or below never ends
        // catch-up.
        return catchupEnabled && startDateTime <= time && (expiresDateTime <= 0 || time < expiresDateTime);
    }

    @Override
    public boolean isCatchupTrickplayEnabled() {
        return catchupTrickplay;
    }

    @Override
    public boolean isRestartEnabled() {
        return restartEnabled;
    }

    @Override
    public boolean isNetworkPauseLtvEnabled() {
        return networkPauseLtvEnabled;
    }

    @Override
    public boolean isNdvrEnabled() {
        return ndvrEnabled;
    }

    @Override
    public long getExpiresDateTime() {
        return expiresDateTime;
    }

    @Override
    public ScheduleType getScheduleType() {
        // The enum is parsed from the stored string on every call, and only the string is
        // parceled.
        return ScheduleType.parse(scheduleType);
    }

    @Override
    public boolean isRepeat() {
        return repeat;
    }

    @Override
    public boolean isHD() {
        return hd;
    }

    @Override
    public boolean isCC() {
        return cc;
    }

    @Override
    public String getYear() {
        return year;
    }

    @Override
    public String getOriginalAirDate() {
        return originalAirDate;
    }

    @Override
    public String getProgramId() {
        return programId;
    }

    @Override
    public boolean isEpisodic() {
        return episodic;
    }

    @Override
    public String getSeasonUri() {
        return seasonUri;
    }

    @Override
    public String getSeriesUri() {
        return seriesUri;
    }

    @Override
    public Task isScheduled() {
        return scheduled;
    }

    @Override
    public void scheduleForRecording(Task task) {
        // Null means there is no recording task, so isScheduled never returns null.
        scheduled = task == null ? Task.UNSCHEDULED : task;
    }
}
