/*
 * Forwards every parental-control query to a held ParentallyRestrictedUnit, so an item's rating,
 * adult flag and restriction state all come from that unit.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;

/**
 * Content with parental restrictions, held in a {@link ParentallyRestrictedUnit}.
 */
public interface ParentalyRestricted extends ParentallyRestrictedUnit {

    ParentallyRestrictedUnit getParentallyRestrictedUnit();

    /**
     * The defaults below call the unit without a null check, so it must be set before any of them
     * is used, or they throw NullPointerException.
     */
    void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit);

    @Override
    default ParentalControlManager.Response getParentalResponseObject() {
        return getParentallyRestrictedUnit().getParentalResponseObject();
    }

    @Override
    default String getRating() {
        return getParentallyRestrictedUnit().getRating();
    }

    @Override
    default ParentalControlManager.AssetParentalData getRatingData() {
        return getParentallyRestrictedUnit().getRatingData();
    }

    @Override
    default boolean isRestricted() {
        return getParentallyRestrictedUnit().isRestricted();
    }

    @Override
    default boolean isMarkedAsRestricted() {
        return getParentallyRestrictedUnit().isMarkedAsRestricted();
    }

    @Override
    default int getAdult() {
        return getParentallyRestrictedUnit().getAdult();
    }

    @Override
    default boolean isAdultOrRatingIsAdult() {
        return getParentallyRestrictedUnit().isAdultOrRatingIsAdult();
    }

    /**
     * Even the object type is answered by the unit, so an implementor's type follows whichever
     * unit is installed.
     */
    @Override
    default ItvObjectType getType() {
        return getParentallyRestrictedUnit().getType();
    }
}
