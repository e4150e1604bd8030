/*
 * Carries a failed backend exchange as a response code and an optional EdgeCommError, which
 * EdgeCommError.getMessageForError reads to choose the user's message. Each constructor fills the
 * code and the error only from what it is given.
 */
package com.vallenex.android.throwables;

/**
 * A failed exchange with the backend: an HTTP status, a backend error ({@link EdgeCommError}) or
 * the I/O or parsing failure behind it.
 */
public class EdgeCommException extends Exception {

    private final int responseCode;
    private final EdgeCommError error;

    public EdgeCommException(Exception cause) {
        super(cause);
        // Wrapping another EdgeCommException keeps its code and error, so the message mapping sees
        // through one layer of wrapping; any other cause gives 0 and null.
        this.responseCode = cause instanceof EdgeCommException ? ((EdgeCommException) cause).responseCode : 0;
        this.error = cause instanceof EdgeCommException ? ((EdgeCommException) cause).error : null;
    }

    /** @param code an HTTP status, or a backend return code (1000 and above) */
    public EdgeCommException(int code) {
        this(code, "Edge communication error " + code);
    }

    public EdgeCommException(String message) {
        super(message);
        this.responseCode = 0;
        this.error = null;
    }

    public EdgeCommException(int code, String message) {
        super(message);
        this.responseCode = code;
        this.error = null;
    }

    public EdgeCommException(EdgeCommError error) {
        // The message is the error's toString, or "null" when no error is given.
        super(String.valueOf(error));
        this.responseCode = error == null ? 0 : error.getHttpCode();
        this.error = error;
    }

    /** The HTTP status (or the code given), 0 when there was none. */
    public int getResponseCode() {
        return responseCode;
    }

    /** The error the backend sent, or null. */
    public EdgeCommError getError() {
        return error;
    }

    /** The session or device token was refused: a new login is needed. */
    public static class TokenExpired extends EdgeCommException {
        public TokenExpired(String body) {
            // Always code 403, with no backend error.
            super(403, "Token expired: " + body);
        }
    }
}
