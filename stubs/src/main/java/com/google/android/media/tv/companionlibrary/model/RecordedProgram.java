// Stand-in for the TV companion library's RecordedProgram (the library is on no registry): a row of
// the platform's TvContract.RecordedPrograms table, handed to a session asked to play a recording.
package com.google.android.media.tv.companionlibrary.model;

import android.database.Cursor;
import android.media.tv.TvContract;

public final class RecordedProgram {
    public static final String[] PROJECTION = {
            TvContract.RecordedPrograms.COLUMN_TITLE,
            TvContract.RecordedPrograms.COLUMN_RECORDING_DATA_URI,
    };

    private String mTitle;
    private String mRecordingDataUri;

    private RecordedProgram() {
    }

    /** Reads a row queried with {@link #PROJECTION}. */
    public static RecordedProgram fromCursor(Cursor cursor) {
        RecordedProgram program = new RecordedProgram();
        // Only the title and recording data URI are read in this stub, while the library's
        // RecordedProgram reads many more columns.
        program.mTitle = cursor.getString(0);
        program.mRecordingDataUri = cursor.getString(1);
        return program;
    }

    @Override
    public String toString() {
        return "RecordedProgram{title=" + mTitle + ", data=" + mRecordingDataUri + "}";
    }
}
