/*
 * Models the entries of an app library. Each JSON app object becomes an AppLibraryItem with nested
 * image, event, supported-device and prompt data, and each of these can be written to and rebuilt
 * from a Parcel in one fixed field order. getApplicationLibrary takes the apps configuration from
 * the edge manager and keeps the "Tab" entries that parse and pass the region, device-type and
 * service checks against the ItvSession singleton. It returns them grouped by ascending stripe
 * order. needLaunch picks the triggered item with the lowest priority number and pairs it with an
 * event, and constructLinkWithParams turns an item and event into a launch URL. AppLibraryRoot
 * pages the session's item list for display.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app entry that extends ItvCommonObject, so it can sit in the same CommonInfo lists as other
 * content; getUri returns the app id, and the static helpers below all work on lists of these
 * items.
 */
public class AppLibraryItem extends ItvCommonObject {

    /**
     * JSON keys read by the constructors. ENGLISH_NAME and SPANISH_NAME are also the keys of the
     * name map, and they are public so callers can pass them to getName.
     */
    private static final String APPS = "apps";
    private static final String APP_ID = "id";
    private static final String NAME = "name";
    public static final String ENGLISH_NAME = "eng";
    public static final String SPANISH_NAME = "spa";
    private static final String APP_IMAGE = "appImage";
    private static final String APP_TRICKPLAY_IMAGE = "trickPlayImage";
    private static final String UNIVERSAL_LINK = "universalLink";
    private static final String APP_STRIPE_ORDER = "appStripeOrder";
    private static final String APP_SERVICES = "services";
    private static final String APP_REGIONS = "regions";
    private static final String APP_EVENTS = "events";
    private static final String URL = "url";
    private static final String BACKGROUND_COLOR = "bgColour";
    private static final String APP_TYPE = "appType";
    /**
     * getApplicationLibrary turns a config entry into an item only when its appType equals this
     * exact, case-sensitive string.
     */
    private static final String TAB_VALUE = "Tab";
    private static final String SCALE = "scaleFactor";
    private static final String SCALE_HORIZONTAL = "horizontal";
    private static final String SCALE_VERTICAL = "vertical";

    /**
     * Keys inside each deviceTypes element. A missing or JSON-null value is stored as null, and a
     * null then matches any device.
     */
    private static final String APP_SUPPORTED_DEVICES = "deviceTypes";
    private static final String DEVICE_OS = "deviceOs";
    private static final String DEVICE_TYPE = "deviceType";

    /**
     * The prompt timing keys are read from the top level of the app object, not from promptSkin; a
     * missing key falls back to the PromptData default.
     */
    private static final String NOTIFICATION_TIMEOUT = "notificationTimeout";
    private static final String RETRY_TIMEOUT = "retryTimeout";
    private static final String MAX_RETRIES = "maxRetries";
    private static final String SOFT_EXIT_TIMEOUT = "softExitTimeout";
    private static final String OFFERED_TIME = "offeredTime";
    private static final String OFFER_DELAY = "offerDelay";
    private static final String ERROR_RETRY_COUNT = "errorRetryCount";
    private static final String TIME_TO_REGISTER = "timeToRegister";
    private static final String UNLOCK_TIMEOUT = "unlockTimeout";

    /**
     * Keys of the triggers object, each holding an array of id strings. The priority key sits on
     * the app object itself, not inside triggers.
     */
    private static final String APP_TRIGGERS = "triggers";
    private static final String TRIGGER_PRIORITY = "priority";
    private static final String TRIGGER_CHANNEL = "channel";
    private static final String TRIGGER_PROGRAM = "program";
    private static final String TRIGGER_ASSET = "asset";

    /**
     * Keys inside the promptSkin object, which supplies the prompt's icon, its text with
     * placeholders, and the wrap flag.
     */
    private static final String PROMPT_SKIN = "promptSkin";
    private static final String PROMPT_ICON_URL = "iconURL";
    private static final String PROMPT_TEXT = "text";
    private static final String PROMPT_NO_WRAP = "noWrap";

    private static final String EVENT_TYPE = "type";
    private static final String EVENT_AUTO_LAUNCH = "autoLaunch";
    private static final String EVENT_SOURCE = "source";
    private static final String EVENT_PATH = "path";
    private static final String EVENT_PROPERTIES = "properties";

    // constants for deeplink
    private static final String KEY_SOURCE_TYPE = "source_type";
    /**
     * Added to the link only when the source type is epg or channel and a CommonInfo was passed.
     * Its value is the joined key=value payload built by the nested mapper class.
     */
    private static final String KEY_SOURCE_TYPE_PAYLOAD = "source_type_payload";

    /**
     * Rebuilds items through the Parcel constructor, which has to read the fields in exactly the
     * order writeToParcel writes them.
     */
    public final static Parcelable.Creator<AppLibraryItem> CREATOR = new Parcelable.Creator<AppLibraryItem>() {

        @Override
        public AppLibraryItem createFromParcel(Parcel source) {
            return new AppLibraryItem(source);
        }

        @Override
        public AppLibraryItem[] newArray(int size) {
            return new AppLibraryItem[size];
        }
    };

