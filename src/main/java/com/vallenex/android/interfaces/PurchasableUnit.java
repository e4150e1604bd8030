/*
 * Holds an item's price, purchase flag, rental due date and length, playable id and proof token,
 * with unit keys for mapping each from backend data.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * Price and rental state of a content item. Price in the customer's currency; due date in ms
 * since the epoch; rent time in minutes.
 */
public interface PurchasableUnit extends Parcelable {

    String PRICE = "PurchasableUnit.price";
    String PURCHASED = "PurchasableUnit.purchased";
    String DUE_DATE = "PurchasableUnit.due_date";
    String RENT_TIME = "PurchasableUnit.rent_time";
    String PLAYABLE_ID = "PurchasableUnit.playable_id";
    String PURCHASE_PROOF_TOKEN = "PurchasableUnit.purchase_proof_token";

    double getPrice();

    /** True while a purchase (or rental) of the item is valid. */
    boolean isPurchased();

    void setPurchased(boolean purchased);

    long getDueDate();

    int getRentTime();

    String getPlayableId();

    String getPurchaseProofToken();

    /** Free items need no purchase. */
    default boolean isFree() {
        // Zero counts as free, so a price of 0.0, or a negative one, needs no purchase.
        return getPrice() <= 0;
    }
}
