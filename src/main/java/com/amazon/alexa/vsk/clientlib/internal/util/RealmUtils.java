/*
 * Maps the default locale's country code to one of the service's regions (NA, EU or FE), with
 * UNKNOWN for any country not listed.
 */
package com.amazon.alexa.vsk.clientlib.internal.util;

import java.util.Locale;

/**
 * The regions (realms) of the voice service, and the one guessed from the device's locale.
 */
public class RealmUtils {

    public enum Realm {
        NA,
        EU,
        FE,
        UNKNOWN
    }

    /** The realm of the default locale's country; UNKNOWN for a country not listed here. */
    public static Realm getRealmForCurrentLocale() {
        // Only the country part of the locale counts, so en_IN gives EU and ja_JP gives FE,
        // whatever the language; any other country falls to UNKNOWN.
        switch (Locale.getDefault().getCountry()) {
            case "US":
            case "CA":
            case "MX":
            case "BR":
                return Realm.NA;
            case "GB":
            case "IE":
            case "DE":
            case "AT":
            case "FR":
            case "IT":
            case "ES":
            case "IN":
                return Realm.EU;
            case "JP":
            case "AU":
            case "NZ":
                return Realm.FE;
            default:
                return Realm.UNKNOWN;
        }
    }
}
