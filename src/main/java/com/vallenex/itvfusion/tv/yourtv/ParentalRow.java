/*
 * ClickableRow subtype that only forwards its header item to the superclass.
 */
package com.vallenex.itvfusion.tv.yourtv;

import androidx.leanback.widget.HeaderItem;

public class ParentalRow extends ClickableRow {

    public ParentalRow(final HeaderItem headerItem) {
        super(headerItem);
    }

}
