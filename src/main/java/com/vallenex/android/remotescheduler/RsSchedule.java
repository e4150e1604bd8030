/*
 * Parses a schedule from the recording service's JSON by reusing ScheduleBrowse with a mapper for
 * the service's field names, including the schedule id as content id and its type. Callers attach
 * the task that records the programme and the raw JSON afterwards through setters; both stay null
 * until then. parseRecordingTask pulls the first task out of a schedule's JSON and ties it back to
 * that schedule.
 */
package com.vallenex.android.remotescheduler;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * A schedule as the recording service holds it:
 * {id, type (SINGLE_SCHEDULE|SERIES_SCHEDULE), programId, seriesId, title, channelId, startDateTime,
 * persistedRecordings, matchingEpisodeType, matchingChannelIds, recordingTasks:[…]}.
 */
public class RsSchedule extends ScheduleBrowse {

    /**
     * Adds the id and type keys to the common mapping and maps the schedule keys to the service's
     * names; one static instance serves every RsSchedule.
     */
    private static final ResponseDataMapper RS_MAPPER = new CommonResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);
            map.put("CommonInfoUnit.content_id", new String[]{"id"});
            map.put("ParentalyRestricted.type", new String[]{"type"});
            map.put(PROGRAM_ID, new String[]{"programId"});
            map.put(SERIES_ID, new String[]{"seriesId"});
            map.put(CHANNEL_ID, new String[]{"channelId"});
            map.put(START_DATE_TIME, new String[]{"startDateTime"});
        }
    };

    private RecordingsDataManager_v3.RecordChunk rsTask;
    /**
     * Null until setJsonObject is called.
     */
    private JSONObject jsonObject;

    public RsSchedule(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo, RS_MAPPER);
    }

    /**
     * The first of the schedule's recording tasks ("recordingTasks"), with the schedule's id;
     * null when it has none.
     */
    public static RecordingsDataManager_v3.RecordChunk parseRecordingTask(JSONObject schedule) {
        JSONArray tasks = schedule.optJSONArray("recordingTasks");
        // Only the first task counts; a missing or empty array, or a first entry that isn't an
        // object, gives null.
        JSONObject task = tasks != null ? tasks.optJSONObject(0) : null;
        if (task == null) {
            return null;
        }
        try {
            RecordingsDataManager_v3.RecordChunk chunk = new RecordingsDataManager_v3.RecordChunk(null, task);
            // A task without its own schedule id inherits the schedule's "id", so it can be traced
            // back to that schedule.
            if (chunk.scheduleId == null || chunk.scheduleId.isEmpty()) {
                chunk.scheduleId = schedule.optString("id");
            }
            return chunk;
        } catch (Exception e) {
            return null;
        }
    }

    /** the task of this schedule that records the programme asked about */
    public RecordingsDataManager_v3.RecordChunk getRsTask() {
        return rsTask;
    }

    public void setRsTask(RecordingsDataManager_v3.RecordChunk rsTask) {
        this.rsTask = rsTask;
    }

    /** the schedule as the service sent it (the series options are read from it) */
    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
