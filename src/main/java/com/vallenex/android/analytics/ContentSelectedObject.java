/*
 * Holds, as immutable public fields, where a chosen item sat and which page it was on, for
 * analytics reporting; there is no logic, and the constructor copies its five arguments unchanged.
 */
package com.vallenex.android.analytics;

/** Where an item was chosen: its row (or page) and position in it, and the page it is on. */
public class ContentSelectedObject {
    /** 1-based */
    public final int rowPosition;
    /** 1-based */
    public final int selectedItemPosition;
    public final String pageTitle;
    public final String pageType;
    /** how many items the row holds */
    public final int itemsCount;

    /**
     * Does no checking, so a null title or type stays null, and positions outside the row's item
     * count are stored as given.
     */
    public ContentSelectedObject(int rowPosition, int selectedItemPosition, String pageTitle, String pageType, int itemsCount) {
        this.rowPosition = rowPosition;
        this.selectedItemPosition = selectedItemPosition;
        this.pageTitle = pageTitle;
        this.pageType = pageType;
        this.itemsCount = itemsCount;
    }
}
