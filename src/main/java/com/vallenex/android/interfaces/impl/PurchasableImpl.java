/*
 * Holds an item's price, purchase flag, rental due date and rent time, playable id and purchase
 * proof token, filled either from a JSON reply through the mapper or from a Parcel. writeToParcel
 * and the Parcel constructor must handle the same fields in the same order, because a Parcel
 * carries no field names. isPurchased checks the stored flag against the due date each time it is
 * called, so the same object can stop counting as purchased once the rental runs out.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/**
 * Price and purchase of an item. A purchase with a due date is valid until that date.
 */
public class PurchasableImpl implements PurchasableUnit {

    private double price;
    private boolean purchased;
    private long dueDate;
    private int rentTime;
    private String playableId;
    private String purchaseProofToken;

    public PurchasableImpl() {
    }

    public PurchasableImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jo) {
        price = mapper.valueFor(parser, jo, PRICE, 0d);
        purchased = mapper.valueFor(parser, jo, PURCHASED, false);
        dueDate = mapper.valueFor(parser, jo, DUE_DATE, 0L);
        rentTime = mapper.valueFor(parser, jo, RENT_TIME, 0);
        playableId = mapper.valueFor(parser, jo, PLAYABLE_ID, "");
        // The cast makes Java choose the String-typed overload of valueFor for a null default. The
        // token therefore defaults to null, while the playable id defaults to an empty string.
        purchaseProofToken = mapper.valueFor(parser, jo, PURCHASE_PROOF_TOKEN, (String) null);
    }

    protected PurchasableImpl(Parcel in) {
        price = in.readDouble();
        // The boolean travels as one byte, 1 or 0, to match writeToParcel, and any nonzero byte
        // reads back as true.
        purchased = in.readByte() != 0;
        dueDate = in.readLong();
        rentTime = in.readInt();
        playableId = in.readString();
        purchaseProofToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(price);
        dest.writeByte((byte) (purchased ? 1 : 0));
        dest.writeLong(dueDate);
        dest.writeInt(rentTime);
        dest.writeString(playableId);
        dest.writeString(purchaseProofToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PurchasableImpl> CREATOR = new Parcelable.Creator<PurchasableImpl>() {
        @Override
        public PurchasableImpl createFromParcel(Parcel source) {
            return new PurchasableImpl(source);
        }

        @Override
        public PurchasableImpl[] newArray(int size) {
            return new PurchasableImpl[size];
        }
    };

    @Override
    public double getPrice() {
        return price;
    }

    /** Purchased, and the rental (if it has a due date) has not run out. */
    @Override
    public boolean isPurchased() {
        // dueDate is compared with epoch milliseconds, and 0 or below means there is no due date.
        // Example: purchased with dueDate 5000 gives true at time 4999 and false at time 5000.
        return purchased && (dueDate <= 0 || System.currentTimeMillis() < dueDate);
    }

    @Override
    public void setPurchased(boolean purchased) {
        // This sets only the flag, so a due date in the past still makes isPurchased return false.
        this.purchased = purchased;
    }

    @Override
    public long getDueDate() {
        return dueDate;
    }

    @Override
    public int getRentTime() {
        return rentTime;
    }

    @Override
    public String getPlayableId() {
        return playableId;
    }

    @Override
    public String getPurchaseProofToken() {
        return purchaseProofToken;
    }
}
