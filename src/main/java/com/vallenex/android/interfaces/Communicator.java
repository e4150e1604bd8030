/*
 * Defines the HTTP verbs used by the program, each returning an HttpResponse that holds the status
 * code, the body stream and the underlying connection. A response body is read lazily: readByes
 * drains the stream once into a byte array and caches it, and read decodes those bytes as UTF-8
 * and caches the string. After the bytes are read, a successful response may be handed to an
 * offline cache. The stream is then closed and the connection disconnected, so a body can be read
 * only through these cached values afterwards.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.offline.OfflineResponseCache;
import com.vallenex.android.offline.OfflineUrlConnection;
import com.vallenex.android.utils.ItvLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface Communicator {

    /**
     * Timeouts in milliseconds: 10000, 30000 and 60000, small enough for the int cast.
     */
    int SHORT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
    int MEDIUM_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    int DEFAULT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60);

    void setConnectionTimeout(int connectionTimeout);

    HttpResponse get(URL url, Map<String, String> params, String mimeType) throws IOException;
    HttpResponse post(URL url, Map<String, String> params, String mimeType) throws IOException;
    HttpResponse delete(URL url, Map<String, String> params) throws IOException;
    HttpResponse put(URL url, Map<String, String> params, String mimeType) throws IOException;

    class HttpResponse implements Closeable {

        public final int code;
        public final InputStream stream;

        private final String contentEncoding;
        private final String mimeType;
        private final HttpURLConnection connection;
        private URL url;

        /**
         * Null means not yet read. Once set, later calls return the cached value without touching
         * the stream.
         */
        private String body = null;
        private byte[] bodyBytes = null;

        private OfflineResponseCache offlineResponseCache;

        public HttpResponse(int httpCode, InputStream stream, HttpURLConnection connection, String contentEncoding, String mimeType, URL url, OfflineResponseCache offlineResponseCache) {
            this.code = httpCode;
            this.stream = stream;
            this.contentEncoding = contentEncoding;
            this.mimeType = mimeType;
            this.connection = connection;
            this.url = url;
            this.offlineResponseCache = offlineResponseCache;
        }

        public HttpResponse(int httpCode, InputStream stream, HttpURLConnection connection, OfflineResponseCache offlineResponseCache) {
            // With a null connection, the encoding, MIME type and URL are all stored as null, and
            // the getters below then also return null.
            this(httpCode, stream, connection, connection != null ? connection.getContentEncoding() : null, connection != null ? connection.getContentType() : null,
                    connection != null ? connection.getURL() : null, offlineResponseCache);
        }

        /**
         * The body is set to "" before decoding, so a failed decode leaves "" cached and is not
         * retried. The bytes are decoded as UTF-8 whatever the content encoding says.
         */
        public String read() {
            if (body == null) {
                body = "";
                try {
                    body = new String(readByes(), "UTF-8");
                    printResponse(body, "" + getConnectionUrl());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return body;
        }

        private void printResponse(String body, String url) {
        }

        /**
         * Copies the stream in 4096-byte chunks until read returns -1, then closes the response in
         * finally. If the stream is null, or an IOException interrupts reading, an empty array
         * stays cached and the bytes read so far are dropped.
         */
        public byte[] readByes() {
            if (bodyBytes == null) {
                bodyBytes = new byte[0];
                if (stream != null) {
                    try {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] data = new byte[4096];
                        int nb = stream.read(data);
                        while (nb != -1) {
                            buffer.write(data, 0, nb);
                            nb = stream.read(data);
                        }
                        bodyBytes = buffer.toByteArray();
                        tryPutInOfflineCache(bodyBytes);
                    } catch (IOException e) {
                        ItvLog.w(getClass().getSimpleName(), e.toString());
                    } finally {
                        try {
                            close();
                        } catch (IOException e) {
                            ItvLog.w(getClass().getSimpleName(), "closing response failed " + e.toString());
                        }
                    }
                }
            }
            return bodyBytes;
        }
        
        private void tryPutInOfflineCache(byte[] bytesFromStream) {
            // Caches only 2xx responses with a connection and a cache, whose URL passes
            // shouldCache, and whose connection is not an OfflineUrlConnection.
            if (offlineResponseCache != null && connection != null && isSuccess() && OfflineResponseCache.shouldCache(getConnectionUrl()) && !(connection instanceof OfflineUrlConnection)) {
                try {
                    offlineResponseCache.put(getConnectionUrl(), connection.getRequestMethod(), connection.getHeaderFields(), bytesFromStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String toString() {
            return code + " :: " + body;
        }

        @Override
        final public void close() throws IOException {
            // The stream's exception is held until after disconnect, so the connection is released
            // even when closing the stream fails.
            IOException ioException = null;
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                ioException = e;
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (ioException != null) {
                throw ioException;
            }
        }

        public String getMimeType() {
            return mimeType == null ? (connection != null ? connection.getContentType() : null) : mimeType;
        }

        public String getContentEncoding() {
            return contentEncoding == null ? (connection != null ? connection.getContentEncoding() : null) : contentEncoding;
        }

        /**
         * Only 2xx codes count: 204 gives true, 304 gives false.
         */
        public boolean isSuccess() {
            return code >= 200 && code < 300;
        }

        public String getHeaderField(String field) {
            return connection != null ? connection.getHeaderField(field) : null;
        }

        public Map<String, List<String>> getHeaderFields() {
            return connection != null ? connection.getHeaderFields() : null;
        }

        public URL getConnectionUrl() {
            return url != null ? url : (connection != null ? connection.getURL() : null);
        }
    }


}
