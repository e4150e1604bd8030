/*
 * Gathers device identity and app and platform details once, at construction, and turns them into
 * JSON for two payload shapes. The MAC address is resolved in this order: a value stored in the
 * default SharedPreferences, then a vendor-supplied MAC for managed set-top boxes or
 * vendor-branded builds, then the Wi-Fi MAC, then the wlan0 and eth0 sysfs files, and finally a
 * MAC derived from the Android ID. Each successful source also persists its value, so later
 * instances reuse it. The advertising ID is read last. The constructor can block, both on the
 * vendor retry sleep and on the advertising ID lookup.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.vallenex.android.R;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Security;
import com.vallenex.android.vendors.VendorInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DeviceFollowData {
    public static final String STB = "STB";
    public static final String MOBILE = "MOBILE";
    public static final String STATIONARY = "stationary";

    private static final String TAG = DeviceFollowData.class.getSimpleName();
    private static final String STORED_MAC_KEY = "RETRIEVED_MAC_ADDRESS";
    // Placeholder value treated as no MAC: it is dropped from storage, it fails isValidMacAddress,
    // and it marks a vendor lookup that failed.
    private static final String INVALID_MAC = "02:00:00:00:00:00";

    // Wait in milliseconds before the single retry of the vendor MAC lookup.
    private static final int RETRY_DELAY = 2000;

    private String deviceName = null;
    private final String deviceFollowArgType;
    private String deviceBrand = Build.MANUFACTURER;
    private String macAddress = null;
    private boolean dhcp = true;
    private final String devicePlatform;
    private String version;
    private final String platformVersion;
    private String ipAddress;
    // Ends up holding the MAC in its raw colon form, while macAddress holds the normalized form.
    private String uuid = null;
    private final String deviceModel;
    private String externalIp;
    private String externalPort;
    // Construction time in epoch milliseconds.
    private final long startDate;
    private boolean status;
    private String clientCasId;
    private String vuid;
    private String aaid;


    public DeviceFollowData(Context context, DeviceType deviceType) {
        this.deviceFollowArgType = deviceType.getFollowArgType();
        this.devicePlatform = deviceType.getPlatform();
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "Unknown";
        }

        macAddress = getStoredMacAddress(context);
        ItvLog.d(TAG, "DeviceFollowData getStoredMacAddress(), macAddress=" + macAddress);

        // A stored MAC skips every lookup below; it is used exactly as it was saved.
        if(macAddress == null){
            boolean isManaged = deviceType.equals(DeviceType.ANDROID_TV_STB);
            boolean isVendorBranded = !TextUtils.isEmpty(context.getResources().getString(R.string.device_vendor));
            ItvLog.d(TAG, "DeviceFollowData getStoredMacAddress(), isManaged=" + isManaged);
            ItvLog.d(TAG, "DeviceFollowData getStoredMacAddress(), isVendorBranded=" + isVendorBranded);
            // A failed vendor lookup leaves macAddress set to INVALID_MAC, so the validity check
            // below falls through to the other sources.
            if (isManaged || isVendorBranded) {
                setVendorMacAddress(context);
            }
            if (!isValidMacAddress(macAddress)) {
                // Managed boxes only use the Wi-Fi, interface or Android ID fallbacks when the
                // resource flag allows it. Otherwise macAddress stays INVALID_MAC, which also
                // becomes the uuid.
                boolean canUseRealMac = context.getResources().getBoolean(R.bool.allow_fake_stb_mac_address) || !isManaged;
                if (canUseRealMac) {
                    if (!setMacFromContext(context)) {
                        if (!setMacFromInterface(context, "wlan0")) {
                            if (!setMacFromInterface(context, "eth0")) {
                                setMacFromAndroidId(context);
                            }
                        }
                    }
                }
            }
        }

        // uuid gets the colon form before normalization; when macAddress is invalid, uuid equals
        // that value too.
        this.uuid = macAddress;
        if (DeviceFollowData.isValidMacAddress(macAddress)) {
            // Removing the colons and uppercasing turns a 17-character colon form into 12
            // uppercase characters. Only the field changes; the stored preference keeps the colon
            // form.
            this.macAddress = macAddress.replaceAll(":", "").toUpperCase(Locale.US);
        }

        this.platformVersion = Build.VERSION.RELEASE;
        this.ipAddress = null;
        this.deviceModel = deviceType.makeDeviceModel();
        this.externalIp = null;
        this.externalPort = null;
        this.startDate = System.currentTimeMillis();
        this.status = true;
        // Caps the manufacturer name at 20 characters; a 25-character name keeps its first 20.
        if(deviceBrand.length() > 20){
            deviceBrand = deviceBrand.substring(0, 20);
        }

        populateAdvertisingId(context);
    }

    private void populateAdvertisingId(Context context){
        try {
            // Play Services lookup; any of the three checked failures leaves aaid null so the
            // settings fallback below runs.
            aaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        if(aaid == null) {
            // Secure settings fallback; this can still return null, and then aaid stays null.
            aaid = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        }
        ItvLog.d(TAG, "AAID=" + aaid);

    }

    public boolean hasMacAddress() {
        return isValidMacAddress(macAddress);
    }

    public DeviceFollowData setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceFollowArgType() {
        return deviceFollowArgType;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    private boolean setMacFromInterface(Context context, String address) {
        try {
            // Reads /sys/class/net/<address>/address. Exactly 17 bytes are read, the width of six
            // colon-separated hex pairs. A shorter file or a missing interface throws, and the
            // method returns false.
            RandomAccessFile iface = new RandomAccessFile(new File("/sys/class/net/" + address, "address"), "r");
            byte[] macBytes = new byte[17];
            iface.readFully(macBytes, 0, 17);
            iface.close();

            // The bytes are stored and persisted as read, without a validity check.
            setMacAddress(context, new String(macBytes));

            ItvLog.d("MAC_ADDRESS", "MAC address " + this.macAddress + " set successfully from interface " + address);

            return true;
        } catch (Exception ex) {
            ItvLog.w("MAC_ADDRESS", "MAC address unsuccessfully set from interface " + address + " " + ex.toString());
            return false;
        }
    }

    public String getDefaultClientCasId() {
        // Passes uuid and "SHA-1" to Security.Encrypt, then Base64-encodes the bytes of the
        // returned string on one line (NO_WRAP).
        return Base64.encodeToString(Security.Encrypt(this.uuid, "SHA-1").getBytes(), Base64.NO_WRAP);
    }


    public void setCasId(String casId) {
        this.clientCasId = casId;
    }

    public String getCasId() {
        return this.clientCasId;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public boolean isDhcp() {
        return this.dhcp;
    }

    public String getDevicePlatform() {
        return this.devicePlatform;
    }

    public String getVersion() {
        return this.version;
    }

    public String getPlatformVersion() {
        return this.platformVersion;
    }

    public void setIpAddress(String ip) {
        this.ipAddress = ip;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setExternalIp(String ext) {
        this.externalIp = ext;
    }

    public String getExternalIp() {
        return this.externalIp;
    }

    public void setExternalPort(String ext) {
        this.externalPort = ext;
    }

    public String getExternalPort() {
        return this.externalPort;
    }

    public long getStartDate() {
        return this.startDate;
    }

    public void setStatus(boolean stat) {
        this.status = stat;
    }

    public boolean getStatus() {
        return this.status;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getAaid() {
        return aaid;
    }

    // Minimal identity payload: only the normalized MAC and the uuid under "device". putOpt skips
    // null values, so an unresolved field is left out rather than sent as null.
    public JSONObject toSmallJSON() {
        JSONObject result = new JSONObject();
        JSONObject deviceJSON = new JSONObject();
        try {
            deviceJSON.putOpt("MACAddress", macAddress);
            deviceJSON.putOpt("uuid", uuid);
            result.putOpt("device", deviceJSON);
        } catch (JSONException e) {
            // Ignore
        }
        return result;
    }

    public JSONObject toJSON() {
        // Extends the small payload by fetching its nested "device" object and adding fields to
        // it. A JSONException leaves whatever was already added.
        JSONObject result = toSmallJSON();
        try {
            JSONObject deviceJSON = (JSONObject) result.get("device");
            deviceJSON.putOpt("deviceName", deviceName);
            deviceJSON.putOpt("deviceType", deviceFollowArgType);
            deviceJSON.putOpt("deviceBrand", deviceBrand);
            deviceJSON.putOpt("dhcp", dhcp);
            deviceJSON.putOpt("devicePlatform", devicePlatform);
            deviceJSON.putOpt("version", version);
            deviceJSON.putOpt("platformVersion", platformVersion);
            deviceJSON.putOpt("IPAddress", ipAddress);
            deviceJSON.putOpt("deviceModel", deviceModel);
            deviceJSON.putOpt("externalIp", externalIp);
            deviceJSON.putOpt("externalPort", externalPort);
            deviceJSON.putOpt("startDate", startDate);
            deviceJSON.putOpt("status", status);
            deviceJSON.putOpt("clientCasId", clientCasId);
            result.putOpt("device", deviceJSON);
        } catch (JSONException e) {
            // Ignore
        }
        return result;
    }

    public JSONObject provisionJSON() {
        // Same extension pattern as toJSON, but for the provisioning shape, whose nested object is
        // stored under "deviceInfo" rather than "device".
        JSONObject result = toSmallProvisionJSON();
        try {
            JSONObject deviceJSON = (JSONObject) result.get("deviceInfo");
            deviceJSON.putOpt("deviceName", deviceName);
            deviceJSON.putOpt("deviceType", deviceFollowArgType);
            deviceJSON.putOpt("deviceModel", deviceModel);
            deviceJSON.putOpt("deviceBrand", deviceBrand);
            deviceJSON.putOpt("deviceOs", devicePlatform);
            deviceJSON.putOpt("appVersion", version);
            deviceJSON.putOpt("deviceOsVersion", version);
            deviceJSON.putOpt("ipAddress", ipAddress);
            deviceJSON.putOpt("playerType", "Android");
            deviceJSON.putOpt("firmwareVersion", platformVersion);
            deviceJSON.putOpt("casId", clientCasId);
        } catch (JSONException e) {
            // Ignore
        }
        return result;
    }

    public JSONObject toSmallProvisionJSON() {
        JSONObject result = new JSONObject();
        JSONObject deviceJSON = new JSONObject();
        try {
            // Here the MAC goes under the key "mac", while toSmallJSON uses "MACAddress".
            deviceJSON.putOpt("mac", macAddress);
            deviceJSON.putOpt("uuid", uuid);
            result.putOpt("deviceInfo", deviceJSON);
        } catch (JSONException e) {
            // Ignore
        }
        return result;
    }

    @Override
    public String toString() {
        // Serializes the full toJSON payload.
        return toJSON().toString();
    }

    private boolean setMacFromContext(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo winfo = manager.getConnectionInfo();
            String myMac = winfo.getMacAddress();
            // A Wi-Fi MAC equal to INVALID_MAC is replaced by one derived from the Android ID. A
            // null manager or connection info throws and counts as failure.
            if (INVALID_MAC.equals(myMac)) {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                myMac = generateMac(androidId);
            }
            // A null Wi-Fi MAC, or an Android ID that produced none, makes this source fail so the
            // interface files are tried next.
            if (myMac != null) {
                this.setMacAddress(context, myMac);
                return true;
            } else {
                ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
                return false;
            }
        } catch (Exception e) {
            ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
            return false;
        }
    }

    private boolean setMacFromAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceMac = generateMac(androidId);
        // generateMac returns null for a null or empty Android ID, leaving macAddress unset.
        if (deviceMac != null) {
            this.setMacAddress(context, deviceMac);
            return true;
        }
        return false;
    }

    private void setMacAddress(Context context, String macAddress) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // apply() writes asynchronously, but the field is set right away, so this instance does
        // not wait for the write.
        prefs.putString(STORED_MAC_KEY, macAddress);
        prefs.apply();
        this.macAddress = macAddress;
    }

    private String getStoredMacAddress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String mac = prefs.getString(STORED_MAC_KEY, null);
        // A stored placeholder is removed and reported as null, so the constructor runs the full
        // lookup again instead of reusing it.
        if (INVALID_MAC.equals(mac)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(STORED_MAC_KEY);
            editor.apply();
            mac = null;
        }
        return mac;
    }

    // Builds a colon-separated six-pair string from any non-empty text. Example with "abcde"
    // (length 5): repetitions is 12 / 5 = 2. Each pass doubles the string, giving 10 and then 20
    // characters, and the first 12 become "ab:cd:ea:bc:de:ab". A base of exactly 12 is used as is.
    private String generateMac(String baseString) {
        if ((baseString == null) || (baseString.length() == 0)) {
            return null;
        }
        ItvLog.d(TAG, "base for mac generation " + baseString);
        int baseLength = baseString.length();
        String generated = "";
        // Each pass doubles the string instead of appending the original, so the result is at
        // least 12 long. A 1-character base grows to 4096 characters.
        if (baseLength < 12) {
            int repetitions = 12 / baseLength;
            for (int countdown = 0; countdown < repetitions; ++countdown) {
                baseString += baseString;
            }
        }
        // only a base that was originally longer than 12 characters is cut to its last 12
        if (baseLength > 12) {
            baseString = baseString.substring(baseLength - 12);
        }
        // Takes six consecutive pairs from the start, which is why the string must hold at least
        // 12 characters at this point.
        for (int i = 0; i < 6; ++i) {
            generated = generated + ":" + baseString.substring(i * 2, i * 2 + 2);
        }
        // Drops the leading colon added before the first pair.
        generated = generated.substring(1);
        ItvLog.d(TAG, "generated mac " + generated);
        return generated;
    }

    private boolean getVendorMac(Context context) {
        String vendorMac = VendorInfo.getMac(context);
        ItvLog.d(TAG, "getVendorMac=" + vendorMac);
        // Only a non-empty value other than INVALID_MAC is accepted and persisted.
        if (isValidMacAddress(vendorMac)) {
            this.setMacAddress(context, vendorMac);
            return true;
        }
        return false;
    }

    public static boolean isValidMacAddress(String mac) {
        // Checks only for non-empty text and for the placeholder; the format is not checked.
        return !TextUtils.isEmpty(mac) && !INVALID_MAC.equals(mac);
    }

    public static void clearMacAddress(Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // On SharedPreferences, a null value removes the key. This affects only later
        // constructions, not the MAC already held by existing instances.
        prefs.putString(STORED_MAC_KEY, null);
        prefs.apply();
    }

    private void setVendorMacAddress(Context context) {
        // One immediate attempt, then at most one retry after RETRY_DELAY when the resource flag
        // enables it. On final failure only the field is set to INVALID_MAC, nothing is persisted.
        if (!getVendorMac(context)) {
            boolean shouldRetry = context.getResources().getBoolean(R.bool.retry_getting_vendor_mac_address);
            if (shouldRetry) {
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException e) {
                    // ignore
                }
                if (!getVendorMac(context)) {
                    macAddress = INVALID_MAC;
                }
            } else {
                macAddress = INVALID_MAC;
            }
        }
    }

    // Each type supplies the platform and follow-arg strings copied into the device data, an
    // integer exposed through getAnalyticsSubsystemType, and a suffix appended to the model name.
    public enum DeviceType {
        TABLET("Android", "tablet", 5, ""),
        PHONE("Android", "phone", 4, ""),
        FIRE_TV("Android", "tablet", 11, ""),
        ANDROID_TV("AndroidTV", STATIONARY, 20, ""),
        ANDROID_TV_STB("AndroidTV", STB, 20, "_atv");

        private final String platform;
        private final String followArgType;
        private final int analyticsSubsystemType;
        private final String deviceSuffix;

        DeviceType(String platform, String followArgType, int analyticsSubsystemType, String deviceSuffix) {
            this.platform = platform;
            this.followArgType = followArgType;
            this.analyticsSubsystemType = analyticsSubsystemType;
            this.deviceSuffix = deviceSuffix;
        }

        public String getPlatform() {
            return platform;
        }

        public String getFollowArgType() {
            return followArgType;
        }

        public int getAnalyticsSubsystemType() {
            return analyticsSubsystemType;
        }

        /**
         * For ANDROID_TV_STB, a Build.MODEL of "Box One" becomes "Box One_atv" and then
         * "Box_One_atv". Other types return Build.MODEL unchanged, since their suffix is empty.
         */
        public String makeDeviceModel() {
            String deviceModel = Build.MODEL + deviceSuffix;
            if (this == ANDROID_TV_STB) {
                // STB model names use underscores instead of whitespace
                deviceModel = deviceModel.replaceAll("\\s", "_");
            }
            return deviceModel;
        }
    }
}
