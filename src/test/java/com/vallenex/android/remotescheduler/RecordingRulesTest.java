/*
 * Exercises RecordingsDataManager_v3 against the logged-in backend: reading the quota, refusing a
 * recording when space runs low, and finding past recordings for a programme. It also covers
 * building series parameters from schedule JSON and the pad arithmetic of PadinPadoutHelper. The
 * quota arrives as a pair with the total first and the used amount second. The quota test changes
 * the backend's data through BackendData, so the total it writes holds for that server only.
 */
package com.vallenex.android.remotescheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.core.util.Pair;

import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3.RecordParameters;
import com.vallenex.android.BackendLogin;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendData;

/** Recording storage (quota and its warning threshold), series parameters and padded streams. */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {

    @Rule
    public BackendLogin backend = new BackendLogin();

    @Test
    public void recordingsUseTheQuotaAndStopAtTheWarningThreshold() throws Exception {
        ManagerHolder managers = backend.home();
        RecordingsDataManager_v3 rs = managers.recordings_v3;
        // A fresh account reports a total of 360000 with nothing used.
        Pair<Long, Long> quota = BackendLogin.await(rs.promiseGetQuota());
        assertEquals(Long.valueOf(360000), quota.first);
        assertEquals(Long.valueOf(0), quota.second);

        long now = System.currentTimeMillis();
        // A programme on channel 101 three hours ahead, so recording it is a future recording that
        // uses quota, as the check below shows.
        TvProgram first = BackendLogin.programAt(managers.epg, 101, now + 3 * 3600_000L);
        BackendLogin.await(rs.promiseRecord(first, new RecordParameters(false), false));
        long used = BackendLogin.await(rs.promiseGetQuota()).second;
        assertTrue("used " + used, used > 0);

        // the storage left falls under the session's warning threshold (90 %)
        BackendData.of(backend.server).getJSONObject("quota").put("total", used + 60);
        // Starts a minute after the first one ends, so the two do not clash and only storage can
        // block it. With the total set to used + 60, far more than 90 percent of the storage is
        // taken.
        TvProgram second = BackendLogin.programAt(managers.epg, 101, first.getEndDateTime() + 60_000L);
        try {
            // With the skip flag false the client checks the quota itself and rejects with
            // InsufficientQuotaException.
            BackendLogin.await(rs.promiseRecord(second, new RecordParameters(false), false));
            fail("recorded over the quota threshold");
        } catch (Exception e) {
            assertTrue(String.valueOf(e), Promise.unwrap(e) instanceof InsufficientQuotaException);
        }
        // skipping the check leaves the refusal to the backend
        try {
            // With the check skipped, the request reaches the backend, and its refusal comes back
            // as EdgeCommException.
            BackendLogin.await(rs.promiseRecord(second, new RecordParameters(false), true));
            fail("recorded without storage");
        } catch (Exception e) {
            assertTrue(String.valueOf(e), Promise.unwrap(e) instanceof EdgeCommException);
        }
        // Reading the quota again returns the total just written, so the quota is fetched fresh
        // and not reused from the earlier call.
        assertEquals(Long.valueOf(used + 60), BackendLogin.await(rs.promiseGetQuota()).first);
    }

    @Test
    public void aPastRecordingIsFoundForItsProgramme() throws Exception {
        ManagerHolder managers = backend.home();
        RecordingsDataManager_v3 rs = managers.recordings_v3;
        // two aired programmes, the later recorded first: their recordings' ids run against their times,
        // and the past recordings are sorted by id
        TvProgram early = BackendLogin.programAt(managers.epg, 101, System.currentTimeMillis() - 6 * 3600_000L);
        TvProgram late = BackendLogin.programAt(managers.epg, 101, early.getEndDateTime() + 60_000L);
        BackendLogin.await(rs.promiseRecord(late, new RecordParameters(false), false));
        BackendLogin.await(rs.promiseRecord(early, new RecordParameters(false), false));
        // A match is judged by a start time equal to the programme's own, so a lookup that
        // returned the neighbouring recording fails.
        for (TvProgram aired : new TvProgram[] {early, late}) {
            RecordingsDataManager_v3.RecordChunk found = BackendLogin.await(rs.getRecordingAsset(aired));
            assertTrue("no recording of " + aired.getTitle(), found != null && found.startTime == aired.getStartDateTime());
        }
    }

    @Test
    public void seriesParametersFromTheSchedule() throws Exception {
        // persistedRecordings becomes episodesCount, FIRST_RUN sets recordNewEpisodesOnly, and of
        // the two channel ids the first, 102, is the one kept.
        RecordParameters series = RecordParameters.createSeriesRecParamsFromJSON(new JSONObject(
                "{id:'sch-1',type:'SERIES_SCHEDULE',persistedRecordings:3,matchingEpisodeType:'FIRST_RUN',matchingChannelIds:[102,103]}"));
        assertTrue(series.isSeries);
        assertEquals(3, series.episodesCount);
        assertTrue(series.recordNewEpisodesOnly);
        assertEquals(102, series.matchingChannelId);
        // A matching channel ties the recording to the current channel.
        assertTrue(series.shouldRecordFromCurrentChannel());
        assertEquals("sch-1", series.scheduleId);
        // Parameters built from an existing schedule keep its id and therefore are not a new
        // recording.
        assertFalse(series.isNewRecording());

        // Without persistedRecordings the count defaults to -1, and without an episode type or
        // channels both flags stay false.
        RecordParameters loose = RecordParameters.createSeriesRecParamsFromJSON(new JSONObject("{id:'sch-2',type:'SERIES_SCHEDULE'}"));
        assertEquals(-1, loose.episodesCount);
        assertFalse(loose.recordNewEpisodesOnly);
        assertFalse(loose.shouldRecordFromCurrentChannel());
        // Only SERIES_SCHEDULE yields parameters; a single schedule gives null.
        assertNull(RecordParameters.createSeriesRecParamsFromJSON(new JSONObject("{id:'sch-3',type:'SINGLE_SCHEDULE'}")));
        assertTrue(new RecordParameters(false).isNewRecording());
    }

    @Test
    public void padsAroundTheProgramme() {
        // 2 min pad-in, 5 min pad-out around a one-hour programme (seconds)
        PadinPadoutHelper pads = new PadinPadoutHelper(120, 300, 120 + 3600 + 300);
        // The arguments are pad-in, pad-out and total stream length, so 4020 - 120 - 300 leaves
        // 3600 for the programme.
        assertEquals(3600, pads.getProgramDuration());
        // Before the programme starts, the time counts down to its start: at 60 s into the stream,
        // 60 s remain, shown with a minus sign.
        assertEquals(60, pads.getCurrentTime(60));
        assertEquals("-", pads.getCurrentTimeSign(60));
        // At exactly the pad-in point the time is zero and carries no sign.
        assertEquals(0, pads.getCurrentTime(120));
        assertEquals("", pads.getCurrentTimeSign(120));
        // Inside the programme the time is the stream position minus the pad-in: 1920 - 120 =
        // 1800.
        assertEquals(1800, pads.getCurrentTime(1920));
        // setValues replaces all three values, so with no pads the whole 100 is programme.
        pads.setValues(0, 0, 100);
        assertEquals(100, pads.getProgramDuration());
        // Pads of 600 against a total of 500 would give -100, but the duration is held at 0.
        assertEquals(0, new PadinPadoutHelper(300, 300, 500).getProgramDuration());
    }
}
