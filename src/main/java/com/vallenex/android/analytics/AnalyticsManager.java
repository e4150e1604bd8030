/*
 * Collects analytics events in memory and posts them in batches to an HTTP ingest endpoint,
 * signing each batch with a server-aligned timestamp and an MD5 checksum. A session is set up off
 * the main thread: the init JSON supplies the send interval, batch size and private key, and a
 * call to the UUID endpoint returns the server time used to align local clocks. addEvent queues
 * events and forces a send once the batch size is reached; otherwise a handler on the main looper
 * calls sendNow once per interval. sendNow hands the flushed queue to a shared worker thread,
 * whose task builds the JSON body and headers and posts them. The handler and worker thread are
 * static, so all instances share them, and startWorkerThread must have run before any batch is
 * posted.
 */
package com.vallenex.android.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.QueuedThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager implements Singleton, AnalyticsDataManager.AnalyticSession {
    private static final String TAG = AnalyticsManager.class.getSimpleName();
    /**
     * Shared digest for the chk header; the static initializer leaves it null when the platform
     * offers no MD5.
     */
    private static final MessageDigest MD5Generator;
    private static final int ANALYTICS_10 = 1;
    private static final int ANALYTICS_20 = 2;
    /**
     * Pending events not yet handed to the worker; flush empties it and onUpdateServerTime
     * rewrites the event times it holds.
     */
    private final ArrayList<JSONObject> mEventQueue;

    static {
        MessageDigest md5Generator;
        try {
            md5Generator = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            md5Generator = null;
        }
        MD5Generator = md5Generator;
    }

    /**
     * Private class for building analytics event
     */
    private static class Builder {
        /**
         * Nests everything under "eventHeader": the header uses the numeric EventHeader keys,
         * fixes the system type at 1, and carries the batch as a JSON array under "event", so two
         * events give eventHeader.event = [e1, e2] next to keys "1" to "5".
         */
        public static JSONObject create(final AnalyticsManager manager, final ArrayList<JSONObject> events)
                throws JSONException {
            JSONObject analyticsRoot = new JSONObject();
            JSONObject analyticsHeader = new JSONObject();

            analyticsHeader.put(EventHeader.SYSTEM_TYPE_ID.mKey, 1);
            analyticsHeader.put(EventHeader.SUBSYSTEM_TYPE_ID.mKey, manager.mSubsystemTypeId);
            analyticsHeader.put(EventHeader.SUBSYSTEM_ID.mKey, manager.mSubsystemId);
            analyticsHeader.put(EventHeader.CUSTOMER_ID.mKey, manager.mCustomerId);
            analyticsHeader.put(EventHeader.ACCOUNT_ID.mKey, manager.mAccountId);
            ItvLog.d(TAG, "Analytics header: " + analyticsHeader.toString());

            JSONArray eventArray = new JSONArray();
            for (JSONObject event : events) {
                eventArray.put(event);
            }

            analyticsHeader.put("event", eventArray);
            analyticsRoot.put("eventHeader", analyticsHeader);
            return analyticsRoot;
        }
    }

    /**
     * A what value of 0 (SEND) calls sendNow, which posts the next delayed message, so the timer
     * keeps itself going until its messages are removed.
     */
    private static class AnalyticsHandler extends Handler {
        private static final int SEND = 0;
        private final AnalyticsManager mManager;

        private AnalyticsHandler(final Looper looper, final AnalyticsManager manager) {
            super(looper);
            mManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND:
                    if (mManager != null) {
                        mManager.sendNow();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private String mCustomerId;
    private String mAccountId;
    /**
     * Interval between timed sends in milliseconds, converted from the init data's frequency in
     * minutes.
     */
    private int mTimeout;
    /**
     * -1 means no batch size limit; setServerData replaces it with the server's numEvent.
     */
    private int mMaxQueueSize;
    private String mServiceProviderId;
    private int mSubsystemTypeId;
    private String mSubsystemId;
    private String mKey;
    private URL mIngestURL;
    private URL mGetUuidURL;
    private long mServerTimeOffset; // In seconds

    /**
     * Static, so each initSession replaces the handler for every instance; pause, stop, resume and
     * sendNow all act on this one.
     */
    private static AnalyticsHandler mHandler;
    /**
     * Background thread that runs mQueuedSend for each batch added; null until startWorkerThread
     * runs.
     */
    private static QueuedThread<ArrayList<JSONObject>> mWorkerThread = null;
    /**
     * ANALYTICS_10 or ANALYTICS_20, chosen from the init data's version; it selects GET or POST
     * for the UUID request.
     */
    int apiLevel;
    private AnalyticsDataManager mDataManager;
    private AnalyticsUrlCommunicator mCommunicator;
    Context mContext = null;
    int mCertificateRes = 0;

    DeviceFollowData.DeviceType mDeviceType = DeviceFollowData.DeviceType.ANDROID_TV;

    /**
     * Registers as a listener without starting a session; this instance has no URLs, key or timer
     * until startSession runs initSession.
     */
    public AnalyticsManager(Context context, AnalyticsDataManager dm, int certificateRes,
            DeviceFollowData.DeviceType deviceType) {
        mMaxQueueSize = -1;
        mContext = context;
        mDataManager = dm;
        mCertificateRes = certificateRes;
        mDeviceType = deviceType;

        mEventQueue = new ArrayList<>();
        mDataManager.addListener(this);
    }

    /**
     * Creates an AnalyticsManager and starts its session
     * @param context - context used to create the communicator
     * @param dm - AnalyticsDataManager the manager registers with as a listener
     * @param address - analytics server full address
     * @param initData - analytics server initialization data
     * @throws JSONException
     * @throws InstantiationException
     */
    AnalyticsManager(Context context, AnalyticsDataManager dm, final String address, final JSONObject initData, int certificateRes,
            DeviceFollowData.DeviceType deviceType, String subsystemId, String customerId, String account)
            throws JSONException, InstantiationException {
        mMaxQueueSize = -1;
        mContext = context;
        mCertificateRes = certificateRes;
        mDeviceType = deviceType;
        mEventQueue = new ArrayList<>();
        // initSession is what assigns mDataManager, so the listener registration below depends on
        // it having run first.
        initSession(context, dm, address, initData, certificateRes, deviceType, subsystemId, customerId, account);
        mDataManager.addListener(this);
    }

    public void initSession(Context context, AnalyticsDataManager dm, final String address, final JSONObject initData,
                            int certificateRes, DeviceFollowData.DeviceType deviceType, String mSubsystemId,
                            String mCustomerId, String mAccountId)
            throws JSONException, InstantiationException {

        // use application context
        if (context.getApplicationContext() != null) {
            // Falls back to the given context only when no application context is available.
            context = context.getApplicationContext();
        }
        // Initialization performs network requests, so it can't run on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InstantiationException(TAG + " cannot be initialized on the main thread");
        }

        try {
            // Both URLs append the fixed service path plus /getUUID or /ingest; a malformed
            // address is rethrown as InstantiationException.
            mIngestURL = getIngestURL(address);
            mGetUuidURL = getUuidURL(address);
        } catch (MalformedURLException e) {
            throw new InstantiationException(TAG + " address not a valid URL");
        }

        // Optional; when absent the ingest request carries no puid header.
        mServiceProviderId = initData.optString("serviceProviderId", null);

        String analyticsVersion = initData.optString("version", "1.0");
        // Versions are compared as strings: "2.0" or "2.5" give ANALYTICS_20, while "1.0", also
        // the default, gives ANALYTICS_10.
        apiLevel = ((analyticsVersion.compareTo("2.0") >= 0) ? ANALYTICS_20 : ANALYTICS_10);
        // Timeout reading from server comes in minutes, we need milliseconds
        mTimeout = initData.getInt("frequency") * 60 * 1000;
        // getInt and getString throw JSONException when frequency or privateKey is missing,
        // aborting initialization after the URLs are set; a frequency of 5 gives 5 * 60 * 1000 =
        // 300000 ms.
        mKey = initData.getString("privateKey");
        mSubsystemTypeId = deviceType.getAnalyticsSubsystemType();
        mDataManager = dm;

        mCommunicator = new AnalyticsUrlCommunicator(context, certificateRes);
        this.mSubsystemId = mSubsystemId;
        this.mCustomerId = mCustomerId;
        this.mAccountId = mAccountId;

        // Initialize the handler that has the responsibility to send events
        mHandler = new AnalyticsHandler(Looper.getMainLooper(), this);
        // The first timed send fires one interval after initialization; message 0 is
        // AnalyticsHandler.SEND.
        mHandler.sendEmptyMessageDelayed(0, mTimeout);
        initializeDataManager(initData);
    }

    private AnalyticsCommunicator getCommunicator() {
        return mCommunicator;
    }


    /**
     * Reads the batch size, then asks the UUID endpoint for the server's current time in seconds
     * and keeps the returned delta as mServerTimeOffset.
     */
    private void initializeDataManager(final JSONObject initData)
            throws JSONException, InstantiationException {
        try {
            setServerData(initData);
            AnalyticsCommunicator communicator = getCommunicator();
            // API 2.0 and later use GET; older servers get a POST with an empty body.
            Communicator.HttpResponse response = (apiLevel >= ANALYTICS_20) ?
                communicator.get(mGetUuidURL, null, null) :
                communicator.post(mGetUuidURL, null, "");
            String body = response.read();
            // Any status other than 200 aborts initialization, even though the timer is already
            // armed.
            if (response.code != 200) {
                throw new InstantiationException("No server connection");
            }
            // The body must be a plain decimal count of seconds; the delta returned here is what
            // getCurrentServerTimeStamp adds to local time.
            mServerTimeOffset = onUpdateServerTime(Long.parseLong(body));
        } catch (IOException e) {
            // Network errors are only logged, leaving mServerTimeOffset unchanged and the session
            // running.
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Get currently queued events and clear local queue
     * @return the events that were queued
     */
    public synchronized ArrayList<JSONObject> flush() {
        // Copies and then clears under the instance lock, so the caller owns the returned list and
        // later events start a new batch.
        @SuppressWarnings("unchecked")
        final ArrayList<JSONObject> getQueue = (ArrayList<JSONObject>) mEventQueue.clone();
        mEventQueue.clear();
        ItvLog.d(TAG, new StringBuilder().append("flushed queue size: ").append(getQueue.size())
                .append(" eventQueue cleared: ").append(getQueue.size() == 0).toString());
        return getQueue;
    }

    /**
     * Sends a batch of queued events to the ingest endpoint
     */
    private static final QueuedThread.Runnable<ArrayList<JSONObject>> mQueuedSend = new QueuedThread.Runnable<ArrayList<JSONObject>>() {

        @Override
        public void run(final ArrayList<JSONObject> events) {
            // The task is static, so it finds the active manager through ItvSession instead of
            // holding one; with no such session or an empty batch nothing is posted.
            final AnalyticsManager aManager = (AnalyticsManager) ItvSession.getInstance().getAnalytics()
                    .getAnalyticSession(AnalyticSessionType.MINERVA_ANALYTYICS);
            if (aManager == null) {
                return;
            }

            if (events.size() == 0) {
                return;
            }

            try {
                JSONObject analyticsRoot = Builder.create(aManager, events);
                ItvLog.d(TAG, "Sending to: " + aManager.mIngestURL.toURI().toString());
                Map<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Content-Type", "application/json");

                // token is the estimated server time in seconds, and chk is the lowercase hex MD5
                // of the private key followed by that same token string.
                String timestamp = String.valueOf(aManager.getCurrentServerTimeStamp());
                ItvLog.d(TAG, "Setting server timestamp to " + timestamp);
                httpHeaders.put("token", timestamp);
                httpHeaders.put("chk", aManager.getChkMD5(timestamp));

                String postData = analyticsRoot.toString();
                // puid is sent only when the init data supplied serviceProviderId.
                if (aManager.mServiceProviderId != null) {
                    httpHeaders.put("puid", aManager.mServiceProviderId);
                }
                Communicator.HttpResponse response = aManager
                        .getCommunicator().post(aManager.mIngestURL, httpHeaders, postData);
                String body = response.read();
                // The success body carries the server time again and is passed to
                // onUpdateServerTime; the delta it returns is not stored here, so
                // mServerTimeOffset keeps its value from initialization, and a non-numeric body is
                // logged and ignored.
                if (response.code == 200) {
                    try {
                        aManager.onUpdateServerTime(Long.parseLong(body));
                    } catch (NumberFormatException e) {
                        ItvLog.w(TAG, String.format("Error on update server time. Body: %s", body));
                    }
                } else {
                    ItvLog.w(TAG,
                            String.format("Error sending events to Analytics. Response: %s", response.toString()));
                }
            } catch (URISyntaxException | IOException | JSONException e) {
                // On any of these failures the batch, already removed from the queue by flush, is
                // dropped after logging.
                ItvLog.w(TAG, e.toString());
            }
            ItvLog.d(TAG, "sendNow() finished");
        }
    };

    /**
     * Helper function establishing that this object is a singleton
     */
    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    /**
     * Stop timed sending of events
     * @throws InstantiationException
     */
    static void pause() throws InstantiationException {
        // Only cancels pending SEND messages; queued events stay until the next sendNow or resume.
        if (mHandler == null) {
            throw new InstantiationException(TAG + " is not instantiated");
        }
        ItvLog.d(TAG, "pausing...");
        mHandler.removeMessages(0);
    }

    @Override
    public void cleanup() {
    }

    /**
     * Get type of session
     */
    @Override
    public AnalyticSessionType getSessionType() {
        return AnalyticsDataManager.AnalyticSession.AnalyticSessionType.MINERVA_ANALYTYICS;
    }

    @Override
    public void startSession(String address, JSONObject deviceInfo, String subsystemId, String customerId,
            String accountId) {
        // Exceptions, including the one thrown when this runs on the main thread, are printed and
        // swallowed, so a failed start shows only in the log.
        try {
            initSession(mContext, mDataManager, address, deviceInfo, mCertificateRes, mDeviceType, subsystemId,
                    customerId, accountId);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Pause session
     */
    @Override
    public void pauseAnalytic() {

    }

    /**
     * Stop session
     */
    @Override
    public void stopSession() {

    }

    /**
     * Add item in queue
     */
    @Override
    public void addEvent(JSONObject event) {
        try {
            int eventType = event.getInt(AnalyticsEventFactory.Param.EVENT_TYPE_ID.getKey());
            if (eventType >= 200) {
                // Event types from 200 up are not queued
                return;
            }

        } catch (JSONException jsone) {
            // A missing or non-integer type only prints the stack trace; the event is then queued
            // anyway.
            jsone.printStackTrace();
        }
        mEventQueue.add(event);
        // With numEvent 20, adding the 20th pending event sends the whole batch at once.
        if (mMaxQueueSize != -1 && mEventQueue.size() >= mMaxQueueSize) {
            ItvLog.i(TAG, "Events reached the maximum allowed number of " + mMaxQueueSize + ", forcing send to server");
            sendNow();
        }
    }

    /**
     * Stop timed sending of events and unlock the worker thread
     *
     * @throws InstantiationException
     * @throws CalledFromWrongThreadException
     */
    @Override
    public void stop() throws InstantiationException, CalledFromWrongThreadException {
        // Needs both the timer and the worker, and must run on the main thread, the looper the
        // handler uses.
        if (mHandler == null || mWorkerThread == null) {
            throw new InstantiationException(TAG + " not instantiated");
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new CalledFromWrongThreadException(TAG + ".stop() must be called from main thread");
        }
        // Releases the worker through unlock and cancels the pending timed send; events still
        // queued are not sent here.
        mWorkerThread.unlock();
        mHandler.removeMessages(0);
    }

    /**
     * Start timed sending of events
     * @throws InstantiationException
     */
    @Override
    public void resume() throws InstantiationException {
        if (mHandler == null) {
            throw new InstantiationException(TAG + " not instantiated");
        }
        ItvLog.d(TAG, "resuming...");
        // Clearing first leaves exactly one timer message; the immediate one makes sendNow run at
        // once and rearm the interval.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Extract the http address to the UUID provider
     *
     * @param address
     * @return
     * @throws MalformedURLException
     */
    private URL getUuidURL(final String address) throws MalformedURLException {
        // The appended path is SERVICE + GET_UUID, ending in /processEvent/getUUID; getIngestURL
        // does the same with /ingest.
        return new URL(ItvEdgeManager.appendPath(address, SERVICE + GET_UUID));
    }

    private URL getIngestURL(final String address) throws MalformedURLException {
        return new URL(ItvEdgeManager.appendPath(address, SERVICE + INGEST));
    }

    /**
     * Send whatever has been queued and reschedule the next timed send
     */
    @Override
    public void sendNow() {
        // Nothing can be sent or rescheduled before initSession has created the handler.
        if (mHandler == null) {
            return;
        }
        mHandler.removeMessages(0);
        // Without a worker the queue is left intact and only the timer is rearmed, so events build
        // up until startWorkerThread runs.
        if (mWorkerThread != null) {
            mWorkerThread.add(flush());
        } else {
            ItvLog.d(TAG, "worker thread not initialized, reschedule send after " + mTimeout);
        }
        // Every send, timed or forced by addEvent, restarts the full interval.
        mHandler.sendEmptyMessageDelayed(0, mTimeout);
    }

    /**
     * Gives the server time to AnalyticsEventFactory, which returns a delta; when it is nonzero,
     * that delta is added to the event time of queued events.
     */
    long onUpdateServerTime(long serverSeconds) {
        ItvLog.d(TAG, "Updating server time to " + serverSeconds);
        long delta = AnalyticsEventFactory.setServerTime(serverSeconds);

        if (mEventQueue.size() > 0 && delta != 0) {
            ItvLog.d(TAG, "changing timestamps of " + mEventQueue.size() + " events");
            final long offset = delta; // For runnable
            Runnable updateEventTimes = new Runnable() {
                @Override
                public void run() {
                    for (JSONObject obj : mEventQueue) {
                        try {
                            ItvLog.d(TAG, "Old event: " + obj.toString());
                            obj.put(AnalyticsEventFactory.Param.EVENT_TIME.getKey(),
                                    obj.getLong(AnalyticsEventFactory.Param.EVENT_TIME.getKey()) + offset);
                            ItvLog.d(TAG, "New event: " + obj.toString());
                        } catch (JSONException jsone) {
                            ItvLog.d(TAG, "onUpdateServerTime failed", jsone);
                        }
                    }
                }
            };
            // The loop runs later on the UI thread over mEventQueue as it is then, so events
            // flushed before it runs are not shifted and events added in between are.
            ItvSession.getInstance().postOnUIThread(updateEventTimes);
        }

        return delta;
    }

    /**
     * Extract the number of events to queue before forcing a send
     *
     * @param json
     * @throws JSONException
     */
    void setServerData(JSONObject json) throws JSONException {
        // A missing numEvent throws JSONException, which propagates out of initSession.
        mMaxQueueSize = json.getInt("numEvent");
    }

    /**
     * Starts a worker thread for sending queued data
     */
    public static void startWorkerThread() {
        ItvLog.d(TAG, "startWorkerThread()");
        try {
            // The previous worker is told to stop before the new one replaces it.
            if (mWorkerThread != null) {
                mWorkerThread.stopRunning();
            }
            mWorkerThread = new QueuedThread<ArrayList<JSONObject>>(mQueuedSend);
            mWorkerThread.start();
        } catch (CalledFromWrongThreadException e) {
            // A thread-check failure from QueuedThread is logged and not rethrown.
            ItvLog.w(TAG, e.toString());
        }
    }

    private long getCurrentServerTimeStamp() {
        // An offset of 30 and a local clock of 1000000 s give 1000030.
        return mServerTimeOffset + (System.currentTimeMillis() / 1000);
    }

    private String getChkMD5(final String timestamp) throws UnsupportedEncodingException {
        // Calculate the md5 of key and timestamp
        final String md5 = mKey + timestamp;
        ItvLog.d(TAG, "Calculating md5 for timestamp " + timestamp);
        // Hashes the US-ASCII bytes of key plus timestamp; MD5 yields 16 bytes, so chk is 32 hex
        // characters.
        byte[] digestKey = MD5Generator.digest(md5.getBytes("US-ASCII"));
        return bytesToHex(digestKey);
    }

    /**
     * Writes two digits per byte, high nibble first, using uppercase digits and then lowercasing
     * the whole string.
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns a negative byte such as -1 into 255, so each nibble indexes 0 to 15;
            // byte 0x3F ends up as "3f".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).toLowerCase(Locale.US);
    }

    /**
     * Service path shared by the UUID and ingest endpoints.
     */
    private static final String SERVICE = "/AnalyticsWS/eventApp/rest/processEvent";
    private static final String GET_UUID = "/getUUID";
    private static final String INGEST = "/ingest";

    /**
     * Header keys are the numeric strings "1" to "5"; only the key is kept, and the class argument
     * is not stored.
     */
    private enum EventHeader {
        SYSTEM_TYPE_ID("1", Integer.class),
        SUBSYSTEM_TYPE_ID("2", Integer.class),
        SUBSYSTEM_ID("3", String.class),
        CUSTOMER_ID("4", String.class),
        ACCOUNT_ID("5", Integer.class);

        private final String mKey;

        EventHeader(String key, Class<?> cls) {
            mKey = key;
        }

    }

}
