/*
 * Connects this screen to the customer's other screens and routes what they send. The lifecycle is
 * fixed: initialize at login sets the static name, type and local address, instantiate builds the
 * singleton after releasing any previous one, start brings up the MSCS communicator and,
 * optionally, the local one with this object as their listener, and release tears both down.
 * Incoming JSON passes through onCommandReceived, which drops its own echoes and other customers'
 * messages, keeps the shared device list current and forwards the rest. Outgoing messages get
 * their header from message() and go through send() to the communicator that found the target.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Multiscreen (MSE): this screen among the customer's other screens. It runs the MSCS server
 * communicator (and, when the service package has multiscreen, local discovery over UDP), keeps
 * the list of screens announced by Hello and dropped by ByeBye, and hands the messages on: Push,
 * Pull, Stop and Status to the player communicator, RemoteKey to the key emulator, and the
 * back office's Resync, EAS and voice messages to their listeners (on the main thread).
 * Messages are JSON objects with "Command", "CustomerID", "DeviceID" and "ProtocolVersion".
 */
public class StbManager implements OnCommandReceivedListener {
    private static final String TAG = StbManager.class.getSimpleName();
    /**
     * Written into every outgoing header; the ProtocolVersion of incoming messages is never read
     * here.
     */
    private static final String PROTOCOL_VERSION = "2.0";

    /** how this screen names itself in its Hello */
    public static String deviceName = Build.MODEL;
    /**
     * Both statics are read by helloMessage, so initialize must run before start for the first
     * broadcast Hello to carry them; otherwise they keep Build.MODEL and STATIONARY.
     */
    public static ItvScreenDevice.Type deviceType = ItvScreenDevice.Type.STATIONARY;

    /**
     * Set by instantiate and cleared by release; getInstance throws while it is null.
     */
    private static StbManager instance;

    /** Told of the emergency alert messages. */
    public interface OnEASCommandReceivedListener {
        void onEASCommandReceived(EASCommand command);
    }

    /** A message was meant for a screen that isn't (or is no longer) in the group. */
    public static class DeviceNotFoundException extends Exception {
        private final ItvScreenDevice device;

        public DeviceNotFoundException(ItvScreenDevice device) {
            // The message uses the device's toString, so it shows its type, name and identifier.
            super("Device not found: " + device);
            this.device = device;
        }

        public ItvScreenDevice getDevice() {
            return device;
        }
    }

    /** The back office asks the screens to refresh some data: {"resyncType": n, …}. */
    public static class ResyncCommand {
        /**
         * Each number is the wire value of "resyncType": fromValue maps an incoming number back,
         * and sendResync writes getValue.
         */
        public enum Type {
            GENERAL(0),
            DEVICE(1),
            ACCOUNT(2),
            CHANNELS(3),
            VOD_FAVORITES(4),
            PPV(5);

            private final int value;

            Type(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /**
             * A number no constant carries, such as 9, gives null rather than an exception;
             * onResyncCommandReceived then drops the message.
             */
            static Type fromValue(int value) {
                for (Type type : values()) {
                    if (type.value == value) {
                        return type;
                    }
                }
                return null;
            }
        }

        /** the whole message (PPV resyncs carry their "resyncData" in it) */
        public final String payLoad;
        private final Type type;

        ResyncCommand(String payLoad) throws JSONException {
            this.payLoad = payLoad;
            // A missing resyncType reads as 0 and so becomes GENERAL, while {"resyncType":5} gives
            // PPV. A payload that is not a JSON object throws JSONException to the caller.
            this.type = Type.fromValue(new JSONObject(payLoad).optInt("resyncType", 0));
        }

        /** null for a kind this version doesn't know */
        public Type getType() {
            return type;
        }

        @Override
        public String toString() {
            return "ResyncCommand[" + type + "] " + payLoad;
        }
    }

    /**
     * An emergency alert message: {"easType": "SIGNAL"|"SWITCH"|"STOP", "channelId": 900,
     * "info": title, "content": text, "easkeyblockseconds": 10}.
     */
    public static class EASCommand {
        public enum EasType {
            /** show the text in the crawler */
            SIGNAL,
            /** tune to the alert channel */
            SWITCH,
            /** the alert is over */
            STOP
        }

