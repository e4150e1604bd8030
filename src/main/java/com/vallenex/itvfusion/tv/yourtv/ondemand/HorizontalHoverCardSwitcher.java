package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.PresenterSwitcher;

import com.vallenex.android.backoffice.configurables.Stripe;

/**
 * Places a hover card horizontally against the focused card, clamped to the parent's padded edges.
 */
public class HorizontalHoverCardSwitcher extends PresenterSwitcher {

    private int mCardLeft;
    private int mCardRight;

    private int[] mTmpOffsets = new int[2];
    private Rect mTmpRect = new Rect();
    private SuperheroHoverPresenter presenterSelector;

    public HorizontalHoverCardSwitcher() {
    }

    @Override
    public void init(ViewGroup parent, PresenterSelector presenterSelector) {
        // Re-initialises only when the selector object changes; it must be a
        // SuperheroHoverPresenter or the cast throws.
        if (this.presenterSelector!=presenterSelector) {
            super.init(parent, presenterSelector);
            this.presenterSelector = (SuperheroHoverPresenter) presenterSelector;
        }
    }

    @Override
    protected void insertView(View view) {
        getParentViewGroup().addView(view);
    }

    @Override
    protected void onViewSelected(View view) {
        // Usable span is the parent's width minus its padding on both sides.
        int rightEdge = getParentViewGroup().getWidth() - getParentViewGroup().getPaddingRight();
        int leftEdge = getParentViewGroup().getPaddingLeft();

        // Measured unconstrained so the card's natural width is known before it is positioned.
        view.measure(0, 0);
        ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) view.getLayoutParams());
        boolean cardRtl = ViewCompat.getLayoutDirection(view) ==
                ViewCompat.LAYOUT_DIRECTION_RTL;
        // Example: with a right edge of 1000, card left 800 and width 300, 1100 overflows, so the
        // card is placed at 700.
        if (!cardRtl && mCardLeft + view.getMeasuredWidth() > rightEdge) {
            // Card will go beyond FragmentHost right edge, move card to right edge
            lp.leftMargin = rightEdge - view.getMeasuredWidth();
        } else if (cardRtl && mCardLeft < leftEdge) {
            // Card will go beyond FragmentHost left edge, move card to left edge
            lp.leftMargin = leftEdge;
        } else if (cardRtl) {
            // Move card to "mCardRight - measuredWidth"
            lp.leftMargin = mCardRight - view.getMeasuredWidth();
        } else {
            // Move card to left position of the focus view
            lp.leftMargin = mCardLeft;
        }
        view.requestLayout();
    }

    void select(HorizontalGridView gridView, View focusedChild, Object item, Stripe stripe) {
        ViewGroup view = (ViewGroup) getParentViewGroup();
        // Offsets are taken before the rect is mapped so that mCardLeft and mCardRight subtract
        // the focused view's own padding.
        gridView.getViewSelectedOffsets(focusedChild, mTmpOffsets);
        mTmpRect.set(0, 0, focusedChild.getWidth(), focusedChild.getHeight());
        view.offsetDescendantRectToMyCoords(focusedChild, mTmpRect);
        // mCardLeft is the left position where hover card should start, it is the left edge of the focused view.
        // Currently we assume hover card and focus view has same padding: mTmpOffsets[0].
        mCardLeft = mTmpRect.left - mTmpOffsets[0];
        mCardRight = mTmpRect.right - mTmpOffsets[0];

        // The stripe is set before select so the presenter builds the card for the correct stripe.
        presenterSelector.setStripe(stripe);
        select(item);
    }

}
