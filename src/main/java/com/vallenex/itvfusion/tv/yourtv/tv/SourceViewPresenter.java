/*
 * Presents program items as Leanback cards, each an AssetCardView showing a channel poster, a
 * call-sign fallback title, and text and progress that depend on where the program comes from. The
 * presenter builds one ImageCardViewImageDimensions in its constructor and hands that same object
 * to every view holder, so all cards share one themed context, one view size and one requested
 * bitmap size. onCreateViewHolder builds and sizes a card. onBindViewHolder passes the item to
 * SourceViewHolder.bind, which starts a poster load through a promise. onUnbindViewHolder calls
 * unbind, which drops that subscription and blanks the card for reuse.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

public class SourceViewPresenter extends Presenter {

    private final Promise.Fragile mFragile;
    /**
     * Computed once per presenter and shared by every view holder it creates.
     */
    private final ImageCardViewImageDimensions mImageDimens;
    private final android.widget.ImageView.ScaleType mMainImageScaleType;
    private final ManagerHolder mManagers;

    /**
     * Uses the application instance as context and, through the chained constructor, CENTER as the
     * main image scale type.
     */
    public SourceViewPresenter(final ManagerHolder managers, final Promise.Fragile fragile) {
        this(managers, fragile, AndroidTvApp.getInstance());
    }

    public SourceViewPresenter(final ManagerHolder managers, final Promise.Fragile fragile, final Context context) {
        this(managers, fragile, context, ImageView.ScaleType.CENTER);
    }

    /**
     * Building ImageCardViewImageDimensions reads resources and computes the poster size, so that
     * work is done once here rather than for each card.
     */
    public SourceViewPresenter(final ManagerHolder managers, final Promise.Fragile fragile, final Context context, final ImageView.ScaleType mainImageScaleType) {
        mImageDimens = new ImageCardViewImageDimensions(context);
        mMainImageScaleType = mainImageScaleType;
        mManagers = managers;
        mFragile = fragile;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        // Cards are created from the themed context held by the dimensions, not from the parent,
        // so they take the AppTheme style.
        final AssetCardView view = new AssetCardView(mImageDimens.getContext(), false);
        final ImageView mainImageView = view.getMainImageView();
        mainImageView.setMaxWidth(mImageDimens.getImageViewWidth());
        mainImageView.setMaxHeight(mImageDimens.getImageViewHeight());
        // With adjustViewBounds off, the view does not resize itself to the bitmap's aspect ratio;
        // the max sizes and the scale type decide how the poster fits.
        mainImageView.setAdjustViewBounds(false);
        mainImageView.setScaleType(mMainImageScaleType);
        view.setInfoVisibility(View.VISIBLE);
        return new SourceViewHolder(view, mManagers, mFragile, mImageDimens);
    }

    /**
     * Items must be ItvSourcedProgramObject instances even though bind takes a CommonInfo; bind
     * casts to that type, and any other item throws ClassCastException.
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        ((SourceViewHolder) viewHolder).bind((CommonInfo) item);
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
        ((SourceViewHolder) viewHolder).unbind();
    }

    /**
     * Holds the sizes shared by all cards: the on-screen image view size and the pixel size
     * requested for the poster bitmap, plus a context themed with AppTheme.
     */
    public static class ImageCardViewImageDimensions {

        private final Context mContext;

        private final int mBitmapHeight;
        private final int mBitmapWidth;
        private final Size mImageViewSize;

        public ImageCardViewImageDimensions(final Context context) {
            // Views built from this context get the AppTheme styling even when the passed context
            // carries another theme.
            mContext = new ContextThemeWrapper(context, R.style.AppTheme);

            final Resources resources = context.getResources();

            // Width and height both read the same dimension, so the requested poster bitmap is
            // square.
            final int bitmapWidth = resources.getDimensionPixelSize(R.dimen.asset_card_image_size_vertical_channel);
            final int bitmapHeight = resources.getDimensionPixelSize(R.dimen.asset_card_image_size_vertical_channel);
            // The image view size comes from AssetCardView.calculatePosterSize with fixed layout
            // arguments and is separate from the bitmap size above.
            final Size imageViewSize = AssetCardView.calculatePosterSize(
                    mContext,
                    StripeStyle.getHorizontalSpacing(64),
                    2,
                    64);

            mBitmapHeight = bitmapHeight;
            mBitmapWidth = bitmapWidth;
            mImageViewSize = imageViewSize;
        }

        public int getImageViewWidth() {
            return mImageViewSize.getWidth();
        }

        public int getImageViewHeight() {
            return mImageViewSize.getHeight();
        }

        public int getBitmapWidth() {
            return mBitmapWidth;
        }

        public int getBitmapHeight() {
            return mBitmapHeight;
        }

        public Context getContext() {
            return mContext;
        }

    }

    /**
     * Holds one card and at most one pending poster promise for the item currently bound to it.
     */
    private static class SourceViewHolder extends ViewHolder {
        private final Promise.Fragile mFragile;
        private final ImageCardViewImageDimensions mImageDimens;
        private final AssetCardView imageCardView;
        private final ManagerHolder mManagers;

        /**
         * Non-null only while a poster load started by bind is outstanding; it is cleared on
         * arrival, on error or by unsubscribe().
         */
        private Promise<ImagePromise.Result> posterPromise;
        /**
         * Created once and reused across binds, which lets unsubscribe() detach this exact
         * callback when the card is recycled.
         */
        private final Promise.Callback<ImagePromise.Result> mPosterCallback;

        public SourceViewHolder(final View view, final ManagerHolder managers, final Promise.Fragile fragile, final ImageCardViewImageDimensions imageDimens) {
            super(view);

            imageCardView = (AssetCardView)view;
            mManagers = managers;
            mFragile = fragile;
            mImageDimens = imageDimens;
            mPosterCallback = new Promise.UICallback<ImagePromise.Result>(fragile) {

                @Override
                protected void onArrival(final ImagePromise.Result payload) {
                    // A null bitmap still clears the image, but the fallback call-sign title stays
                    // visible because it is hidden only for a real bitmap.
                    imageCardView.getMainImageView().setImageBitmap(payload.bitmap);
                    if(payload.bitmap != null) {
                        imageCardView.getFallBackTitleView().setVisibility(View.GONE);
                    }
                    // Clearing the reference keeps a later unsubscribe() from acting on a promise
                    // that has already delivered.
                    posterPromise = null;
                }

                @Override
                protected void onError(final Exception e) {
                    // On failure the call sign stays as the card's only identification.
                    imageCardView.getFallBackTitleView().setVisibility(View.VISIBLE);
                    posterPromise = null;
                }
            };
        }

        void bind(final CommonInfo item) {
            // Drops the previous item's poster subscription first; otherwise a late result for
            // that item could be drawn onto this recycled card.
            unsubscribe();

            imageCardView.setTag(item);

            // Sizes are reapplied on every bind, so each card matches the shared dimensions
            // whatever the recycled view held before.
            setWidth(imageCardView.getContainer(), mImageDimens.getImageViewWidth());
            setWidth(imageCardView.getMainImageView(), mImageDimens.getImageViewWidth());
            setHeight(imageCardView.getMainImageView(), mImageDimens.getImageViewHeight());

            // The poster is requested at the bitmap size, which can differ from the image view
            // size; the image view's scale type handles the difference.
            posterPromise = ImageUtils.getDetailsInfoPosterPromise(mManagers, mImageDimens.getBitmapWidth(), mImageDimens.getBitmapHeight(), ((ItvSourcedProgramObject)item).getChannel());
            posterPromise.subscribe(mPosterCallback);

            // The call sign is shown until a non-null bitmap arrives, so a card with a missing or
            // failed poster still shows which channel it is.
            imageCardView.getFallBackTitleView().setText(((ItvSourcedProgramObject)item).getChannel().getCallSign());
            imageCardView.getFallBackTitleView().setVisibility(View.VISIBLE);

            final String sourceValue;
            final String sourceValuePrefix;
            final String timeLabel;
            final String timeLeft;
            final int maxProgressValue;
            final Drawable progressDrawable;
            final int currentProgressValue;
            final boolean showProgressBar;

            // Each branch assigns all eight final locals; only LIVE_TV turns the progress bar on
            // and shows the time remaining.
            switch (((ItvSourcedProgramObject)item).getSource()) {

                case LIVE_TV:
                    sourceValue = view.getContext().getString(R.string.now_playing);
                    sourceValuePrefix = view.getContext().getString(R.string.live_tv_source);
                    timeLabel = view.getContext().getString(R.string.generic_lbl_time_remaining);
                    timeLeft = PlaybackUtils.getTimeLeft(item);
                    maxProgressValue = PlaybackUtils.getMaxProgressValue(item);
                    // Progress is computed once from the wall clock at bind time and is not
                    // refreshed until the card is bound again.
                    currentProgressValue = PlaybackUtils.getCurrentProgressValue(item, System.currentTimeMillis());
                    progressDrawable = TvUtils.getLiveProgressColor((view.getContext()));
                    showProgressBar = true;
                    break;

                case FUTURE_LIVE_TV:
                    sourceValue = view.getContext().getString(R.string.schedule_source);
                    sourceValuePrefix = "";
                    // Future and catch-up items show a timing label and a value computed relative
                    // to now, instead of progress.
                    timeLabel = PlaybackUtils.getTimingString(item);
                    timeLeft = PlaybackUtils.getTimingValue(item, System.currentTimeMillis());
                    maxProgressValue = 0;
                    currentProgressValue = 0;
                    showProgressBar = false;
                    progressDrawable = null;

                    break;

                case CATCHUP_TV:
                    sourceValue = view.getContext().getString(R.string.catch_up_source);
                    sourceValuePrefix = view.getContext().getString(R.string.available);
                    timeLabel = PlaybackUtils.getTimingString(item);
                    timeLeft = PlaybackUtils.getTimingValue(item, System.currentTimeMillis());
                    maxProgressValue = 0;
                    currentProgressValue = 0;
                    showProgressBar = false;
                    progressDrawable = null;
                    break;

                case RECORDINGS:
                    // Recordings show only the source label and leave the time texts empty.
                    sourceValue = view.getContext().getString(R.string.recording_source);
                    sourceValuePrefix = "";
                    timeLabel = "";
                    timeLeft = "";
                    maxProgressValue = 0;
                    currentProgressValue = 0;
                    showProgressBar = false;
                    progressDrawable = null;
                    break;

                default:
                    sourceValue = view.getContext().getString(R.string.unknown_source);
                    sourceValuePrefix = "";
                    timeLabel = "";
                    timeLeft = "";
                    maxProgressValue = 0;
                    currentProgressValue = 0;
                    showProgressBar = false;
                    progressDrawable = null;
                    break;
            }

            imageCardView.showProgressBar(showProgressBar);
            imageCardView.setProgressBarMax(maxProgressValue);
            imageCardView.setProgressBarProgress(currentProgressValue);
            // Only live items supply a drawable; for other sources the previous drawable is left
            // in place while the bar is hidden.
            if (progressDrawable != null) {
                imageCardView.setProgressBarDrawable(progressDrawable);
            }

            imageCardView.setTopText(sourceValuePrefix);
            imageCardView.setTitleText(sourceValue);
            // The label and value are joined with a space, so sources with two empty strings end
            // up with a single space as content text.
            imageCardView.setContentText(timeLabel + " " + timeLeft);
        }

        void unbind() {
            // Cancels any pending poster load and blanks every field bind sets, so a recycled card
            // shows nothing stale before its next bind.
            unsubscribe();
            final AssetCardView view = (AssetCardView)this.view;
            view.setMainImage((Drawable)null);
            view.setTitleText(null);
            view.setContentText(null);
            view.setTopText(null);
            view.setProgressBarProgress(0);
            view.showProgressBar(false);
            view.getFallBackTitleView().setVisibility(View.GONE);
        }

        private void unsubscribe() {
            // A null reference means nothing is pending, so repeated calls do nothing.
            if (posterPromise != null) {
                posterPromise.unsubscribe(mPosterCallback);
                posterPromise = null;
            }
        }

        /**
         * Changes the view's existing layout params and sets them back, which requests a new
         * layout; the view must already have layout params.
         */
        private void setWidth(final View view, final int width) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }

        /**
         * Works like setWidth, but for the height.
         */
        private void setHeight(final View view, final int height) {
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            view.setLayoutParams(params);
        }

    }

}
