/*
 * Checked exception with the caller's message, for a login attempted without a credentials
 * provider.
 */
package com.vallenex.android.throwables;

/** The session was asked to log in while no credentials provider was set. */
public class MissingCredentialsProvider extends Exception {
    public MissingCredentialsProvider(String message) {
        super(message);
    }
}
