/*
 * Immutable holder of one cached reply: mime type, body bytes, whether those bytes are still
 * gzip-compressed, and the time stored.
 */
package com.vallenex.android.utils.urlcache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A cached reply body: its bytes (gzipped as the server sent them), mime type and time stored. */
public class Binary {

    private final String mimeType;
    private final byte[] payload;
    private final boolean gzipped;
    private final long timestamp;

    public Binary(String mimeType, byte[] payload, boolean gzipped, long timestamp) {
        this.mimeType = mimeType;
        this.payload = payload;
        this.gzipped = gzipped;
        this.timestamp = timestamp;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Returns the held array itself, so a caller that writes to it changes the cached entry.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Each call gives a new stream from the start of the same array; a gzipped body still needs
     * unzipping by the reader.
     */
    public InputStream getPayloadStream() {
        return new ByteArrayInputStream(payload);
    }

    public boolean isGzipped() {
        return gzipped;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
