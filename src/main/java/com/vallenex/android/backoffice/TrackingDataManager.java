/*
 * Reports each stream start to the back office and relays a refusal to one listener, but only when
 * the back office counts streams itself. A single process-wide instance is created by instantiate,
 * fetched by getInstance and dropped by release. requestStream builds a report from the device
 * info, the session's account id and the resource's URL, and sends it through the edge inside a
 * promise. The reply body then reaches onAnswer through a UI callback. Send failures are only
 * logged. A refusal is passed on only if a listener is still attached and still reachable.
 */
package com.vallenex.android.backoffice;

import android.content.Context;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream tracking of the back offices that count streams themselves (the old stream management,
 * without PRM): each stream started is reported to the edge ("/api/user/stats/ins"), which
 * answers whether the customer may watch one more; when not, the listener is told.
 */
public class TrackingDataManager {
    private static final String TAG = "TrackingDataManager";
    /**
     * Guarded by the class lock in every static method; it stays null until instantiate succeeds
     * and again after release.
     */
    private static TrackingDataManager instance;

    /** Told when the back office refuses a stream. */
    public interface StreamStatusListener {
        /**
         * @param status the refusal code
         * @param concurrencyLimit how many streams the customer may watch at once
         * @param activeStreams the devices watching now
         */
        void onStreamForbidden(int status, int concurrencyLimit, List<IdTitle> activeStreams);
    }

    /** This device as its reports name it. */
    public static class TrackingInfoProvider {
        final String deviceId;
        final PlayerType playerType;

        public TrackingInfoProvider(String deviceId, PlayerType playerType) {
            this.deviceId = deviceId;
            this.playerType = playerType;
        }
    }

    private final TrackingInfoProvider info;
    private final SessionDataManager sessionData;
    private final ItvEdgeManager edge;
    private final boolean oldStreamManagement;
    /**
     * Weak, so an attached screen can be collected without detaching itself. It starts empty, so
     * get() returns null and a refusal that arrives before attachListener is dropped.
     */
    private WeakReference<StreamStatusListener> listener = new WeakReference<>(null);

    private TrackingDataManager(TrackingInfoProvider info, SessionDataManager sessionData, ItvEdgeManager edge,
                                boolean oldStreamManagement) {
        this.info = info;
        this.sessionData = sessionData;
        this.edge = edge;
        this.oldStreamManagement = oldStreamManagement;
    }

    /** @param oldStreamManagement whether the back office counts streams (else nothing is reported) */
    public static synchronized void instantiate(Context context, TrackingInfoProvider info, SessionDataManager sessionData,
                                                ItvEdgeManager edge, boolean oldStreamManagement) throws InstantiationException {
        // The three collaborators are dereferenced while building each report, so a missing one
        // fails here instead of later. The Context argument is not kept.
        if (info == null || sessionData == null || edge == null) {
            throw new InstantiationException("TrackingDataManager needs the session data and the edge manager");
        }
        // A second call replaces the earlier instance, along with its attached listener.
        instance = new TrackingDataManager(info, sessionData, edge, oldStreamManagement);
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    public static synchronized TrackingDataManager getInstance() throws InstantiationException {
        if (instance == null) {
            throw new InstantiationException(TAG + " not instantiated");
        }
        return instance;
    }

    /**
     * After this, getInstance throws until instantiate runs again; objects that already hold the
     * old instance keep using it.
     */
    public static synchronized void release() {
        instance = null;
    }

    /**
     * Holds only one listener; attaching a new one replaces the previous one.
     */
    public void attachListener(StreamStatusListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /** Reports the stream that starts; a refusal reaches the listener on the main thread. */
    public void requestStream(final PlayableResource resource) {
        // With the back office not counting streams, or without a resource, nothing is sent and
        // the listener is never called.
        if (!oldStreamManagement || resource == null) {
            return;
        }
        // The report is built and sent inside the promise body. The answer string from
        // sendTrackingInfo becomes the promise's value, which is then delivered to the UICallback
        // below.
        edge.getNetwork().makePromise(() -> {
            JSONObject report = new JSONObject();
            report.put("deviceId", info.deviceId);
            report.put("accountId", sessionData.getAccountId());
            // A missing player type is reported as an empty string rather than omitted.
            report.put("playerType", info.playerType != null ? info.playerType.name() : "");
            report.put("url", resource.getPlaybackUrl());
            report.put("action", "start");
            // Milliseconds since the epoch, taken when the promise body runs.
            report.put("time", System.currentTimeMillis());
            return Promise.forValue(edge.sendTrackingInfo(report));
        }).subscribe(new Promise.UICallback<String>(this) {
            @Override
            protected void onArrival(String body) {
                onAnswer(body);
            }

            @Override
            protected void onError(Exception e) {
                // A failed report is only logged, so playback is never stopped for lack of an
                // answer.
                ItvLog.w(TAG, "Stream report failed", e);
            }
        });
    }

    /** {"status": 0} allows; another status refuses, with "limit" and the "streams" watching. */
    private void onAnswer(String body) {
        try {
            // A null or empty body parses as {}, and the missing status then defaults to 0, so no
            // answer counts as allowed.
            JSONObject answer = new JSONObject(body == null || body.isEmpty() ? "{}" : body);
            int status = answer.optInt("status", 0);
            StreamStatusListener l = listener.get();
            // Any nonzero status is a refusal. For example,
            // {"status":2,"limit":1,"streams":[{"deviceId":"a","deviceName":"TV"}]} calls
            // onStreamForbidden(2, 1, [IdTitle("a","TV")]).
            if (status == 0 || l == null) {
                return;
            }
            List<IdTitle> streams = new ArrayList<>();
            JSONArray array = answer.optJSONArray("streams");
            // The null check sits in the loop condition, so a refusal without "streams" passes an
            // empty list; entries that are not objects are skipped.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject stream = array.optJSONObject(i);
                if (stream != null) {
                    streams.add(new IdTitle(stream.optString("deviceId"), stream.optString("deviceName")));
                }
            }
            // A missing "limit" is passed as 0.
            l.onStreamForbidden(status, answer.optInt("limit"), streams);
        } catch (Exception e) {
            // Malformed JSON, or any exception thrown by the listener itself, is caught and logged
            // here, so it never reaches the UI callback.
            ItvLog.w(TAG, "Bad stream answer: " + body, e);
        }
    }
}
