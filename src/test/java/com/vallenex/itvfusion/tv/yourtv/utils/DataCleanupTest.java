package com.vallenex.itvfusion.tv.yourtv.utils;

import android.app.Application;
import android.content.Intent;

import com.vallenex.android.BackendLogin;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.SystemStart;
import com.vallenex.tvinput.BootReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The data clean-up that the device's boot schedules, run as the job scheduler runs it. */
@RunWith(RobolectricTestRunner.class)
public class DataCleanupTest {

    @Rule
    public final BackendLogin backend = new BackendLogin();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theBootSchedulesACleanupThatWipesTheAppsData() throws Exception {
        SystemStart.logIn(backend);
        File saved = new File(app.getFilesDir(), "downloads/asset.json");
        assertTrue(saved.getParentFile().mkdirs());
        Files.write(saved.toPath(), "{}".getBytes());
        assertTrue(SingleActivity.isLoggedIn(app));

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        SystemStart.runJob(DataCleanupService.DATA_CLEANUP_JOB_ID);

        assertFalse(saved.exists());
        assertTrue(app.getCacheDir().getParentFile().exists());
    }
}
