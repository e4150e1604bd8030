/*
 * Static helpers for offline downloads that read the current user's preferences from the
 * ItvSession singleton to pick a storage directory and bitrate, measure free, total and used space
 * there, and decide whether the active connection allows downloading. The root directory is the
 * stored location or else the app's external downloads dir, and the preferred-storage space
 * helpers go through it and return 0 when it is null.
 */
package com.vallenex.android.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserPreferences;
import com.vallenex.android.utils.SharedUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DownloadSettingsUtil {

    public static String getPreferredStorageTitle(String uuid) {
        return ItvSession.getInstance().getUserPreferences().getPreferredStorageTitle(uuid);
    }

    public static long getPreferredBitrate() {
        // The preference is stored as a string; parseLong throws NumberFormatException if it is
        // null or not a decimal number.
        return Long.parseLong(ItvSession.getInstance().getUserPreferences().getDownloadPreferredBitrate());
    }

    public static List<File> getExternalStorageDirs(Context context) {
        // Android puts null entries in this array for volumes that are not currently available;
        // they are dropped, so the list can be shorter than the array or empty.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOWNLOADS);
        List<File> dirsList = new ArrayList<>();

        if (dirs != null) {
            for (File d : dirs) {
                if (d != null) {
                    dirsList.add(d);
                }
            }
        }

        return dirsList;
    }

    public static File getPreferredDownloadsRootDir(Context context) {
        String preferredLocation = ItvSession.getInstance().getUserPreferences().getDownloadPreferredLocation();

        if (!TextUtils.isEmpty(preferredLocation)) {
            return new File(preferredLocation);
        } else {
            // fall back to the app's external downloads dir
            return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        }
    }

    public static long getFreeSpaceBytes(File f) {
        long freeSpace = f.getFreeSpace();

        // File.getFreeSpace reports 0 on error or for a missing path; StatFs is tried then, only
        // on API 18 and above where getAvailableBytes exists, and only for a path that exists.
        if (freeSpace == 0 && Build.VERSION.SDK_INT >= 18 && f.exists()) {
            StatFs stat = new StatFs(f.getPath());
            freeSpace = stat.getAvailableBytes();
        }

        return freeSpace;
    }


    public static long getTotalSpaceBytes(File f) {
        long totalSpace = f.getTotalSpace();

        // Same fallback as getFreeSpaceBytes, using the StatFs total byte count.
        if (totalSpace == 0 && Build.VERSION.SDK_INT >= 18 && f.exists()) {
            StatFs stat = new StatFs(f.getPath());
            totalSpace = stat.getTotalBytes();
        }

        return totalSpace;
    }

    public static long getPreferredStorageFreeSpace(Context context) {
        File preferredDir = getPreferredDownloadsRootDir(context);
        if (preferredDir != null) {
            return getFreeSpaceBytes(preferredDir);
        }

        return 0;
    }

    public static long getPreferredStorageTotalSpace(Context context) {
        File preferredDir = getPreferredDownloadsRootDir(context);
        if (preferredDir != null) {
            return getTotalSpaceBytes(preferredDir);
        }

        return 0;
    }

    /**
     * Breadth-first walk using the list as a queue: each entry's length is added, directories
     * included, and subdirectories are queued for a later pass. Example: a root with a.mp4 of 100
     * bytes and sub/ holding b of 50 bytes sums 100 + length(sub) + 50. Null or missing input
     * gives 0.
     */
    public static long getFileSize(File f) {
        long fileSize = 0;

        if (f != null && f.exists()) {
            if (f.isDirectory()) {
                List<File> filesToVisit = new LinkedList<>();
                filesToVisit.add(f);
                while (!filesToVisit.isEmpty()) {
                    File currFile = filesToVisit.remove(0);
                    if (!currFile.exists()) {
                        continue;
                    }

                    File[] files = currFile.listFiles();
                    if (files != null && files.length != 0) {
                        for (File childFile : files) {
                            fileSize += childFile.length();
                            // visit this child later if it is a directory
                            if (childFile.isDirectory()) {
                                filesToVisit.add(childFile);
                            }
                        }
                    }
                }
            } else {
                // leaf, not a directory
                fileSize = f.length();
            }
        }

        return fileSize;
    }

    public static long getPreferredStorageDownloadSpace(Context context) {
        File preferredDir = getPreferredDownloadsRootDir(context);
        // Measures only the current customer's subdirectory, named by customer id, so other
        // customers' downloads on the same storage are not counted; without session data it
        // returns 0.
        if (preferredDir != null && preferredDir.exists() && ItvSession.getInstance().getSessionData() != null) {
            String customerId = ItvSession.getInstance().getSessionData().getCustomerId();
            return getFileSize(new File(preferredDir, customerId));
        }

        return 0;
    }

    public static boolean networkMeetsPreferences(Context context) {
        UserPreferences prefs = ItvSession.getInstance().getUserPreferences();

        // Both flags compare the stored string; any other stored value leaves both false, and
        // downloads are then refused on every connection.
        boolean onlyWifi = prefs.getDownloadPreferredNetwork().equals(UserPreferences.NetworkPreferenceType.ONLY_WIFI.getValue());
        boolean wifiAndCellular = prefs.getDownloadPreferredNetwork()
                .equals(UserPreferences.NetworkPreferenceType.WIFI_AND_CELLULAR.getValue());

        int connection = SharedUtils.getActiveInternetConnectionType(context);

        // Example: with ONLY_WIFI stored, TYPE_WIFI returns true and TYPE_MOBILE false; with
        // WIFI_AND_CELLULAR both return true. Any other type from SharedUtils returns false.
        switch (connection) {
            case ConnectivityManager.TYPE_MOBILE:
                // only allow downloading if 'cellular' is one of the preferred network types that are allowed
                return wifiAndCellular;

            case ConnectivityManager.TYPE_WIFI:
                // allow downloading either wifi or wifi+cellular
                return (onlyWifi || wifiAndCellular);

            default:
                return false;
        }
    }

    public static boolean shouldShowCellularNetworkDownloadWarning(Context context) {
        UserPreferences prefs = ItvSession.getInstance().getUserPreferences();
        boolean onCellular = SharedUtils.getActiveInternetConnectionType(context) == ConnectivityManager.TYPE_MOBILE;
        boolean wifiAndCellular = prefs.getDownloadPreferredNetwork()
                .equals(UserPreferences.NetworkPreferenceType.WIFI_AND_CELLULAR.getValue());

        // True exactly in the cellular cases where networkMeetsPreferences returns false, that is
        // on mobile data without WIFI_AND_CELLULAR chosen.
        return onCellular && !wifiAndCellular;
    }
}
