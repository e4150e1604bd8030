/*
 * Keeps one shared instance holding the application context, and checks which of three network
 * permissions the app has not been granted. The permission check is static and uses whichever
 * context it is given.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Device facts for the quality-of-experience reports: the context they are read from, and the
 * permissions the reports need that the app lacks.
 */
public class DeviceInfoHelper {

    private static final String[] NEEDED = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
    };

    private static final DeviceInfoHelper INSTANCE = new DeviceInfoHelper();

    private Context context;

    public static DeviceInfoHelper getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        // Only the application context is stored, so the shared instance does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public static ArrayList<String> getMissingPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : NEEDED) {
            // The result keeps the order of NEEDED, and it is empty when all three permissions are
            // granted.
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
