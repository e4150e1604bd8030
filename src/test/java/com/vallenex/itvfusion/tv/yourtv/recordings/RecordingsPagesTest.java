package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.view.KeyEvent;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/** J7/J9: the recordings and settings pages reached from Home's menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsPagesTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/recordings"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    /** Selects this header in Home's menu (as the D-pad does) and opens its page. */
    private void open(String header) {
        for (androidx.fragment.app.Fragment fragment : app.activity().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof androidx.leanback.app.BrowseSupportFragment) {
                androidx.leanback.app.BrowseSupportFragment browse = (androidx.leanback.app.BrowseSupportFragment) fragment;
                for (int i = 0; i < browse.getAdapter().size(); i++) {
                    androidx.leanback.widget.Row row = (androidx.leanback.widget.Row) browse.getAdapter().get(i);
                    if (row.getHeaderItem() != null && header.equals(row.getHeaderItem().getName())) {
                        browse.setSelectedPosition(i);
                        app.settle(500);
                        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no header " + header);
    }

    @Test
    public void theRecordingsPageShowsTheQuotaRow() throws Exception {
        open("Recordings");
        // the storage stripe's quota row: the stand-in's empty 100 h quota
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("100h  left of 100h")));
        app.snapshot("recordings");
    }

    @Test
    public void theSettingsPageOpensFromTheMenu() throws Exception {
        open("Settings");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().containsAll(java.util.List.of("Device settings", "About"))));
        app.snapshot("settings");
    }
}