        private final EasType easType;
        private final int channelId;
        private final String easInfo;
        private final String content;
        /**
         * Only easkeyblockseconds is filled from the message; the other EasData fields stay as its
         * constructor leaves them.
         */
        private final EasController.EasData easData = new EasController.EasData();

        EASCommand(String story) throws JSONException {
            JSONObject json = new JSONObject(story);
            // getString throws JSONException when easType is absent, and valueOf throws
            // IllegalArgumentException for a name not listed; onEASCommandReceived catches both.
            // Locale.ROOT keeps upper-casing independent of the device language, so "signal"
            // becomes SIGNAL even under a Turkish locale.
            easType = EasType.valueOf(json.getString("easType").toUpperCase(Locale.ROOT));
            // -1 marks that no channel was named, which sends getEasChannel straight to its
            // fallback.
            channelId = json.optInt("channelId", -1);
            easInfo = json.optString("info");
            content = json.optString("content");
            // 0 when the message has no block time.
            easData.easkeyblockseconds = json.optInt("easkeyblockseconds", 0);
        }

        public EasType getEasType() {
            return easType;
        }

        /** the alert channel: the one the message names, else the lineup's first EAS channel */
        public TvChannel getEasChannel() {
            EpgDataManager epg = ItvSession.getInstance().getEpg();
            // Negative ids skip the lookup. A named id the lineup lacks, for example 900, also
            // falls through to the scan below.
            if (channelId >= 0) {
                TvChannel channel = epg.getChannelWithId(channelId);
                if (channel != null) {
                    return channel;
                }
            }
            // The first EAS-type channel in lineup order wins. The result is null when the EPG has
            // no channels or none of them is EAS.
            TvChannel[] channels = epg.getAllChannels();
            if (channels != null) {
                for (TvChannel channel : channels) {
                    if (channel.getChannelType() == TvChannelUnit.ChannelType.EAS) {
                        return channel;
                    }
                }
            }
            return null;
        }

        public String getEasInfo() {
            return easInfo;
        }

        public String getContent() {
            return content;
        }

        EasController.EasData getEasData() {
            return easData;
        }
    }

    /**
     * A request recognised by the voice gateway, as XML:
     * {@code <voice><action>SEARCH</action><query>…</query><searchType>VOD</searchType><autoplay>true</autoplay></voice>}.
     */
    public static class VoiceCommand {
        public enum Action {
            /**
             * UNKNOWN is the fallback for a missing or unrecognised action.
             */
            SEARCH,
            TUNE,
            UNKNOWN
        }

        /** what a search looks among */
        public enum SearchType {
            /**
             * ALL carries no object type, which getObjectType reports as null, meaning no type
             * filter.
             */
            ALL(null),
            CHANNEL(ItvObjectType.TV_CHANNEL),
            PROGRAM(ItvObjectType.TV_SCHEDULE),
            VOD(ItvObjectType.VOD);

            private final ItvObjectType objectType;

            SearchType(ItvObjectType objectType) {
                this.objectType = objectType;
            }

            /** null: everything */
            public ItvObjectType getObjectType() {
                return objectType;
            }
        }

        private final Action action;
        private final String query;
        private final SearchType searchType;
        private final boolean autoplay;

        /**
         * Anything the pull parser throws reaches the caller; onVoiceCommandReceived catches it as
         * Exception.
         */
        VoiceCommand(String resultXml) throws Exception {
            Map<String, String> values = new HashMap<>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(resultXml));
            // The element whose text is being read, or null between elements.
            String name = null;
            // Flattens the document into element name to text and ignores nesting; for a repeated
            // element the last text wins.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (event == XmlPullParser.TEXT && name != null) {
                    // Whitespace between the children of <voice> is stored under "voice", which
                    // nothing reads; trim strips the padding around real values.
                    values.put(name, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    // Resetting here keeps text after a closing tag, such as the newline after
                    // </action>, from overwriting the action value.
                    name = null;
                }
            }
            // For example <action>tune</action> gives TUNE; with no action element the result is
            // UNKNOWN.
            action = parseEnum(Action.class, values.get("action"), Action.UNKNOWN);
            query = values.get("query");
            searchType = parseEnum(SearchType.class, values.get("searchType"), SearchType.ALL);
            // parseBoolean ignores case and gives false for null or anything other than "true", so
            // a missing autoplay means false.
            autoplay = Boolean.parseBoolean(values.get("autoplay"));
        }

