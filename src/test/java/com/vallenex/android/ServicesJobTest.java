/*
 * Drives the analytics and multiscreen code in the order the app uses after login, then checks
 * what the server received or returned. The analytics test starts the worker thread, reports a
 * login, advances the main looper by a minute so the timed send runs, and polls the server's event
 * list. The multiscreen test registers another device over plain HTTP with the session's
 * authorization header. It then starts StbManager and polls until StbManager lists devices found
 * through MscsHttpCommunicator.
 */
package com.vallenex.android;

import android.os.Looper;

import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MscsHttpCommunicator;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.vallenex.android.BackendLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Analytics and multiscreen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobTest {

    @Rule
    public final BackendLogin backend = new BackendLogin();

    @Test
    public void analyticsEventsArrive() throws Exception {
        ManagerHolder home = backend.home();
        // as SingleActivity does after login
        assertTrue(home.sessionData.hasAnalytics());
        // The worker thread is started before the login event is reported.
        AnalyticsManager.startWorkerThread();
        new AnalyticsEventListenerImpl(home.itvSession.getAnalytics()).onLogin();

        // the timed send, every minute (the endpoint's frequency)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        // The send completes off the test thread, so the server's list is polled instead of read
        // once.
        waitFor(() -> !backend.server.getAnalyticsEvents().isEmpty());
        List<JSONObject> events = backend.server.getAnalyticsEvents();
        // The first event's type id must equal the LOGIN event's key.
        assertEquals(AnalyticsEventFactory.Event.LOGIN.getKey(), events.get(0).getInt(AnalyticsEventFactory.Param.EVENT_TYPE_ID.getKey()));
    }

    @Test
    public void multiscreenRegistersAndListsTheCustomersScreens() throws Exception {
        ManagerHolder home = backend.home();
        // another screen of the customer registers first
        URL register = new URL(home.edge.getSessionResult().getEndPoint(EndPoint.Id.mscs).getBaseUrl() + "register/");
        HttpURLConnection connection = (HttpURLConnection) register.openConnection();
        connection.setDoOutput(true);
        // It sends the same Authorization value as the session, so the device registers under the
        // same customer.
        connection.setRequestProperty("Authorization", home.edge.getSessionResult().getAuthorizationHeader().get("Authorization"));
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"deviceID\":\"phone-1\",\"deviceName\":\"Phone\",\"deviceType\":\"PHONE\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());

        // as SingleActivity.ensureStbManager does after login
        StbManager.instantiate(home.sessionData, home.edge);
        // The keystore is passed as a raw resource id.
        StbManager.getInstance().start(RuntimeEnvironment.getApplication(), R.raw.edgekeystore);
        waitFor(() -> {
            try {
                // An InstantiationException counts as not ready yet, and polling goes on.
                return !StbManager.getInstance().getAllDevicesFrom(MscsHttpCommunicator.class).isEmpty();
            } catch (InstantiationException e) {
                return false;
            }
        });
        List<ItvScreenDevice> screens = StbManager.getInstance().getAllDevicesFrom(MscsHttpCommunicator.class);
        // Exactly one screen is listed: the phone registered above.
        assertEquals(1, screens.size());
        assertEquals("phone-1", screens.get(0).getIdentifier());
        // StbManager is reached as a singleton through getInstance, so it is released when the
        // test ends.
        StbManager.release();
    }
}
