/*
 * Presents a highlights list row, keeping the last row view holder it created and setting the
 * header text size from a dimension resource on each bind.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.itvfusion.tv.yourtv.R;

public class SmartHighlightRowPresenter extends ListRowPresenter {

    /**
     * Last row view holder created; each new row replaces it.
     */
    private RowPresenter.ViewHolder viewHolder;
    private Fragment mFragment;

    /**
     * The zoom factor and focus dimmer flag pass straight to ListRowPresenter, and the fragment
     * supplies resources for the header.
     */
    public SmartHighlightRowPresenter(Fragment fragment, int focusZoomFactor, boolean useFocusDimmer) {
        super(focusZoomFactor, useFocusDimmer);

        this.mFragment = fragment;
    }


    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        viewHolder = super.createRowViewHolder(parent);
        return viewHolder;
    }

    /**
     * Returns null until a row view holder has been created.
     */
    public RowPresenter.ViewHolder getCreatedRowViewHolder() {
        return viewHolder;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
        // The superclass bind runs first so that the header is already set up before its text size
        // is changed.
        super.onBindRowViewHolder(vh, item);
        // Styles the header of the row being bound.
        TextView header = vh.getHeaderViewHolder().view.findViewById(R.id.row_header);
        // The dimension is read in pixels, so it is applied with the pixel unit.
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFragment.getResources().getDimensionPixelSize(R.dimen.smart_highlight_row_header_font_size));
    }
}