    private static final String TAG = "AppLibraryItem";
    private String id;
    /**
     * Maps a language code to a display name. The JSON constructor fills only eng and spa, so any
     * other code returns null from getName.
     */
    private HashMap<String, String> name = new HashMap<String, String>();
    /**
     * Non-null after parsing a non-null JSON object, even when appImage is absent; in that case
     * its strings and scales keep Java defaults.
     */
    private AppImageData image;
    private String playbarImage;
    private String universalLink;
    private String defaultPath;
    /**
     * Required in the JSON. getApplicationLibrary groups by it, and AppLibraryRoot drops stripe
     * items whose value is below 1.
     */
    private int stripeOrder;
    /**
     * Service ids. An empty list means the item is offered whatever the subscription holds.
     */
    private ArrayList<Integer> services = new ArrayList<Integer>();
    /**
     * Device filters. An empty list means any device passes hasDeviceTypeMatch.
     */
    private ArrayList<SupportedDevices> supportedDevices = new ArrayList<>();
    /**
     * Numeric region ids. An empty list means any region passes hasRegionMatch.
     */
    private ArrayList<Integer> regions = new ArrayList<Integer>();

    /**
     * Query properties applied to every link. Event properties with the same key override these in
     * constructLinkWithParams.
     */
    private HashMap<String, String> defaultProperties = new HashMap<String, String>();
    private ArrayList<AppEvents> events = new ArrayList<AppEvents>();

    /**
     * In needLaunch a lower number wins. 10000 is used when the JSON gives no priority.
     */
    private int triggerPriority = 10000;
    /**
     * Trigger id lists. In needLaunch an empty list accepts any id of that kind.
     */
    private ArrayList<String> triggerChannelIds = new ArrayList<String>();
    private ArrayList<String> triggerProgramIds = new ArrayList<String>();
    private ArrayList<String> triggerAssetIds = new ArrayList<String>();

    private PromptData prompt;

    /**
     * Reads the superclass state first, then this class's fields in the order writeToParcel writes
     * them. The readList calls fill the lists made by the field initialisers.
     */
    protected AppLibraryItem(Parcel in) {
        super(in);
        id = in.readString();
        in.readMap(name, String.class.getClassLoader());
        image = in.readParcelable(AppImageData.class.getClassLoader());
        playbarImage = in.readString();
        universalLink = in.readString();
        defaultPath = in.readString();
        stripeOrder = in.readInt();
        in.readList(services, Integer.class.getClassLoader());
        in.readList(supportedDevices, SupportedDevices.class.getClassLoader());
        in.readList(regions, Integer.class.getClassLoader());
        in.readList(events, AppEvents.class.getClassLoader());
        triggerPriority = in.readInt();
        in.readList(triggerChannelIds, String.class.getClassLoader());
        in.readList(triggerProgramIds, String.class.getClassLoader());
        in.readList(triggerAssetIds, String.class.getClassLoader());
        prompt = in.readParcelable(PromptData.class.getClassLoader());
    }

    /**
     * Parses one app object. id, both names and appStripeOrder are required and throw
     * JSONException when missing; every other field is optional. A null argument leaves an item
     * with only its object type set. Every element of events and deviceTypes has to be an object,
     * or getJSONObject throws.
     */
    public AppLibraryItem(JSONObject appJson) throws JSONException {
        super(ItvObjectType.APP_LIBRARY_ITEM);

        if (appJson == null) {
            return;
        }

        id = appJson.getString(APP_ID);
        name.put("eng", appJson.getJSONObject(NAME).getString(ENGLISH_NAME));
        name.put("spa", appJson.getJSONObject(NAME).getString(SPANISH_NAME));
        // optJSONObject gives null when appImage is missing, and AppImageData accepts a null
        // argument.
        image = new AppImageData(appJson.optJSONObject(APP_IMAGE));
        // optString yields an empty string rather than null for a missing key. With an empty link,
        // AppLibraryRoot hides the item outside VOD views.
        playbarImage = appJson.optString(APP_TRICKPLAY_IMAGE);
        universalLink = appJson.optString(UNIVERSAL_LINK);
        stripeOrder = appJson.getInt(APP_STRIPE_ORDER);
        services = ListUtils.fromJsonArrayToArrayListInt(appJson.optJSONArray(APP_SERVICES));
        regions = ListUtils.fromJsonArrayToArrayListInt(appJson.optJSONArray(APP_REGIONS));
        // Top-level properties use the same array-of-objects format as event properties and become
        // the defaults for every link.
        defaultProperties = AppEvents.parseProperties(appJson.optJSONArray(EVENT_PROPERTIES));

        final JSONArray events = appJson.optJSONArray(APP_EVENTS);
        if(events != null) {
            final int length = events.length();
            for (int i = 0; i < length; i++) {
                this.events.add(new AppEvents(events.getJSONObject(i)));
            }
        }

        final JSONArray devicesJson = appJson.optJSONArray(APP_SUPPORTED_DEVICES);
        if (devicesJson != null) {
            final int length = devicesJson.length();
            for (int i = 0; i < length; i++) {
                this.supportedDevices.add(new SupportedDevices(devicesJson.getJSONObject(i)));
            }
        }

        // The priority is read from the app object, not from the triggers object.
        this.triggerPriority = appJson.optInt(TRIGGER_PRIORITY, 10000);

        JSONObject triggersJson = appJson.optJSONObject(APP_TRIGGERS);

        // Without a triggers object, all three id lists stay empty, so the item accepts any
        // channel, program and asset.
        if(triggersJson != null) {
            triggerChannelIds = ListUtils.fromJsonArrayToArrayListString(triggersJson.optJSONArray(TRIGGER_CHANNEL));
            triggerProgramIds = ListUtils.fromJsonArrayToArrayListString(triggersJson.optJSONArray(TRIGGER_PROGRAM));
            triggerAssetIds = ListUtils.fromJsonArrayToArrayListString(triggersJson.optJSONArray(TRIGGER_ASSET));
        }

        // The prompt reads the whole app object because its timing keys live at the top level. The
        // English name replaces $name$ in the prompt text.
        prompt = new PromptData(appJson, name.get(ENGLISH_NAME));
    }

    public String getId() {
        return id;
    }

