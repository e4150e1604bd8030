/*
 * Callback with a single release method whose flag asks whether the profile is re-initialized.
 */
package com.vallenex.android;

public interface SessionExpireListener {
    void release(boolean reInitProfile);
}
