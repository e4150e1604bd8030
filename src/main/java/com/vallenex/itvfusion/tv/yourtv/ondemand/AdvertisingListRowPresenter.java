/*
 * Lays out the advertising stripe row of the VOD storefront by reusing the stripe row presenter
 * with the advertising row height, then overriding the grid's vertical padding and the row view's
 * left and bottom margins. These values are applied when the row view is created and again after
 * every expand and select change, and the result is wrapped in the storefront's stripe row holder.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.List;

public class AdvertisingListRowPresenter extends VodStorefrontFragment.StripeListRowPresenter {
    /**
     * Pixel sizes are read once from dimension resources, while the bottom margin is fixed at 0.
     */
    private final int advPaddingVertical;
    private final int advMarginBottom;
    private final int advMarginLeft;

    AdvertisingListRowPresenter(Context context, List<Stripe> sensor, PagerPromise<List<Stripe>> pagingPromise, RowsAdapterProvider adapterProvider) {
        super(4, context.getResources().getDimensionPixelSize(R.dimen.advertising_row_height), sensor, pagingPromise, adapterProvider, false);
        Resources resources = context.getResources();
        advPaddingVertical = resources.getDimensionPixelSize(R.dimen.advertising_row_vertical_padding);
        advMarginBottom = 0;
        advMarginLeft = resources.getDimensionPixelSize(R.dimen.advertising_row_left_margin);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        // The superclass builds a ListRowPresenter holder, and its view and grid are rewrapped so
        // the adapter receives the storefront's stripe holder type.
        ListRowPresenter.ViewHolder holder = (ListRowPresenter.ViewHolder) super.createRowViewHolder(parent);
        setViewPadding(holder);
        return new VodStorefrontFragment.StripeRowViewHolder(holder.view, holder.getGridView(), this);
    }

    /**
     * Top and bottom padding are both advPaddingVertical, and left and right keep the grid's
     * current values; margins change only when the row view's layout params support margins, and
     * only then is a new layout requested.
     */
    private void setViewPadding(ListRowPresenter.ViewHolder holder) {
        final HorizontalGridView gridView = holder.getGridView();
        gridView.setPadding(gridView.getPaddingLeft(), advPaddingVertical, gridView.getPaddingRight(), advPaddingVertical);
        ViewGroup.LayoutParams lp = holder.view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
            marginLayoutParams.bottomMargin = advMarginBottom;
            marginLayoutParams.leftMargin = advMarginLeft;
            gridView.requestLayout();
        }
    }

    @Override
    protected void onRowViewExpanded(RowPresenter.ViewHolder vh, boolean expanded) {
        // Applied after the super call, because ListRowPresenter's expand handling sets the grid's
        // vertical padding, so the advertising values must be the last ones written.
        super.onRowViewExpanded(vh, expanded);
        setViewPadding((ListRowPresenter.ViewHolder) vh);
    }

    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder vh, boolean selected) {
        // Same order as for expansion: the selection handling of the super call runs first, and
        // the advertising padding is then written over it.
        super.onRowViewSelected(vh, selected);
        setViewPadding((ListRowPresenter.ViewHolder) vh);
    }
}
