/*
 * A list row presenter that turns off shadows, turns on the select effect and fixes the row height
 * to the card height. With custom padding on, it replaces the superclass's vertical padding. It
 * instead reserves exactly the height a selected row's cards gain when zoomed. That extra height
 * is split between top and bottom padding, so the zoomed cards are not clipped.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PaddedListRowPresenter;

import com.vallenex.itvfusion.tv.yourtv.R;

public class CustomListRowPresenter extends PaddedListRowPresenter {
    private static final String TAG = CustomListRowPresenter.class.getSimpleName();

    private final boolean useCustomPadding;
    private final int focusZoomFactor;
    private final int rowCardHeight;

    public CustomListRowPresenter(Context context, boolean useCustomPadding) {
        this(context, FocusHighlight.ZOOM_FACTOR_MEDIUM, useCustomPadding);
    }

    public CustomListRowPresenter(Context context, int focusZoomFactor, boolean useCustomPadding) {
        // The row height comes from the selected medium card height dimension when no explicit
        // height is given.
        this(focusZoomFactor, context.getResources().getDimensionPixelSize(R.dimen.selected_card_vertical_medium_height), useCustomPadding);
    }

    public CustomListRowPresenter(int focusZoomFactor, int rowCardHeight, boolean useCustomPadding) {
        super(focusZoomFactor, false);
        setShadowEnabled(false);
        setSelectEffectEnabled(true);
        setRowHeight(rowCardHeight);
        this.rowCardHeight = rowCardHeight;
        this.focusZoomFactor = focusZoomFactor;
        this.useCustomPadding = useCustomPadding;
    }


    @Override
    protected void setVerticalPadding(ListRowPresenter.ViewHolder vh) {
        if (useCustomPadding) {
            Context context = vh.view.getContext();
            float zoomFactor;
            switch (focusZoomFactor) {
                case FocusHighlight.ZOOM_FACTOR_XSMALL:
                    zoomFactor = context.getResources().getFraction(R.fraction.lb_focus_zoom_factor_xsmall, 1, 1);
                    break;
                case FocusHighlight.ZOOM_FACTOR_SMALL:
                    zoomFactor = context.getResources().getFraction(R.fraction.lb_focus_zoom_factor_small, 1, 1);
                    break;
                case FocusHighlight.ZOOM_FACTOR_MEDIUM:
                    zoomFactor = context.getResources().getFraction(R.fraction.lb_focus_zoom_factor_medium, 1, 1);
                    break;
                case FocusHighlight.ZOOM_FACTOR_LARGE:
                    zoomFactor = context.getResources().getFraction(R.fraction.lb_focus_zoom_factor_large, 1, 1);
                    break;
                default:
                    // We dont support other types.
                    zoomFactor = 1.0f;
                    break;
            }
            // Hard set padding to compensate scaling in either direction.
            int bottomPadding = (int) context.getResources().getDimensionPixelSize(R.dimen.stripe_padding_bottom);
            // The 0.53 and 0.47 shares add up to the whole zoom growth. Example: a 200 px card at
            // 1.10 grows 20 px. Selected, that gives top (int)10.6 = 10 and, with 16 px base,
            // bottom (int)25.4 = 25. Unselected, it gives top 0 and bottom 16.
            float zoomHeightDifference = rowCardHeight * zoomFactor - rowCardHeight;
            float expandedHeightPadding = bottomPadding + 0.47f * zoomHeightDifference;
            int topPadding = vh.isSelected() ? (int) (0.53f * zoomHeightDifference) : 0;
            int bottomPaddingFinal = vh.isSelected() ? (int) expandedHeightPadding : bottomPadding;
            // Only the top and bottom are replaced; the grid's existing left and right padding is
            // kept.
            vh.getGridView().setPadding(vh.getGridView().getPaddingLeft(), topPadding, vh.getGridView().getPaddingRight(), bottomPaddingFinal);
        } else {
            super.setVerticalPadding(vh);
        }
    }
}
