/*
 * Parses a recording's details and, when the JSON has a "parentSeason" object, parses it as a
 * SeasonRecording and links it as the parent. A season that fails to parse is logged and left out,
 * so the details still load, with no parent season.
 */
package com.vallenex.android.remotescheduler;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

/**
 * The details of a recording (its details screen): the recording with, for an episode, the recorded
 * season it belongs to ("parentSeason", a SEASON_RECORDING).
 */
public class SingleRecordingDetails extends SingleRecording {

    public SingleRecordingDetails(ItvJSONParser<?> parser, JSONObject jo) throws InstantiationException {
        super(parser, jo);
        JSONObject season = jo.optJSONObject("parentSeason");
        if (season != null) {
            try {
                setParentSeason(new SeasonRecording(parser, season));
            } catch (InstantiationException e) {
                ItvLog.w("SingleRecordingDetails", "Bad parent season of " + getId(), e);
            }
        }
    }
}
