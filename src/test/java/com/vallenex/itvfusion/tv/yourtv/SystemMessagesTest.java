/*
 * Drives a logged-in app through AppDriver and feeds it messages from outside. These are a push
 * built the way OneSignal delivers it, multiscreen messages the backend posts to the customer's
 * screens, and the analytics events the backend receives. Before every test, logIn gives the
 * alert's sound media info, starts a driver with the output directory target/system-messages and
 * keeps the customer id that sendToScreens addresses; after every test, close ends the driver.
 * Most checks pass a condition to driver.waitFor, since the app's reaction comes some time after
 * the message is handed over.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationController;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.multiscreen.MscsHttpCommunicator;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.NotificationConfig;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.PushNotificationActivity;
import com.vallenex.lib.pushnotifications.NotificationServiceExtension;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static com.vallenex.android.BackendLogin.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * What reaches the running app from outside: a push through OneSignal's hook, the back office's
 * emergency alerts and resyncs and another screen's commands through multiscreen, and the analytics
 * the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemMessagesTest {

    /**
     * The Robolectric application: its package name builds the alert sound's resource URI, and its
     * shadow records the activities the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    /**
     * Customer id of the logged-in session, read after login; every multiscreen message and the
     * Push command are addressed to this customer.
     */
    private String customer;

    /**
     * Runs before every test. The sound URI first gets media info 10 000 ms long with no
     * preparation delay, so the alert's player knows that source before anything can play it; then
     * the app logs in.
     */
    @Before
    public void logIn() throws Exception {
        // the device plays the alert's sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.eas_sound),
                new ShadowMediaPlayer.MediaInfo(10_000, 0));
        driver = new AppDriver(0, new File("target/system-messages"));
        driver.logIn();
        // Read only after logIn, when the session holds the logged-in customer's data.
        customer = ItvSession.getInstance().getSessionData().getCustomerId();
    }

    @After
    public void close() {
        driver.close();
    }

    /** The back office's message to the customer's screens, once this one has registered. */
    private void sendToScreens(String type, JSONObject payload) {
        // The send sits inside the waited-for condition, so it is repeated until the backend
        // reports it reached more than zero screens, which needs the app's screen to have
        // registered; if that never happens the assertion fails with the registration message.
        assertTrue("the app did not register for multiscreen", driver.waitFor(() -> driver.backend.sendToScreens(customer, type, payload.toString()) > 0));
    }

    /** A notification as OneSignal hands it to the app's hook when it arrives. */
    private void push(String title, String body) throws Exception {
        // The payload OneSignal parses: custom is itself a JSON string whose i is an id built from
        // the title's hash ("n-" plus the hash), so two different titles give two different ids;
        // sent_time is the current time.
        JSONObject fcm = new JSONObject().put("title", title).put("alert", body)
                .put("custom", new JSONObject().put("i", "n-" + title.hashCode()).toString())
                .put("google.sent_time", System.currentTimeMillis());
        // The notification and its controller are built by reflection from the same JSON; the
        // arguments must match each constructor's parameter types in order, or the call fails.
        OSNotification notification = ReflectionHelpers.callConstructor(OSNotification.class, from(JSONObject.class, fcm));
        OSNotificationController controller = ReflectionHelpers.callConstructor(OSNotificationController.class,
                from(Context.class, app), from(OSNotification.class, notification), from(JSONObject.class, fcm),
                from(boolean.class, false), from(boolean.class, true), from(Long.class, System.currentTimeMillis()));
        // The received event goes straight to the app's service extension, as on arrival, so
        // everything the app does after OneSignal runs in the test.
        new NotificationServiceExtension().remoteNotificationReceived(app, controller.getNotificationReceivedEvent());
    }

    @Test
    public void aPushIsShownFullScreenOrSmall() throws Exception {
        assertTrue(PushNotifications.isInitialized());
        // Drains the queue of activities the login already started, so the next started activity
        // can only come from the push.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the login started
        }
        push("Big match tonight", "Watch the final live at 8 pm");
        // peek leaves the intent queued, so the next line still gets it.
        assertTrue(driver.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNotificationActivity.class.getName(), started.getComponent().getClassName());
        // setup creates, starts and resumes the activity from the very intent the app started, so
        // it reads the push's title and body as it would on a device.
        ActivityController<PushNotificationActivity> fullScreen = Robolectric.buildActivity(PushNotificationActivity.class, started).setup();
        assertTrue(driver.waitFor(() -> AppDriver.texts(fullScreen.get()).contains("Big match tonight")));
        assertTrue(AppDriver.texts(fullScreen.get()).toString(), AppDriver.texts(fullScreen.get()).contains("Watch the final live at 8 pm"));
        // dismissed: the app is in front again
        fullScreen.pause().stop().destroy();
        // Pausing and resuming the app's own activity reproduces its return to the front after the
        // full-screen view closes.
        driver.controller.pause().resume();

        // A static flag shared by the whole process: with it set, the second push must show in the
        // app's own window, and the finally sets it back to false so later tests see full-screen
        // pushes again.
        NotificationConfig.IS_SHOW_SMALL_NOTIFICATION_VIEW = true;
        try {
            push("New episodes", "Season 2 of Harbor Town is here");
            assertTrue(driver.waitFor(() -> driver.shows("Season 2 of Harbor Town is here")));
            driver.snapshot("small-notification");
        } finally {
            NotificationConfig.IS_SHOW_SMALL_NOTIFICATION_VIEW = false;
        }
    }

    @Test
    public void anEmergencyAlertIsShownAndDismissed() throws Exception {
        // An EAS message of type SIGNAL; its content is the text the crawler is checked for below.
        sendToScreens("EAS", new JSONObject().put("easType", "SIGNAL").put("info", "Emergency Alert")
                .put("content", "Flood warning for the river valley"));
        assertTrue(driver.waitFor(() -> crawler() != null && crawler().isShown()));
        // The crawler draws its text itself, so the text is read from its mText field rather than
        // from any TextView.
        assertEquals("Flood warning for the river valley", ReflectionHelpers.getField(crawler(), "mText"));
        driver.snapshot("emergency-alert");
        // closing the top screens, as a launch intent does, returns and leaves the alert up
        assertTrue(driver.activity().tryCloseTopFragments());
        assertTrue(crawler().isShown());

        // Back dismisses the alert; afterwards the crawler may be either gone from the layout or
        // hidden, and both are accepted.
        driver.key(KeyEvent.KEYCODE_BACK);
        assertTrue(driver.waitFor(() -> crawler() == null || !crawler().isShown()));
    }

    /** The alert's crawler (text drawn, not a TextView). */
    private View crawler() {
        // Looked up anew on each call, because the view comes and goes with the alert; null while
        // it is not in the layout.
        return driver.activity().findViewById(R.id.eas_crawler);
    }

    @Test
    public void anotherScreenPushesContentAndHearsHowItWent() throws Exception {
        // A phone screen is added for the same customer, and the app must list it among its
        // multiscreen devices before the command can come from it.
        driver.backend.addScreen(customer, "phone-1", "PHONE");
        StbManager screens = StbManager.getInstance();
        assertTrue(driver.waitFor(() -> !screens.getAllDevicesFrom(MscsHttpCommunicator.class).isEmpty()));
        // The first film of the first VOD category, loaded through the home's edge, supplies a
        // content URI the app can play.
        ManagerHolder home = await(ItvSession.getInstance().home());
        List<CommonInfo> categories = await(home.edge.getRoot(ItvObjectType.VOD).getPagingPromise());
        CommonInfo movie = await(((ItvParentObject) categories.get(0)).getPagingPromise()).get(0);

        // A Push command from phone-1 with CommandID 7: the app has to play the film and answer
        // phone-1 with a Status message that carries the same CommandID.
        sendToScreens("command", new JSONObject().put("Command", "Push").put("DeviceID", "phone-1").put("CustomerID", customer)
                .put("CommandID", 7).put("ContentURI", movie.getUri()).put("StartTime", 0).put("Source", "BACKOFFICE"));
        // Each payload is a JSON string, so the wait only looks for the Status command as a
        // substring; the full check follows.
        assertTrue(driver.waitFor(() -> driver.backend.screenMessages("phone-1").stream()
                .anyMatch(m -> m.optString("payload").contains("\"Command\":\"Status\""))));
        // Every Status reply must echo CommandID 7 and carry PlayStatus.OK; messages with other
        // commands are skipped.
        for (JSONObject message : driver.backend.screenMessages("phone-1")) {
            JSONObject payload = new JSONObject(message.optString("payload"));
            if ("Status".equals(payload.optString("Command"))) {
                assertEquals(7, payload.getInt("CommandID"));
                assertEquals(PlayStatus.OK.getValue(), payload.getInt("Status"));
            }
        }
    }

    @Test
    public void aChannelsResyncReloadsTheLineup() throws Exception {
        // Kept by reference: the check below uses !=, so it passes only once the lineup array is
        // replaced, not if its contents change in place.
        TvChannel[] before = ItvSession.getInstance().getEpg().getChannelLineup();
        sendToScreens("Resync", new JSONObject().put("resyncType", StbManager.ResyncCommand.Type.CHANNELS.getValue()));
        assertTrue(driver.waitFor(() -> ItvSession.getInstance().getEpg().getChannelLineup() != before));
    }

    @Test
    public void theLoginReachesTheAnalyticsIngest() throws Exception {
        // The login done in logIn must have produced a LOGIN event at the backend; events are
        // matched by their event type id.
        assertTrue(driver.waitFor(() -> driver.backend.getAnalyticsEvents().stream()
                .anyMatch(e -> e.optInt(AnalyticsEventFactory.Param.EVENT_TYPE_ID.getKey()) == AnalyticsEventFactory.Event.LOGIN.getKey())));
    }
}
