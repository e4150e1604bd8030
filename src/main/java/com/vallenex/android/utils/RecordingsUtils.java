/*
 * Looks up, through the recordings data manager, the programme behind a recording id pushed by
 * another screen, turning any failure into null.
 */
package com.vallenex.android.utils;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;

/** Helpers for the recordings of other screens (MSCS pushes). */
public class RecordingsUtils {
    private static final String TAG = "RecordingsUtils";

    private RecordingsUtils() {
    }

    /**
     * The programme a recording was made of, from the id the recording service memorized it
     * under (what another screen pushes for a recording); null when it can't be had.
     * @param source the pushing screen's name of the source (ExternalSourceType)
     */
    public static CommonInfo getMemorizedObject(String memorizedEpgId, String source, RecordingsDataManager_v3 recordings) {
        try {
            return recordings.getMemorizedObject(memorizedEpgId);
        } catch (Exception e) {
            ItvLog.w(TAG, "No " + source + " content for " + memorizedEpgId, e);
            return null;
        }
    }
}