    /**
     * Pass ENGLISH_NAME or SPANISH_NAME; any other code gives null.
     */
    public String getName(String language) {
        return name.get(language);
    }

    public AppImageData getImage() {
        return image;
    }

    public String getTrickplayImage(){
        return playbarImage;
    }

    public String getUniversalLink() {
        return universalLink;
    }

    public String getDefaultPath() {
        return defaultPath;
    }

    public int getStripeOrder() {
        return stripeOrder;
    }

    public ArrayList<Integer> getServices() {
        return services;
    }

    public ArrayList<Integer> getRegions() {
        return regions;
    }

    public PromptData getPrompt() {
        return prompt;
    }

    /**
     * Writes the superclass state, then the fields in the order the Parcel constructor reads them
     * back. A new field has to be added to both places at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeMap(name);
        dest.writeParcelable(image, flags);
        dest.writeString(playbarImage);
        dest.writeString(universalLink);
        dest.writeString(defaultPath);
        dest.writeInt(stripeOrder);
        dest.writeList(services);
        dest.writeList(supportedDevices);
        dest.writeList(regions);
        dest.writeList(events);
        dest.writeInt(triggerPriority);
        dest.writeList(triggerChannelIds);
        dest.writeList(triggerProgramIds);
        dest.writeList(triggerAssetIds);
        dest.writeParcelable(prompt, flags);
    }

    /**
     * Reads the app library from the bundled "app-library.json" asset.
     *
     * @param context context used to access the assets
     * @return list of parsed app library items
     */
    @Deprecated
    public static List<CommonInfo> getAppLibraryFromFile(Context context) {
        // Reads the whole asset in one read sized by available(), decodes it as UTF-8, and expects
        // a top-level object with an apps array. No session filtering is applied here.
        AssetManager am = context.getAssets();
        String json = null;
        List<CommonInfo> list = new ArrayList<CommonInfo>();
        try {
            InputStream is = am.open("app-library.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");

            JSONObject appjson = new JSONObject(json);
            JSONArray appJson = appjson.getJSONArray(APPS);

            for (int i = 0; i < appJson.length(); i++) {
                JSONObject jsonObject = appJson.getJSONObject(i);
                AppLibraryItem item = new AppLibraryItem(jsonObject);
                list.add(item);
            }
        } catch (IOException | JSONException e) {
            // An I/O or JSON failure is only logged, and the items parsed before the failure stay
            // in the returned list.
            ItvLog.w(TAG, e.getMessage());
        }
        return list;
    }

    @Override
    public String getUri() {
        return id;
    }

    public static String constructLinkWithParams(AppLibraryItem appItem, AppEvents event) {
        // Overload with no content object. An epg or channel source type still gets its value
        // remapped, but no payload is added.
        return constructLinkWithParams(null, appItem, event);
    }

