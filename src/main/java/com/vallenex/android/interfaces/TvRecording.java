/*
 * Adds the recording service's identity, task timing and status to a programme that is also an
 * episode.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ScheduleStatus;

/** A recording (or series of recordings) at the recording service. */
public interface TvRecording extends TvProgram, Episodic {

    /** The recording's id at the recording service. */
    String getId();

    /** Start of the recording task (may differ from the programme's start by the pad-in). */
    long getScheduleStartDateTime();

    /** The id of the task that records it, while it records. */
    String getSrsRecordTaskId();

    ScheduleStatus getStatus();

    /** Protected recordings are kept when their series is deleted. */
    boolean isProtected();
}
