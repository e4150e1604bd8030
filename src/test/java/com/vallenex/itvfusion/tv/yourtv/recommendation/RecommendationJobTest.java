package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;

import com.vallenex.android.BackendLogin;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.VideoDetailsFragment;
import com.vallenex.itvfusion.tv.yourtv.SystemStart;
import com.vallenex.tvinput.TvProviderStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static com.vallenex.android.BackendLogin.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J15: the launcher's recommendations and Watch Next, from the system's broadcast and job. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationJobTest {

    @Rule
    public final BackendLogin backend = new BackendLogin();

    @Test
    public void theJobWritesPreviewProgramsAndWatchNext() throws Exception {
        TvProviderStandIn tv = TvProviderStandIn.register();
        ManagerHolder home = SystemStart.logIn(backend);
        // a film watched for ten minutes: the stand-in's "continue watching" stripe shows it
        List<CommonInfo> categories = await(home.edge.getRoot(ItvObjectType.VOD).getPagingPromise());
        Playable movie = (Playable) home.vodCategories.getVideoDetails(await(((ItvParentObject) categories.get(0)).getPagingPromise()).get(0));
        movie.setPosition(600);
        home.edge.setBookmark(movie);

        new RecommendationReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(TvContract.ACTION_INITIALIZE_PROGRAMS));
        SystemStart.runJob(RecommendationService.RECOMMENDATIONS_JOB_ID);

        List<ContentValues> channels = tv.rows("channel");
        assertEquals(1, channels.size());
        List<ContentValues> previews = tv.rows("preview_program");
        assertFalse(previews.isEmpty());
        for (ContentValues preview : previews) {
            assertEquals(channels.get(0).getAsLong("_id"), preview.getAsLong("channel_id"));
        }
        List<ContentValues> watchNext = tv.rows("watch_next_program");
        assertEquals(1, watchNext.size());
        assertEquals(movie.getContentId(), watchNext.get(0).getAsString("internal_provider_id"));
        assertEquals(600_000L, (long) watchNext.get(0).getAsLong("last_playback_position_millis"));
    }

    @Test
    public void theLaunchersIntentReopensTheDetails() throws Exception {
        TvProviderStandIn tv = TvProviderStandIn.register();
        try (AppDriver driver = new AppDriver(0, new File("target/recommendations"))) {
            driver.logIn();
            SystemStart.runJob(RecommendationService.RECOMMENDATIONS_JOB_ID);
            ContentValues preview = tv.rows("preview_program").get(0);
            assertFalse(details(driver));

            // the user picks the programme on the launcher's row: the launcher starts its intent
            driver.controller.newIntent(Intent.parseUri(preview.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME));
            assertTrue(driver.waitFor(() -> details(driver) && driver.shows(preview.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE))));
            driver.snapshot("details-from-launcher");
        }
    }

    private static boolean details(AppDriver driver) {
        return driver.activity().getSupportFragmentManager().findFragmentById(R.id.secondary) instanceof VideoDetailsFragment;
    }
}
