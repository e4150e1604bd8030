/*
 * Parses a recorded season's details exactly as SeasonRecording does, adding no fields or
 * behaviour of its own.
 */
package com.vallenex.android.remotescheduler;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/** The details of a recorded season: the season with all its episodes' recordings. */
public class SeasonRecordingDetails extends SeasonRecording {

    public SeasonRecordingDetails(ItvJSONParser<?> parser, JSONObject jo) throws InstantiationException {
        super(parser, jo);
    }
}
