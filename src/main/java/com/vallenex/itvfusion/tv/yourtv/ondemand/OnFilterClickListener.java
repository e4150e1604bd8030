package com.vallenex.itvfusion.tv.yourtv.ondemand;

import com.vallenex.android.backoffice.vod.VodFilterItem;

/**
 * Interface definition for a callback to be invoked when a {@link VodFilterItem} is clicked.
 */
public interface OnFilterClickListener {
    /**
     * Called when a {@link VodFilterItem} has been clicked.
     *
     * @param filter The clicked {@link VodFilterItem}.
     */
    void onFilterClicked(VodFilterItem filter);
}
