/*
 * Tests the library's event flow against the local HTTPS server. Discovery must be delivered
 * before change reports, and a refused token is refreshed and the event rebuilt. Events that the
 * look-up marks as blocked are not sent, and UI state built from the UI controller model arrives
 * as change-report properties. The client lives in static fields and is set up only by the first
 * test. Before each test, the recorded requests and server settings are cleared, the stored
 * endpoint is expired, and the down channel is switched off if it was on. Each test then turns the
 * channel on with a fresh instance id and finds events through await, which also drives the main
 * looper.
 */
package com.amazon.alexa.vsk.clientlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.amazon.alexa.vsk.clientlib.capability.AlexaKeyPadControllerCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaPlaybackControllerCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaUIControllerCapability;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.AlexaClientEventManager;
import com.amazon.alexa.vsk.clientlib.internal.util.DataStorageHelper;
import com.amazon.alexauicontroller.Element;
import com.amazon.alexauicontroller.ElementWithChildren;
import com.amazon.alexauicontroller.Entity;
import com.amazon.alexauicontroller.EntityName;
import com.amazon.alexauicontroller.EntityType;
import com.amazon.alexauicontroller.Scene;
import com.amazon.alexauicontroller.UIAction;
import com.amazon.alexauicontroller.stateproperties.FocusedUIElement;
import com.amazon.alexauicontroller.stateproperties.UIElements;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The library as an application runs it, against the local endpoint stand-in. The library is
 * process-wide, so it is initialised once; each test starts a new application instance, which
 * makes the library send discovery again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlexaClientManagerTest {
    /**
     * Also checked in the discovery scope and, with dots turned into dashes, inside the endpoint
     * id.
     */
    private static final String SKILL_ID = "amzn1.ask.skill.test";

    /**
     * Static so that they outlive the per-test instances JUnit creates, which lets one
     * initialisation serve every test.
     */
    private static LocalAlexaEndpoint endpoint;
    private static DataStorageHelper storage;
    private static AlexaClientManager client;
    /**
     * Counter behind nextInstanceId, so each test reports the channel ready with an id not used
     * before.
     */
    private static int instances;

    @Before
    public void startOnceThenDownChannelOff() throws Exception {
        // Only the first test finds client null. Later tests reuse the same client, server and
        // storage.
        if (client == null) {
            InMemoryAndroidKeyStore.install();
            endpoint = new LocalAlexaEndpoint();
            Application app = RuntimeEnvironment.getApplication();
            // The token carried by look-ups and events until a test changes it.
            AuthorizationManager.setAccessToken("token-at-start");
            client = AlexaClientManager.getSharedInstance().initializeClient(app, SKILL_ID,
                    AlexaClientManager.SKILL_STAGE_LIVE, Arrays.asList(
                            new AlexaPlaybackControllerCapability.Builder().withDefaults().build(),
                            new AlexaKeyPadControllerCapability.Builder().withDefaults().build(),
                            new AlexaUIControllerCapability.Builder().withDefaults().build()));
            storage = new DataStorageHelper(app);
            Robolectric.buildActivity(Activity.class).setup();
            client.setAlexaEnabled(true);
        }
        // Runs for every test, so each one starts with no recorded requests, default server
        // answers and an expired endpoint.
        newLookUp();
        AlexaClientEventManager eventManager = (AlexaClientEventManager) client.getEventManager();
        // A previous test may have left the channel ready. Switching it off, and waiting until
        // that report is accepted with 202, makes the test's own setDownChannelReady(true, …) a
        // real change. newLookUp then runs again to drop that report from the records and expire
        // whatever endpoint its sending stored.
        if (eventManager.getEventValue(AlexaClientEventManager.PROPERTY_DOWN_CHANNEL_READY)) {
            client.setDownChannelReady(false, null);
            await(event -> event.isChangeOf("isDownChannelReady") && event.status == 202);
            newLookUp();
        }
    }

    @Test
    public void discoveryThenChangeReportReachTheEndpoint() throws Exception {
        // Discovery and the report are awaited separately, so their order is checked afterwards by
        // their positions in the recorded list.
        client.setDownChannelReady(true, nextInstanceId());
        LocalAlexaEndpoint.Request discovery = await(event -> "Discover.Response".equals(event.eventName()));
        LocalAlexaEndpoint.Request report = await(event -> event.isChangeOf("isDownChannelReady"));

        assertTrue(endpoint.events.indexOf(discovery) < endpoint.events.indexOf(report));
        String token = client.getAuthManager().getAccessToken();
        // The look-up and the discovery event must both carry the token the auth manager currently
        // holds.
        assertEquals(token, endpoint.lookUps.get(0).token);
        assertEquals(token, discovery.token);
        JSONObject payload = discovery.body.getJSONObject("event").getJSONObject("payload");
        assertEquals(SKILL_ID, payload.getJSONObject("scope").getString("skillId"));
        JSONObject found = payload.getJSONArray("endpoints").getJSONObject(0);
        // With skill id amzn1.ask.skill.test and the live stage, the id ends in
        // ##amzn1-ask-skill-test##live## followed by the package name, again with dots as dashes.
        assertTrue(found.getString("endpointId").endsWith("##amzn1-ask-skill-test##live##"
                + RuntimeEnvironment.getApplication().getPackageName().replace('.', '-')));
        assertEquals(client.getApplicationInstanceId(), found.getJSONObject("cookie").getString("applicationInstanceId"));
        JSONArray capabilities = found.getJSONArray("capabilities");
        // One entry per capability passed at initialisation, in the same order, so the keypad
        // controller is second.
        assertEquals(3, capabilities.length());
        assertEquals("Alexa.KeypadController", capabilities.getJSONObject(1).getString("interface"));
        // The channel state appears in the report as the string True, not as a JSON boolean.
        assertEquals("True", report.changedProperties().getJSONObject(0).getString("value"));
    }

    @Test
    public void changeReportWaitsUntilDiscoveryIsDelivered() throws Exception {
        // The server answers the next discovery with 503, so the first recorded event is a failed
        // discovery.
        endpoint.discoveryFailures.set(1);
        client.setDownChannelReady(true, nextInstanceId());
        // The report is awaited first, yet it must come after the delivered discovery in the
        // record. That shows the library held it back until the discovery retry succeeded.
        LocalAlexaEndpoint.Request report = await(event -> event.isChangeOf("isDownChannelReady"));
        LocalAlexaEndpoint.Request delivered =
                await(event -> "Discover.Response".equals(event.eventName()) && event.status == 202);

        assertEquals(503, endpoint.events.get(0).status);
        assertTrue(endpoint.events.indexOf(delivered) < endpoint.events.indexOf(report));
    }

    @Test
    public void refusedTokenIsRefreshedAndTheEventSentAgain() throws Exception {
        // The old token is read before the sign-in layer switches to a new one. From then on, the
        // server refuses with 403 any event that does not carry the new token.
        String oldToken = client.getAuthManager().getAccessToken();
        String newToken = "token-" + UUID.randomUUID();
        AuthorizationManager.setAccessToken(newToken);
        endpoint.acceptedEventToken = newToken;
        client.setDownChannelReady(true, nextInstanceId());
        LocalAlexaEndpoint.Request delivered =
                await(event -> "Discover.Response".equals(event.eventName()) && event.status == 202);
        await(event -> event.isChangeOf("isDownChannelReady") && event.status == 202);

        // The first attempt went out with the cached old token and was refused. The retry carries
        // the new token in both the header and the rebuilt payload scope.
        assertEquals(oldToken, endpoint.events.get(0).token);
        assertEquals(403, endpoint.events.get(0).status);
        assertEquals(newToken, delivered.token);
        assertEquals("built again with the new token", newToken, delivered.body.getJSONObject("event")
                .getJSONObject("payload").getJSONObject("scope").getString("token"));
    }

    @Test
    public void blockedEventIsNotSentAndTheOthersStillAre() throws Exception {
        // The look-up passes this list on. The second name is not one the library sends, so the
        // test also covers unknown entries in the list.
        endpoint.blockedEvents = new JSONArray().put("EVENT_TYPE_STATUS_DOWN_CHANNEL_READY").put("EVENT_TYPE_NOT_KNOWN_HERE");
        client.setDownChannelReady(true, nextInstanceId());
        await(event -> "Discover.Response".equals(event.eventName()) && event.status == 202);
        // This later, unblocked event gives the check below its meaning: once it has arrived, the
        // library has had its chance to send the channel report.
        client.setUIState(Map.of(AlexaClientManager.UICONTROLLER_EVENT_TYPE_FOCUSEDUIELEMENT, "{}"));
        await(event -> event.isChangeOf("focusedUIElement"));

        assertFalse(endpoint.events.stream().anyMatch(event -> event.isChangeOf("isDownChannelReady")));
    }

    @Test
    public void uiStateBuiltFromTheModelReachesTheEndpoint() throws Exception {
        client.setDownChannelReady(true, nextInstanceId());
        // One scene is shared by both UI states. The focused play element and the nested row child
        // both refer to the same movie entity.
        Scene scene = new Scene.Builder().withSceneId("movie-details").build();
        Entity movie = new Entity.Builder().withType(EntityType.AMAZON_VIDEO_OBJECT)
                .withName(new EntityName.Builder().withValue("Night Train").build())
                .addExternalId("catalog", "m-42").build();
        Element play = new Element.Builder().withElementId("play").withEntity(movie).withOrdinal(1)
                .addUISupportedAction(UIAction.SELECT).build();
        ElementWithChildren row = new ElementWithChildren.Builder().withElementId("actions")
                .addElement(new ElementWithChildren.Builder().withElementId("play").withEntity(movie).build()).build();
        // A LinkedHashMap keeps insertion order. The assertions below expect focusedUIElement
        // first and uiElements second in the same report.
        Map<String, String> uiState = new LinkedHashMap<>();
        uiState.put(AlexaClientManager.UICONTROLLER_EVENT_TYPE_FOCUSEDUIELEMENT,
                new Gson().toJson(new FocusedUIElement.Builder().withScene(scene).withElement(play).build()));
        uiState.put(AlexaClientManager.UICONTROLLER_EVENT_TYPE_UIELEMENTS,
                new Gson().toJson(new UIElements.Builder().withScene(scene).addUIElement(row).build()));
        client.setUIState(uiState);

        // Waits for the report that includes uiElements. That same report must also carry
        // focusedUIElement at index 0.
        JSONArray properties = await(event -> event.isChangeOf("uiElements")).changedProperties();
        JSONObject focused = properties.getJSONObject(0);
        assertEquals("Alexa.UIController", focused.getString("namespace"));
        assertEquals("focusedUIElement", focused.getString("name"));
        assertEquals("movie-details", focused.getJSONObject("value").getJSONObject("scene").getString("sceneId"));
        JSONObject element = focused.getJSONObject("value").getJSONObject("element");
        assertEquals("m-42", element.getJSONObject("entity").getJSONObject("externalIds").getString("catalog"));
        assertEquals("SELECT", element.getJSONArray("uiSupportedActions").getString(0));
        // value.elements[0] is the actions row, and its elements[0] is the nested play element.
        assertEquals("play", properties.getJSONObject(1).getJSONObject("value").getJSONArray("elements")
                .getJSONObject(0).getJSONArray("elements").getJSONObject(0).getString("elementId"));
    }

    /**
     * Pre-increments, so ids run instance-1, instance-2, and so on across all tests in the run.
     */
    private static String nextInstanceId() {
        return "instance-" + (++instances);
    }

    /** Expires the stored endpoint, so the next event looks it up at the local endpoint again. */
    private static void newLookUp() {
        // Clearing also resets the server's answers, so one test's settings never leak into the
        // next.
        endpoint.clear();
        // The URL is the server's own, and an expire time of 0 is already past, so the library's
        // next event looks the endpoint up again.
        storage.putString("AlexaApiEndpointUrl", endpoint.url());
        storage.putLong("AlexaApiEndpointExpireTime", 0);
        storage.putLong("AlexaApiEndpointConfirmTime", -1);
    }

    /** Waits for an event, running the library's delayed retries, which are due on the main looper. */
    private static LocalAlexaEndpoint.Request await(Predicate<LocalAlexaEndpoint.Request> wanted)
            throws InterruptedException {
        // Up to 200 rounds. Each round advances the main looper's clock by 500 ms so that delayed
        // retries fire, then sleeps 50 ms for the server threads, about ten seconds of real time
        // in all.
        for (int i = 0; i < 200; i++) {
            // The copy-on-write list gives a stable snapshot to iterate while the server keeps
            // adding to it.
            List<LocalAlexaEndpoint.Request> events = endpoint.events;
            for (LocalAlexaEndpoint.Request event : events) {
                if (wanted.test(event)) {
                    return event;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        // The message lists every recorded event's path, status and name through Request.toString.
        throw new AssertionError("not received; received: " + endpoint.events);
    }
}
