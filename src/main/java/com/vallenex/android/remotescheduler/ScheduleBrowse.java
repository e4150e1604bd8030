/*
 * Reads recording schedules through a key mapper: subclasses pass their own mapper for other JSON
 * names, and the constructor reads program, series, channel and start through shared logical keys.
 * A second constructor builds a schedule from ids alone, choosing single or series type by whether
 * a series id is present. As a Parcelable, the parcel constructor must read in the order
 * writeToParcel writes; record parameters are parceled, details are not.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A recording schedule (SINGLE_SCHEDULE for one programme, SERIES_SCHEDULE for a series) as the
 * edge lists them: its programme, series, channel and start. Its details (the programme or the
 * series) are attached once loaded.
 */
public class ScheduleBrowse extends ItvCommonObject {

    /**
     * Uses the logical keys declared below; they are compile-time constants, so using them before
     * their declaration is fine.
     */
    static final ResponseDataMapper SCHEDULE_MAPPER = new CommonResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);
            map.put(PROGRAM_ID, new String[]{"programId"});
            map.put(SERIES_ID, new String[]{"seriesId"});
            map.put(CHANNEL_ID, new String[]{"channelId"});
            map.put(START_DATE_TIME, new String[]{"startDateTime"});
        }
    };

    /**
     * Logical keys shared by every mapper, which turns each key into the JSON names to read.
     */
    static final String PROGRAM_ID = "ScheduleBrowse.program_id";
    static final String SERIES_ID = "ScheduleBrowse.series_id";
    static final String CHANNEL_ID = "ScheduleBrowse.channel_id";
    static final String START_DATE_TIME = "ScheduleBrowse.start_date_time";

    private String programId;
    private String seriesId;
    private String channelId;
    private long startDateTime;
    private transient CommonInfo details;
    private RecordingsDataManager_v3.RecordParameters recordParameters;

    public ScheduleBrowse(ItvJSONParser<?> parser, JSONObject jo) {
        this(parser, jo, SCHEDULE_MAPPER);
    }

    protected ScheduleBrowse(ItvJSONParser<?> parser, JSONObject jo, ResponseDataMapper mapper) {
        super(parser, jo, mapper);
        // Defaults passed are "" for the ids and 0 for the start, so a mapper-built schedule
        // starts with those values instead of null.
        programId = mapper.valueFor(parser, jo, PROGRAM_ID, "");
        seriesId = mapper.valueFor(parser, jo, SERIES_ID, "");
        channelId = mapper.valueFor(parser, jo, CHANNEL_ID, "");
        startDateTime = mapper.valueFor(parser, jo, START_DATE_TIME, 0L).longValue();
    }

    /** The schedule that made a recording, known by its id only. */
    ScheduleBrowse(String scheduleId, String programId, String seriesId, String channelId, long startDateTime) {
        // A null or "" series id gives SINGLE_SCHEDULE and "s1" gives SERIES_SCHEDULE; the
        // schedule id then becomes the content id, which is how the schedule is known.
        super(seriesId == null || seriesId.isEmpty() ? ItvObjectType.SINGLE_SCHEDULE : ItvObjectType.SERIES_SCHEDULE);
        ((CommonInfoImpl) getCommonInfoUnit()).setContentId(scheduleId);
        this.programId = programId;
        this.seriesId = seriesId;
        this.channelId = channelId;
        this.startDateTime = startDateTime;
    }

    protected ScheduleBrowse(Parcel in) {
        super(in);
        programId = in.readString();
        seriesId = in.readString();
        channelId = in.readString();
        startDateTime = in.readLong();
        // Record parameters travel as a nested Parcelable; details are not parceled, so a rebuilt
        // schedule has none until setDetails is called.
        recordParameters = in.readParcelable(RecordingsDataManager_v3.RecordParameters.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(programId);
        dest.writeString(seriesId);
        dest.writeString(channelId);
        dest.writeLong(startDateTime);
        dest.writeParcelable(recordParameters, flags);
    }

    public static final Parcelable.Creator<ScheduleBrowse> CREATOR = new Parcelable.Creator<ScheduleBrowse>() {
        @Override
        public ScheduleBrowse createFromParcel(Parcel source) {
            return new ScheduleBrowse(source);
        }

        @Override
        public ScheduleBrowse[] newArray(int size) {
            return new ScheduleBrowse[size];
        }
    };

    public String getProgramId() {
        return programId;
    }

    /** empty for a single programme's schedule */
    public String getSeriesId() {
        return seriesId;
    }

    public String getChannelId() {
        return channelId;
    }

    public long getStartDateTime() {
        return startDateTime;
    }

    /** the programme or series details, null until loaded */
    public CommonInfo getDetails() {
        return details;
    }

    public void setDetails(CommonInfo details) {
        this.details = details;
    }

    /** the options a series schedule records with (read from the recording service) */
    public RecordingsDataManager_v3.RecordParameters getRecordParameters() {
        return recordParameters;
    }

    public void setRecordParameters(RecordingsDataManager_v3.RecordParameters recordParameters) {
        this.recordParameters = recordParameters;
    }
}