        /**
         * Names match without regard to case; a null value matches nothing and returns the
         * fallback.
         */
        private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, E fallback) {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(value)) {
                    return constant;
                }
            }
            return fallback;
        }

        public Action getAction() {
            return action;
        }

        public String getQuery() {
            return query;
        }

        public SearchType getSearchType() {
            return searchType;
        }

        public boolean isAutoplay() {
            return autoplay;
        }
    }

    /**
     * Both are needed to build the MSCS communicator, at start and again in reInstantiate.
     */
    private final SessionDataManager sessionData;
    private final ItvEdgeManager edge;
    /**
     * Listener callbacks, Pull answers and MSCS restarts are posted here so that they run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by communicator callbacks and by callers. The synchronized wrapper guards single
     * calls, but iteration must hold the list's lock, as getAllDevicesFrom and findDevice do.
     * Because ItvScreenDevice has no equals, contains and remove match only the stored object
     * itself.
     */
    private final List<ItvScreenDevice> devices = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by start and reused by reInstantiate to rebuild the MSCS communicator.
     */
    private Context context;
    private int certificateResource;

    /**
     * Each slot holds one listener, and setting it replaces the last one. They are read when the
     * posted runnable runs, so a listener cleared before then receives nothing.
     */
    private OnResyncCommandReceivedListener resyncListener;
    private OnEASCommandReceivedListener easListener;
    private OnVoiceCommandReceivedListener voiceListener;
    private RemoteKeyEmulator remoteEmulator;
    private PlayerCommunicator playerCommunicator;

    private StbManager(SessionDataManager sessionData, ItvEdgeManager edge) {
        this.sessionData = sessionData;
        this.edge = edge;
    }

    /**
     * Called at login: how this screen names itself, and its address for local discovery.
     * The session data comes later with instantiate().
     */
    public static void initialize(Context context, SessionDataManager sessionData, ItvScreenDevice.Type type, String name) {
        deviceType = type;
        // A null or empty name keeps the current deviceName, which starts as Build.MODEL.
        if (!TextUtils.isEmpty(name)) {
            deviceName = name;
        }
        String ip = getIpAddress(context);
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // With no IPv4 address the local address is set to null. getByName on a literal
            // address does no DNS lookup. Any failure is only logged, and login goes on.
            LocalMseCommunicator.setLocalAddress(ip != null ? InetAddress.getByName(ip) : null, wifi);
        } catch (Exception e) {
            ItvLog.w(TAG, "No local address: " + e);
        }
    }

    /** this device's IPv4 address on its network, null when it has none */
    public static String getIpAddress(Context context) {
        try {
            // Returns the first IPv4, non-loopback address of the first interface that is up and
            // not loopback, in enumeration order; a device with both Wi-Fi and Ethernet reports
            // whichever is listed first.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while enumerating is logged and yields null, the same as finding no
            // address.
            ItvLog.w(TAG, "getIpAddress: " + e);
        }
        return null;
    }

    public static void instantiate(SessionDataManager sessionData, ItvEdgeManager edge) throws InstantiationException {
        if (sessionData == null || edge == null) {
            throw new InstantiationException("StbManager needs the session data and the edge manager");
        }
        // The old manager's communicators stop before the new one exists. The new manager starts
        // with an empty device list and no listeners, so callers must set them again.
        release();
        instance = new StbManager(sessionData, edge);
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    public static StbManager getInstance() throws InstantiationException {
        if (instance == null) {
            throw new InstantiationException(StbManager.class.getSimpleName() + " not instantiated");
        }
        return instance;
    }

    /** Stops the communicators (unregistering from MSCS) and forgets the manager. */
    public static void release() {
        // false is the flag reInstantiate forwards as forceRenewToken, so a plain release does not
        // force a new token.
        MscsHttpCommunicator.release(false);
        LocalMseCommunicator.release();
        instance = null;
    }

    /**
     * Starts the MSCS communicator (main thread only) and, when the service package has
     * multiscreen, local discovery with a broadcast Hello.
     * @param certificateResource the raw keystore the MSCS connections trust
     */
    public void start(Context context, int certificateResource) throws InstantiationException {
        // The application context is kept so the stored reference outlives an Activity; the given
        // context is used when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.certificateResource = certificateResource;
        // The communicators are static singletons, so the listener has to be set again after every
        // instantiate.
        MscsHttpCommunicator.instantiate(this.context, certificateResource, true, sessionData, edge);
        MscsHttpCommunicator.getInstance().setOnCommandReceivedListener(this);
        // Without multiscreen only MSCS runs, and no screen is ever found through local discovery.
        if (sessionData.hasMultiScreen()) {
            LocalMseCommunicator.instantiate();
            LocalMseCommunicator.getInstance().setOnCommandReceivedListener(this);
            try {
                // A pseudo-device at the IPv4 limited broadcast address. It is never added to
                // devices and is used for this single Hello only.
                ItvScreenDevice everyone = new ItvScreenDevice(null, null, null,
                        InetAddress.getByName("255.255.255.255"), LocalMseCommunicator.class);
                // Screens that answer with their own Hello are added by onHello.
                LocalMseCommunicator.getInstance().sendCommandDelayed(everyone, helloMessage(), false, 0);
            } catch (Exception e) {
                ItvLog.w(TAG, "Local Hello not sent: " + e);
            }
        }
    }

    /**
     * Rebuilds a communicator that the server rejected, forgetting the screens it had found.
     * @param forceRenewToken whether the MSCS token is fetched anew
     */
    public void reInstantiate(Class<? extends AbsMseCommunicator> communicator, boolean forceRenewToken) {
        // Screens found through the old communicator are dropped first, so nothing is sent through
        // it; they return when they send another Hello.
        forgetDevicesOf(communicator);
        if (communicator == MscsHttpCommunicator.class) {
            // MSCS must be started on the main thread, so the rebuild is posted and happens after
            // this method returns.
            mainHandler.post(() -> {
                MscsHttpCommunicator.release(forceRenewToken);
                try {
                    MscsHttpCommunicator.instantiate(context, certificateResource, false, sessionData, edge);
                    MscsHttpCommunicator.getInstance().setOnCommandReceivedListener(this);
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, "MSCS not restarted: " + e);
                }
            });
        } else if (communicator == LocalMseCommunicator.class) {
            // The local communicator is rebuilt right away on the calling thread, and unlike start
            // no new Hello is broadcast.
            LocalMseCommunicator.release();
            LocalMseCommunicator.instantiate();
            try {
                // getInstance throws only when no instance exists, which cannot happen straight
                // after instantiate.
                LocalMseCommunicator.getInstance().setOnCommandReceivedListener(this);
            } catch (InstantiationException ignored) {
                // just instantiated
            }
        }
    }

    /** the screens found through that communicator (a copy) */
    public ArrayList<ItvScreenDevice> getAllDevicesFrom(Class<? extends AbsMseCommunicator> communicator) {
        ArrayList<ItvScreenDevice> result = new ArrayList<>();
        // The lock is held while iterating, and the result is a fresh list that callers can walk
        // and change without it.
        synchronized (devices) {
            for (ItvScreenDevice device : devices) {
                if (device.getCommunicator() == communicator) {
                    result.add(device);
                }
            }
        }
        return result;
    }

    /** Tells a screen how the command it sent went. */
    public void sendStatusUpdate(ItvScreenDevice device, int status, int commandId) throws DeviceNotFoundException {
        // The very instance stored in the list is required, such as the source handed to the
        // player communicator; an equal-looking new object is rejected.
        if (!devices.contains(device)) {
            throw new DeviceNotFoundException(device);
        }
        try {
            JSONObject message = message("Status");
            message.put("CommandID", commandId);
            message.put("Status", status);
            // JSON failures are logged, not thrown, so callers only ever see
            // DeviceNotFoundException.
            send(device, message.toString(), 0);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /** Asks the customer's other screens to refresh that kind of data, after delay milliseconds. */
    public void sendResync(ResyncCommand.Type type, int delay) {
        try {
            JSONObject message = message("Resync");
            message.put("resyncType", type.getValue());
            // Built once, so every screen receives the same text.
            String text = message.toString();
            // Sends go through a copy, so the list lock is not held during sends and a Hello or
            // ByeBye can change the list meanwhile. Every known screen is targeted, local and MSCS
            // alike.
            for (ItvScreenDevice device : new ArrayList<>(devices)) {
                send(device, text, delay);
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    public void setOnResyncCommandReceivedListener(OnResyncCommandReceivedListener listener) {
        resyncListener = listener;
    }

    public void removeOnResyncCommandReceivedListener() {
        resyncListener = null;
    }

    public void setOnEASCommandReceivedListener(OnEASCommandReceivedListener listener) {
        easListener = listener;
    }

    public void setOnVoiceCommandReceivedListener(OnVoiceCommandReceivedListener listener) {
        voiceListener = listener;
    }

    public void setRemoteEmulator(RemoteKeyEmulator emulator) {
        remoteEmulator = emulator;
    }

    public void setPlayerCommunicator(PlayerCommunicator communicator) {
        playerCommunicator = communicator;
    }

    @Override
    public String onCommandReceived(InetAddress remote, String syncData, Class<? extends AbsMseCommunicator> responseTarget) {
        try {
            // Text that is not a JSON object throws here and is logged below.
            JSONObject message = new JSONObject(syncData);
            String command = message.optString("Command");
            // optString gives "" when the field is missing, so findDevice then searches for an
            // empty identifier.
            String deviceId = message.optString("DeviceID");
            // Drops this screen's own echoes, such as its broadcast Hello coming back, and
            // messages of other customers. A missing CustomerID reads as null and matches only a
            // null session customer id.
            if (deviceId.equals(sessionData.getDeviceId())
                    || !TextUtils.equals(message.optString("CustomerID", null), sessionData.getCustomerId())) {
                return null;
            }
            // null for a sender that has not yet announced itself with a Hello; the branches below
            // must cope with that.
            ItvScreenDevice source = findDevice(deviceId);
            // 0 when the message carries no CommandID.
            int commandId = message.optInt("CommandID");
            // A missing Command is "", which falls to the default branch and is logged.
            switch (command) {
                case "Hello":
                    onHello(remote, message, responseTarget, source);
                    break;
                case "ByeBye":
                    if (source != null) {
                        devices.remove(source);
                    }
                    break;
                case "Push":
                    // Push, Available and Status go to the player communicator on the calling
                    // thread and are not posted.
                    if (playerCommunicator != null) {
                        playerCommunicator.pushContent(source, commandId, message.optString("ContentURI"),
                                message.optInt("StartTime"), message.optString("Source"));
                    }
                    break;
                case "Pull":
                    // Posted to the main thread, where answerPull reads what the player currently
                    // holds.
                    mainHandler.post(() -> answerPull(source, commandId));
                    break;
                case "Available":
                    if (playerCommunicator != null) {
                        playerCommunicator.availableContent(source, commandId, message.optString("ContentURI"),
                                message.optString("Source"));
                    }
                    break;
                case "Status":
                    if (playerCommunicator != null) {
                        playerCommunicator.onNotificationReceived(source, commandId,
                                PlayStatus.fromValue(message.optInt("Status", -1)));
                    }
                    break;
                case "Stop":
                    mainHandler.post(() -> {
                        if (playerCommunicator != null) {
                            playerCommunicator.stopPlayback(commandId);
                        }
                    });
                    break;
                case "RemoteKey":
                    // The key is parsed now, and only emulation waits for the main thread.
                    ItvScreenRemoteKey key = ItvScreenRemoteKey.parse(message.optString("Key"));
                    mainHandler.post(() -> {
                        if (remoteEmulator != null) {
                            remoteEmulator.emulateKey(key);
                        }
                    });
                    break;
                case "Resync":
                    // Resyncs arriving from other screens take the same path as those the
                    // communicators deliver directly.
                    onResyncCommandReceived(syncData);
                    break;
                default:
                    ItvLog.w(TAG, "Unknown MSE command " + command);
                    break;
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, "Bad MSE message: " + e);
        }
        // Always null: no reply body is handed back to the communicator.
        return null;
    }

    @Override
    public void onResyncCommandReceived(String syncData) {
        try {
            ResyncCommand command = new ResyncCommand(syncData);
            // Kinds that fromValue does not know are dropped without a log.
            if (command.getType() != null) {
                mainHandler.post(() -> {
                    if (resyncListener != null) {
                        resyncListener.onResyncCommandReceived(command);
                    }
                });
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, "Bad resync: " + e);
        }
    }

    @Override
    public void onEASCommandReceived(String story) {
        try {
            // Parsing happens before posting, so the listener only receives a complete command;
            // bad messages are logged below.
            EASCommand command = new EASCommand(story);
            mainHandler.post(() -> {
                if (easListener != null) {
                    easListener.onEASCommandReceived(command);
                }
            });
        } catch (JSONException | IllegalArgumentException e) {
            ItvLog.w(TAG, "Bad EAS message: " + e);
        }
    }

    @Override
    public void onVoiceCommandReceived(String resultXml) {
        try {
            // The XML is parsed on the calling thread, and only delivery is posted.
            VoiceCommand command = new VoiceCommand(resultXml);
            mainHandler.post(() -> {
                if (voiceListener != null) {
                    voiceListener.onVoiceCommandReceived(command);
                }
            });
        } catch (Exception e) {
            ItvLog.w(TAG, "Bad voice message: " + e);
        }
    }

    /** A new screen on the local network is greeted back so that it finds this one too. */
    private void onHello(InetAddress remote, JSONObject message, Class<? extends AbsMseCommunicator> through,
                         ItvScreenDevice known) throws JSONException {
        // getString throws JSONException when DeviceID is missing, which onCommandReceived
        // catches. An unknown Type becomes STATIONARY.
        ItvScreenDevice device = new ItvScreenDevice(ItvScreenDevice.Type.parse(message.optString("Type")),
                message.getString("DeviceID"), message.optString("DeviceName"), remote, through);
        // The old entry is replaced, so a new name, type or address takes effect and the list
        // keeps a single entry for each DeviceID.
        if (known != null) {
            devices.remove(known);
        }
        devices.add(device);
        // Only a new screen with an address gets a reply, which ends the exchange. A broadcasts a
        // Hello, and B, not knowing A, adds it and replies. A, not knowing B, adds it and replies.
        // B now knows A and stays silent.
        if (known == null && remote != null) {
            send(device, helloMessage(), 0);
        }
    }

    private void answerPull(ItvScreenDevice source, int commandId) {
        // A Pull from a screen not announced by Hello, or one arriving with no player set, gets no
        // answer.
        if (playerCommunicator == null || source == null) {
            return;
        }
        Playable playable = playerCommunicator.pullContent();
        try {
            JSONObject message = message("Available");
            message.put("CommandID", commandId);
            // A null or non-CommonInfo playable yields an Available message with only its
            // CommandID and no ContentURI.
            if (playable instanceof CommonInfo) {
                CommonInfo content = (CommonInfo) playable;
                message.put("ContentURI", content.getUri());
                if (content.getExternalSourceType() != null) {
                    message.put("Source", content.getExternalSourceType().name());
                }
            }
            send(source, message.toString(), 0);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    private ItvScreenDevice findDevice(String deviceId) {
        synchronized (devices) {
            for (ItvScreenDevice device : devices) {
                // TextUtils.equals copes with null identifiers; the first match wins.
                if (TextUtils.equals(device.getIdentifier(), deviceId)) {
                    return device;
                }
            }
        }
        return null;
    }

    private void forgetDevicesOf(Class<? extends AbsMseCommunicator> communicator) {
        // removeAll takes a copy, so the list is not changed while it is being iterated.
        devices.removeAll(getAllDevicesFrom(communicator));
    }

    /**
     * Every outgoing message carries this header, and a receiver filtering as onCommandReceived
     * does drops it unless the CustomerID matches its own.
     */
    private JSONObject message(String command) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("Command", command);
        message.put("CustomerID", sessionData.getCustomerId());
        message.put("DeviceID", sessionData.getDeviceId());
        message.put("ProtocolVersion", PROTOCOL_VERSION);
        return message;
    }

    private String helloMessage() throws JSONException {
        JSONObject message = message("Hello");
        message.put("Type", deviceType.name());
        message.put("DeviceName", deviceName);
        return message.toString();
    }

    private void send(ItvScreenDevice device, String message, int delay) {
        try {
            // Screens found by local discovery go through the local communicator; anything else,
            // including a device with a null communicator, goes through MSCS.
            AbsMseCommunicator communicator = device.getCommunicator() == LocalMseCommunicator.class
                    ? LocalMseCommunicator.getInstance() : MscsHttpCommunicator.getInstance();
            communicator.sendCommandDelayed(device, message, false, delay);
        } catch (InstantiationException e) {
            // When that communicator is not running, the message is logged and dropped.
            ItvLog.w(TAG, "No communicator for " + device + ": " + e);
        }
    }
}
