/*
 * Each test builds one activity that something outside the app enters from an intent, skipping
 * SingleActivity's login screens, and checks the texts that activity's screen shows. The
 * BackendLogin rule provides the server, and SystemStart.logIn creates the session the content
 * activities need. open() then builds the activity and waits with runUntil for a given text,
 * failing with every text shown. The series and recording tests first read or create the data
 * their intent names, so the order matters: log in, fetch the catalogue or post a recording, then
 * open.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.vallenex.android.BackendLogin;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodSeriesActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.LiveSeasonsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;

import stubs.backend.BackendData;

import static com.vallenex.android.BackendLogin.await;
import static com.vallenex.itvfusion.tv.yourtv.SystemStart.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activities that something outside the app starts, each opening its screen from its intent. */
@RunWith(RobolectricTestRunner.class)
public class OutsideStartTest {

    /**
     * A JUnit rule, so its server and session setup wrap every test in this class.
     */
    @Rule
    public final BackendLogin backend = new BackendLogin();

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean shows(Activity activity, String text) {
        return AppDriver.texts(activity).stream().anyMatch(shown -> shown.contains(text));
    }

    private <T extends Activity> T open(Class<T> activityClass, Intent intent, String text) throws InterruptedException {
        // setClass replaces any component in the intent, so the intent always targets the class
        // under test; ErrorActivity's started intent is reused that way.
        T activity = Robolectric.buildActivity(activityClass, intent.setClass(app, activityClass)).setup().get();
        // The message lists every text found, so a failure shows what the screen held instead.
        assertTrue(activityClass.getSimpleName() + " shows no \"" + text + "\": " + AppDriver.texts(activity),
                runUntil(() -> shows(activity, text)));
        return activity;
    }

    @Test
    public void videoDetailsActivityShowsTheItemOfItsIntent() throws Exception {
        // Logs in first, because the catalogue calls below use the resulting session.
        ManagerHolder home = SystemStart.logIn(backend);
        List<CommonInfo> categories = await(home.edge.getRoot(ItvObjectType.VOD).getPagingPromise());
        // The first title on the first page of the first VOD category.
        CommonInfo movie = await(((ItvParentObject) categories.get(0)).getPagingPromise()).get(0);
        // an item's details intent as the app builds it (movie_details, movie_parent, EXTRA_IS_TV_OBJECT, NotificationId)
        Intent intent = new Intent();
        // Builds the extras the details screen reads with the app's own method, so the test does
        // not depend on their keys.
        SingleActivity.setIntentExtras(intent, movie, null, -1);
        Activity details = open(VideoDetailsActivity.class, intent, movie.getTitle());
        // The title can appear before the description loads, so the description gets a wait of its
        // own.
        assertTrue(AppDriver.texts(details).toString(), runUntil(() -> shows(details, "Two brothers cross a continent"))); // the stand-in's first film
    }

    @Test
    public void vodSeriesActivityShowsTheSeriesOfItsIntent() throws Exception {
        ManagerHolder home = SystemStart.logIn(backend);
        List<CommonInfo> categories = await(home.edge.getRoot(ItvObjectType.VOD).getPagingPromise());
        CommonInfo series = await(((ItvParentObject) categories.get(1)).getPagingPromise()).get(0); // Series: Harbor Town
        Intent intent = new Intent();
        // The fragment name passed with the item tells the activity which screen to build for it.
        SingleActivity.setIntentExtras(intent, series, "VodSeriesFragment", -1);
        Activity page = open(VodSeriesActivity.class, intent, "S1 E1 - Arrival");
        assertTrue(AppDriver.texts(page).toString(), shows(page, "Harbor Town") && shows(page, "S1 E2 - The Storm"));
    }

    @Test
    public void liveSeasonsActivityShowsTheSeriesRecordingOfItsIntent() throws Exception {
        SystemStart.logIn(backend);
        // data set-up: an airing of Planet Deep that has ended, recorded (the series' recordings form its season recording)
        JSONObject past = null;
        // The loop keeps the last matching programme in list order, so with several ended airings
        // the last one listed is recorded.
        for (JSONObject p : BackendData.programs(backend.server)) {
            if ("ser-planet".equals(p.optString("seriesId")) && p.getLong("endDateTime") < System.currentTimeMillis()) past = p;
        }
        // Posted straight to the server's recording endpoint, with basic auth and the customer id
        // header that its requests carry.
        HttpURLConnection rs = (HttpURLConnection) new URL(backend.server.getAddress() + "/rs/v3/rec_schedules/ndvr").openConnection();
        rs.setRequestMethod("POST");
        rs.setDoOutput(true);
        rs.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("2001:1234".getBytes()));
        rs.setRequestProperty("X-Customer-ID", BackendData.of(backend.server).getJSONObject("customer").getString("id"));
        rs.getOutputStream().write(new JSONObject().put("type", "SINGLE_SCHEDULE").put("recordingTasks", new JSONArray()
                .put(new JSONObject().put("channelId", past.getInt("channelId")).put("startDateTime", past.getLong("startDateTime")))).toString().getBytes());
        assertEquals(200, rs.getResponseCode());
        // the series recording as the recordings list names it
        CommonInfo seasonRecording = ItvJSONParser.parse(new JSONObject().put("contentType", "SEASON_RECORDING").put("contentId", "ser-planet")
                .put("seriesId", "ser-planet").put("title", "Planet Deep").put("uri", "/api/recording/season/ser-planet"));
        Intent intent = new Intent();
        SingleActivity.setIntentExtras(intent, seasonRecording, "LiveSeasonsFragment", -1);
        // The page lists episodes by number, so finding the recorded airing's episode number shows
        // the recording was picked up.
        Activity page = open(LiveSeasonsActivity.class, intent, "Episode " + past.getInt("episodeNumber"));
        assertTrue(AppDriver.texts(page).toString(), shows(page, "Planet Deep"));
    }

    @Test
    public void launchActivityHandsOverToTheApp() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // LaunchActivity starts SingleActivity and finishes within setup(); the started intent is
        // read from the application's shadow.
        assertEquals(SingleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void errorActivityShowsItsMessage() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // showError only starts the activity; the started intent is taken from the caller's shadow
        // and built here.
        ErrorActivity.showError(caller, "The service is unavailable");
        open(ErrorActivity.class, shadowOf(caller).getNextStartedActivity(), "The service is unavailable");
    }

    @Test
    public void webActivityLoadsItsPage() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.startWebActivity(caller, backend.server.getAddress() + "/help");
        Activity web = Robolectric.buildActivity(WebActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // The WebView is read by position, as the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records the URL given to loadUrl; no page is fetched.
        assertEquals(backend.server.getAddress() + "/help", shadowOf(page).getLastLoadedUrl());
    }
}
