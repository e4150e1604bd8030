/*
 * Declares the parcelable parental-control data of an item: rating, rating data, a restriction
 * state, an adult marker and the object type, together with the string constants that name these
 * properties.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Related methods are exposed by other means - {@link com.vallenex.android.interfaces.ParentalyRestricted}.
 */
public interface ParentallyRestrictedUnit extends Parcelable {
    String ADULT = "ParentalyRestricted.adult";
    String RATING_DATA = "ParentalyRestricted.rating_data";
    String TYPE = "ParentalyRestricted.type";

    @Retention(RetentionPolicy.SOURCE)
    @interface Adult {
    }

    int IS_ADULT = 1;
    int NON_ADULT = 2;
    int UNKNOWN = 3;

    ParentalControlManager.Response getParentalResponseObject();

    String getRating();

    ParentalControlManager.AssetParentalData getRatingData();

    boolean isRestricted();

    boolean isMarkedAsRestricted();

    @Adult
    int getAdult();

    boolean isAdultOrRatingIsAdult();

    ItvObjectType getType();
}
