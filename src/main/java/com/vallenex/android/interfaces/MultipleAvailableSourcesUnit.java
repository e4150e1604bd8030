/*
 * Exposes the chosen main viewing source among the several an item offers.
 */
package com.vallenex.android.interfaces;

/** Content that can be watched from several sources (airings, recordings); one is the main one. */
public interface MultipleAvailableSourcesUnit {
    MultipleAvailableSources.MainSource getMainSource();
}
