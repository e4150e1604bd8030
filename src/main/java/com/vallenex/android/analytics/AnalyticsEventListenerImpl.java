/*
 * Builds analytics events from two sources: the interface methods and static helpers called for
 * user actions, and playback messages posted to ANALYTICS_HANDLER. Each path collects parameters
 * in an EnumMap, lets AnalyticsEventFactory turn event and parameters into JSON, and adds the
 * result to an AnalyticsDataManager. Interface methods use the manager given to the constructor,
 * the static paths the current session's manager, and with no session the event is dropped.
 * getContentType maps the content kind to a name, and objectTypeId turns that name into the
 * numeric object type, so both always agree.
 */
package com.vallenex.android.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * Turns the app's user and playback events into analytics events (AnalyticsEventFactory) and hands
 * them to the analytics data manager, which passes them to each analytics session. Playback events
 * come as messages to ANALYTICS_HANDLER, with an AnalyticsBundle:
 * 1 playback started; 2 playback stopped (arg1 0 when it ran to its end, 1 when stopped; arg2 the
 * duration watched, s); 3 trick play (arg1 1 forward, 2 backward, 4 pause; arg2 the jump or the
 * position, s).
 */
public class AnalyticsEventListenerImpl implements AnalyticsEventListener {
    private static final String TAG = "AnalyticsEventListener";
    /**
     * Log level sent with content and boot events.
     */
    private static final int LOG_LEVEL_INFO = 1;

