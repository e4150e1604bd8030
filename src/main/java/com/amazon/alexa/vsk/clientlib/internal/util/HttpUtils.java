/*
 * Helpers for HttpURLConnection requests: one fixed pair of timeouts, a bearer Authorization
 * header, and reading a whole reply body as UTF-8 text.
 */
package com.amazon.alexa.vsk.clientlib.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public final class HttpUtils {

    /**
     * Both limits are 15 seconds, so a connect or read that stalls longer fails with a timeout
     * exception instead of waiting indefinitely.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    public static void setDefaultConnectionTimeout(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
    }

    /** Sends the sign-in access token as a bearer token. */
    public static void setAuthorizationHeader(HttpURLConnection connection, String accessToken) {
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    }

    /** Reads the stream to its end as UTF-8 text. */
    public static String readResponse(InputStream inputStream) throws IOException {
        // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8 character
        // split across two 4096-byte reads still decodes whole. The stream is read until -1 and
        // left open; closing it stays with the caller.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
