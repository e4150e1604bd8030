/*
 * Forwards price and rental data to a held PurchasableUnit, with each getter choosing a fallback
 * when no unit is set.
 */
package com.vallenex.android.interfaces;

/** A content item that may have to be bought, held in a {@link PurchasableUnit}. */
public interface Purchasable extends PurchasableUnit {

    PurchasableUnit getPurchasableUnit();

    /**
     * Until a unit is set, the item reads as free, unpurchased and priced 0, with no token or
     * playable id, and purchase updates are ignored.
     */
    void setPurchasableUnit(PurchasableUnit unit);

    @Override
    default double getPrice() {
        PurchasableUnit unit = getPurchasableUnit();
        return unit == null ? 0 : unit.getPrice();
    }

    @Override
    default boolean isPurchased() {
        PurchasableUnit unit = getPurchasableUnit();
        return unit != null && unit.isPurchased();
    }

    @Override
    default void setPurchased(boolean purchased) {
        PurchasableUnit unit = getPurchasableUnit();
        if (unit != null) {
            unit.setPurchased(purchased);
        }
    }

    @Override
    default long getDueDate() {
        PurchasableUnit unit = getPurchasableUnit();
        return unit == null ? 0 : unit.getDueDate();
    }

    @Override
    default int getRentTime() {
        PurchasableUnit unit = getPurchasableUnit();
        return unit == null ? 0 : unit.getRentTime();
    }

    @Override
    default String getPurchaseProofToken() {
        PurchasableUnit unit = getPurchasableUnit();
        return unit == null ? null : unit.getPurchaseProofToken();
    }

    @Override
    default String getPlayableId() {
        PurchasableUnit unit = getPurchasableUnit();
        return unit == null ? null : unit.getPlayableId();
    }

    @Override
    default boolean isFree() {
        PurchasableUnit unit = getPurchasableUnit();
        // A missing unit counts as free; otherwise the unit's own isFree decides, which by default
        // means a price of 0 or less.
        return unit == null || unit.isFree();
    }
}
