/*
 * Lets a screen be told to reload its content on demand.
 */
package com.vallenex.android.interfaces;

/** A screen that can reload its content. */
public interface Refreshable {
    void refresh();
}
