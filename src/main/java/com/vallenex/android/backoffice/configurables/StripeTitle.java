/*
 * Holds a fixed shown flag and replaceable localized titles for a stripe, returning the title for
 * the current locale or for a given language code.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.utils.UIUtils;

class StripeTitle {

    final boolean isShown;
    private ArrayMap<String, String> titles;

    StripeTitle(boolean isShown, ArrayMap<String, String> titles) {
        this.isShown = isShown;
        this.titles = titles;
    }

    String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }

    String getTitleForLanguageCode(String languageCode) {
        return UIUtils.getStringForLanguageCode(titles, languageCode);
    }

    void setTitles(ArrayMap<String, String> titles) {
        this.titles = titles;
    }

}
