/*
 * List row presenter for the smart highlight stripes. It keeps the row view holder it created
 * last, and when it binds a row it sizes the header text from a dimension read through the owning
 * fragment.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.itvfusion.tv.yourtv.R;

public class SmartHighlightMainListRowPresenter extends ListRowPresenter
{
    private RowPresenter.ViewHolder viewHolder;
    private Fragment mFragment;

    public SmartHighlightMainListRowPresenter(Fragment mOwner, int mFocusZoomFactor, boolean mUseFocusDimmer)
    {
        super(mFocusZoomFactor, mUseFocusDimmer);
        mFragment = mOwner;
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        // Overwritten on each creation, so getCreatedRowViewHolder returns only the latest holder,
        // or null before any has been created.
        viewHolder = super.createRowViewHolder(parent);
        return viewHolder;
    }

    public RowPresenter.ViewHolder getCreatedRowViewHolder() {
        return viewHolder;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        // Styles the header of the row being bound. The size is given to setTextSize in pixels.
        TextView headerView = vh.getHeaderViewHolder().view.findViewById(R.id.row_header);
        // The owning fragment must be attached, because its resources are read on every bind.
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFragment.getResources().getDimensionPixelSize(R.dimen.smart_highlight_row_header_font_size));

    }
}
