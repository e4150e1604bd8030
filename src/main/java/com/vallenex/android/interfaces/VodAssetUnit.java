/*
 * Parcelable on-demand data of an asset: its series and season links, its trailer once loaded, and
 * its two subscription flags. The trailer is the only part that can be written.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

/** An on-demand asset: its series and season, its trailer and its subscription state. */
public interface VodAssetUnit extends Parcelable {

    /**
     * Names of the properties, each with the interface name as prefix so they stay apart from
     * other units' names.
     */
    String SERIES_TITLE = "VodAssetUnit.series_title";
    String SERIES_URI = "VodAssetUnit.series_uri";
    String SEASON_URI = "VodAssetUnit.season_uri";
    String SUBSCRIBED = "VodAssetUnit.subscribed";
    String SUBSCRIPTION_PART = "VodAssetUnit.subscription_part";

    String getSeriesTitle();

    String getSeriesUri();

    String getSeasonUri();

    /** The trailer, once loaded, to be played. */
    Playable getTrailerPlayable();

    void setTrailerPlayable(Playable trailer);

    /** True when the customer's subscription gives the asset (no purchase needed). */
    boolean isSubscribed();

    /** True when the asset belongs to one of the operator's subscription packages. */
    boolean isSubscriptionPart();
}
