/*
 * Keys each object by its runtime class, unless hashClass is overridden so that classes share a
 * slot.
 */
package com.vallenex.android.interfaces;

/**
 * An object of which the app keeps one per class (the app's registry keys it by
 * {@link #hashClass()}), cleaned up when the session ends.
 */
public interface Singleton {
    void cleanup();

    default Class<? extends Singleton> hashClass() {
        return getClass();
    }
}
