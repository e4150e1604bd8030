/*
 * A leanback card that shows one stripe asset. It inflates a widescreen or a standard layout, then
 * fills a poster image, title, body text, top text, channel number, progress bar and UI tag. The
 * metadata visibility mode passed at construction sets the container height. It also decides when
 * the title and content block show as focus and selection change. Every focus or selection change
 * goes through animateCardView, which also starts or stops a delayed marquee on the title and
 * body. In the widescreen layout only the image and container are bound, and every other child
 * view field stays null, so most setters check for null first.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.BaseCardView;

import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class AssetCardView extends BaseCardView {

    private static final String TAG = AssetCardView.class.getSimpleName();

    /**
     * Delay in milliseconds between a card gaining focus and its title and body switching to
     * marquee scrolling.
     */
    public static final int MARQUEE_DELAY_MILLIS = 1500;

    public static final float CHANNEL_LOGO_COEFFICIENT = 0.6f;
    /**
     * Passed unchanged to UIUtils.setUiTag, together with the yellow colour and the yellow border
     * drawable.
     */
    private static final String UI_TAG_SERIES_ICON = "e965";

    private ImageView mImageView;
    private View mStripeItemBackground;
    private TextView mTitleView;
    private TextView mFallBackTitleView;
    private TextView mContentView;
    private ImageView mUiTag;
    private LinearLayoutCompat mAssetsContent;
    private TextView mSeeAllText;
    private TextView mTopView;
    private TextView mChannelNumber;
    private ProgressBar mProgressBar;
    private Space mBottomSpace;
    private ConstraintLayout mContainer;
    /**
     * Orientation and scale size are fixed at construction. They choose the layout and feed
     * StripeStyle and calculatePosterSize when the container height is set.
     */
    private int mOrientation;
    private int mScaleSize;
    private TextView mTvContentDefaultTitle;
    private TextView mTvContentDefaultSubtitle;
    private TextView mTvContentDefaultCallSign;
    private LinearLayout mTvContentDefaultLayout;
    private ImageView mTvContentDefaultChannelImage;
    private View mMetadataContainer;
    // Metadata visibility mode: 8192 always shown, 16384 shown when focused, 32768 never shown
    private int mMetadataVisibility;


    /**
     * Constructor used for creating this view from XML.
     */
    public AssetCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssetCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AssetCardView(Context context, boolean hasTitle) {
        // Defaults to metadata shown only while focused (16384), orientation 2 and scale size 64.
        this(context, hasTitle, 16384, 2, 64);
    }

    public AssetCardView(Context context, boolean hasTitle, int metadataVisibility, int orientation, int scaleSize) {
        super(context);
        buildAssetCardView(context, hasTitle, metadataVisibility, orientation, scaleSize);
    }

    /**
     * Order matters here. The layout must be inflated before any findViewById call. The mode,
     * orientation and scale size must also be stored before setContainerHeightDependingOnTitle
     * reads them.
     */
    private void buildAssetCardView(Context context, boolean hasTitle, int metadataVisibility, int orientation, int scaleSize) {
        LayoutInflater.from(getContext()).inflate(StripeStyle.isWidescreen(orientation) ? R.layout.widescreen_asset_card_view : R.layout.asset_card_view, this);

        setFocusable(true);
        setFocusableInTouchMode(true);
        mMetadataVisibility = metadataVisibility;
        mOrientation = orientation;
        mScaleSize = scaleSize;

        mImageView = findViewById(R.id.asset_card_image_iv);
        mContainer = findViewById(R.id.asset_card_constraint_layout);

        // Widescreen cards stop here, so all later child views stay null and the null-checking
        // setters do nothing for them.
        if (StripeStyle.isWidescreen(mOrientation)) {
            return;
        }

        if (hasTitle) {
            setContainerHeightDependingOnTitle();
        }
        mStripeItemBackground = findViewById(R.id.stripe_item_background);
        mFallBackTitleView = findViewById(R.id.fall_back_title);
        mMetadataContainer = findViewById(R.id.asset_card_info_background);
        mTitleView = findViewById(R.id.asset_card_title_tv);
        mContentView = findViewById(R.id.asset_card_content_tv);
        mUiTag = findViewById(R.id.iv_ui_tag);
        mAssetsContent = findViewById(R.id.ll_assets_content);
        mTopView = findViewById(R.id.asset_card_top_text);
        mChannelNumber = findViewById(R.id.asset_card_channel_number);
        mProgressBar = findViewById(R.id.asset_card_progress_bar);
        mBottomSpace = findViewById(R.id.asset_bottom_space);
        mSeeAllText = findViewById(R.id.see_all_text);
        mTvContentDefaultLayout = findViewById(R.id.tv_content_default_layout);
        mTvContentDefaultTitle = findViewById(R.id.tv_content_default_title);
        mTvContentDefaultSubtitle = findViewById(R.id.tv_content_default_subtitle);
        mTvContentDefaultCallSign = findViewById(R.id.tv_content_default_callsign);
        mTvContentDefaultChannelImage = findViewById(R.id.tv_content_default_channel_image);

        // Both the never-shown and the focus-only modes start with the title and content block
        // gone. For focus-only, animateCardView shows them again once the card is focused.
        if (metadataVisibility == 32768
                || metadataVisibility == 16384) {
            mAssetsContent.setVisibility(View.GONE);
            mTitleView.setVisibility(View.GONE);
        }

        // mutate() gives this card its own drawable state, so level or tint changes on its
        // progress bar do not reach other cards loaded from the same resource.
        setProgressBarDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.asset_card_progress_bar, context.getTheme()).mutate());

        setBackground(null);
    }

    /**
     * A CommonInfo tag is drawn only when metadata is always shown, or shown on focus and the card
     * is focused. Otherwise the icon is left as it was. Any other tag, including null, hides a
     * visible icon.
     */
    public void setUiTag(Object tag, boolean hasFocus) {
        if (tag instanceof CommonInfo) {
            CommonInfo info = (CommonInfo) tag;
            if (mMetadataVisibility == 8192 ||
                    (mMetadataVisibility == 16384 && hasFocus)) {
                UIUtils.setUiTag(null, mUiTag, info, UI_TAG_SERIES_ICON, R.color.yellow, R.drawable.rounded_3_yellow_border);
            }
        } else {
            if (mUiTag != null && mUiTag.getVisibility() == VISIBLE) {
                mUiTag.setVisibility(GONE);
            }
        }
    }

    /**
     * The height is the poster height plus the title row height when metadata can show, and the
     * poster height alone otherwise. Example: a 247 px poster with a 40 px title height gives 287
     * px in modes 8192 and 16384, and 247 px in any other mode.
     */
    private void setContainerHeightDependingOnTitle() {
        ViewGroup.LayoutParams containerLayoutParams = mContainer.getLayoutParams();

        int titleHeight = mContainer.getContext().getResources().getDimensionPixelSize(R.dimen.gop_card_title_height);
        int posterHeight = calculatePosterSize(getContext(), StripeStyle.getHorizontalSpacing(mScaleSize), mOrientation, mScaleSize).getHeight();

        if (mMetadataVisibility == 16384 || mMetadataVisibility == 8192) {
            containerLayoutParams.height = posterHeight + titleHeight;
        } else {
            containerLayoutParams.height = posterHeight;
        }
        mContainer.setLayoutParams(containerLayoutParams);
    }


    /**
     * Posted by manageMarquee, and runs only if the card keeps focus for the whole delay.
     */
    private Runnable marqueeTextRunnable = new Runnable() {
        @Override
        public void run() {
            marqueeTextView(mTitleView, true);
            marqueeTextView(mContentView, true);
        }
    };

    /**
     * Reads isFocused() rather than the flag passed to animateCardView. Pending runs are removed
     * first, so repeated focus events leave at most one posted runnable. Losing focus cancels it
     * before turning ellipsizing off.
     */
    private void manageMarquee() {
        if (isFocused()) {
            removeCallbacks(marqueeTextRunnable);
            postDelayed(marqueeTextRunnable, MARQUEE_DELAY_MILLIS);
        } else {
            removeCallbacks(marqueeTextRunnable);
            marqueeTextView(mTitleView, false);
            marqueeTextView(mContentView, false);
        }
    }

    private void marqueeTextView(TextView textView, boolean isMarquee) {
        if (textView != null) {
            if (isMarquee) {
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // A repeat limit of -1 makes the marquee scroll indefinitely.
                textView.setMarqueeRepeatLimit(-1);
            } else {
                // This clears ellipsizing entirely instead of returning to an end ellipsis.
                textView.setEllipsize(null);
            }
        }
    }

    /**
     * Returns the main image view.
     */
    public final ImageView getMainImageView() {
        return mImageView;
    }


    public TextView getFallBackTitleView() {
        return mFallBackTitleView;
    }

    /**
     * Set the title text for the view
     *
     * @param text The title
     */
    public void setTitleText(CharSequence text) {
        if (mTitleView != null) {
            mTitleView.setText(text);
        }
    }

    /**
     * Set the body text for the view
     *
     * @param text The body text
     */
    public void setContentText(CharSequence text) {
        if (mContentView != null) {
            mContentView.setText(text);
        }
    }

    public Drawable getMainImageDrawable() {
        return mImageView != null ? mImageView.getDrawable() : null;
    }

    /**
     * Set the bitmap for the main image view.
     */
    public void setMainImage(Bitmap bitmap) {
        if (mImageView == null) {
            return;
        }
        mImageView.setImageBitmap(bitmap);
    }

    /**
     * Set the scale type for the main image view.
     */
    public void setMainImageScaleType(ImageView.ScaleType scaleType) {
        if (mImageView != null) {
            mImageView.setScaleType(scaleType);
        }
    }

    /**
     * Set the drawable for the main image view.
     */
    public void setMainImage(Drawable drawable) {
        if (mImageView == null) {
            return;
        }
        mImageView.setImageDrawable(drawable);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        animateCardView(selected);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Focus runs the same visibility update as selection, and focus changes also refresh the
        // UI tag from the view's tag object.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        animateCardView(gainFocus);
        setUiTag(getTag(), gainFocus);
    }

    /**
     * The marquee is always updated first. The visibility switch is skipped in widescreen cards,
     * where these views are null. A mode other than the three listed leaves visibility unchanged.
     */
    private void animateCardView(boolean hasFocus) {
        manageMarquee();

        if (mAssetsContent == null || mTitleView == null) {
            return;
        }
        switch (mMetadataVisibility) {
            case 16384:
                mAssetsContent.setVisibility(hasFocus ? VISIBLE : GONE);
                mTitleView.setVisibility(hasFocus ? VISIBLE : GONE);
                break;
            case 32768:
                mAssetsContent.setVisibility(GONE);
                mTitleView.setVisibility(GONE);
                break;
            case 8192:
                mAssetsContent.setVisibility(VISIBLE);
                mTitleView.setVisibility(VISIBLE);
                break;
        }
    }

    public void setTopText(CharSequence charSequence) {
        if (mTopView != null) {
            mTopView.setText(charSequence);
            // Null or empty text hides the top line so it takes no space.
            if (TextUtils.isEmpty(charSequence)) {
                mTopView.setVisibility(GONE);
            } else {
                mTopView.setVisibility(VISIBLE);
            }
        }
    }

    public void setChannelNumber(CharSequence charSequence) {
        if (mChannelNumber != null) {
            mChannelNumber.setText(charSequence);

            if (TextUtils.isEmpty(charSequence)) {
                mChannelNumber.setVisibility(GONE);
            } else {
                mChannelNumber.setVisibility(VISIBLE);
            }
        }
    }

    public void setProgressBarDrawable(Drawable drawable) {
        if (mProgressBar != null) {
            mProgressBar.setProgressDrawable(drawable);
        }
    }

    public void setProgressBarMax(int progressMax) {
        if (mProgressBar != null) {
            mProgressBar.setMax(progressMax);
        }
    }

    public void setProgressBarProgress(int progressValue) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(progressValue);
        }
    }

    /**
     * Showing the bar also shows the bottom space and sets it to 2 dp, which is 4 px at density
     * 2.0. Hiding the bar hides the space but keeps its last height.
     */
    public void showProgressBar(boolean isVisibleProgressBar) {
        final int visibility = isVisibleProgressBar ? View.VISIBLE : View.GONE;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(visibility);
            setShowBottomSpace(isVisibleProgressBar);
            if (isVisibleProgressBar) {
                setBottomSpacingHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
            }
        }
    }

    /**
     * Requires the bottom space view, which is bound only in the standard layout.
     */
    public void setBottomSpacingHeight(int height) {
        ViewGroup.LayoutParams layoutParams = mBottomSpace.getLayoutParams();
        layoutParams.height = height;
        mBottomSpace.setLayoutParams(layoutParams);
    }

    public void setShowBottomSpace(boolean isShowBottomSpace) {
        if (mBottomSpace != null) {
            int visibility = isShowBottomSpace ? View.VISIBLE : View.GONE;
            mBottomSpace.setVisibility(visibility);
        }
    }

    public void showSeeAllText(boolean showSeeAllText) {
        if (mSeeAllText != null) {
            mSeeAllText.setVisibility(showSeeAllText ? View.VISIBLE : View.GONE);
        }
    }

    public TextView getSeeAllTextView() {
        return mSeeAllText;
    }

    public ConstraintLayout getContainer() {
        return mContainer;
    }

    public View getStripeItemBackground() {
        return mStripeItemBackground;
    }

    /**
     * Splits the screen width, less both side paddings, into StripeStyle columns, removes the
     * spacing on both sides, then applies the ratio. Example: 1920 px minus 2 × 48 gives 1824; 4
     * columns give 456; 8 dp spacing at density 1 leaves 440 px wide. Orientation 1 then gives 247
     * px high.
     */
    public static Size calculatePosterSize(Context context, int horizontalSpacing, int orientation, int scaleSize) {
        Resources res = context.getResources();
        int contentWidth = res.getDisplayMetrics().widthPixels
                - res.getDimensionPixelSize(R.dimen.padding_screen_sides)
                - res.getDimensionPixelSize(R.dimen.padding_screen_sides);
        int columnsNumber = StripeStyle.getNumColumns(orientation, scaleSize);
        int bodyPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalSpacing, res.getDisplayMetrics());
        int actualWidth = (contentWidth / columnsNumber) - (bodyPadding * 2);
        float actualHeight = 1;
        // Height-to-width ratio is 9/16 for orientation 1, 13/9 for orientation 2, and 1 (square)
        // for any other value.
        switch (orientation) {
            case 1:
                actualHeight = 9f / 16f;
                break;
            case 2:
                actualHeight = 13f / 9f;
                break;
        }
        // The height is truncated toward zero. For example, 440 × 13/9 = 635.6 becomes 635.
        return new Size(actualWidth, (int) (actualWidth * actualHeight));
    }

    public static int getTitleHeight(Context context, int horizontalSpacing, int orientation) {
        Resources res = context.getResources();
        return res.getDimensionPixelSize(R.dimen.card_title_medium_height);
    }

    /**
     * These default-content setters do nothing in widescreen cards, where the views are not bound.
     */
    public void setTvContentDefaultTitle(CharSequence charSequence) {
        if (mTvContentDefaultTitle != null) {
            mTvContentDefaultTitle.setText(charSequence);
        }
    }

    public void setTvContentDefaultSubtitle(CharSequence charSequence) {
        if (mTvContentDefaultSubtitle != null) {
            mTvContentDefaultSubtitle.setText(charSequence);
        }
    }

    public void setTvContentDefaultCallSign(CharSequence charSequence) {
        if (mTvContentDefaultCallSign != null) {
            mTvContentDefaultCallSign.setText(charSequence);
        }
    }

    public void setTvContentDefaultChannelImage(Bitmap bitmap) {
        if (mTvContentDefaultChannelImage != null) {
            mTvContentDefaultChannelImage.setImageBitmap(bitmap);
        }
    }

    public TextView getTvContentDefaultTitle() {
        return mTvContentDefaultTitle;
    }

    public TextView getTvContentDefaultSubtitle() {
        return mTvContentDefaultSubtitle;
    }


    public TextView getTvContentDefaultCallSign() {
        return mTvContentDefaultCallSign;
    }

    public ImageView getTvContentDefaultChannelImage() {
        return mTvContentDefaultChannelImage;
    }

    public LinearLayout getTvContentDefaultLayout() {
        return mTvContentDefaultLayout;
    }

    public View getMetadataContainer() {
        return mMetadataContainer;
    }
}
