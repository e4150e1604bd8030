/*
 * Parses a recorded season from the backend's JSON into a recording that also holds its episodes'
 * recordings, each linked back to this season as its parent. The JSON gets an id before the
 * superclass reads it, the episodes are parsed from the "recordings" array, and
 * getSuggestedEpisode picks one of them by a clamped index. updateRecordingsList swaps a refreshed
 * episode in by id, so the list callers already hold stays the same object.
 */
package com.vallenex.android.remotescheduler;

import android.text.TextUtils;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A recorded season of a series (SEASON_RECORDING): its episodes' recordings ("recordings") and
 * the one to open first ("suggestedEpisodeIdx"). As a recording it stands for that episode.
 */
public class SeasonRecording extends SingleRecording {

    private final List<SingleRecording> recordings = new ArrayList<>();
    private String seriesId;
    private int suggestedEpisodeIdx;

    public SeasonRecording(ItvJSONParser<?> parser, JSONObject jo) throws InstantiationException {
        // withId has to run inside the super call because a constructor can do nothing before
        // super; it adds "id" to the caller's JSONObject itself, not to a copy.
        super(parser, withId(jo));
        seriesId = jo.optString("seriesId");
        suggestedEpisodeIdx = jo.optInt("suggestedEpisodeIdx", 0);
        JSONArray items = jo.optJSONArray("recordings");
        if (items != null) {
            // Each parsed recording gets this season as its parent before it is listed, so an
            // episode opened from the list can reach its season; with no "recordings" array the
            // list stays empty.
            List<SingleRecording> parsed = new ItvList<>().parseFromJSONArray(items, SingleRecording.class, ItvList.NO_IGNORE_TYPES);
            for (SingleRecording recording : parsed) {
                recording.setParentSeason(this);
                recordings.add(recording);
            }
        }
    }

    /** A season is known by its series id when it has no recording id of its own. */
    private static JSONObject withId(JSONObject jo) {
        if (TextUtils.isEmpty(jo.optString("id"))) {
            try {
                // contentId is used whenever that key is present, and seriesId only when it is
                // absent.
                jo.put("id", jo.optString("contentId", jo.optString("seriesId")));
            } catch (Exception ignored) {
                // a string key and value are always accepted
            }
        }
        return jo;
    }

    /** the recordings of the season's episodes (a live list: deleting updates it) */
    public List<SingleRecording> getRecordings() {
        return recordings;
    }

    @Override
    public String getSeriesId() {
        // Falls back to the superclass's series id when the season's own is null or empty.
        return !TextUtils.isEmpty(seriesId) ? seriesId : super.getSeriesId();
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public int getSuggestedEpisodeIdx() {
        return suggestedEpisodeIdx;
    }

    public void setSuggestedEpisodeIdx(int suggestedEpisodeIdx) {
        this.suggestedEpisodeIdx = suggestedEpisodeIdx;
    }

    /** the episode to open first, null when the season has none loaded */
    public SingleRecording getSuggestedEpisode() {
        if (recordings.isEmpty()) {
            return null;
        }
        // Clamps the index into the list: with 3 recordings, an index of 7 gives min(7, 2) = 2 and
        // an index of -1 gives max(0, -1) = 0.
        return recordings.get(Math.max(0, Math.min(suggestedEpisodeIdx, recordings.size() - 1)));
    }

    /** Puts the fresh copy of an episode's recording in place of the one listed. */
    public void updateRecordingsList(SingleRecording recording) {
        for (int i = 0; i < recordings.size(); i++) {
            // Only the first recording with an equal id is replaced; when none matches, the list
            // is left unchanged.
            if (recordings.get(i).getId().equals(recording.getId())) {
                recordings.set(i, recording);
                return;
            }
        }
    }
}
