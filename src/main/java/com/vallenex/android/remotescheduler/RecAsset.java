/*
 * Reads a recorded programme from JSON on top of the TV asset parsing and rejects items that have
 * no recording id. The schedule start comes from the timestamp after the task id's last '@' when
 * one parses, otherwise from the programme start. As a Parcelable, the parcel constructor must
 * read its fields in exactly the order writeToParcel writes them, after the superclass's own.
 * getSchedule rebuilds a minimal schedule from the stored ids, and the details promise is created
 * once, lazily, and then shared.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A recorded programme: the programme's data (as a TV asset) with the recording's own id, task,
 * schedule, state and protection, and the streams of the recording service ("resources", each with
 * its "protocolInfo" such as "protocol=HLS;encryption=None"). Read from the edge's recording items
 * and from the recording service's recordings.
 */
public class RecAsset extends ItvTvAssetObject implements DetailsPromised {

    /** Reusable ISO 8601 formatters ("2024-05-01T20:00:00+00:00"); take one and hand it back. */
    public static final class DateFormatPool {
        /**
         * A stack of idle formatters. SimpleDateFormat holds parse state, so one instance must
         * serve one thread at a time, between take and recycle.
         */
        private final ArrayDeque<DateFormat> pool = new ArrayDeque<>();

        public synchronized DateFormat take() {
            DateFormat format = pool.poll();
            // An empty pool creates a new formatter, so the pool grows to the largest number ever
            // in use at once. Locale.ROOT keeps parsing independent of the device locale.
            return format != null ? format : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        }

        public synchronized void recycle(DateFormat format) {
            // Only formatters obtained from take belong here, and a caller must not use a
            // formatter after handing it back.
            pool.push(format);
        }
    }

    public static final DateFormatPool ISO8601_FORMAT = new DateFormatPool();

    private final String id;
    private final String srsRecordTaskId;
    private final String scheduleId;
    private final ScheduleStatus status;
    private final boolean isProtected;
    private final String memorizedEpgId;
    private final long scheduleStartDateTime;
    /**
     * Not written to the parcel: a RecAsset rebuilt from a parcel creates its own promise on first
     * request.
     */
    private transient Promise<VideoDetails> detailsPromise;

    /** @throws InstantiationException when the item has no recording id */
    public RecAsset(ItvJSONParser<?> parser, JSONObject jo) throws InstantiationException {
        super(parser, jo);
        id = jo.optString("id");
        // An empty id marks the item as not a recording, and the check runs before any other field
        // is read.
        if (id.isEmpty()) {
            // Lets callers skip items that are not recordings; the message carries the item's
            // contentId for tracing.
            throw new InstantiationException("Not a recording: " + jo.optString("contentId"));
        }
        // A generic item is retagged as a single recording for parental restriction, but only when
        // that unit is the standard implementation that allows setType.
        if (getType() == ItvObjectType.GENERIC && getParentallyRestrictedUnit() instanceof ParentallyRestrictedImpl) {
            ((ParentallyRestrictedImpl) getParentallyRestrictedUnit()).setType(ItvObjectType.SINGLE_RECORDING);
        }
        // Replaces the playable unit built by the superclass with one mapped by the past-recording
        // chunk mapper.
        setPlayableUnit(new PlayableImpl(new RecordingsDataManager_v3.PastRecordChunk.PastRecordChunkDataMapper(), parser, jo));
        srsRecordTaskId = jo.optString("taskId");
        scheduleId = jo.optString("scheduleId");
        // "status" wins, and "state" is read only when "status" is absent.
        status = ScheduleStatus.parse(jo.optString("status", jo.optString("state")));
        isProtected = jo.optBoolean("lockAsset");
        memorizedEpgId = jo.optString("memorizedEpgId");
        long taskStart = parseTaskStart(srsRecordTaskId);
        // Zero means the task id carried no start that parses. Task "t1@2024-05-01T20:00:00Z"
        // yields that instant in milliseconds, while "t1" falls back to the programme start.
        scheduleStartDateTime = taskStart != 0 ? taskStart : getStartDateTime();
    }

