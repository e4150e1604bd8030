/*
 * An on-demand asset that both is a VodAssetUnit and holds one. Every VodAssetUnit method here is
 * a default that forwards to getVodAssetUnit(). An implementing class therefore stores a single
 * unit and writes only its getter and setter, plus the remaining methods such as the two ids.
 */
package com.vallenex.android.interfaces;

/** An on-demand asset (content with its VOD details held in a {@link VodAssetUnit}). */
public interface VodAsset extends VideoDetails, VodAssetUnit {

    /**
     * Must return non-null before any forwarding default runs, since each default calls a method
     * on the result.
     */
    VodAssetUnit getVodAssetUnit();

    void setVodAssetUnit(VodAssetUnit unit);

    /** the asset's id at its content provider, empty when unknown */
    String getTvnAssetId();

    /** the content provider's id, empty when unknown */
    String getTvnProviderIdVod();

    @Override
    default String getSeriesTitle() {
        return getVodAssetUnit().getSeriesTitle();
    }

    @Override
    default String getSeriesUri() {
        return getVodAssetUnit().getSeriesUri();
    }

    @Override
    default String getSeasonUri() {
        return getVodAssetUnit().getSeasonUri();
    }

    @Override
    default Playable getTrailerPlayable() {
        return getVodAssetUnit().getTrailerPlayable();
    }

    @Override
    default void setTrailerPlayable(Playable trailer) {
        getVodAssetUnit().setTrailerPlayable(trailer);
    }

    @Override
    default boolean isSubscribed() {
        return getVodAssetUnit().isSubscribed();
    }

    @Override
    default boolean isSubscriptionPart() {
        return getVodAssetUnit().isSubscriptionPart();
    }
}
