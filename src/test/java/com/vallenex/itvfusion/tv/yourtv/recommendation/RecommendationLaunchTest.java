/*
 * Checks that a preview programme written by the recommendations job opens its item in the app.
 * The test logs in, delivers the initialize broadcast and runs the job. It parses the first
 * preview row's intent URI and hands the intent to the activity's onNewIntent, as the launcher
 * would. The channel it carries must then play in front with its number showing.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;

import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.SystemStart;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.tvinput.TvProviderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The launcher's preview programme, chosen, opens its item in the app. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationLaunchTest {

    /**
     * Null until the test builds it, so close() guards against a test that failed before that
     * point.
     */
    private AppDriver app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    @Test
    public void thePreviewProgrammeOpensItsDetails() throws Exception {
        // Registered before the job runs, so the preview rows are captured.
        TvProviderStandIn tv = TvProviderStandIn.register();
        // the engine's licence, as the operator's build would carry it in its manifest
        AppDriver.supplyPlayerLicence();
        app = new AppDriver(0, new File("target/shots/recommendation"));
        app.logIn();
        // The activity serves as the receiver's Context.
        new RecommendationReceiver().onReceive(app.activity(), new Intent(TvContract.ACTION_INITIALIZE_PROGRAMS));
        SystemStart.runJob(RecommendationService.RECOMMENDATIONS_JOB_ID);

        // The first preview row written; its intent_uri is stored in intent URI scheme form.
        ContentValues preview = tv.rows("preview_program").get(0);
        Intent launch = Intent.parseUri(preview.getAsString("intent_uri"), Intent.URI_INTENT_SCHEME);
        // the preview is a channel's: it opens the channel's details, which start the channel in the player
        app.activity().onNewIntent(launch);
        // The channel URI the intent carries is what the playing channel's URI must equal.
        String channel = launch.getStringExtra("launcher_recommendation_movie_uri");
        // The result is kept and the snapshot taken before the assert, so a failing run still
        // leaves a picture of the screen.
        boolean playing = app.waitFor(() -> {
            TvChannel playingChannel = FullScreenPlaybackInfo.getChannel(app.activity().getCurrentPlayback());
            return app.activity().isPlaybackToFront() && playingChannel != null && channel.equals(playingChannel.getUri())
                    && app.shows(playingChannel.getChannelNumber());
        });
        app.snapshot("preview-details");
        assertTrue(app.texts().toString(), playing);
        // A server error message must not appear along the way.
        assertFalse(app.texts().toString(), app.shows("Could not reach the server"));
    }
}
