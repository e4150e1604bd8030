/*
 * Customizes a leanback full-width details row: it reads a logo top margin from the theme once,
 * then adjusts the overview frame, actions row and logo as the row moves between small, half and
 * full states, and draws a progress bar for the bound item. createRowViewHolder wraps each new row
 * view in a TopDetailsViewHolder held in one field, so later binds and layouts use the most
 * recently created row view. Binding refreshes the progress bar before the superclass binds.
 * Progress comes from elapsed time for a running program or ongoing recording, otherwise from the
 * item's stored playback position.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.SingleRecordingDetails;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.concurrent.TimeUnit;

public class DetailsOverviewRowPresenter extends FullWidthDetailsOverviewRowPresenter {

    private static final String TAG = "DetailsOverviewRowPresenter";

    /**
     * Read from the style that imageCardViewImageStyle points to; stays 0 when that style lacks
     * the margin attribute, since 0 is the default passed to getLayoutDimension.
     */
    private final int mLogoTopMargin;
    /**
     * Null until the first createRowViewHolder call, and replaced on every later call, so only one
     * row view's progress bar and top details are driven at a time.
     */
    private TopDetailsViewHolder mTopDetailsVH;


    public DetailsOverviewRowPresenter(Context context, DetailsDescriptionPresenter detailsPresenter,
                                       DetailsOverviewLogoPresenter logoPresenter) {
        super(detailsPresenter, logoPresenter);

        TypedValue typedValue = new TypedValue();
        // With resolveRefs true the attribute resolves to a style resource id, and the margin is
        // then read from that style rather than from the theme itself.
        context.getTheme().resolveAttribute(R.attr.imageCardViewImageStyle, typedValue, true);
        final int style = typedValue.resourceId;
        int[] attrs = new int[] {R.attr.itv_details_logo_state_full_top_margin};
        TypedArray a = context.getTheme().obtainStyledAttributes(style, attrs);
        mLogoTopMargin = a.getLayoutDimension(0, 0);
        a.recycle();
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
        // The wrapper finds the progress bar and top details views inside the layout that
        // getLayoutResourceId supplies.
        mTopDetailsVH = new TopDetailsViewHolder(vh.view);
        return vh;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        onUpdateItem(item);
        super.onBindRowViewHolder(holder, item);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.details_overview;
    }

    /**
     * Maps the three leanback layout states to names; any other value throws
     * IllegalArgumentException.
     */
    private String getStateString(int state) {
        switch(state) {
            case STATE_SMALL: return "STATE_SMALL";
            case STATE_HALF: return "STATE_HALF";
            case STATE_FULL: return "STATE_FULL";
            default:
                throw new IllegalArgumentException("Unknown state: " + state);
        }
    }

    @Override
    protected void onLayoutOverviewFrame(ViewHolder viewHolder, int oldState, boolean canceled) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)viewHolder.getOverviewView().getLayoutParams();
        // Resetting the height to WRAP_CONTENT before the superclass lays out lets the frame size
        // to its content in every state.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewHolder.getOverviewView().setLayoutParams(lp);

        super.onLayoutOverviewFrame(viewHolder, oldState, canceled);
        // Runs after the superclass layout so the top details can copy the start margin the
        // actions row has by then.
        mTopDetailsVH.onLayoutOverviewFrame(viewHolder);
        onLayoutOverviewFrameHideActionsRowOnScroll(viewHolder, oldState, canceled);
    }

    private void onLayoutOverviewFrameHideActionsRowOnScroll(ViewHolder viewHolder, int oldState, boolean canceled) {
        int detailsLayoutState = viewHolder.getState();
        final boolean isFullWidth = STATE_FULL == detailsLayoutState;
        Resources res = viewHolder.view.getResources();
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewHolder.getOverviewView().getLayoutParams();
        // fix margins of overview frame
        mlp.topMargin = isFullWidth
                ? res.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height)
                : 0;
        // In full state the frame sits below leanback's blank area; in small and half states it
        // has no top margin.
        viewHolder.getOverviewView().setLayoutParams(mlp);
        View actionRow = viewHolder.getActionsRow();
        ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) actionRow.getLayoutParams();
        // Outside full state the actions row shrinks to 2 px and is fully transparent, so it is
        // hidden while scrolled but still laid out; full state restores leanback's action height
        // and full opacity.
        mlp2.height = !isFullWidth ? 2 : res.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height);
        actionRow.setLayoutParams(mlp2);
        actionRow.setAlpha(isFullWidth ? 1 : 0);
    }

    @Override
    protected void onLayoutLogo(ViewHolder viewHolder, int oldState, boolean canceled) {
        super.onLayoutLogo(viewHolder, oldState, canceled);
        View logoView = viewHolder.getLogoViewHolder().view;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
        int state = viewHolder.getState();

        switch(state) {
            case STATE_FULL: {
                // Example: with mLogoTopMargin 200 and a logo 150 high, a wide logo gets 200 - 50
                // = 150 and a taller one 200 - 75 = 125. The check also switches a wide logo to
                // FIT_START.
                int divisor = isHorizontalDrawable(logoView) ? 3 : 2;
                lp.topMargin = mLogoTopMargin - (lp.height / divisor);
                logoView.setLayoutParams(lp);
                break;
            }
            case STATE_HALF: {
                lp.topMargin = logoView.getResources().getDimensionPixelSize(R.dimen.safe_zone_vertical);
                logoView.setLayoutParams(lp);
                break;
            }
            // Small state keeps whatever margin the superclass set.
            case STATE_SMALL:
                // leave it alone
        }
    }

    /**
     * Does nothing before the first row view holder is created.
     */
    public void onUpdateItem(@Nullable Object item) {
        if (mTopDetailsVH != null) {
            mTopDetailsVH.onUpdateItem(item);
        }
    }
    protected static class TopDetailsViewHolder {
        private final ProgressBar bookmarkProgress;
        private final View topDetails;

        TopDetailsViewHolder(View view) {
            bookmarkProgress = view.findViewById(R.id.playback_progress);
            topDetails = view.findViewById(R.id.top_details);
        }

        void onUpdateItem(@Nullable Object item) {
            // Accepts either the row or the item it wraps; anything that is not CommonInfo leaves
            // the progress bar as it was.
            if (item instanceof DetailsOverviewRow) {
                item = ((DetailsOverviewRow) item).getItem();
            }
            if (!(item instanceof CommonInfo)) {
                return;
            }
            CommonInfo mCommonInfo = (CommonInfo) item;

            int position = 0;
            int duration = 0;
            if (mCommonInfo instanceof TvProgram) {
                TvProgram tvProgram = (TvProgram) mCommonInfo;
                // && binds tighter than ||, so this is a running ItvTvAssetObject or an ongoing
                // recording. Position is whole seconds since the millisecond start time: a start
                // 90,500 ms ago gives 90.
                if ((mCommonInfo instanceof ItvTvAssetObject) && tvProgram.isCurrentlyRunning() || isRunningRecording(mCommonInfo)) {
                    position = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - tvProgram.getStartDateTime());
                    duration = tvProgram.getDuration();
                }
            }

            boolean isWatched = false;

            // The stored bookmark is used whenever no live position was found, including a live
            // position of exactly 0 seconds.
            if (position == 0 && mCommonInfo instanceof PlayableUnit) {
                PlayableUnit playableUnit = (PlayableUnit) mCommonInfo;
                isWatched = playableUnit.isWatched();
                position = playableUnit.getPosition();
                duration = playableUnit.getDuration();
            }

            // The position is adjusted for the item by PadinPadoutHelper, then both values pass
            // through the same rounding.
            position = DetailedInfoProvider.roundProgressDuration(PadinPadoutHelper.getPositionForProgress(mCommonInfo, position));
            duration = DetailedInfoProvider.roundProgressDuration(duration);

            // INVISIBLE keeps the bar's space in the layout, so hiding it does not shift the other
            // details.
            if (position <= 0 && !isWatched) {
                bookmarkProgress.setVisibility(View.INVISIBLE);
            } else {
                bookmarkProgress.setVisibility(View.VISIBLE);

                // A running recording takes precedence over a running program; everything else
                // uses the preview drawable.
                if (isRunningRecording(mCommonInfo)) {
                    bookmarkProgress.setProgressDrawable(bookmarkProgress.getResources().getDrawable(R.drawable.progress_bar_recording));
                } else if (mCommonInfo instanceof TvProgram && ((TvProgram) mCommonInfo).isCurrentlyRunning()) {
                    Drawable drawable = TvUtils.getLiveProgressColor(bookmarkProgress.getContext());
                    bookmarkProgress.setProgressDrawable(drawable);
                } else {
                    bookmarkProgress.setProgressDrawable(bookmarkProgress.getResources().getDrawable(R.drawable.progress_bar_preview));
                }

                bookmarkProgress.setSelected(true);
                bookmarkProgress.setMax(duration);
                // A watched item with no position shows a full bar.
                bookmarkProgress.setProgress(isWatched && position <= 0 ? duration : position);
            }
        }

        /**
         * True only for a SingleRecordingDetails that is both currently running and in ONGOING
         * status.
         */
        private boolean isRunningRecording(CommonInfo commonInfo) {
            if (commonInfo instanceof SingleRecordingDetails) {
                SingleRecordingDetails singleRecordingDetails = (SingleRecordingDetails) commonInfo;
                return singleRecordingDetails.isCurrentlyRunning() && singleRecordingDetails.getStatus().equals(ScheduleStatus.ONGOING);
            } else {
                return false;
            }
        }

        /**
         * The top details are visible only in full state, with their start padding set to the
         * actions row's start margin so they line up with the buttons.
         */
        void onLayoutOverviewFrame(ViewHolder viewHolder) {
            int vhState = viewHolder.getState();
            if (vhState == STATE_FULL) {
                ViewGroup.MarginLayoutParams actionRowLp = (ViewGroup.MarginLayoutParams) viewHolder.getActionsRow().getLayoutParams();
                int marginStart = actionRowLp.getMarginStart();
                topDetails.setPaddingRelative(marginStart, topDetails.getPaddingTop(), topDetails.getPaddingEnd(), topDetails.getPaddingBottom());
                topDetails.setVisibility(View.VISIBLE);
            } else {
                topDetails.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The logo view must be an ImageView, or the cast throws. Intrinsic size -1 means none, so
     * such a drawable never counts; a 300 by 100 drawable is horizontal, a square one is not.
     */
    public boolean isHorizontalDrawable(View logoView) {
        ImageView imageView = (ImageView) logoView;
        Drawable drawable = imageView.getDrawable();

        if (drawable != null) {
            int height = drawable.getIntrinsicHeight();
            int width = drawable.getIntrinsicWidth();

            if (height > -1 && height < width) {
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                return true;
            }
        }

        return false;
    }
}
