/*
 * Keeps selected server responses on disk so they can be served offline. shouldCache decides by
 * matching URL patterns anywhere in the URL, and filtered VOD-filter requests are excluded. put
 * writes one file per derived name, holding the serialized header map followed directly by the raw
 * body bytes. get reopens that file, and OfflineCache reads the header map back, accepting only
 * HashMap, ArrayList and String classes; it hands out the same stream as the body. clearCache
 * removes every file in the cache folder.
 */
package com.vallenex.android.offline;

import android.content.Context;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Cache responses for specific offline requests
 * The expected (feature specific) request url must be known in advance
 * Use {@link #shouldCache(URL)} to decide
 */
@SuppressWarnings("unchecked")
public class OfflineResponseCache {

    private static final String TAG = "OfflineResponseCache";
    private static final String OFFLINE_DIR_NAME = "offline_response";

    /**
     * Matched with find(), so the text may appear anywhere in the full URL string, query included.
     */
    private static final Pattern PATTERN_PAGE_ITEM = Pattern.compile("/page_item/0");
    private static final Pattern PATTERN_NAV_PANEL = Pattern.compile("/nav_panel_all/0");
    private static final Pattern PATTERN_VOD_FILTERS = Pattern.compile("/api/content/vod/filter");
    private static final Pattern PATTERN_EXTRA_APPS = Pattern.compile("/api/config/extapps/");
    private static final Pattern PATTERN_QUALITY_LEVELS = Pattern.compile("/api/config/quality_levels");

    /**
     * The first pattern that matches decides in shouldCache. The "$" in the content-list pattern
     * anchors to the end of the whole URL string, so "/api/content/list?x=1" does not match it.
     */
    private static final List<Pattern> OFFLINE_CACHE_URL_PATTERNS = new ArrayList<>(Arrays.asList(
            Pattern.compile("/api/v1/session"),
            Pattern.compile("/api/v1/customer"),
            Pattern.compile("/api/v1/account"),
            Pattern.compile("/api/content/list$"),

            Pattern.compile("/api/login/cache/token/"),
            PATTERN_PAGE_ITEM,
            PATTERN_NAV_PANEL,
            Pattern.compile("/api/content/list/live_tv/"),

            PATTERN_VOD_FILTERS,
            PATTERN_EXTRA_APPS,
            PATTERN_QUALITY_LEVELS
    ));

    /**
     * Null when the external cache directory is unavailable or cannot be created; put and
     * clearCache then do nothing.
     */
    private File cacheDir;

    public static class OfflineCache {
        public OfflineCache(File file) {
            try {
                // This stream is not closed here because it becomes the body; the caller reads and
                // closes it. Any read failure leaves both headers and body null.
                InputStream iStream = new FileInputStream(file);

                // Reads in the same order put writes: one serialized header map first, then the
                // body bytes that follow it in the file.
                ObjectInputStream oStream = new ObjectInputStream(iStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        // Classes are compared by exact name; anything else in the stream,
                        // including a subclass of an allowed type, aborts the read with
                        // InvalidClassException.
                        if (!HashMap.class.getName().equals(name)
                                && !ArrayList.class.getName().equals(name)
                                && !String.class.getName().equals(name)) {
                            throw new InvalidClassException(name, "Unexpected class in cached headers");
                        }
                        return super.resolveClass(desc);
                    }
                };
                headers = (Map<String, List<String>>) oStream.readObject();

                body = iStream;
            } catch (IOException | ClassNotFoundException e) {
            }
        }

        public InputStream getBody() {
            return body;
        }
        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public InputStream body;
        public Map<String, List<String>> headers;
    }

    public OfflineResponseCache(Context context) {
        // getExternalCacheDir() may return null, for example when external storage is not
        // available, and the null check handles that case.
        cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            // put our caches in a separate subfolder
            cacheDir = new File(cacheDir, OFFLINE_DIR_NAME);

            if (!cacheDir.exists()) {
                boolean dirCreated = cacheDir.mkdirs();
                if (!dirCreated) {
                    ItvLog.d(TAG, "Cannot create cache directory !!!");
                    cacheDir = null;
                }
            }
        }
    }

    private String getFileName(URL url) {
        String result;

        String u = url.toString();
        // Fixed names collapse many URLs into one file: every URL containing "/page_item/0" maps
        // to "page_item", so each new put replaces the previous response.
        if (PATTERN_PAGE_ITEM.matcher(u).find()) {
            result = "page_item";
        } else if (PATTERN_NAV_PANEL.matcher(u).find()) {
            result = "nav_panel_all";
        } else if (PATTERN_EXTRA_APPS.matcher(u).find()) {
            result = "extapps";
        } else if (PATTERN_QUALITY_LEVELS.matcher(u).find()) {
            result = "quality_levels";
        } else if (PATTERN_VOD_FILTERS.matcher(u).find()) {
            // Only VOD-filter requests keep their query in the name. Example:
            // "/api/content/vod/filter?type=movie" gives "_api_content_vod_filter_type=movie".
            result = url.getPath().replace("/", "_") + getEscapedQueryString(url);
        } else {
            // The query is dropped here. Example: "/api/v1/session?x=1" maps to "_api_v1_session",
            // the same file as the URL without a query.
            result = url.getPath().replace("/", "_");
        }

        return result;
    }

    private static String getEscapedQueryString(URL url) {
        final String PREFIX = "_";

        String query = url.getQuery();
        return query != null ? PREFIX + query.replace("/", "_") : "";
    }

    private Map<String, List<String>> cloneMap(Map<String, List<String>> responseHeaders) {
        // Rebuilt as HashMap with ArrayList values so the written object holds only classes that
        // OfflineCache's resolveClass accepts.
        Map<String, List<String>> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            headers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        return headers;
    }

    /*
     * Pairs a url pattern with the fixed file name its cached response is written to
     */

    private static class PredefinedCacheFileNames {
        public final Pattern pattern;
        public final String fileName;

        public PredefinedCacheFileNames(Pattern pattern, String fileName) {
            this.pattern = pattern;
            this.fileName = fileName;
        }
    }

    public void put(URL url, String contentType, Map<String, List<String>> responseHeaders, byte[] body) throws IOException {
        // Overwrites any earlier file with the same derived name. Write failures propagate as
        // IOException, and the finally block still closes the file stream.
        if (cacheDir != null) {
            FileOutputStream fos = null;
            try {
                File file = new File(cacheDir, getFileName(url));
                fos = new FileOutputStream(file);

                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(cloneMap(responseHeaders));

                fos.write(body);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }

    public OfflineCache get(URL url, String contentType, Map<String, List<String>> requestHeaders) {
        // Returns null when no file exists for the derived name. A file that fails to read still
        // yields an OfflineCache, but with null headers and body.
        File file = new File(cacheDir, getFileName(url));
        if (file.exists()) {
            return new OfflineCache(file);
        }

        return null;
    }

    /**
     * Delete any cached response
     */
    public void clearCache() {
        // Deletes only the direct entries of the folder; delete() results are ignored, and any
        // exception is printed rather than thrown.
        try {
            ItvLog.d(TAG, "clearCache - will delete all cached response files");
            if (cacheDir != null) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param pipeline  pipeline on which the cached responses are deleted asynchronously
     */
    public void clearCacheAsync(Pipeline pipeline) {
        // The lambda returns null only because the task wraps a value-returning callable; the work
        // runs at MEDIUM priority on the pipeline.
        pipeline.submit(new Pipeline.Task(() -> {
            clearCache();
            return null;
        }, Pipeline.Priority.MEDIUM));
    }

    public static boolean shouldCache(URL url) {
        if (url != null) {
            // Returns at the first matching pattern. For the VOD-filters pattern, the answer
            // depends on the query instead of being true outright.
            for (Pattern pattern : OFFLINE_CACHE_URL_PATTERNS) {
                if (pattern.matcher(url.toString()).find()) {
                    if (PATTERN_VOD_FILTERS == pattern) {
                        return shouldCacheVodFiltersUrl(url);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private static boolean shouldCacheVodFiltersUrl(URL url) {
        // Example: "?type=movie" or no query caches, but "?filters=genre" does not; contains()
        // matches the text anywhere, so "subfilters=" also blocks caching.
        final String FILTERS_PARAM = "filters=";

        String query = url.getQuery();
        if (query != null) {
            return !query.contains(FILTERS_PARAM);
        }

        return true;
    }

}
