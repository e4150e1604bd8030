package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J9: a recording's actions through the screens (the guide, a programme's details, its recording options), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingActionsTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/recording-actions"));
        app.logIn();
        app.openHeader("Home");
        app.key(KeyEvent.KEYCODE_GUIDE);
    }

    @After
    public void stop() {
        app.close();
    }

    /** Moves the focus to the row showing this text (as the D-pad would) and chooses it. */
    private void choose(String text) {
        View row = find(app.activity().getWindow().getDecorView(), text);
        while (row != null && !row.isFocusable()) {
            row = (View) row.getParent();
        }
        assertTrue(text + " in " + app.texts(), row != null && row.requestFocus());
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The last view in layout order showing this text (the options list lies over the details' buttons). */
    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The details of the later programme selected in the guide (centre: its summary, centre: details), and Record there. */
    private void recordFromDetails(String title) {
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows(title) && app.shows("Record")));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Recording options")));
    }

    @Test
    public void aSeriesIsRecordedFromAnEpisode() throws Exception {
        // channel 103: Robot Friends (a series) on air, Draw With Dot, then Robot Friends again
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        recordFromDetails("Robot Friends");
        app.snapshot("series-options");
        choose("Record series");
        assertTrue(app.texts().toString(), app.waitFor(() -> RecordingsPagesTest.schedules(app).contains("SERIES_SCHEDULE")));
        app.settle(2000);
        app.snapshot("series-recorded");
        assertFalse(app.texts().toString(), app.shows("No internet connection"));
        String schedules = RecordingsPagesTest.schedules(app);
        assertTrue(schedules, schedules.contains("\"seriesId\":\"ser-robots\""));
    }

    @Test
    public void aScheduledRecordingIsCancelled() throws Exception {
        // World Report, after Morning News on channel 101 (two RIGHTs, as GuideTest tells)
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        recordFromDetails("World Report");
        choose("Record");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Manage recording")));
        assertTrue(RecordingsPagesTest.schedules(app).contains("World Report"));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Cancel recording")));
        choose("Cancel recording");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Cancel the recording of")));
        choose("Yes");
        assertTrue(app.waitFor(() -> !RecordingsPagesTest.schedules(app).contains("World Report")));
        app.snapshot("cancelled");
    }
}
