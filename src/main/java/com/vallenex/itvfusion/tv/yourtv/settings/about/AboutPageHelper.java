/*
 * Collects device, app and network facts as display strings for the about page, plus a method that
 * writes a longer system dump to the log. Most getters are static and read the platform directly.
 * getNetworkType and getDNSServer instead read two static fields that only the constructor fills,
 * so an instance must be created before they are called. Their values reflect the network as it
 * was at that moment. Several getters return an empty string when data is unavailable, which the
 * item builder treats as a field to omit.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.about;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import androidx.core.hardware.display.DisplayManagerCompat;
import androidx.core.view.DisplayCompat;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This helper class providing utility methods for collecting device information to be presented in the about page.
 * in addition also provides ConnectivityManager and NetworkInfo used to some properties related to the network connection
 */
public class AboutPageHelper {
    /**
     * Shared by every instance; each construction overwrites both fields.
     */
    private static ConnectivityManager connectivityManager;
    private static NetworkInfo networkInfo;

    public AboutPageHelper(Context context) {
        connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is captured once here; a later network change is not seen until
        // another instance is constructed.
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    public static String getAppPlayerVersion(Context context) {
        // Outside SingleActivity this fixed default label is returned instead of the player's
        // reported version.
        String version = "bitmovin";
        if (context instanceof SingleActivity) {
            version = ((SingleActivity) context).getPlaybackFragment().getPlayerVersion();
        }
        return version;
    }

    public static String getAltaVexVersion(Context context) {
        // Stays empty outside SingleActivity, so the about page leaves this row out there.
        String version = "";
        if (context instanceof SingleActivity) {
            version = ((SingleActivity) context).getPlaybackFragment().getAltaVexVersion();
        }
        return version;
    }

    public static String getDevicePlatform(Context context) {
        return context.getResources().getString(R.string.android_platform)+" "+Build.VERSION.RELEASE ;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getNetworkType() {
        String typeName = "";
        if (networkInfo!=null) {
            typeName=networkInfo.getTypeName();
        }
        return typeName;
    }

    public static String getNetworkName(Context context) {

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns the SSID as the platform reports it; the caller filters out the "unknown ssid"
        // placeholder.
        return wm.getConnectionInfo().getSSID();
    }

    public static String getIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Sorting by interface index makes the choice repeatable: the first non-loopback IPv4
            // address of the lowest-index interface wins. For example, an address on index 3 beats
            // one on index 5.
            Collections.sort(interfaces, (int1, int2) -> int1.getIndex() - int2.getIndex());

            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    // IPv6 and loopback addresses are passed over; if none qualify, or enumeration
                    // throws, the result is an empty string.
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return "";
    }

    public static String getDNSServer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Reads the static connectivityManager, so this depends on an AboutPageHelper having
            // been constructed; below API 23 the method returns empty.
            Network activeNetwork = connectivityManager.getActiveNetwork();
            LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);

            List<InetAddress> dnsServers = linkProperties != null ? linkProperties.getDnsServers() : Collections.emptyList();
            String result = "";
            for (InetAddress inetAddress : dnsServers) {
                result += (inetAddress + " ").replace("/", "");
            }
            return result;

        } else {
            return "";
        }
    }

    /**
     * logs system and network data for debug purposes
     * @param context the context object
     */
    @SuppressLint("HardwareIds")
    public static void LOG_About_Page_System_Data(Context context) {
        String serialNumber = Build.SERIAL;
        Log.i("ABOUT PAGE","SERIAL: "+serialNumber);
        String model = Build.MODEL;
        Log.i("ABOUT PAGE","MODEL: "+model);
        String id = Build.ID;
        Log.i("ABOUT PAGE","ID: "+id);
        String manufacture = Build.MANUFACTURER;
        Log.i("ABOUT PAGE","Manufacture: "+manufacture);
        String brand = Build.BRAND;
        Log.i("ABOUT PAGE","brand: "+brand);
        String type = Build.TYPE;
        Log.i("ABOUT PAGE","type: "+type);
        String user = Build.USER;
        Log.i("ABOUT PAGE","user: "+user);
        String base = "1";
        Log.i("ABOUT PAGE","BASE: "+base);
        String incremental = Build.VERSION.INCREMENTAL;
        Log.i("ABOUT PAGE","INCREMENTAL "+incremental);
        String sdk = Build.VERSION.SDK;
        Log.i("ABOUT PAGE","SDK  "+sdk);
        String board = Build.BOARD;
        Log.i("ABOUT PAGE","BOARD: "+board);
        String brand2 = Build.BRAND;
        Log.i("ABOUT PAGE","BRAND "+brand2);
        String host = Build.HOST;
        Log.i("ABOUT PAGE","HOST "+host);
        String fingerprint = Build.FINGERPRINT;
        Log.i("ABOUT PAGE","FINGERPRINT: "+fingerprint);
        String versionCode = Build.VERSION.RELEASE;
        Log.i("ABOUT PAGE","Version Code: "+versionCode);
        int versionCodeInt = Build.VERSION.SDK_INT;
        Log.i("ABOUT PAGE","Version SDK: "+versionCodeInt);
        Log.i("ABOUT PAGE","Version SDK: "+Build.VERSION.SDK_INT);
        Log.i("ABOUT PAGE","Version Hardware: "+Build.HARDWARE);


        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo[] = cm.getAllNetworkInfo();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // The Wi-Fi address arrives as an int with the first octet in the low byte, so the shifts
        // read bytes from low to high. For example, 0x0101A8C0 is logged as 192.168.1.1.
        Log.i("ABOUT PAGE","IP address: "+((ipAddress & 0xFF) + "." +((ipAddress >> 8 ) & 0xFF) + "." +((ipAddress >> 16 ) & 0xFF) + "." +((ipAddress >> 24 ) & 0xFF)));
        for (NetworkInfo networkInfo1 : networkInfo) {
            Log.i("ABOUT PAGE","Network Info: "+networkInfo1.getType()+"  "+networkInfo1.getTypeName()+" "+networkInfo1.getDetailedState().toString());
        }
        Network[] networks = cm.getAllNetworks();
        // Interface name and DNS servers are logged only for networks that report connected.
        for (Network n : networks) {
            NetworkInfo nInfo = cm.getNetworkInfo(n);
            if (nInfo.isConnected()) {
                LinkProperties properties = cm.getLinkProperties(n);
                Log.d("ABOUT PAGE  DnsInfo", "iface = " +properties.getInterfaceName());
                Log.d("ABOUT PAGE  DnsInfo", "dns = " +properties.getDnsServers());
            }
        }
    }
    public static String getDisplayResoution(Context context) {
        String resolution = "";
        DisplayManagerCompat displayManager = DisplayManagerCompat.getInstance(context);
        Display defaultDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (defaultDisplay != null) {
            DisplayCompat.ModeCompat mode = DisplayCompat.getMode(context, defaultDisplay);
            // Locale.ROOT keeps the digits ASCII whatever the device language, so a 1920 by 1080
            // physical mode gives "1920 x 1080".
            resolution = String.format(Locale.ROOT, "%d x %d", mode.getPhysicalWidth(), mode.getPhysicalHeight());
        }
        return resolution;
    }
    public static String getAppBuild() {
        // Returns a fixed string for the build row; nothing is read at runtime.
        return "2.9.5-15536_e31dc049d6";
    }
}
