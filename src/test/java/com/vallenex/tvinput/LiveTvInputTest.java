/*
 * Drives LiveTVInputService end to end under Robolectric against a logged-in backend rule. setUp
 * registers a TvProviderStandIn and writes the player licence into the app's manifest metadata.
 * setUpInput opens the setup activity and runs the sync job so the provider holds channel and
 * program rows. session() builds a session as the TV app would and wires a proxy callback that
 * records into heard. Tests tune by a channel's row id, found from its display number, and wait
 * with runUntil for callbacks or playback position, clearing heard between stages so that earlier
 * callbacks can't satisfy later checks.
 */
package com.vallenex.tvinput;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.ITvInputSessionCallback;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.vallenex.android.BackendLogin;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.SystemStart;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalUnlockActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.vallenex.itvfusion.tv.yourtv.SystemStart.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The Live Channels input, from its setup activity, the sync job and the TV app's tuning. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvInputTest {

    /**
     * The first test stops this rule's server to make a later sync fail.
     */
    @Rule
    public final BackendLogin backend = new BackendLogin();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the service's component; the same id goes to the setup activity, each session and
     * the sync request.
     */
    private final String inputId = TvContract.buildInputId(new ComponentName(RuntimeEnvironment.getApplication(), LiveTVInputService.class));
    private TvProviderStandIn tv;
    /** What the TV app hears from the session: callback names, with their first argument. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Setup and sync write into this provider, and channelRow reads from it, so it is
        // registered before anything else.
        tv = TvProviderStandIn.register();
        // the engine's licence, as the operator's build would carry it in its manifest
        Bundle metaData = new Bundle();
        metaData.putString("BITMOVIN_PLAYER_LICENSE_KEY", "test-licence");
        // The metadata is set on the package info that the shadow package manager hands out, so
        // the service finds the key when it reads its own application info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** The TV app opens the input's setup, which syncs the guide. */
    private void setUpInput() throws Exception {
        Robolectric.buildActivity(TVInputSetupActivity.class, new Intent().putExtra(TvInputInfo.EXTRA_INPUT_ID, inputId)).setup();
        // The same job id is run after requestImmediateSync in the first test, so the guide is in
        // the provider before the test reads it.
        SystemStart.runJob(0x7e9);
    }

    /**
     * Scans the channel rows for a matching display number and returns its _id, the id that
     * buildChannelUri takes. If nothing matches, it fails with the whole channel table in the
     * message.
     */
    private long channelRow(String number) {
        for (ContentValues row : tv.rows("channel")) {
            if (number.equals(row.getAsString(TvContract.Channels.COLUMN_DISPLAY_NUMBER))) {
                return row.getAsLong("_id");
            }
        }
        throw new AssertionError("no channel " + number + " in " + tv.rows("channel"));
    }

    /** A session as the TV app makes it, with its callback hearing what the session tells. */
    private TvInputService.Session session() {
        LiveTVInputService service = Robolectric.setupService(LiveTVInputService.class);
        TvInputService.Session session = service.onCreateSession(inputId);
        // A surface is set before any tune, as the TV app does.
        session.onSetSurface(new Surface(new SurfaceTexture(0)));
        // The proxy answers every method of the callback interface by recording its name plus the
        // first argument, e.g. "onVideoAvailable" with no argument, or "onVideoUnavailable "
        // followed by the reason code. It returns null, which suits these void methods.
        ITvInputSessionCallback callback = (ITvInputSessionCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ITvInputSessionCallback.class}, (proxy, method, args) -> {
                    // Takes the list's own lock, the same one heard(String) takes, so recording
                    // and lookup never interleave.
                    synchronized (heard) {
                        heard.add(method.getName() + (args != null && args.length > 0 ? " " + args[0] : ""));
                    }
                    return null;
                });
        // Called by reflection to hand the session its callback; without it the session's notify
        // calls would have no receiver.
        ReflectionHelpers.callInstanceMethod(TvInputService.Session.class, session, "initialize", from(ITvInputSessionCallback.class, callback));
        return session;
    }

    private boolean heard(String what) {
        synchronized (heard) {
            return heard.contains(what);
        }
    }

    @Test
    public void setupSyncsTheGuideAndTuningPlaysOnlyASubscribedChannel() throws Exception {
        SystemStart.logIn(backend);
        setUpInput();

        // column keeps row order, so this also checks that the channels come back in
        // display-number order.
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106"), column(tv.rows("channel"), TvContract.Channels.COLUMN_DISPLAY_NUMBER));
        List<ContentValues> news = tv.rows("program");
        // Keeps only programs of channel 101; channelRow is looked up again for each row.
        news.removeIf(p -> p.getAsLong(TvContract.Programs.COLUMN_CHANNEL_ID) != channelRow("101"));
        assertTrue(column(news, TvContract.Programs.COLUMN_TITLE).containsAll(Arrays.asList("Morning News", "World Report", "Business Today", "Weather Hour")));

        TvInputService.Session session = session();
        assertTrue(session.onTune(TvContract.buildChannelUri(channelRow("101"))));
        assertTrue(runUntil(() -> heard("onVideoAvailable")));
        // A position more than 1000 ms later shows that playback actually advances, not just that
        // video was reported available.
        long position = session.onTimeShiftGetCurrentPosition();
        // The wait's result isn't checked; the next line asserts the same condition so that a
        // timeout fails the test.
        runUntil(() -> session.onTimeShiftGetCurrentPosition() > position + 1000);
        assertTrue(session.onTimeShiftGetCurrentPosition() > position + 1000);
        // the TV app's caption switch turns them off as well as on
        MinervaPlayer player = ReflectionHelpers.getField(session, "mPlayer");
        session.onSetCaptionEnabled(true);
        assertEquals(TrackUtils.ShowText.ccON, player.getShowText());
        session.onSetCaptionEnabled(false);
        assertEquals(TrackUtils.ShowText.OFF, player.getShowText());
        session.onRelease();

        // Sports Premium is outside the customer's packages: the playback rights are refused
        heard.clear();
        TvInputService.Session premium = session();
        premium.onTune(TvContract.buildChannelUri(channelRow("105")));
        assertTrue(runUntil(() -> heard("onVideoUnavailable " + TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN)));
        assertFalse(heard("onVideoAvailable"));

        // a launcher preview of a title that the backend doesn't have is told unavailable too
        heard.clear();
        // The preview_info_uri query parameter on the channel URI names a content item path that
        // the backend lacks; the tune itself is still accepted.
        assertTrue(session().onTune(TvContract.buildChannelUri(channelRow("101")).buildUpon()
                .appendQueryParameter("preview_info_uri", "/api/content/item/movie/none").build()));
        assertTrue(runUntil(() -> heard("onVideoUnavailable " + TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN)));

        // a sync run that can't reach the backend keeps the guide that was synced
        backend.server.stop();
        // Cached home data is dropped so that the sync has to reach the stopped server.
        ItvSession.getInstance().forgetHome(Promise.Amnesia.FULL);
        EpgSyncJobService.requestImmediateSync(app, inputId, new ComponentName(app, ChannelSyncService.class));
        SystemStart.runJob(0x7e9);
        // Still the six channels from the first sync.
        assertEquals(6, tv.rows("channel").size());
    }

    @Test
    public void aTuneRetriedForAnEmptyGuideIsDroppedOnceAnotherChannelIsTuned() throws Exception {
        SystemStart.logIn(backend);
        setUpInput();
        // the guide's day for 101 is over: its tune waits for a sync and is tried again 3 s later
        app.getContentResolver().delete(TvContract.buildProgramsUriForChannel(channelRow("101")), null, null);
        TvInputService.Session session = session();
        // The result isn't asserted; this is the tune left waiting to be retried.
        session.onTune(TvContract.buildChannelUri(channelRow("101")));
        assertTrue(session.onTune(TvContract.buildChannelUri(channelRow("102"))));
        assertTrue(runUntil(() -> heard("onVideoAvailable")));

        heard.clear();
        // Four seconds runs past the retry delay. A retried 101 tune would change the current
        // channel or report a tuning failure, and the next two asserts rule out both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(TvContract.buildChannelUri(channelRow("102")), ((LiveTVInputService.TvInputSessionImpl) session).getCurrentChannelUri());
        assertFalse(heard("onVideoUnavailable " + TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING));
    }

    @Test
    public void aKidsProfileIsAskedForThePinBeforeARestrictedChannel() throws Exception {
        // Logs in as profile "2002" named kids; the returned holder's parental manager takes the
        // PIN later.
        ManagerHolder kids = SystemStart.asProfile(backend, "2002", "kids");
        setUpInput();

        TvInputService.Session session = session();
        session.onTune(TvContract.buildChannelUri(channelRow("102"))); // TV-14
        // Instead of playing, the tune starts the parental unlock activity.
        Intent unlock = shadowOf(app).getNextStartedActivity();
        assertEquals(ParentalUnlockActivity.class.getName(), unlock.getComponent().getClassName());
        assertFalse(heard("onVideoAvailable"));

        // the PIN entered on the unlock screen, then the TV app tunes again
        assertTrue(kids.parental.unlock("1234"));
        assertTrue(session.onTune(TvContract.buildChannelUri(channelRow("102"))));
        assertTrue(runUntil(() -> heard("onVideoAvailable")));
    }

    /**
     * Reads one column as strings from each row, in row order, with no filtering.
     */
    private static List<String> column(List<ContentValues> rows, String column) {
        List<String> values = new ArrayList<>();
        for (ContentValues row : rows) {
            values.add(row.getAsString(column));
        }
        return values;
    }
}
