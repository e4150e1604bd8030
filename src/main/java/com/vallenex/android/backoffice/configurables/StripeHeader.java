/*
 * Holds a stripe header's presence flag, localized titles and icon character; getTitle picks the
 * title for the current locale.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.utils.UIUtils;

public class StripeHeader {


    /**
     * The zero character as icon value means there is no image.
     */
    public static final char NO_IMAGE = 0x0;
    private final ArrayMap<String, String> titles;

    public final boolean isHeaderItemPresented;
    public char svgId;


    StripeHeader(boolean isHeaderItemPresented, ArrayMap<String, String> titles, char svgId) {
        this.isHeaderItemPresented = isHeaderItemPresented;
        this.titles = titles;
        this.svgId = svgId;
    }

    public String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }


}