    protected RecAsset(Parcel in) {
        super(in);
        id = in.readString();
        srsRecordTaskId = in.readString();
        scheduleId = in.readString();
        // Status travels as its ordinal, so the order of ScheduleStatus must be the same on both
        // ends.
        status = ScheduleStatus.values()[in.readInt()];
        isProtected = in.readByte() != 0;
        memorizedEpgId = in.readString();
        scheduleStartDateTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(srsRecordTaskId);
        dest.writeString(scheduleId);
        dest.writeInt(status.ordinal());
        dest.writeByte((byte) (isProtected ? 1 : 0));
        dest.writeString(memorizedEpgId);
        dest.writeLong(scheduleStartDateTime);
    }

    public static final Parcelable.Creator<RecAsset> CREATOR = new Parcelable.Creator<RecAsset>() {
        @Override
        public RecAsset createFromParcel(Parcel source) {
            return new RecAsset(source);
        }

        @Override
        public RecAsset[] newArray(int size) {
            return new RecAsset[size];
        }
    };

    /** "protocol=HLS;encryption=None" as its keys and values */
    public static Map<String, String> parseProtocolInfo(String protocolInfo) {
        // "protocol=HLS; encryption=None" gives {protocol=HLS, encryption=None} with keys and
        // values trimmed; a repeated key keeps its last value, and null gives an empty map.
        Map<String, String> result = new HashMap<>();
        if (protocolInfo != null) {
            for (String part : protocolInfo.split(";")) {
                int eq = part.indexOf('=');
                // eq > 0 drops parts that have no '=' and parts that start with it, such as "=x".
                if (eq > 0) {
                    result.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return result;
    }

    /** the start the task id carries ("…@2024-05-01T20:00:00Z"), 0 when it carries none */
    private static long parseTaskStart(String taskId) {
        int at = taskId.lastIndexOf('@');
        // No '@', '@' at the very start, or nothing after it: there is no start to read.
        if (at <= 0 || at == taskId.length() - 1) {
            return 0;
        }
        DateFormat format = ISO8601_FORMAT.take();
        try {
            // Every "Z" in the suffix is rewritten to "+00:00" before parsing with the pool's
            // pattern.
            return format.parse(taskId.substring(at + 1).replace("Z", "+00:00")).getTime();
        } catch (ParseException e) {
            return 0;
        } finally {
            // Runs on success and on parse failure alike, so the formatter always goes back to the
            // pool.
            ISO8601_FORMAT.recycle(format);
        }
    }

    /** the recording's id at the recording service */
    public String getId() {
        return id;
    }

    public String getSrsRecordTaskId() {
        return srsRecordTaskId;
    }

    public ScheduleStatus getStatus() {
        return status;
    }

    public boolean isProtected() {
        return isProtected;
    }

    /** the EPG id of the programme as it was when recorded */
    public String getMemorizedEpgId() {
        return memorizedEpgId;
    }

    public long getScheduleStartDateTime() {
        return scheduleStartDateTime;
    }

    /** the schedule that made the recording (PRM knows recordings by their schedule's id) */
    public ScheduleBrowse getSchedule() {
        // The channel id becomes text, and an empty series id makes the result a single schedule,
        // because that constructor chooses the type from it.
        return new ScheduleBrowse(scheduleId, getProgramId(), getSeriesId(), String.valueOf(getChannelId()),
                getStartDateTime());
    }

    @Override
    public synchronized Promise<VideoDetails> getDetailsPromise(ManagerHolder managers) {
        // Synchronized so that concurrent callers share one promise instead of each asking the
        // edge.
        if (detailsPromise == null) {
            detailsPromise = managers.edge.createPresentDetailsPromise(this);
        }
        return detailsPromise;
    }
}
