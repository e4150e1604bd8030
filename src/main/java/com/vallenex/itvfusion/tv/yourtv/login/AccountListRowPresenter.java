/*
 * A leanback list row presenter that centers a row of account cards horizontally and works out the
 * screen rectangle of the selected card. createRowViewHolder keeps the parent, the view holder and
 * the grid of the most recently created row. adjustGridLayout and getMarkedRect do nothing until
 * that has happened. Both derive the side padding from the adapter's item count times one card
 * slot width, so the padding they apply and the rectangle they compute agree on where each card
 * sits.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.graphics.Rect;
import android.view.ViewGroup;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class AccountListRowPresenter extends ListRowPresenter {
    private static final String TAG = "AccountListRowPresenter";

    private ViewHolder viewHolder;
    private HorizontalGridView gridView;
    private ViewGroup parentView;

    public AccountListRowPresenter(int focusZoomFactor, boolean useFocusDimmer) {
        super(focusZoomFactor, useFocusDimmer);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(final ViewGroup parent) {
        parentView = parent;
        // Only the last created holder is kept, so a later row replaces the one returned by
        // getCreatedRowViewHolder.
        viewHolder = (ViewHolder) super.createRowViewHolder(parent);
        gridView = viewHolder.getGridView();
        // The slot width from getItemWidth already includes spacing on both sides of a card, and
        // the padding and rectangle math assume no extra gap between items.
        gridView.setHorizontalSpacing(0);
        gridView.setItemAnimator(null);
        return viewHolder;
    }

    public RowPresenter.ViewHolder getCreatedRowViewHolder() {
        return viewHolder;
    }

    public void adjustGridLayout() {
        if (gridView == null) {
            return;
        }

        int gridPadding = getGridPadding();
        gridView.setPadding(gridPadding, 0, gridPadding, 0);
    }

    /**
     * Fills the caller's rect in place and leaves it untouched when there is no grid or adapter
     * yet. Example: padding 510, selected position 2, slot 340 and spacing 20 give left = 510 +
     * 680 + 20 = 1210. The top comes from the grid's global visible rect, and the height uses the
     * card width, so the result is square.
     */
    public void getMarkedRect(Rect markedRect) {
        if (gridView == null || gridView.getAdapter() == null) {
            return;
        }

        int gridPadding = getGridPadding();
        int itemWidth = getItemWidth();
        int selectedPosition = gridView.getSelectedPosition();

        final Rect globalVisibleRect = new Rect();
        gridView.getGlobalVisibleRect(globalVisibleRect);

        markedRect.left = gridPadding + selectedPosition * itemWidth + (int)gridView.getResources().getDimension(R.dimen.account_card_spacing);
        markedRect.right = markedRect.left + (int) gridView.getResources().getDimension(R.dimen.account_card_width);
        markedRect.top = globalVisibleRect.top;
        markedRect.bottom = markedRect.top + (int) gridView.getResources().getDimension(R.dimen.account_card_width);
    }

    /**
     * Returns 0 before the grid and adapter exist. Example: 3 items of slot width 340 on a
     * 1920-wide screen give (1920 - 1020) / 2 = 450. The result goes negative when the cards are
     * wider than the screen.
     */
    private int getGridPadding() {
        int gridPadding = 0;

        if (gridView != null && gridView.getAdapter() != null) {
            int totalWidth = gridView.getAdapter().getItemCount() * getItemWidth();
            gridPadding = (LayoutUtils.getScreenWidth() - totalWidth) / 2;
        }

        return gridPadding;
    }

    /**
     * One slot is the card width plus the card spacing on each side.
     */
    private int getItemWidth() {
        return (int) gridView.getResources().getDimension(R.dimen.account_card_width) + (int) gridView.getResources().getDimension(R.dimen.account_card_spacing) * 2;
    }
}
