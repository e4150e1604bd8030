/*
 * Keeps a single shared HTTP link to the multi-screen service. Construction on the main thread
 * chooses where credentials come from, registers the device, lists peer devices, and only then
 * starts a long-poll read thread and a queued write thread. With header login, the address and
 * Authorization value come from the session result; otherwise a token is fetched from the session
 * data manager and registration waits for it. The read thread posts to read/ in a loop and
 * dispatches each returned payload to the listener, while the write thread drains messages queued
 * by sendCommandDelayed and posts them to write/. A rejected read goes through
 * notifyRequestRejected, which may ask StbManager to rebuild the instance, and release stops both
 * threads, drops callbacks and clears the static instance.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Looper;
import android.text.TextUtils;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks and worker threads reach the live object through the static mInstance. Fields set in
 * the constructor are shared by both threads, while mscsData is handed to each thread just before
 * they start.
 */
public class MscsHttpCommunicator extends AbsMseCommunicator {
    private static final String TAG = MscsHttpCommunicator.class.getSimpleName();
    /**
     * Compared against the pre-incremented counter: the first rejection gives 1 <= 1 and triggers
     * a rebuild, the second gives 2 > 1 and is only logged.
     */
    private static final int MAX_RETRIES = 1;
    private final ItvEdgeManager edgeManager;
    private static final String TOKEN_KEY = "token";
    /**
     * Static so it outlives the rebuilds it limits; only instantiate with resetRetry set brings it
     * back to zero.
     */
    private static int retriesCounter = 0;
    private static MscsHttpCommunicator mInstance;
    /**
     * Null in header-login mode, which is why unsubscribe and release check it before use.
     */
    private final Promise<String> getTokenPromise;
    private Promise<Void> registerTokenPromise;
    private Promise<Void> listDevicePromise;
    private final boolean isHeaderLogin;
    /**
     * Holds the service address under multiScreenAddress and optionally a token and an
     * Authorization value. It is filled by setMscsData before registration and read by every
     * request builder, which throw if it is null.
     */
    private JSONObject mscsData;
    private final MscsCommunicator mReadCommunicator;
    private final MscsCommunicator mWriteCommunicator;
    /**
     * Loop flag for the write thread, cleared from release and from the read thread; volatile so
     * the writer sees the change made on another thread.
     */
    private volatile boolean mRunning;
    private final ReadThread mReadThread;
    private final WriteThread mWriteThread;
    private final SessionDataManager sessionDataManager;

    /**
     * Prefers the application context when there is one and refuses any thread other than the main
     * one. Both worker threads are created here but not started; they start only after the
     * register and list promises settle.
     */
    private MscsHttpCommunicator(Context context, int type, SessionDataManager sessionDataManager, ItvEdgeManager itvEdgeManager) throws InstantiationException {
        if (null != context.getApplicationContext()) {
            context = context.getApplicationContext();
        }
        // The check runs before any field is set, and a thrown exception means instantiate never
        // assigns mInstance, so a wrong-thread call leaves the previous instance in place.
        if (!(Looper.myLooper() == Looper.getMainLooper())) {
            throw new InstantiationException(this.getClass().getSimpleName() + " must be instantiated on the main thread");
        }
        this.sessionDataManager = sessionDataManager;
        this.edgeManager = itvEdgeManager;

        // Reads and writes each get their own communicator; register, list, unregister and write
        // posts all share the write one.
        mReadCommunicator = MscsCommunicator.Builder.newInstance(context, type);
        mWriteCommunicator = MscsCommunicator.Builder.newInstance(context, type);

        mRunning = true;
        mReadThread = new ReadThread("MSCS Read Thread");
        mWriteThread = new WriteThread("MSCS Write Thread");

        // The assignment inside the condition both stores isHeaderLogin and picks the path. Header
        // login registers at once from session headers; otherwise registration waits for
        // getTokenCallback, and a token failure releases with the token cleared.
        if((this.isHeaderLogin = edgeManager.getSessionResult().getEndPoint(EndPoint.Id.mscs).isTokenLogin())){
            getTokenPromise = null;
            startRegister();
        } else {
            getTokenPromise = sessionDataManager.getToken();
            getTokenPromise.subscribe(getTokenCallback);
        }


    }

