/*
 * Schedules a recording of an upcoming programme, finds it in the schedule list, cancels it, and
 * reads the quota, all through RecordingsDataManager_v3 after a login. scheduleOf reads the full
 * schedule list on each call, so each check looks at the list after the preceding change.
 */
package com.vallenex.android;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.ScheduleBrowse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.vallenex.android.BackendLogin.await;
import static com.vallenex.android.BackendLogin.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Recordings against the stand-in's recording service. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsJobTest {

    @Rule
    public final BackendLogin backend = new BackendLogin();

    /**
     * Matches schedules to the programme by the id getProgramId gives, and returns null when none
     * matches, which is what the check after the cancel expects.
     */
    private static ScheduleBrowse scheduleOf(RecordingsDataManager_v3 recordings, TvProgram program) throws Exception {
        ItvParentObject schedules = recordings.getAllSchedulesCategory();
        // Children are invalidated before each read, so the check after the cancel looks at a list
        // read after that call.
        schedules.invalidateChildren();
        List<CommonInfo> list = await(schedules.getPagingPromise());
        for (CommonInfo item : list) {
            if (item instanceof ScheduleBrowse && RecordingsDataManager_v3.getProgramId(program).equals(((ScheduleBrowse) item).getProgramId())) {
                return (ScheduleBrowse) item;
            }
        }
        return null;
    }

    @Test
    public void scheduleListDeleteAndQuota() throws Exception {
        ManagerHolder home = backend.home();
        await(home.epg.promiseChannelLists());
        // the programme after the current one on the second channel
        TvProgram program = schedule(home.epg, 1, System.currentTimeMillis(), 4 * 3600).get(1);
        RecordingsDataManager_v3 recordings = home.recordings_v3;

        await(recordings.promiseRecord(program, null));
        ScheduleBrowse schedule = scheduleOf(recordings, program);
        assertNotNull(schedule);

        await(recordings.promiseCancelRecording(schedule));
        assertNull(scheduleOf(recordings, program));

        // The first element of the quota pair must be 360000.
        assertEquals(360000L, (long) await(recordings.promiseGetQuota()).first);
    }
}
