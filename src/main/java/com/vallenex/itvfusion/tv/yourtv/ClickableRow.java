/*
 * A PageRow that takes its ID from its header item and holds an optional click listener for other
 * code to read; nothing in this class invokes it.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.view.View;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.PageRow;

/**
 * Low level class for Row elements that allow receiving click events
 */

public class ClickableRow extends PageRow {

    protected View.OnClickListener onClickListener;

    public ClickableRow(HeaderItem headerItem) {
        super(headerItem);
        // Copying the header's ID gives the row and its header the same ID.
        setId(headerItem.getId());
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