    public static boolean isInstantiated() {
        return (mInstance != null);
    }

    /**
     * resetRetry true zeroes the rejection counter so the new instance gets a fresh rebuild
     * attempt. mInstance is assigned only if the constructor returns, so a thrown
     * InstantiationException keeps the old value.
     */
    public static void instantiate(Context context, int type, boolean resetRetry, SessionDataManager sessionDataManager, ItvEdgeManager itvEdgeManager) throws InstantiationException {
        if (resetRetry) {
            retriesCounter = 0;
        }
        mInstance = new MscsHttpCommunicator(context, type, sessionDataManager,itvEdgeManager);
    }

    /**
     * Second startup step: success starts the device listing. A TokenExpired failure, produced for
     * a 403 by registerMscsTokenPromise, goes through the retry path as a forced token renewal,
     * and if that rebuild throws InstantiationException the instance is released with the token
     * cleared. Any other error releases but keeps the token.
     */
    private Promise.Callback<Void> registerToken = new Promise.AbstractCallback<Void>() {
        @Override
        protected void onArrival(Void aVoid) {
            ItvLog.d(TAG, "registerToken onArrival()");
            listDevicePromise = listDevicesPromise();
            listDevicePromise.subscribe(listDevicesToken);
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "registerToken error()", e);
            if (e instanceof EdgeCommException.TokenExpired) {
                try {
                    // mReadThread is passed so the thread check in notifyRequestRejected counts
                    // this as a read rejection and a rebuild can be attempted.
                    mInstance.notifyRequestRejected(HttpURLConnection.HTTP_FORBIDDEN, mReadThread, true);
                } catch (InstantiationException e1) {
                    release(true);
                }
            } else {
                release(false);
            }
        }
    };

    /**
     * The threads start on both success and failure of the listing, so reads and writes proceed
     * even if the peer list could not be fetched. The mInstance check skips the start once release
     * has cleared it.
     */
    private Promise.Callback<Void> listDevicesToken = new Promise.AbstractCallback<Void>() {
        @Override
        protected void onArrival(Void aVoid) {
            ItvLog.d(TAG, "listDevicesToken onArrival()");
            if (mInstance != null) {
                startThreads();
            }
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "listDevicesToken error()", e);
            if (mInstance != null) {
                startThreads();
            }
        }
    };

    /**
     * Token-mode entry point: registration runs only after the token promise resolves. A failure
     * releases with clearToken true, which also makes the promise forget its whole result.
     */
    private Promise.Callback<String> getTokenCallback = new Promise.AbstractCallback<String>() {
        @Override
        protected void onArrival(String s) {
            ItvLog.d(TAG, "getTokenCallback onArrival()");
            startRegister();
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "getTokenCallback error()", e);
            release(true);
        }
    };

    /**
     * setMscsData must run before the register promise is built, because its body, address and
     * auth header are all read from mscsData.
     */
    private void startRegister(){
        this.setMscsData();
        this.registerTokenPromise = registerMscsTokenPromise();
        this.registerTokenPromise.subscribe(registerToken);

    }

    /**
     * Both threads get the same mscsData before starting. Thread.start throws
     * IllegalThreadStateException on a second call, so this may run only once per instance.
     */
    private void startThreads(){
        mInstance.mReadThread.setMscsData(mscsData);
        mInstance.mWriteThread.setMscsData(mscsData);
        mInstance.mReadThread.start();
        mInstance.mWriteThread.start();
    }

    public static MscsHttpCommunicator getInstance() throws InstantiationException {
        if (null == mInstance) {
            throw new InstantiationException(MscsHttpCommunicator.class.getSimpleName() + " not instantiated");
        }
        return mInstance;
    }

    /**
     * Builds the long-poll URL by appending read/ to the service address through appendPath; the
     * write URL below is built the same way.
     */
    private String getReadAddress(final String mseServiceAddress) throws IllegalArgumentException {
        return ItvEdgeManager.appendPath(mseServiceAddress, "read/");
    }

    private String getWriteAddress(final String mseServiceAddress) throws IllegalArgumentException {
        return ItvEdgeManager.appendPath(mseServiceAddress, "write/");
    }

    /**
     * Only rejections reported for the read thread count. The counter is pre-incremented, so with
     * MAX_RETRIES 1 only the first rejection since the last reset asks StbManager to
     * re-instantiate this class. forceRenewToken is forwarded so a 403 can demand a new token.
     */
    private void notifyRequestRejected(int responseCode, Thread thread, boolean forceRenewToken) throws InstantiationException {
        if (thread == mReadThread) {
            ItvLog.d(TAG, "Request returned " + responseCode + ". Handle it!");
            if (++retriesCounter <= MAX_RETRIES) {
                StbManager.getInstance().reInstantiate(getClass(), forceRenewToken);
            }
        } else {
            ItvLog.d(TAG, "Request returned " + responseCode + ". Not my read, do not care!");
        }
    }

    /**
     * Clears both loop flags and interrupts both threads. The read thread's own flag is cleared as
     * well because its loop tests running, not mRunning, and the interrupt wakes a waiting writer
     * so it posts an unregister. With clearToken, header-login mode calls the app-wide emergency
     * release while token mode drops the stored MSCS data. The token promise forgets either
     * everything or only failures, matching clearToken.
     */
    public static void release(boolean clearToken) {
        try {
            if (mInstance != null) {
                mInstance.mRunning = false;
                mInstance.mReadThread.running = false;
                mInstance.mReadThread.interrupt();
                mInstance.mWriteThread.interrupt();
                mInstance.unsubscribe();
                if (clearToken){
                    if(mInstance.isHeaderLogin)
                        ItvFusionApp.emergencyRelease(false);
                    else
                        mInstance.sessionDataManager.setMscsData(null);
                }
                if(mInstance.getTokenPromise != null) {
                    mInstance.getTokenPromise.forgetResult(clearToken ? Promise.Amnesia.FULL : Promise.Amnesia.FAILURES_ONLY);
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs even if a step above threw, so afterwards isInstantiated reports false and
            // getInstance throws.
            mInstance = null;
        }
    }

    @Override
    public void cleanup() {

    }

    /**
     * Only enqueues the message for the write thread, which posts it after startup has started
     * that thread; nothing here waits for a reply.
     */
    @Override
    public void sendCommandDelayed(ItvScreenDevice targetDevice, String clientMessage, boolean expectsReply, int replyWaitTime) {
        if (mWriteThread != null) {
            MSEMessage whatToWrite = new MSEMessage(targetDevice, clientMessage);
            mWriteThread.send(whatToWrite);
        }
    }

    /**
     * Detaches this instance's callbacks, so promises that settle after release do not drive a
     * discarded instance.
     */
    private void unsubscribe() {
        if(getTokenPromise != null){
            getTokenPromise.unsubscribe(getTokenCallback);
        }
        if (registerTokenPromise != null) {
            registerTokenPromise.unsubscribe(registerToken);
        }

        if (listDevicePromise != null) {
            listDevicePromise.unsubscribe(listDevicesToken);
        }
    }

    /**
     * Posts the register payload to register/. A 200 resolves, a 403 fails with TokenExpired, and
     * any other code fails with an EdgeCommError that carries the status and body. The body is
     * read before the code is checked so it can go into the exception.
     */
    private Promise<Void> registerMscsTokenPromise() {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {

            @Override
            public Promise<Void> call() throws Exception {
                String registerPayload = getRegisterPayload();
                URL url = new URL(getMscsServiceAddress() + "register/");
                Communicator.HttpResponse response = mWriteCommunicator.post(url, getAuthHeader(mscsData), registerPayload);
                String responseBody = response.read();
                int responseCode = response.code;
                if (responseCode == HttpURLConnection.HTTP_OK){
                    ItvLog.d(TAG, "MSCS register successful");
                } else if(responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new EdgeCommException.TokenExpired(responseBody);
                } else {
                    throw new EdgeCommException(
                            new EdgeCommError(
                                    response.code, responseBody));
                }
                return null;
            }
        });
    }

    /**
     * Takes the communicator and data as arguments instead of reading fields, so the write thread
     * can post it with the values it was handed. The status code is only logged.
     */
    private Promise<Void> unregisterMscsTokenPromise(MscsCommunicator writeCommunicator, JSONObject mscsData) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {

            @Override
            public Promise<Void> call() throws Exception {
                ItvLog.d(TAG, "Unregister from MSCS");
                String payload = getUnregisterPayload(getToken(mscsData));
                URL url = new URL(ItvEdgeManager.appendPath(getMscsServiceAddress(mscsData), "unregister/"));
                Communicator.HttpResponse response = writeCommunicator.post(url, getAuthHeader(mscsData), payload);
                response.read();
                ItvLog.d(TAG, "MSCS Unregister returned " + response.code);
                return null;
            }
        });
    }

    /**
     * Fetches the current peer list and reconciles it with the devices StbManager holds for this
     * class. Devices that are no longer listed get a synthetic ByeBye, and listed ids not yet
     * known get a synthetic Hello; both go to the listener as if they had been received. A non-200
     * status is ignored and a JSON error is logged, so the promise still resolves.
     */
    private Promise<Void> listDevicesPromise() {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                URL url = new URL(getMscsServiceAddress() + "list/");
                String payload = getRegisterPayload();
                Communicator.HttpResponse response = mWriteCommunicator.post(url, getAuthHeader(mscsData), payload);
                String responseBody = response.read();
                if (response.code == HttpURLConnection.HTTP_OK) {

                    ItvLog.d(TAG, responseBody);
                    try {
                        JSONObject responseObject = new JSONObject(responseBody);
                        JSONArray devices = null;
                        // A missing deviceIDList counts as an empty list, so every active device
                        // then receives ByeBye.
                        if (responseObject.has("deviceIDList")) {
                            devices = responseObject.getJSONArray("deviceIDList");
                        } else {
                            devices = new JSONArray();
                        }
                        ArrayList<JSONObject> devicesToAdd = new ArrayList<>();
                        ArrayList<ItvScreenDevice> devicesInTheList = new ArrayList<>();
                        ArrayList<ItvScreenDevice> activeDevices = StbManager.getInstance().getAllDevicesFrom(MscsHttpCommunicator.class);

                        // Example: with active devices A and B and a list of B and C, B goes to
                        // devicesInTheList and C to devicesToAdd. After removeAll only A remains,
                        // and A receives ByeBye.
                        for (int position = 0; position < devices.length(); position++) {
                            JSONObject next = (JSONObject) devices.get(position);
                            boolean isFound = false;
                            for (ItvScreenDevice iterator : activeDevices) {
                                if (next.getString("deviceID").equals(iterator.getIdentifier())) {
                                    devicesInTheList.add(iterator);
                                    isFound = true;
                                    break;
                                }
                            }
                            if (!isFound){
                                devicesToAdd.add(next);
                            }
                        }
                        activeDevices.removeAll(devicesInTheList);
                        for (ItvScreenDevice vanishingDevice : activeDevices) {
                            String disconnectPayload = getByeByePayload(vanishingDevice);
                            if (mListenerRef != null) {
                                OnCommandReceivedListener receivedListener = mListenerRef.get();
                                if (receivedListener != null) {
                                    receivedListener.onCommandReceived(null, disconnectPayload, MscsHttpCommunicator.class);
                                }
                            }
                        }
                        for (JSONObject connectedDevice : devicesToAdd) {
                            String payloadHello = getHelloPayload(connectedDevice);
                            ItvLog.d(TAG, "Device received from MSCS: " + payloadHello);
                            if (mListenerRef != null) {
                                OnCommandReceivedListener receivedListener = mListenerRef.get();
                                if (receivedListener != null) {
                                    receivedListener.onCommandReceived(null, payloadHello, MscsHttpCommunicator.class);
                                }
                            }
                        }
                    } catch (JSONException jsonException) {
                        ItvLog.w(TAG, jsonException.toString());
                    }
                }
                return null;
            }
        });
    }

    /**
     * The token is included only when it is non-empty, so data without a token yields a body
     * without a token key. Register and list send this same body.
     */
    private String getRegisterPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        String token = getToken();
        if (!TextUtils.isEmpty(token)) {
            payload.put(TOKEN_KEY, token);
        }
        payload.put("deviceID", sessionDataManager.getDeviceId());
        payload.put("customerID", sessionDataManager.getCustomerId());
        payload.put("deviceName", StbManager.deviceName);
        payload.put("deviceType", StbManager.deviceType.name());
        return payload.toString();
    }

    private String getUnregisterPayload(String token) throws JSONException {
        JSONObject payload = new JSONObject();
        if (!TextUtils.isEmpty(token)) {
            payload.put(TOKEN_KEY, token);
        }
        payload.put("deviceID", sessionDataManager.getDeviceId());
        return payload.toString();
    }

    /**
     * Builds a ByeBye command in the same shape as commands from the service, so the listener
     * handles a vanished device like a received disconnect.
     */
    private String getByeByePayload(ItvScreenDevice forDevice) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("Command", "ByeBye");
        payload.put("CustomerID", sessionDataManager.getCustomerId());
        payload.put("DeviceID", forDevice.getIdentifier());
        payload.put("ProtocolVersion", "2.0");
        return payload.toString();
    }

    /**
     * getString throws JSONException if a peer entry lacks deviceType, deviceID or deviceName. The
     * catch in listDevicesPromise then ends reconciliation, and no Hello goes out for the
     * remaining peers.
     */
    private String getHelloPayload(JSONObject connectedDevice) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("Command", "Hello");
        payload.put("CustomerID", sessionDataManager.getCustomerId());
        payload.put("Type", connectedDevice.getString("deviceType"));
        payload.put("DeviceID", connectedDevice.getString("deviceID"));
        payload.put("DeviceName", connectedDevice.getString("deviceName"));
        payload.put("ProtocolVersion", "2.0");
        return payload.toString();
    }

    private String getMscsServiceAddress() throws JSONException {
        return getMscsServiceAddress(mscsData);
    }

    /**
     * getString throws JSONException when the address is missing; trim strips surrounding
     * whitespace before paths are appended.
     */
    private static String getMscsServiceAddress(JSONObject data) throws JSONException {
        return data.getString("multiScreenAddress").trim();
    }

    private String getToken() {
        return getToken(mscsData);
    }

    /**
     * optString returns an empty string when no token is stored, and the register and unregister
     * builders treat that as absent.
     */
    private static String getToken(JSONObject data) {
        return data.optString(TOKEN_KEY);
    }

    /**
     * Header-login mode builds the data from the endpoint's base URL and the session's
     * Authorization header; a JSONException there leaves mscsData unchanged, which is null on
     * first use. Token mode takes the stored MSCS data from the session manager.
     */
    private void setMscsData(){
        if(isHeaderLogin){
            EndPoint endPoint = edgeManager.getSessionResult().getEndPoint(EndPoint.Id.mscs);
            try{
                mscsData = new JSONObject().put("multiScreenAddress",endPoint.getBaseUrl())
                        .put("Authorization",edgeManager.getSessionResult().getAuthorizationHeader().get("Authorization"));
            }catch (JSONException ignore){}
        } else {
            mscsData = sessionDataManager.getMscsData();
        }
    }

    /**
     * Returns an empty map when the data has no Authorization entry, so such requests carry no
     * auth header.
     */
    private static Map<String, String> getAuthHeader(JSONObject data) {
        Map<String, String> authHeader = new HashMap<>();
        if (data.has("Authorization")) {
            authHeader.put("Authorization", data.optString("Authorization"));
        }
        return authHeader;
    }


    /**
     * Pairs a queued payload with its recipient until the write thread posts it.
     */
    private class MSEMessage {
        final ItvScreenDevice mRecipient;
        final String mPayload;

        private MSEMessage(ItvScreenDevice recipient, String payload) {
            mRecipient = recipient;
            mPayload = payload;
        }
    }

    /**
     * Long-poll loop in which each pass posts the token and device id to read/. A 200 resets the
     * back-off, while any other status stops both loops and reports the code. IO errors back off
     * and retry, JSON and argument errors retry at once, and an InstantiationException from
     * getInstance after release ends the thread.
     */
    private class ReadThread extends Thread {
        private static final long MAX_BACK_OFF_SLEEP_SECONDS = 100;
        /**
         * Separate from mRunning; start sets it, and release or a rejected read clears it.
         */
        private boolean running = false;
        private long backOffSleepSeconds = 0;
        JSONObject mscsData = null;

        private ReadThread(String threadName) {
            super(threadName);
        }

        private void setMscsData(JSONObject data){
            mscsData = data;
        }

        @Override
        public synchronized void start() {
            running = true;
            super.start();
        }

        private void backOff() {
            // Sleeps 2 s after the first IO error, then 4, 8, 16, 32 and 64 s, then stays at the
            // 100 s cap. An interrupt cuts the sleep short and the loop rechecks running.
            backOffSleepSeconds = backOffSleepSeconds == 0 ? 2 : Math.min(MAX_BACK_OFF_SLEEP_SECONDS, backOffSleepSeconds * 2);
            try {
                Thread.sleep(1000L * backOffSleepSeconds);
            } catch (InterruptedException ignore) {
            }
        }

        @Override
        public void run() {
            TrafficStats.setThreadStatsTag(1);
            while (running) {
                try {

                    ItvLog.d(TAG, "Opening MSCS read request");
                    JSONObject body = new JSONObject();
                    String token = getToken(mscsData);
                    body.put("token", token);
                    String deviceId = sessionDataManager.getDeviceId();
                    body.put("deviceID", deviceId);

                    // getInstance throws InstantiationException once release has nulled mInstance,
                    // and that exception exits the loop through the last catch.
                    URL url = new URL(getInstance().getReadAddress(getMscsServiceAddress(mscsData)));
                    String payload = body.toString();
                    ItvLog.d(TAG, "Read payload for device: " + deviceId);
                    Communicator.HttpResponse response = getInstance().mReadCommunicator.post(url,getAuthHeader(mscsData), payload);
                    String responseBody = response.read();
                    ItvLog.d(TAG, "MSCS read returned " + response.code);
                    if (response.code == HttpURLConnection.HTTP_OK) {
                        String resyncPayload = null;
                        // An empty 200 body means no messages; it still counts as success and
                        // resets the back-off.
                        if (!responseBody.isEmpty()) {
                            ItvLog.d(TAG, "MSCS read request payload " + responseBody);
                            JSONArray payloadList = new JSONObject(responseBody).getJSONArray("payloadList");
                            int payloadCount = payloadList.length();
                            ItvLog.d(TAG, "MSCS read request payload | payloadList count = " + payloadCount);
                            boolean refreshedDevices = false;
                            for (int i = 0; i < payloadCount; i++) {
                                JSONObject payloadItem = (JSONObject) payloadList.get(i);
                                int code = payloadItem.getInt("code");
                                String payloadType = payloadItem.optString("type");
                                ItvLog.d(TAG, "MSCS read request payload | code = " + code);
                                // Type routing comes first. Resync and EAS items with any code
                                // other than 350 go to their own listener methods, and command
                                // items for VOICEGATEWAY go to the voice handler whatever their
                                // code; everything else is routed by code.
                                if (code != 350 && "Resync".equals(payloadType)) {
                                    resyncPayload = payloadItem.optString("payload");
                                    if (TextUtils.isEmpty(resyncPayload)) {
                                        // An empty Resync payload falls back to a default body
                                        // with resyncType 0.
                                        resyncPayload = "{\"resyncType\":0}";
                                    }
                                    if (mListenerRef != null) {
                                        OnCommandReceivedListener receivedListener = mListenerRef.get();
                                        if (receivedListener != null) {
                                            receivedListener.onResyncCommandReceived(resyncPayload);
                                        }
                                    }
                                } else if (code != 350 && "EAS".equals(payloadType)) {
                                    // Unlike Resync, getString throws if an EAS item has no
                                    // payload, and the resulting JSONException skips the rest of
                                    // this batch.
                                    resyncPayload = payloadItem.getString("payload");
                                    if (mListenerRef != null) {
                                        OnCommandReceivedListener receivedListener = mListenerRef.get();
                                        if (receivedListener != null) {
                                            receivedListener.onEASCommandReceived(resyncPayload);
                                        }
                                    }
                                } else if ("command".equals(payloadType) && "VOICEGATEWAY".equals(payloadItem.optString("serviceId"))) {
                                    resyncPayload = payloadItem.getString("payload");
                                    if (mListenerRef != null) {
                                        OnCommandReceivedListener receivedListener = mListenerRef.get();
                                        if (receivedListener != null) {
                                            receivedListener.onVoiceCommandReceived(resyncPayload);
                                        }
                                    }
                                } else {
                                    switch (code) {
                                        case 200:
                                            resyncPayload = payloadItem.getString("payload");
                                            if (mListenerRef != null) {
                                                OnCommandReceivedListener receivedListener = mListenerRef.get();
                                                if (receivedListener != null) {
                                                    receivedListener.onCommandReceived(null, resyncPayload, MscsHttpCommunicator.class);
                                                }
                                            }
                                            break;
                                        case 350:
                                            // the device list changed; refresh it at most once per read
                                            if (refreshedDevices) break;
                                            refreshedDevices = true;
                                            // Builds a fresh list promise with no subscriber and
                                            // pokes it, so the Hello and ByeBye commands of the
                                            // reconciliation are its only effect.
                                            getInstance().listDevicesPromise().poke();
                                            break;
                                        default:
                                            ItvLog.w(TAG, "MSCS returned unknown code " + code);
                                            break;
                                    }
                                }
                            }
                        } else {
                            ItvLog.i(TAG, "read returned empty, pretty normal for no messages");
                        }
                        // Any successful read, empty or not, restarts the back-off sequence from 2
                        // s.
                        backOffSleepSeconds = 0;
                    } else {
                        ItvLog.w(TAG, "MSCS returned " + response.code);
                        // Stops this loop and the writer before reporting; forceRenewToken is true
                        // only for a 403.
                        running = false;
                        MscsHttpCommunicator.getInstance().mRunning = false;
                        mInstance.notifyRequestRejected(response.code, this, response.code == HttpURLConnection.HTTP_FORBIDDEN);
                    }
                } catch (IOException e) {
                    backOff();
                    ItvLog.w(TAG, e.toString());
                } catch (JSONException | IllegalArgumentException | IllegalStateException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (InstantiationException fatal) {
                    ItvLog.w(TAG, fatal.toString());
                    break;
                }
            }
        }
    }

    /**
     * Drains a FIFO of queued messages. It waits on the queue monitor when the queue is empty and
     * is woken either by send or by the interrupt from release, which makes it post an unregister
     * before the mRunning check ends the loop.
     */
    private class WriteThread extends Thread {
        private final Queue<MSEMessage> messageQueue = new ArrayDeque<>();
        JSONObject mscsData = null;

        private WriteThread(String threadName) {
            super(threadName);
        }

        private void setMscsData(JSONObject data){
            mscsData = data;
        }

        /**
         * Offers and notifies under the queue lock, so a writer waiting on the same monitor wakes
         * for each message.
         */
        public void send(MSEMessage message) {
            synchronized (messageQueue) {
                messageQueue.offer(message);
                messageQueue.notifyAll();
            }
        }

        @Override
        public void run() {
            while (mRunning) {
                JSONObject body = null;
                if (messageQueue.isEmpty()) {
                    try {
                        synchronized (messageQueue) {
                            messageQueue.wait();
                        }
                    } catch (InterruptedException allDone) {
                        // An interrupt is how release stops this thread: it posts an unregister
                        // with the thread's own mscsData, and the loop then exits once mRunning is
                        // false.
                        try {
                            unregisterMscsTokenPromise(mWriteCommunicator,mscsData).poke();
                        } catch (IllegalArgumentException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }
                }
                if (!messageQueue.isEmpty()) {
                    try {
                        // poll() runs under the same lock that send() offers under.
                        MSEMessage message;
                        synchronized (messageQueue) {
                            message = messageQueue.poll();
                        }

                        // Each body carries the token, the raw payload, this device's id and the
                        // recipient's id. A failure is logged and the message is dropped, not
                        // requeued.
                        body = new JSONObject();
                        body.put("token", getToken(mscsData));
                        body.put("payload", message.mPayload);
                        body.put("deviceID", sessionDataManager.getDeviceId());
                        body.put("receiverDeviceID", message.mRecipient.getIdentifier());

                        URL url = new URL(getWriteAddress(getMscsServiceAddress(mscsData)));
                        String payload = body.toString();
                        ItvLog.d(TAG, "Sending " + message.mPayload);
                        Communicator.HttpResponse response = mWriteCommunicator.post(url, getAuthHeader(mscsData), payload);
                        // The write response is read and discarded; only statuses from the read
                        // thread reach notifyRequestRejected.
                        response.read();
                    } catch (JSONException | IOException | IllegalArgumentException | IllegalStateException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }
        }
    }
}
