/*
 * Runs the client library end to end in Robolectric against a local HTTPS server. It installs an
 * in-memory key store, starts the server and gives the sign-in layer a token. It then initialises
 * the shared client with three capabilities and overwrites the stored endpoint so that it is
 * expired and points at the server. Bringing an activity to the foreground and marking the down
 * channel ready makes the library send its events. The test polls for them, prints them and checks
 * that they are a discovery followed by one change report.
 */
package com.amazon.alexa.vsk.clientlib;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.amazon.alexa.vsk.clientlib.capability.AlexaChannelControllerCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaKeyPadControllerCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaPlaybackControllerCapability;
import com.amazon.alexa.vsk.clientlib.internal.util.DataStorageHelper;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The library's example (README): run alone with
 * {@code mvn -B -q -pl app test -Dtest=AlexaClientExample}. It initialises the client with
 * capabilities, points the endpoint look-up at a local stand-in endpoint, signs in through the
 * sign-in stand-in and prints what reaches that endpoint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library runs in any application
public class AlexaClientExample {

    @Test
    public void eventsReachTheLocalEndpoint() throws Exception {
        // Installed before anything else, so every key the library makes from here on lands in the
        // in-memory store.
        InMemoryAndroidKeyStore.install(); // Robolectric has no AndroidKeyStore
        LocalAlexaEndpoint endpoint = new LocalAlexaEndpoint();
        Application app = RuntimeEnvironment.getApplication();

        // The sign-in stand-in signs nobody in until it holds a token.
        AuthorizationManager.setAccessToken("example-access-token");

        // initializeClient returns the client that the state calls below are made on.
        AlexaClientManager client = AlexaClientManager.getSharedInstance().initializeClient(app,
                "amzn1.ask.skill.example", AlexaClientManager.SKILL_STAGE_DEVELOPMENT, Arrays.asList(
                        new AlexaPlaybackControllerCapability.Builder().withDefaults().build(),
                        new AlexaKeyPadControllerCapability.Builder().withDefaults().build(),
                        new AlexaChannelControllerCapability.Builder().withDefaults().build()));

        // The endpoint the library has stored, read before each event: expired here, so that the
        // first event looks up a fresh one at the local endpoint.
        DataStorageHelper settings = new DataStorageHelper(app);
        // These writes come after initialisation, so they are what the library reads when it sends
        // its first event. An expire time of 0 is already past, which forces a look-up at the
        // local server.
        settings.putString("AlexaApiEndpointUrl", endpoint.url());
        settings.putLong("AlexaApiEndpointExpireTime", 0);
        settings.putLong("AlexaApiEndpointConfirmTime", -1);

        Robolectric.buildActivity(Activity.class).setup(); // the app is in the foreground
        // Both calls chain on the client. Marking the down channel ready is what sets off the
        // discovery and the change report asserted below.
        client.setAlexaEnabled(true).setDownChannelReady(true, "example-instance-1");

        // Polls up to 100 times at 100 ms, about ten seconds in all, and stops early once two
        // events have arrived. The server records them on its own threads.
        for (int i = 0; i < 100 && endpoint.events.size() < 2; i++) {
            Thread.sleep(100);
        }
        for (LocalAlexaEndpoint.Request lookUp : endpoint.lookUps) {
            System.out.println("local endpoint: look-up " + lookUp.path + " with token " + lookUp.token
                    + " -> " + lookUp.status);
        }
        for (LocalAlexaEndpoint.Request event : endpoint.events) {
            System.out.println("local endpoint: event " + event.eventName() + " with token " + event.token
                    + " -> " + event.status);
            // Both kinds of event wrap their content in an event object. Discovery carries the
            // endpoint list in its payload, and a change report carries its changed properties.
            JSONObject body = event.body.getJSONObject("event");
            if ("Discover.Response".equals(event.eventName())) {
                JSONObject found = body.getJSONObject("payload").getJSONArray("endpoints").getJSONObject(0);
                JSONArray capabilities = found.getJSONArray("capabilities");
                System.out.println("  endpointId " + found.getString("endpointId"));
                for (int i = 0; i < capabilities.length(); i++) {
                    System.out.println("  capability " + capabilities.getJSONObject(i));
                }
            } else {
                System.out.println("  changed " + event.changedProperties());
            }
        }
        // Needs exactly two events: a Discover.Response first, then a ChangeReport whose
        // properties include isDownChannelReady. A third recorded event, such as a retry, fails
        // the check.
        assertTrue("discovery then a change report", endpoint.events.size() == 2
                && endpoint.events.get(0).eventName().equals("Discover.Response")
                && endpoint.events.get(1).isChangeOf("isDownChannelReady"));
    }
}
