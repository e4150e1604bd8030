/*
 * Customises a Leanback full-width details row for a purchase page by using its own layout and
 * re-positioning views each time the row changes state. The constructor reads a logo offset from
 * the theme once. The layout callbacks then use it together with dimension resources: in
 * STATE_FULL the overview frame, an optional external grey background view and the content frame
 * get top margins, and in every other state these margins are zero. A key listener attached at
 * bind time sends DPAD-left focus to the browse headers dock when the root view contains one.
 */
package com.vallenex.itvfusion.tv.yourtv.purchase.page.detailed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.itvfusion.tv.yourtv.R;

public class PurchaseOverviewRowPresenter extends FullWidthDetailsOverviewRowPresenter {
    private static final String TAG = "DetailsOverviewRowPresenter";

    private final int mLogoTopMargin;
    private final View greyBackground;

    /**
     * Acts on ACTION_UP rather than ACTION_DOWN and consumes the event only when the headers dock
     * exists, so a left press still falls through to normal handling on screens without the dock.
     */
    View.OnKeyListener mActionsKeyListener = (v, keyCode, event) -> {
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_UP) {
            View view = v.getRootView().findViewById(R.id.browse_headers_dock);
            if ( view != null ) {
                view.requestFocus();
                return true;
            }
        }

        return false;
    };

    public PurchaseOverviewRowPresenter(Context context, PurchasePageDescriptionPresenter purchasePageDescriptionPresenter,
                                        DetailsOverviewLogoPresenter detailsOverviewLogoPresenter, View greyBackground) {
        super(purchasePageDescriptionPresenter, detailsOverviewLogoPresenter);
        TypedValue imageViewStyle = new TypedValue();
        // Resolves the theme's image card style so that the logo margin below is read from that
        // style rather than from the activity theme directly.
        context.getTheme().resolveAttribute(R.attr.imageCardViewImageStyle, imageViewStyle, true);

        int viewImageStyle = imageViewStyle.resourceId;
        int[] cardBackgroundAttribute = {R.attr.itv_details_logo_state_full_top_margin};

        TypedArray attributes = context.getTheme().obtainStyledAttributes(viewImageStyle, cardBackgroundAttribute);
        // getLayoutDimension with a default of 0 leaves the logo margin at 0 when the style does
        // not define the attribute.
        mLogoTopMargin = attributes.getLayoutDimension(0, 0);
        attributes.recycle();

        this.greyBackground = greyBackground;
    }

    /**
     * Maps the three presenter states to their names; any other value throws
     * IllegalArgumentException.
     */
    private String getStateString(int state) {
        String stateString;
        switch (state) {
            case STATE_SMALL:
                stateString = "STATE_SMALL";
                break;
            case STATE_FULL:
                stateString = "STATE_FULL";
                break;
            case STATE_HALF:
                stateString = "STATE_HALF";
                break;
            default:
                throw new IllegalArgumentException("Unknown state: " + state);
        }
        return stateString;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        // The listener is set after super binds the row, on every bind, so recycled holders always
        // carry it.
        holder.setOnKeyListener(mActionsKeyListener);
    }

    @Override
    protected void onLayoutOverviewFrame(FullWidthDetailsOverviewRowPresenter.ViewHolder vh, int oldState, boolean canceled) {
        // Super lays the frame out first, and these margins are then applied on top of its result
        // for the new state.
        super.onLayoutOverviewFrame(vh, oldState, canceled);
        boolean isFullscreen = STATE_FULL == vh.getState();
        Resources res = vh.view.getResources();
        // adjust overview frame top margin
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vh.getOverviewView().getLayoutParams();
        int topMargin = isFullscreen ? res.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height) : 0;
        params.topMargin = topMargin;
        vh.getOverviewView().setLayoutParams(params);
        // adjust grey bg margin
        if (greyBackground != null) {
            ViewGroup.MarginLayoutParams bgParams = (ViewGroup.MarginLayoutParams) greyBackground.getLayoutParams();
            int bgTopMargin = isFullscreen ? res.getDimensionPixelSize(R.dimen.purchase_grey_bg_margin) : 0;
            bgParams.topMargin = bgTopMargin;
            greyBackground.setLayoutParams(bgParams);
        }
        // adjust content frame top margin
        final HorizontalGridView actionsRow = (HorizontalGridView) vh.getActionsRow();
        RelativeLayout containerFrame = vh.view.findViewById(R.id.rl_content_frame);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) containerFrame.getLayoutParams();
        // Only the full state reserves space above the content frame; half and small states pull
        // it back to the top.
        int containerHeight = isFullscreen ? res.getDimensionPixelSize(R.dimen.top_details_height) : 0;

        lp.topMargin = containerHeight;
        containerFrame.setLayoutParams(lp);
    }

    @Override
    protected void onLayoutLogo(FullWidthDetailsOverviewRowPresenter.ViewHolder vh, int oldState, boolean canceled) {
        super.onLayoutLogo(vh, oldState, canceled);
        View logoView = vh.getLogoViewHolder().view;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
        // STATE_SMALL has no case, so the logo keeps whatever margin super assigned.
        switch (vh.getState()) {
            case STATE_HALF:
                Resources resources = logoView.getResources();
                int margin = resources.getDimensionPixelSize(R.dimen.purchase_page_poster_margin);
                int actionsHeight = resources.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height);
                // Places the logo below the actions row, e.g. a 24px poster margin plus a 56px
                // actions height gives a top margin of 80px.
                layoutParams.topMargin = margin + actionsHeight;
                logoView.setLayoutParams(layoutParams);
                break;
            case STATE_FULL:
                // Centres the logo on the themed offset, e.g. an offset of 300 and a height of 200
                // gives 200; this only works when the height is a fixed pixel value.
                layoutParams.topMargin = mLogoTopMargin - layoutParams.height / 2;
                logoView.setLayoutParams(layoutParams);
                break;
        }

    }

    @Override
    protected int getLayoutResourceId() {
        // This layout must provide rl_content_frame, which onLayoutOverviewFrame looks up.
        return R.layout.details_overview_purchase_page;
    }
}
