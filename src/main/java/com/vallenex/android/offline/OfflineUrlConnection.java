/*
 * Lets code written against HttpURLConnection read a cached response without any network access.
 * The constructor marks the connection as connected with status 200. The body stream and the
 * headers both come from the OfflineCache given, and connect and disconnect only flip the
 * connected flag.
 */
package com.vallenex.android.offline;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A connection that answers from the offline response cache: status 200, the cached headers and
 * the cached body; it never touches the network.
 */
public class OfflineUrlConnection extends HttpURLConnection {

    private final OfflineResponseCache.OfflineCache cache;

    public OfflineUrlConnection(URL url, OfflineResponseCache.OfflineCache cache) {
        super(url);
        this.cache = cache;
        // Both fields are set here, so callers never need connect(): the connection already counts
        // as connected and answered.
        this.responseCode = HTTP_OK;
        this.connected = true;
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public int getResponseCode() {
        return HTTP_OK;
    }

    @Override
    public InputStream getInputStream() {
        return cache.getBody();
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        Map<String, List<String>> headers = cache.getHeaders();
        // An empty map stands in for null, so callers can iterate without a check.
        return headers == null ? Collections.emptyMap() : headers;
    }

    @Override
    public String getHeaderField(String name) {
        Map<String, List<String>> headers = cache.getHeaders();
        if (headers == null || name == null) {
            return null;
        }
        // Names are compared ignoring case, and a header with several values gives its last one:
        // {"content-type": ["a", "b"]} with "Content-Type" gives "b". A missing header, a null
        // value list or an empty value list gives null.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(entry.getValue().size() - 1);
            }
        }
        return null;
    }
}
