/*
 * Keeps each notification as a JSON file named by its id in a cache subfolder, with up to three
 * downloaded picture files beside it that share the same id prefix. One lazily created instance
 * serves the app. Every method that reads or writes files is synchronized on it, so a save that is
 * downloading holds back loads and removals until it ends. remove deletes the whole set, and
 * loadLatestNotification scans the JSON files to find the newest.
 */
package com.vallenex.android.pushnotifications;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The notifications not yet dismissed, kept in the app's cache folder with their downloaded
 * pictures, so that they show later and offline. save() downloads, so it runs off the main thread.
 */
public class PushNotificationsCache {
    private static final String TAG = "DebugPushNotifications";
    private static PushNotificationsCache instance;

    private final File dir;

    private PushNotificationsCache(File dir) {
        this.dir = dir;
    }

    public static synchronized PushNotificationsCache getInstance() {
        if (instance == null) {
            File dir = new File(ItvFusionApp.getInstance().getCacheDir(), "push_notifications");
            dir.mkdirs();
            // Created once under the class lock, so concurrent first calls share one instance and
            // one folder.
            instance = new PushNotificationsCache(dir);
        }
        return instance;
    }

    public synchronized void save(PushNotificationPayload payload) {
        try {
            // Pictures come first and the JSON last, so the JSON file is written only after all
            // downloads have been tried. A failed download is logged inside download and does not
            // stop the save.
            download(payload.smallIcon, getSmallIconCache(payload.getId()));
            download(payload.largeIcon, getLargeIconCache(payload.getId()));
            download(payload.image, getImageCache(payload.getId()));
            Files.write(jsonFile(payload.getId()).toPath(), payload.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ItvLog.w(TAG, "Notification not kept", e);
        }
    }

    /** the notification, null when it is not (or no longer) kept */
    public synchronized PushNotificationPayload load(String id) {
        File file = jsonFile(id);
        // jsonFile only builds a path, so the null check after it still returns null before any
        // file access.
        if (id == null || !file.exists()) {
            return null;
        }
        try {
            return PushNotificationPayload.fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            ItvLog.w(TAG, "Notification unreadable: " + id, e);
            return null;
        }
    }

    /** the last one sent, null when none is kept */
    public synchronized PushNotificationPayload loadLatestNotification() {
        PushNotificationPayload latest = null;
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                // Cuts off the 5 characters of ".json" to get back the id, e.g. "5000-ff.json"
                // gives "5000-ff".
                PushNotificationPayload payload = load(file.getName().substring(0, file.getName().length() - 5));
                // The strict comparison keeps the first file seen when send times tie, and
                // listFiles gives no set order.
                if (payload != null && (latest == null || payload.sentDate > latest.sentDate)) {
                    latest = payload;
                }
            }
        }
        return latest;
    }

    public synchronized void remove(String id) {
        // Each delete returns false for a file that does not exist, so ids with fewer pictures are
        // removed without error.
        jsonFile(id).delete();
        getSmallIconCache(id).delete();
        getLargeIconCache(id).delete();
        getImageCache(id).delete();
    }

    /**
     * Only builds the path, so it does not take the lock. The file exists only if a download
     * succeeded.
     */
    public File getSmallIconCache(String id) {
        return new File(dir, id + ".small");
    }

    public File getLargeIconCache(String id) {
        return new File(dir, id + ".large");
    }

    public File getImageCache(String id) {
        return new File(dir, id + ".image");
    }

    private File jsonFile(String id) {
        return new File(dir, id + ".json");
    }

    private static void download(String url, File target) {
        // Drawable names and null need no file and are skipped.
        if (!PushNotificationPayload.isUrlResource(url)) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            ItvLog.w(TAG, "Picture not downloaded: " + url, e);
            // Removes a partly written file, so a picture file present later means the download
            // finished.
            target.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
