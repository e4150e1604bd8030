/*
 * Combines a schedule programme with purchase data and settles which id is played.
 */
package com.vallenex.android.interfaces;

/** A programme of the guide that may be bought (pay-per-view). */
public interface EpgProgram extends TvProgram, Purchasable {

    @Override
    default String getPlayableId() {
        PurchasableUnit unit = getPurchasableUnit();
        // Without a purchase unit, the programme's own content id is played.
        return unit == null ? getContentId() : unit.getPlayableId();
    }
}