    public static String constructLinkWithParams(CommonInfo commonInfo, AppLibraryItem appItem, AppEvents event) {
        String uLink = appItem.universalLink;
        String path = appItem.getDefaultPath();

        // work on a copy so the item's and the event's maps stay unchanged
        HashMap<String, String> properties = appItem.defaultProperties != null
                ? new HashMap<>(appItem.defaultProperties) : null;

        // Emptiness is checked before merging. When the defaults are empty, the event map is
        // copied instead of being merged into.
        final boolean isPropertiesEmpty = properties == null || properties.isEmpty();
        final HashMap<String, String> eventProperties = event != null ? event.properties : null;
        if (eventProperties != null) {
            if (isPropertiesEmpty) {
                properties = new HashMap<>(eventProperties);
            } else {
                // An event value replaces the default value for the same key.
                for (Map.Entry<String, String> entry : eventProperties.entrySet()) {
                    properties.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // A source_type property is translated through the mapper: for example source_type=epg
        // becomes source_type=17. Values the mapper does not know are left unchanged.
        String netflixSourceType = properties.get(KEY_SOURCE_TYPE);
        if (netflixSourceType != null) {
            NetflixData netflixData = new NetflixData();
            HashMap<String, String> netflixParamsMapper = netflixData.getParamMapper();
            String changedKey = netflixParamsMapper.get(netflixSourceType);
            if (changedKey != null) {
                // Only the epg and channel types carry a payload, and only when a content object
                // was given to locate the channel.
                if ("epg".equals(netflixSourceType) || "channel".equals(netflixSourceType)) {
                    if (commonInfo != null) {
                        // data for source_type_payload
                        HashMap<String, String> netflixPayload = netflixData.getNetflixPayload(commonInfo);
                        // add source_type_payload params
                        StringBuilder sb = new StringBuilder();
                        // Joins the payload as key=value pairs separated by '&', in HashMap order
                        // and without encoding. The whole string is encoded later as one parameter
                        // value, so its '&' and '=' arrive percent-encoded.
                        for (Map.Entry<?, ?> entry : netflixPayload.entrySet()) {
                            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                        }
                        // Removes the trailing '&'. An empty payload gives an empty string, which
                        // the query loop then skips.
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        properties.put(KEY_SOURCE_TYPE_PAYLOAD, sb.toString());
                    }
                }
                // The source type is remapped even when no payload was built.
                properties.put(KEY_SOURCE_TYPE, changedKey);
            }
        }

        // The link starts the result. The choice between '?' and '&' below looks only at this
        // link, not at the appended path.
        final StringBuilder params = new StringBuilder(uLink);

        // With no event, no path is appended, not even the item's default path.
        if (event != null) {
            String eventPath = event.getPath();
            // An event path that is null or empty falls back to the item's default path.
            if (eventPath == null || eventPath.isEmpty()) {
                eventPath = path;
            }
            if (!TextUtils.isEmpty(eventPath)) {
                params.append(eventPath);
            }
        }

        // '&' continues a query already present in the link; otherwise '?' starts one. The
        // separator is added whenever the map has entries, even if every value later turns out
        // empty.
        if (properties.size() > 0) {
            if (uLink.contains("?")) {
                params.append('&');
            } else {
                params.append('?');
            }
        }

        // Sorting the keys makes the same properties always produce the same URL.
        ArrayList<String> propertDys = new ArrayList<>(properties.keySet());
        java.util.Collections.sort(propertDys);
        for (String key : propertDys) {
            final Object value = properties.get(key);
            // Null or empty values are skipped, so a key whose value is an empty string never
            // appears in the link.
            if (value == null) continue;
            String strValue = String.valueOf(value);
            if (TextUtils.isEmpty(strValue)) continue;
            // Uri.encode percent-encodes the key and the value separately; each pair is followed
            // by '&'.
            final String imageParam = Uri.encode(key) + "=" + Uri.encode(strValue) + "&";
            params.append(imageParam);
        }
        // drop the trailing separator ('&', or '?' / '&' when no value was appended)
        if (properties.size() > 0) {
            params.deleteCharAt(params.length() - 1);
        }

        ItvLog.d(TAG, "universalLink with all params = " + params.toString());

        return params.toString();
    }

    /**
     * Maps source_type values to the codes sent in the link, and builds the channel payload for
     * epg and channel launches.
     */
    public static class NetflixData {

        /**
         * Holds three entries, channel, epg and menu, and is created anew for each link.
         */
        private final HashMap<String, String> mParamMapper;

        public NetflixData() {
            mParamMapper = new HashMap<>();
            mParamMapper.put("channel", "18");
            mParamMapper.put("epg", "17");
            mParamMapper.put("menu", "3");
        }

        public HashMap<String, String> getParamMapper() {
            return mParamMapper;
        }

        /**
         * Describes a channel's place in the EPG lineup. chID is the current channel number, and
         * prevChID and nextChID are its neighbours, each -1 at the ends of the lineup; category is
         * always OTHER. Returns an empty map when the session has no EPG.
         */
        public HashMap<String, String> getNetflixPayload(CommonInfo channel) {
            HashMap<String, String> params = new HashMap<>();

            EpgDataManager epg = ItvSession.getInstance().getEpg();
            if (epg != null) {
                TvChannel currentChannel = null;

                // The lineup array is indexed by position, not by channel number.
                TvChannel[] chanelList = epg.getChannelLineup();

                // By default, if the channel can be derived from a program (source_type="epg"),
                // we take the channel of this program, otherwise the first channel from the
                // channel list is used.
                int channelLogicalNumber = 0;
                // get current channel
                if (channel instanceof TvProgram) {
                    currentChannel = ((TvProgram) channel).getChannel();
                } else if (channel instanceof TvChannel) {
                    currentChannel = (TvChannel) channel;
                }

                // When no channel could be derived, index 0 is used, so the first lineup entry
                // becomes current.
                if (currentChannel != null) {
                    // first channel depends on program
                    channelLogicalNumber = EpgDataManager.findChannel(currentChannel, chanelList);
                }

                // Example: lineup numbers 2, 5 and 9 with index 1 give chID=5, prevChID=2 and
                // nextChID=9.
                int currentLCN = chanelList[channelLogicalNumber].getChannelIntNumber();
                // get next channel number, if current channel is last, this value will be '-1'
                int nextLCN = -1;
                if (channelLogicalNumber + 1 != chanelList.length) {
                    nextLCN = chanelList[channelLogicalNumber + 1].getChannelIntNumber();
                }
                // get previous channel number, if current channel is first, this value will be '-1'
                int previousLCN = -1;
                if (channelLogicalNumber != 0) {
                    previousLCN = chanelList[channelLogicalNumber - 1].getChannelIntNumber();
                }

                params.put("chID", String.valueOf(currentLCN));
                params.put("prevChID", String.valueOf(previousLCN));
                params.put("nextChID", String.valueOf(nextLCN));

                String programGenre = "OTHER";
                params.put("category", programGenre);
            }
            return params;
        }
    }

    /**
     * Get array of applicable app libraries for certain user session
     * @param edge EDGE manager that is used for configuration retrieval
     * @return list of available app libraries sorted by app stripe order
     */
    public static List<CommonInfo> getApplicationLibrary(final ItvEdgeManager edge) {
        // The TreeMap keeps stripe orders ascending. Items sharing an order keep their config
        // order inside their list; for example, orders 3, 1, 3 yield the order-1 item first, then
        // both order-3 items.
        final List<CommonInfo> result = new ArrayList<>();
        final SortedMap<Integer, ArrayList<AppLibraryItem>> sortedAppItems = new TreeMap<>();
        try {
            // A failed config fetch or array access ends the loop, but items already collected are
            // still returned.
            final JSONArray appsConfiguration = edge.getAppsConfiguration();

            for (int i = 0; i < appsConfiguration.length(); i++) {
                final JSONObject appJinfo = appsConfiguration.getJSONObject(i);
                final String appType = appJinfo.optString(AppLibraryItem.APP_TYPE);

                // Entries of any other type are skipped before parsing, so their format is never
                // checked.
                if (!TAB_VALUE.equals(appType)) continue;

                AppLibraryItem item = null;
                try {
                    // A malformed entry is logged with its index and skipped, so it does not fail
                    // the whole list.
                    item = new AppLibraryItem(appJinfo);
                } catch (Exception e) {
                    ItvLog.w(TAG, String.format(Locale.ROOT, "Ignore AppLibraryItem %d. Unable to parse it!",
                            i), e);
                }
                if (item == null) continue;
                // Every check consults the ItvSession singleton, so the session must already hold
                // customer, region and device data.
                if (!hasRegionMatch(item) || !hasDeviceTypeMatch(item)
                        || !hasServiceMatch(item)) {
                    continue;
                }

                // map them by stripe order
                ArrayList<AppLibraryItem> items = sortedAppItems.get(item.getStripeOrder());
                // A new list is created for the first item of each stripe order; the put below
                // stores it, and for an existing list it only puts back the same list.
                if (items == null) {
                    items = new ArrayList<>();
                }
                items.add(item);
                sortedAppItems.put(item.getStripeOrder(), items);
            }
        } catch (IOException | EdgeCommException | JSONException e) {
            ItvLog.w(TAG, "Unable to parse external apps config!", e);
        }
        // sorted by stripe order
        for (Map.Entry<Integer, ArrayList<AppLibraryItem>> entry : sortedAppItems.entrySet()) {
            // Flattening in key order gives the final order: by stripe order, then config order.
            result.addAll(entry.getValue());
        }

        // The returned list cannot be modified; callers that filter it copy it first, as
        // AppLibraryRoot does.
        return Collections.unmodifiableList(result);
    }

    /**
     * Check if an item has any service that is useful / meaningful to the current user session.
     * @param item the item to check against.
     * @return true if it has matching service
     */
    public static boolean hasServiceMatch(AppLibraryItem item) {
        // Subscribed services are looked up before the empty check, so the session needs customer
        // data even for items with no services.
        final ServicePackage servicePackage = ItvSession.getInstance().getSessionData().getCustomerResult()
                .getSubscribedServices();

        if (item.getServices() == null || item.getServices().isEmpty()) return true;

        // One subscribed service id is enough to show the item.
        for (final Integer serviceId : item.getServices()) {
            if (!servicePackage.hasFeatureWithId(serviceId)) continue;
            return true;
        }

        return false;
    }

    /**
     * Check if an item has any device types that are useful / meaningful to the current user session.
     * @param item the item to check against.
     * @return true if it has matching device type
     */
    public static boolean hasDeviceTypeMatch(final AppLibraryItem item) {
        if (item.supportedDevices == null || item.supportedDevices.isEmpty()) return true;
        
        // The platform is compared with deviceOs and the follow-arg type with deviceType, both
        // ignoring case.
        final String deviceOs = ItvSession.getInstance().getDeviceType().getPlatform();
        final String deviceType = ItvSession.getInstance().getDeviceType().getFollowArgType();

        // The item passes if any one of its filters accepts the device.
        for (final SupportedDevices devices : item.supportedDevices) {
            if (!devices.isSupported(deviceOs, deviceType)) continue;
            return true;
        }

        return false;
    }

    /**
     * Check if the item is for the same region as the user in session.
     * @param item the item to check against.
     * @return true if the item is meaningful to the user
     */
    public static boolean hasRegionMatch(final AppLibraryItem item) {
        // The session region id is trimmed, and the value "default" bypasses the check. Example:
        // regions [12, 40] with session region " 40 " give 40 after trimming and parsing, so the
        // item passes.
        final String region = ItvSession.getInstance().getSessionData().getRegionId().trim();
        if (item.regions == null || item.regions.isEmpty() || region.equals("default")) return true;

        final int regionId;
        try {
            regionId = Integer.parseInt(region);
        } catch (NumberFormatException e) {
            // A region that is not numeric cannot match any numeric id, so the item is hidden.
            return false;
        }

        return item.regions.contains(regionId);
    }

    /**
     * Find the item's event for the given source, preferring auto-launch events.
     * @param source the event source to look for.
     * @param item the item whose events are searched.
     * @return the matching event, or null if none
     */
    public static AppEvents findEventByAppItem(final AppEvents.Source source, final AppLibraryItem item) {
        // Scans every event in order. A later match replaces an earlier one, unless the earlier
        // one auto-launches and the later one does not. The result is the last auto-launch match,
        // or the last match of any kind when none auto-launches, or null when none lists the
        // source.
        AppEvents selected = null;
        for (AppEvents e : item.events) {
            for (AppEvents.Source s : e.source) {
                if (s == source) {
                    if (!e.autoLaunch && selected != null && selected.autoLaunch) continue;
                    selected = e;
                }
            }
        }
        return selected;
    }

    public static Pair<AppLibraryItem, AppEvents> needLaunch(final AppEvents.Source source,
                                                             final List<CommonInfo> list, final String channelId, final String programId,
                                                             final String assetId) {
        // Starts at the largest int, so any item with a smaller priority can win.
        int priority = Integer.MAX_VALUE;
        Pair<AppLibraryItem, AppEvents> result = null;

        // A null list gives a null result.
        if (list != null) {
            for (final CommonInfo commonInfo : list) {
                // Every element must be an AppLibraryItem, or the cast throws ClassCastException.
                final AppLibraryItem item = (AppLibraryItem) commonInfo;
                // A null or empty id from the caller accepts any trigger list, as does an item
                // whose list is empty.
                boolean channelMatch = item.triggerChannelIds.isEmpty() || TextUtils.isEmpty(channelId) || item.triggerChannelIds.contains(channelId);
                boolean programMatch = item.triggerProgramIds.isEmpty() || TextUtils.isEmpty(programId) || item.triggerProgramIds.contains(programId);
                boolean assetMatch = item.triggerAssetIds.isEmpty() || TextUtils.isEmpty(assetId) || item.triggerAssetIds.contains(String.valueOf(assetId));
                // For FullScreen, items with neither channel nor program triggers are skipped,
                // even when their asset triggers would match.
                if (source == AppEvents.Source.FullScreen && item.triggerChannelIds.isEmpty() && item.triggerProgramIds.isEmpty()) {
                    continue;
                }

                // The smallest priority wins, and the strict comparison keeps the earlier item on
                // a tie. Example: matching items with priorities 50, 20, 20 give the first
                // 20-priority item. The paired event is null when that item has no event for the
                // source.
                if (channelMatch && programMatch && assetMatch && priority > item.triggerPriority) {
                    AppEvents event = findEventByAppItem(source, item);
                    result = new Pair<>(item, event);
                    priority = item.triggerPriority;
                }
            }
        }

        return result;
    }

    /**
     * If current user session application list has required appId return it. Otherwise return null.
     * @param list current application list
     * @param appId target application id
     * @return application item by ID, or null if it is not found in user session list
     */
    public static AppLibraryItem getAppForVodLaunch(final List<CommonInfo> list, final String appId) {
        if (list == null) return null;
        for (final CommonInfo commonInfo : list) {
            final AppLibraryItem item = (AppLibraryItem) commonInfo;
            // Ids are compared ignoring case, and the first match in list order is returned.
            if(item.id.equalsIgnoreCase(appId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Image URL, background colour and scale factors for an app tile. The scales stay 0 when
     * scaleFactor is missing.
     */
    public static class AppImageData implements Parcelable {
        private int horizontalScale;
        private int verticalScale;
        private String url;
        private String backgroundColor;

        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        protected AppImageData(Parcel in) {
            url = in.readString();
            backgroundColor = in.readString();
            horizontalScale = in.readInt();
            verticalScale = in.readInt();
        }

        public static final Creator<AppImageData> CREATOR = new Creator<AppImageData>() {
            @Override
            public AppImageData createFromParcel(Parcel in) {
                return new AppImageData(in);
            }

            @Override
            public AppImageData[] newArray(int size) {
                return new AppImageData[size];
            }
        };

        /**
         * A null object leaves the strings null and the scales 0. An object with missing keys
         * gives empty strings and 0, because optString and optInt fall back to those values.
         */
        public AppImageData(JSONObject appObjectInfo) {
            if (appObjectInfo != null){
                this.url = appObjectInfo.optString(URL);
                this.backgroundColor = appObjectInfo.optString(BACKGROUND_COLOR);
                JSONObject scaleObject = appObjectInfo.optJSONObject(SCALE);
                if (scaleObject != null) {
                    this.horizontalScale = scaleObject.optInt(SCALE_HORIZONTAL);
                    this.verticalScale = scaleObject.optInt(SCALE_VERTICAL);
                }
            }
        }

        public String getUrl() {
            return url;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public int getHorizontalScale() {
            return horizontalScale;
        }

        public int getVerticalScale() {
            return verticalScale;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(backgroundColor);
            dest.writeInt(horizontalScale);
            dest.writeInt(verticalScale);
        }
    }

    /**
     * One launch event: its type, the UI sources that can raise it, an optional path and extra
     * link properties.
     */
    public static class AppEvents implements Parcelable {

        public static enum Source {
            EPG, AppStripe, FullScreen, NavPanelItem, NavPanelAd, Unknown;

            /**
             * An unknown or case-mismatched name, including the empty string, maps to Unknown
             * instead of throwing.
             */
            static Source parse(final String str) {
                try {
                    return Source.valueOf(str);
                } catch (IllegalArgumentException e) {
                    return Unknown;
                }
            }
        }

        public static enum Type {
            Select, AfterPlay, Unknown;

            static Type parse(final String str) {
                try {
                    return Type.valueOf(str);
                } catch (IllegalArgumentException e) {
                    return Unknown;
                }
            }
        }

        private Type type;
        private ArrayList<Source> source = new ArrayList<Source>();
        private String path;
        private HashMap<String, String> properties = new HashMap<String, String>();
        private boolean autoLaunch;

        /**
         * The type and the sources travel as enum ordinals, with -1 for a null type, so the
         * writing side and the reading side must share the same enum order.
         */
        protected AppEvents(Parcel in) {
            path = in.readString();
            in.readMap(properties, String.class.getClassLoader());
            autoLaunch = in.readByte() != 0;
            int typeOrdinal = in.readInt();
            type = typeOrdinal == -1 ? null : Type.values()[typeOrdinal];
            List<Integer> list = new ArrayList<>();
            in.readList(list, Integer.class.getClassLoader());
            for(int i = 0; i < list.size(); i++) {
                source.add(Source.values()[list.get(i)]);
            }
        }

        public static final Parcelable.Creator<AppEvents> CREATOR = new Parcelable.Creator<AppEvents>() {
            @Override
            public AppEvents createFromParcel(Parcel source) {
                return new AppEvents(source);
            }

            @Override
            public AppEvents[] newArray(int size) {
                return new AppEvents[size];
            }
        };

        /**
         * Missing fields fall back: an empty type string becomes Unknown, autoLaunch becomes
         * false, and path becomes an empty string, which constructLinkWithParams treats as no
         * path.
         */
        AppEvents(JSONObject eventJson) {
            this.type = Type.parse(eventJson.optString(EVENT_TYPE));
            this.autoLaunch = eventJson.optBoolean(EVENT_AUTO_LAUNCH);
            ArrayList<String> sources = ListUtils.fromJsonArrayToArrayListString(eventJson.optJSONArray(EVENT_SOURCE));
            for(int i = 0; i < sources.size(); i++) {
                this.source.add(Source.parse(sources.get(i)));
            }
            this.path = eventJson.optString(EVENT_PATH);
            this.properties = parseProperties(eventJson.optJSONArray(EVENT_PROPERTIES));
        }

        public ArrayList<Source> getSource() {
            return source;
        }

        public String getPath() {
            return path;
        }

        public HashMap<String, String> getProperties() {
            return properties;
        }

        public boolean isAutoLaunch() {
            return autoLaunch;
        }

        /**
         * Flattens an array of objects into one map. A later object's key overrides an earlier
         * one, elements that are not objects are skipped, and each value is read as a string.
         * Example: [{a:1},{b:x,a:2}] gives {a=2, b=x}. A null array gives an empty map.
         */
        public static HashMap<String, String> parseProperties(JSONArray array) {
            final HashMap<String, String> result = new HashMap<>();
            if(array != null) {

                final int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject json = array.optJSONObject(i);
                    if (json == null) continue;
                    final Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        final String key = keys.next();
                        result.put(key, json.optString(key));
                    }
                }
            }
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeMap(properties);
            dest.writeByte((byte) (autoLaunch ? 1 : 0));
            // -1 marks a null type so the Parcel constructor can restore it.
            dest.writeInt(this.type == null ? -1 : this.type.ordinal());
            // Sources are stored as ordinal integers, which the Parcel constructor turns back
            // through Source.values().
            ArrayList list = new ArrayList();
            for (int i = 0; i < source.size(); i++) {
                list.add(source.get(i).ordinal());
            }
            dest.writeList(list);
        }
    }

    /**
     * A device filter pair in which a null field acts as a wildcard.
     */
    private static class SupportedDevices implements Parcelable {
        String deviceType;
        String deviceOs;

        SupportedDevices(final JSONObject json) {
            this.deviceOs = parseWithNull(json, AppLibraryItem.DEVICE_OS);
            this.deviceType = parseWithNull(json, AppLibraryItem.DEVICE_TYPE);
        }

        /**
         * isNull is true both for a missing key and for an explicit JSON null, so either case
         * leaves the field null.
         */
        private static String parseWithNull(JSONObject json, final String propertyName) {
            return json.isNull(propertyName)
                    ? null : json.optString(propertyName);
        }

        protected SupportedDevices(Parcel in) {
            deviceType = in.readString();
            deviceOs = in.readString();
        }

        public static final Parcelable.Creator<SupportedDevices> CREATOR = new Parcelable.Creator<SupportedDevices>() {
            @Override
            public SupportedDevices createFromParcel(Parcel source) {
                return new SupportedDevices(source);
            }

            @Override
            public SupportedDevices[] newArray(int size) {
                return new SupportedDevices[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(deviceType);
            dest.writeString(deviceOs);
        }

        /**
         * Both fields have to match. Example: a filter with a null deviceOs and deviceType "stb"
         * accepts any platform whose type is STB, in any case.
         */
        public boolean isSupported(final String deviceOs, final String deviceType) {
            return isMatching(deviceOs, this.deviceOs) && isMatching(deviceType, this.deviceType);
        }

        /**
         * phool is compared with the pattern ignoring case, and a null pattern matches anything.
         */
        private boolean isMatching(final String phool, final String pattern) {
            return pattern == null || phool.equalsIgnoreCase(pattern);
        }
    }

    /**
     * Timing and text for an app offer prompt. The field initialisers and the JSON fallbacks use
     * the same default values.
     */
    public static class PromptData implements Parcelable {
        private int notificationTimeout = 7;
        private int retryTimeout = 3 * 60;
        private int maxRetries = 1;
        private int offeredTime;
        private int offerDelay = 3;
        private int softExitTimeout = 10;
        private int errorRetryCount = 3;
        private int unlockTimeout = 3600;
        private int timeToRegister = 60;
        private String description;
        private String title;
        private String logoUrl;
        private boolean noWrap;

        /**
         * Reads the fields in the same order writeToParcel writes them; noWrap travels as 1 or 0.
         */
        protected PromptData(Parcel in) {
            notificationTimeout = in.readInt();
            retryTimeout = in.readInt();
            maxRetries = in.readInt();
            offeredTime = in.readInt();
            offerDelay = in.readInt();
            softExitTimeout = in.readInt();
            errorRetryCount = in.readInt();
            unlockTimeout = in.readInt();
            timeToRegister = in.readInt();
            title = in.readString();
            description = in.readString();
            logoUrl = in.readString();
            noWrap = in.readInt() == 1;
        }

        /**
         * Timing values come from the top level of the app object, and text, icon and wrap come
         * from promptSkin. Without promptSkin, title, description and logoUrl stay null.
         */
        protected PromptData(final JSONObject json, final String itemName) {
            notificationTimeout = json.optInt(NOTIFICATION_TIMEOUT, 7);
            retryTimeout = json.optInt(RETRY_TIMEOUT, 3 * 60);
            maxRetries = json.optInt(MAX_RETRIES, 1);
            offeredTime = json.optInt(OFFERED_TIME, 0);
            offerDelay = json.optInt(OFFER_DELAY, 3);
            softExitTimeout = json.optInt(SOFT_EXIT_TIMEOUT, 10);
            errorRetryCount = json.optInt(ERROR_RETRY_COUNT, 3);
            unlockTimeout = json.optInt(UNLOCK_TIMEOUT, 3600);
            timeToRegister = json.optInt(TIME_TO_REGISTER, 60);

            final JSONObject promptSkin = json.optJSONObject(PROMPT_SKIN);
            if (promptSkin != null) {
                // The text holds $name$ placeholders and $newline$ markers. The first marker
                // splits the title from the description, and later markers become line breaks.
                // Example: 'Watch $name$$newline$Now$newline$Free' with name 'Radio' gives title
                // 'Watch Radio' and description 'Now\nFree'.
                final String text = promptSkin.optString(PROMPT_TEXT);
                // optString gives an empty string when iconURL is missing.
                this.logoUrl = promptSkin.optString(PROMPT_ICON_URL);

                if (!TextUtils.isEmpty(text)) {
                    final String[] titles = text.replaceAll("\\$name\\$", itemName)
                            .split("\\$newline\\$", 2);
                    title = titles[0];
                    // Text without any marker sets only the title, and the description stays null.
                    if (titles.length == 2) {
                        description = titles[1].replaceAll("\\$newline\\$", "\n");
                    }
                }
                // Defaults to false when the key is missing.
                this.noWrap = promptSkin.optBoolean(PROMPT_NO_WRAP, false);
            }
        }

        public static final Parcelable.Creator<PromptData> CREATOR = new Parcelable.Creator<PromptData>() {
            @Override
            public PromptData createFromParcel(Parcel source) {
                return new PromptData(source);
            }

            @Override
            public PromptData[] newArray(int size) {
                return new PromptData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(notificationTimeout);
            dest.writeInt(retryTimeout);
            dest.writeInt(maxRetries);
            dest.writeInt(offeredTime);
            dest.writeInt(offerDelay);
            dest.writeInt(softExitTimeout);
            dest.writeInt(errorRetryCount);
            dest.writeInt(unlockTimeout);
            dest.writeInt(timeToRegister);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(logoUrl);
            dest.writeInt(noWrap ? 1 : 0);
        }

        public int getNotificationTimeout() {
            return notificationTimeout;
        }

        public int getRetryTimeout() {
            return retryTimeout;
        }

        public int getMaxRetries() {
            return maxRetries;
        }

        public int getOfferedTime() {
            return offeredTime;
        }

        public int getOfferDelay() {
            return offerDelay;
        }

        public int getSoftExitTimeout() {
            return softExitTimeout;
        }

        public int getErrorRetryCount() {
            return errorRetryCount;
        }

        public int getUnlockTimeout() {
            return unlockTimeout;
        }

        public int getTimeToRegister() {
            return timeToRegister;
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public boolean hasNoWrap() {
            return noWrap;
        }
    }

    /**
     * A category node that lists the session's app items as one page. isStripe and isVod decide
     * which items are dropped.
     */
    public static class AppLibraryRoot extends ItvParentObject {

        ItvSession session = ItvSession.getInstance();
        boolean isStripe = false;
        boolean isVod = false;

        /**
         * Neither flag is set, so only items with an empty universal link are dropped.
         */
        public AppLibraryRoot(Context context) {
            super(ItvObjectType.CATEGORY);
            setTitle(context.getString(R.string.app_library));
        }
        public AppLibraryRoot(Context context, boolean isStripe, boolean isVod) {
            super(ItvObjectType.CATEGORY);
            setTitle(context.getString(R.string.app_library));
            this.isStripe = isStripe;
            this.isVod = isVod;
        }

        @Override
        protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
            return new PagerPromise.PageFactory<List<CommonInfo>>() {
                @Override
                public Object getState(long lastId) {
                    // The state is a constant, so it does not depend on lastId.
                    return AppLibraryRoot.class;
                }

                @Override
                public Promise<List<CommonInfo>> getNextPagePromise(PagerPromise<List<CommonInfo>> pager, int pageNum, int pageSize,
                                                                    List<CommonInfo> previousPagePayload,
                                                                    AtomicInteger offsetCounter) {
                    // Every item arrives on page 0, and any later page request gets an empty list.
                    if (pageNum != 0) {
                        return Promise.forValue(Collections.emptyList());
                    } else {
                        // Filtering runs on the session bus cpu executor once the session's item
                        // list resolves.
                        return session.getSessionData().getApplicationLibraryItems()
                                .then(session.getBus().cpu, apps -> {

                                    // VOD roots get the session list unchanged. Other roots filter
                                    // a copy, so removals never touch the session's list.
                                    if (!isVod) {
                                        List<CommonInfo> itemList = new ArrayList<>(apps);
                                        Iterator<CommonInfo> iterator;
                                        iterator = itemList.iterator();
                                        while (iterator.hasNext()) {
                                            final AppLibraryItem item = (AppLibraryItem) iterator.next();
                                            final boolean isEmptyUniversalLink = TextUtils.isEmpty(item.universalLink);

                                            // Stripe views drop items whose stripe order is below
                                            // 1, and every non-VOD view drops items with an empty
                                            // universal link.
                                            boolean shouldBeRemoved = isStripe && item.getStripeOrder() < 1;
                                            if (shouldBeRemoved || isEmptyUniversalLink) {
                                                ItvLog.d(TAG, "Ignore AppLibraryItem '%s' (isEmptyUniversalLink: %s) (stripeOrder: %d) (isStripe: %s)",
                                                        item.getName(ENGLISH_NAME), isEmptyUniversalLink, item.getStripeOrder(), isStripe);
                                                iterator.remove();
                                                continue;
                                            }
                                            ItvLog.d(TAG, "Add AppLibraryItem '%s' (isEmptyUniversalLink: %s) (stripeOrder: %d) (isStripe: %s)",
                                                    item.getName(ENGLISH_NAME), isEmptyUniversalLink, item.getStripeOrder(), isStripe);
                                        }

                                        return itemList;
                                    }

                                    return apps;
                                });
                    }
                }

                @Override
                public int size(List<CommonInfo> payload) {
                    return payload.size();
                }

                @Override
                public List<CommonInfo> accumulate(List<CommonInfo> previousPagePayload, List<CommonInfo> currentPage) {
                    // Each page replaces the payload instead of adding to it, which fits the
                    // single page of items.
                    return currentPage;
                }
            };
        }
    }
}