    /**
     * Bound to the main looper, so playback events are built and sent on the main thread in the
     * order posted.
     */
    public static final Handler ANALYTICS_HANDLER = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages without an AnalyticsBundle are ignored whatever their code.
            if (!(msg.obj instanceof AnalyticsBundle)) {
                return;
            }
            AnalyticsBundle bundle = (AnalyticsBundle) msg.obj;
            boolean live = bundle.playMode == PlayMode.LIVE;
            // Shared content parameters; each case below adds its own before sending.
            Map<AnalyticsEventFactory.Param, Object> params = playbackParams(bundle);
            switch (msg.what) {
                case 1:
                    // Live tune-in sends no duration; for other modes the playable's full duration
                    // goes with the start.
                    if (live) {
                        send(AnalyticsEventFactory.Event.TUNE_IN, params);
                    } else {
                        params.put(AnalyticsEventFactory.Param.DURATION, bundle.playable.getDuration());
                        send(AnalyticsEventFactory.Event.START_PLAYING, params);
                    }
                    break;
                case 2:
                    // Example: obtainMessage(2, 1, 120, bundle) for a recording sends STOP_PLAYING
                    // with DURATION 120 and PLAYER_STATUS_ID 1.
                    params.put(AnalyticsEventFactory.Param.DURATION, msg.arg2);
                    params.put(AnalyticsEventFactory.Param.PLAYER_STATUS_ID, msg.arg1);
                    send(live ? AnalyticsEventFactory.Event.TUNE_OUT : AnalyticsEventFactory.Event.STOP_PLAYING, params);
                    break;
                case 3:
                    params.put(AnalyticsEventFactory.Param.TRICKPLAY_TYPE, msg.arg1);
                    params.put(AnalyticsEventFactory.Param.DURATION, msg.arg2);
                    // Only VOD, recording and trailer modes count as asset trick play; every other
                    // mode is reported as live trick play.
                    send(bundle.playMode == PlayMode.VOD || bundle.playMode == PlayMode.RECORDING
                                    || bundle.playMode == PlayMode.TRAILER
                                    ? AnalyticsEventFactory.Event.ASSET_TRICKPLAY : AnalyticsEventFactory.Event.LIVE_TRICKPLAY,
                            params);
                    break;
                // Other message codes send nothing.
                default:
                    break;
            }
        }
    };

    /**
     * Receives the events of the interface methods; the static helpers use the current session's
     * manager instead.
     */
    private final AnalyticsDataManager analyticsDataManager;

    public AnalyticsEventListenerImpl(AnalyticsDataManager analyticsDataManager) {
        this.analyticsDataManager = analyticsDataManager;
    }

    @Override
    public void onLogin() {
        // No parameters: the event alone is sent.
        send(analyticsDataManager, AnalyticsEventFactory.Event.LOGIN, null);
    }

    @Override
    public void onLogout() {
        send(analyticsDataManager, AnalyticsEventFactory.Event.LOG_OFF, null);
    }

    @Override
    public void onVodPurchase(Playable playable) {
        Map<AnalyticsEventFactory.Param, Object> params = contentParams(playable, playable);
        // Non-purchasable items report the factory's NULL marker instead of a price.
        params.put(AnalyticsEventFactory.Param.EVENT_VLAUE,
                playable instanceof Purchasable ? ((Purchasable) playable).getPrice() : AnalyticsEventFactory.NULL);
        send(analyticsDataManager, AnalyticsEventFactory.Event.PURCHASE_VOD, params);
    }

    @Override
    public void onTabEnter(int tabId) {
        // The tab id is itself the key of its enter event.
        send(analyticsDataManager, AnalyticsEventFactory.Event.getByTypeID(tabId), null);
    }

    /** the exit event follows the enter event (EXIT_EPG is ENTER_EPG + 1) */
    @Override
    public void onTabExit(int tabId) {
        // Example: called with ENTER_EPG's key, this sends EXIT_EPG, one higher.
        send(analyticsDataManager, AnalyticsEventFactory.Event.getByTypeID(tabId + 1), null);
    }

    /** A screen was shown (its name as analytics know it, e.g. "DIP_VOD"). */
    public static void screenPresented(String screenName) {
        Map<AnalyticsEventFactory.Param, Object> params = new EnumMap<>(AnalyticsEventFactory.Param.class);
        params.put(AnalyticsEventFactory.Param.SCREEN_NAME, screenName);
        send(AnalyticsEventFactory.Event.UI_SCREEN, params);
    }

    /** An item was chosen in a stripe or grid (the bundle says where). */
    public static void contentSelected(Bundle bundle) {
        Map<AnalyticsEventFactory.Param, Object> params = new EnumMap<>(AnalyticsEventFactory.Param.class);
        // The whole Bundle goes as one parameter; the factory decides how to read it.
        params.put(AnalyticsEventFactory.Param.CONTENT_SELECTED, bundle);
        send(AnalyticsEventFactory.Event.CONTENT_SELECTED, params);
    }

    /** The app started for this session: the boot event, with the app's version. */
    public static void applicationStarted(ItvSession session) {
        Map<AnalyticsEventFactory.Param, Object> params = new EnumMap<>(AnalyticsEventFactory.Param.class);
        params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, LOG_LEVEL_INFO);
        String version;
        try {
            version = session.getContext().getPackageManager()
                    .getPackageInfo(session.getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "";
        }
        params.put(AnalyticsEventFactory.Param.LOG_VALUE, version == null ? "" : version);
        params.put(AnalyticsEventFactory.Param.SYSTEM_STATUS_ID, 0);
        // Uses the given session's manager, not the current-session lookup the other static
        // helpers use.
        send(session.getAnalytics(), AnalyticsEventFactory.Event.BOOT, params);
    }

    /** the kind of content as analytics name it ("LIVE", "EPG", "VOD", "RECORDING"…), empty when none */
    public static String getContentType(CommonInfo info) {
        // No content gives "", which objectTypeId turns into 0.
        if (info == null) {
            return "";
        }
        switch (info.getType()) {
            case TV_CHANNEL:
            case LIVE_CHANNEL:
                return "LIVE";
            case TV_SCHEDULE:
            case MOVIE:
            case SHOW:
            case SEASON:
            case EPISODE:
            case SERIES:
                return "EPG";
            case ASSET:
            case VOD_SERIES:
            case VOD_SEASON:
                return "VOD";
            case RECORDING:
            case SINGLE_RECORDING:
            case SEASON_RECORDING:
                return "RECORDING";
            case TRAILER:
                return "TRAILER";
            default:
                return "";
        }
    }

    /** the analytics object type: 1 channel, 2 programme, 3 VOD asset, 4 recording, 5 trailer, 0 other */
    private static int objectTypeId(CommonInfo info) {
        // Built on getContentType, so a new content kind needs only a name there to get its number
        // here; for example SEASON_RECORDING gives "RECORDING" and so 4.
        switch (getContentType(info)) {
            case "LIVE":
                return 1;
            case "EPG":
                return 2;
            case "VOD":
                return 3;
            case "RECORDING":
                return 4;
            case "TRAILER":
                return 5;
            default:
                return 0;
        }
    }

    private static Map<AnalyticsEventFactory.Param, Object> playbackParams(AnalyticsBundle bundle) {
        return contentParams(bundle.playable, bundle.content);
    }

    private static Map<AnalyticsEventFactory.Param, Object> contentParams(Playable playable, CommonInfo content) {
        Map<AnalyticsEventFactory.Param, Object> params = new EnumMap<>(AnalyticsEventFactory.Param.class);
        // When the playable has a default resource, it supplies the sub-object id and protocol;
        // otherwise the content supplies the sub-object id and the protocol is 0.
        PlayableResource resource = playable.getDefaultPlayableResource();
        String subObjectId = resource != null ? resource.getAnalyticsSubObjectId() : content.getAnalyticsSubObjectId();
        params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, LOG_LEVEL_INFO);
        // The object type comes from the playable, not the content; for a live programme the
        // playable is the channel, so the type is 1.
        params.put(AnalyticsEventFactory.Param.OBJECT_TYPE_ID, objectTypeId(playable));
        params.put(AnalyticsEventFactory.Param.OBJECT_ID, playable.getAnalyticsObjectId() != null ? playable.getAnalyticsObjectId() : "");
        // The protocol ordinal is shifted by one so 0 can mean no resource; the first protocol
        // reports 1.
        params.put(AnalyticsEventFactory.Param.PROTOCOL_TYPE_ID, resource != null ? resource.getPlayableProtocol().ordinal() + 1 : 0);
        // A missing sub-object id is sent as the factory's NULL marker, while a missing object id
        // above goes as an empty string.
        params.put(AnalyticsEventFactory.Param.SUB_OBJECT_ID, subObjectId != null ? subObjectId : AnalyticsEventFactory.NULL);
        return params;
    }

    private static void send(AnalyticsEventFactory.Event event, Map<AnalyticsEventFactory.Param, Object> params) {
        ItvSession session = ItvSession.getInstance();
        // With no current session the event is dropped.
        send(session != null ? session.getAnalytics() : null, event, params);
    }

    private static void send(AnalyticsDataManager dataManager, AnalyticsEventFactory.Event event,
                             Map<AnalyticsEventFactory.Param, Object> params) {
        // With no data manager the event is dropped quietly.
        if (dataManager == null) {
            return;
        }
        try {
            JSONObject json = AnalyticsEventFactory.createEvent(event, params);
            dataManager.addEvent(json);
        } catch (AnalyticsEventFactory.WrongParameterException e) {
            ItvLog.w(TAG, "Event " + event + " not sent", e);
        }
    }
}
