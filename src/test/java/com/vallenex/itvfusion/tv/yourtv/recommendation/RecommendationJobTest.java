/*
 * Runs the launcher recommendation path as the system would: the RecommendationReceiver gets the
 * initialize broadcast, then SystemStart runs the recommendations job. The first test records what
 * the job writes into TvProviderStandIn: one channel, its preview programmes, and a watch-next row
 * for a film bookmarked at ten minutes. The second test sets Build.VERSION.SDK_INT to N_MR1 for
 * the job and checks the notifications it posts against the titles the recommendations manager
 * returns.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Build;

import com.vallenex.android.BackendLogin;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.SystemStart;
import com.vallenex.tvinput.TvProviderStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.vallenex.android.BackendLogin.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's recommendations and Watch Next, from the system's broadcast and job. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationJobTest {

    /**
     * Logs in against the backend for each test; SystemStart.logIn takes it and returns the app's
     * managers.
     */
    @Rule
    public final BackendLogin backend = new BackendLogin();

    @Test
    public void theJobWritesPreviewProgramsAndWatchNext() throws Exception {
        // Registered before the broadcast and the job, so the rows they write can be read back.
        TvProviderStandIn tv = TvProviderStandIn.register();
        ManagerHolder home = SystemStart.logIn(backend);
        // a film watched for ten minutes: the stand-in's "continue watching" stripe shows it
        List<CommonInfo> categories = await(home.edge.getRoot(ItvObjectType.VOD).getPagingPromise());
        // The first item of the first VOD category, read through its details as a Playable.
        Playable movie = (Playable) home.vodCategories.getVideoDetails(await(((ItvParentObject) categories.get(0)).getPagingPromise()).get(0));
        // 600 here must come out as 600,000 ms in the watch-next row, so the position is in
        // seconds.
        movie.setPosition(600);
        // The bookmark is what makes the film show up in the continue-watching stripe.
        home.edge.setBookmark(movie);

        // The broadcast comes first, then the job.
        new RecommendationReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(TvContract.ACTION_INITIALIZE_PROGRAMS));
        SystemStart.runJob(RecommendationService.RECOMMENDATIONS_JOB_ID);

        List<ContentValues> channels = tv.rows("channel");
        // Exactly one channel, and every preview programme must belong to it.
        assertEquals(1, channels.size());
        List<ContentValues> previews = tv.rows("preview_program");
        assertFalse(previews.isEmpty());
        for (ContentValues preview : previews) {
            assertEquals(channels.get(0).getAsLong("_id"), preview.getAsLong("channel_id"));
        }
        List<ContentValues> watchNext = tv.rows("watch_next_program");
        // Only the bookmarked film goes to Watch Next, keyed by its content id.
        assertEquals(1, watchNext.size());
        assertEquals(movie.getContentId(), watchNext.get(0).getAsString("internal_provider_id"));
        // 600 s × 1000 gives 600,000 ms.
        assertEquals(600_000L, (long) watchNext.get(0).getAsLong("last_playback_position_millis"));
    }

    /** Below Android O the app posts each recommendation as a notification; only SDK 35 runs here, so the job reads 25. */
    @Test
    public void belowOreoTheJobPostsRecommendationNotifications() throws Exception {
        ManagerHolder home = SystemStart.logIn(backend);
        // Every title from every stripe, so each notification can be matched against one of them.
        Set<String> recommended = new HashSet<>();
        for (List<CommonInfo> stripe : await(home.recommendations.promiseRecommendations(true))) {
            stripe.forEach(item -> recommended.add(item.getTitle()));
        }
        new RecommendationReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(TvContract.ACTION_INITIALIZE_PROGRAMS));
        // The real SDK level is kept so it can be put back.
        int sdk = Build.VERSION.SDK_INT;
        // SDK 25 makes the job take its pre-O notification branch; the finally block restores the
        // real value even if the job throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            SystemStart.runJob(RecommendationService.RECOMMENDATIONS_JOB_ID);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Robolectric's shadow of NotificationManager returns everything that has been posted.
        List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        assertFalse(posted.isEmpty());
        for (Notification card : posted) {
            assertEquals(Notification.CATEGORY_RECOMMENDATION, card.category);
            assertTrue(recommended.contains(card.extras.getString(Notification.EXTRA_TITLE)));
            // The shadow of the pending intent gives back the Intent it wraps, so its target and
            // action can be checked.
            Intent opens = shadowOf(card.contentIntent).getSavedIntent();
            assertEquals(SingleActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals("launcher_recommendation", opens.getAction());
        }
    }
}
