package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.itvfusion.tv.yourtv.R;

public class SmartHighlightMainListRowPresenter extends ListRowPresenter
{
    /**
     * Holds only the most recently created row view holder, and this presenter is shared by
     * several rows.
     */
    private RowPresenter.ViewHolder viewHolder;
    private Fragment mFragment;

    public SmartHighlightMainListRowPresenter(Fragment mOwner, int mFocusZoomFactor, boolean mUseFocusDimmer)
    {
        super(mFocusZoomFactor, mUseFocusDimmer);
        mFragment = mOwner;
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        viewHolder = super.createRowViewHolder(parent);
        return viewHolder;
    }

    public RowPresenter.ViewHolder getCreatedRowViewHolder() {
        return viewHolder;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        // Uses the last created holder rather than vh, so the header changed may belong to another
        // row. The pixel size is passed to setTextSize, which reads it as sp.
        TextView headerView = (TextView) viewHolder.getHeaderViewHolder().view.findViewById(R.id.row_header);
        headerView.setTextSize(mFragment.getResources().getDimensionPixelSize(R.dimen.smart_highlight_row_header_font_size));

    }
}
