/*
 * Leanback presenter that builds AssetCardView cards for CommonInfo items and loads their poster
 * images asynchronously. Construction settles the card styling (item style, poster scaling, image
 * tag filters, progress bar and metadata visibility) from a StripeStyle or from field defaults. It
 * also computes one ImageCardViewImageDimensions that every card it creates shares.
 * onCreateViewHolder sizes a new card and wraps it in an AssetViewHolder, and onBindViewHolder
 * passes the presenter's current tags, item style and progress flag to bind, which cancels earlier
 * requests, sizes the card, subscribes a poster request and fills in the progress bar. The poster
 * callback picks a scale type from the delivered image and, outside widescreen mode, falls back to
 * a title or a default TV layout with its own channel-logo request; unbind clears the card and
 * cancels both requests.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvPageAd;
import com.vallenex.android.backoffice.configurables.StripeItem;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

import java.util.Collection;
import java.util.Collections;

public class AssetViewPresenter extends Presenter {
    private static final String TAG = "AssetViewPresenter";

    /**
     * Theme used when a caller gives no other card theme; the three-argument dimensions
     * constructor always uses it.
     */
    public static final int DEFAULT_IMAGECARDVIEW_THEME = R.style.AppTheme;
    /**
     * Computed once in the constructor and shared by every holder this presenter creates, so all
     * its cards get the same image view size, bitmap size and themed context.
     */
    private final ImageCardViewImageDimensions mImageDimens;
    /**
     * Handed to each holder, which builds its UI callbacks with it.
     */
    private final Promise.Fragile mFragile;
    /**
     * Set on every new card's main image, and the base value the poster callback returns to for
     * each bitmap it receives.
     */
    private ImageView.ScaleType mMainImageScaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * Set only by the channel constructors; when true, cards show a channel number and keep their
     * main image background when a poster arrives.
     */
    private boolean mIsChannel;
    /**
     * Read only in onCreateViewHolder, so setIsGridOfPosters takes effect only for cards created
     * after the call.
     */
    private boolean isGridOfPosters = false;
    /**
     * These defaults stay in place when no StripeStyle is given; the StripeStyle constructors
     * overwrite them.
     */
    private boolean isProgressbarVisible = true;
    private int itemStyle = 2;
    private int posterScaling = 64;
    /**
     * Starts as an empty set, so image requests get a collection even with no style; the setters
     * below assign whatever they are passed.
     */
    private Collection<String> imageTagsMandatory = Collections.emptySet();
    private Collection<String> imageTagsOptional = Collections.emptySet();
    private int metadataVisibility = 16384;

    /**
     * Holds the image view size used for layout, the bitmap size requested from image promises,
     * the default poster color and a context wrapped in the card theme that new cards are built
     * with.
     */
    public static class ImageCardViewImageDimensions {
        /**
         * Compared with theme ids by isSuperHero and allowStackOfPosters.
         */
        final int mCardThemeResId;
        private final Context mContext;
        private final int mStackSize;
        /**
         * Painted behind the main image on bind until a poster arrives.
         */
        final int mDefaultPosterColor;

        /**
         * View size and bitmap size are equal except when the three-argument constructor shrinks
         * the bitmap.
         */
        private final Size mImageViewSize;
        private final Size mBitmapSize;

        public ImageCardViewImageDimensions(Context ctx, int cardThemeResId,
                                            int itemStyle, int posterScaling) {
            // A zero theme id means no wrapping, and the plain context is used as is.
            if (cardThemeResId != 0) {
                mContext = new ContextThemeWrapper(ctx, cardThemeResId);
            } else {
                mContext = ctx;
            }
            mCardThemeResId = cardThemeResId;
            // Superhero and advertising themes take their image size from the theme's image style
            // rather than from the poster-size calculation.
            final boolean isSuperHeroTheme =
                    (cardThemeResId == R.style.SuperheroCardTheme ||
                    cardThemeResId == R.style.AdvertisingCardTheme);
            if (isSuperHeroTheme) {
                int defaultWidth = mContext.getResources().getDimensionPixelSize(
                        R.dimen.superhero_image_card_width);
                int defaultHeight = mContext.getResources().getDimensionPixelSize(
                        R.dimen.superhero_image_card_height);
                // Resolves the theme attribute to a style resource id, following references
                // because the last argument is true; that style's layout sizes then override the
                // dimen defaults.
                TypedValue mIsOutInStyleTypedVal = new TypedValue();
                mContext.getTheme().resolveAttribute(R.attr.imageCardViewImageStyle,
                        mIsOutInStyleTypedVal, true);
                TypedArray a = mContext.obtainStyledAttributes(
                        mIsOutInStyleTypedVal.resourceId,
                        R.styleable.iTV_Image_Layout);
                // Index 2 of the styleable is read as the width and index 1 as the height; a
                // missing value falls back to the superhero dimens.
                int width = a.getLayoutDimension(2, defaultWidth);
                int height = a.getLayoutDimension(1, defaultHeight);
                // The TypedArray has to be recycled once it has been read.
                a.recycle();

                mImageViewSize = new Size(width, height);
                mDefaultPosterColor = mContext.getResources().getColor(R.color.superhero_background_color);
            } else {
                // Other themes size the image from item style, poster scaling and the horizontal
                // spacing that scaling gives.
                mImageViewSize = AssetCardView.calculatePosterSize(mContext,
                        StripeStyle.getHorizontalSpacing(posterScaling), itemStyle, posterScaling);
                mDefaultPosterColor = mContext.getResources().getColor(R.color.accent);
            }
            // Posters are requested at exactly the size they are shown.
            mBitmapSize = mImageViewSize;

            mStackSize = ctx.getResources().getDimensionPixelSize(R.dimen.season_poster_stack_size);
        }

        /**
         * Used by the presenter for channel cards: the theme is always the default one, and the
         * bitmap is a square smaller than the image view.
         */
        public ImageCardViewImageDimensions(Context context, int itemStyle, int posterScaling) {
            mCardThemeResId = DEFAULT_IMAGECARDVIEW_THEME;
            mContext = new ContextThemeWrapper(context, DEFAULT_IMAGECARDVIEW_THEME);
            mStackSize = context.getResources().getDimensionPixelSize(R.dimen.season_poster_stack_size);
            mImageViewSize = AssetCardView.calculatePosterSize(mContext,
                    StripeStyle.getHorizontalSpacing(posterScaling), itemStyle, posterScaling);

            // Both bitmap sides are 60% of the view's shorter side, truncated; for example, a
            // 320x180 view gives a 108x108 bitmap request.
            if (mImageViewSize.getWidth() > mImageViewSize.getHeight()) {
                mBitmapSize = new Size((int) (mImageViewSize.getHeight() * 0.6f),
                        (int) (mImageViewSize.getHeight() * 0.6f));
            } else {
                mBitmapSize = new Size((int) (mImageViewSize.getWidth() * 0.6f),
                        (int) (mImageViewSize.getWidth() * 0.6f));
            }

            mDefaultPosterColor = mContext.getResources().getColor(R.color.default_poster_color);
        }

        public int getImageViewWidth() {
            return mImageViewSize.getWidth();
        }

        public int getImageViewHeight() {
            return mImageViewSize.getHeight();
        }

        public int getBitmapWidth() {
            return mBitmapSize.getWidth();
        }

        public int getBitmapHeight() {
            return mBitmapSize.getHeight();
        }

        public Context getContext() {
            return mContext;
        }
    }

    /**
     * Main constructor. A null stripeStyle keeps the field defaults for item style, scaling, tags
     * and progress bar, and mIsChannel stays false here.
     */
    public AssetViewPresenter(final Promise.Fragile fragile, final Context context, final int cardThemeResId,
                              final ImageView.ScaleType mainImageScaleType, final int metadataVisibility,
                              StripeStyle stripeStyle) {
        if (stripeStyle != null) {
            itemStyle = stripeStyle.itemStyle;
            posterScaling = stripeStyle.posterScaling;
            // A missing tag set becomes the empty set, so these fields are never null after this
            // constructor.
            imageTagsMandatory = (stripeStyle.imageTagsMandatory != null) ? stripeStyle.imageTagsMandatory : Collections.EMPTY_SET;
            imageTagsOptional = (stripeStyle.imageTagsOptional != null) ? stripeStyle.imageTagsOptional : Collections.EMPTY_SET;
            isProgressbarVisible = stripeStyle.isProgressBarVisible();
        }
        // Uses the style-derived item style and scaling, so those must be settled before this
        // call.
        mImageDimens = new ImageCardViewImageDimensions(context, cardThemeResId, itemStyle, posterScaling);
        mMainImageScaleType = mainImageScaleType;
        mFragile = fragile;
        this.metadataVisibility = metadataVisibility;
    }

    /**
     * Uses fixed style 2 and scaling 64 with no StripeStyle; channels get the square-bitmap
     * dimensions and CENTER scaling, other items the default theme and FIT_CENTER.
     */
    public AssetViewPresenter(final Promise.Fragile fragile, final boolean isChannel) {
        if (isChannel) {
            mImageDimens = new ImageCardViewImageDimensions(
                    AndroidTvApp.getInstance(),
                    2, 64);
            mMainImageScaleType = ImageView.ScaleType.CENTER;
        } else {
            mImageDimens = new ImageCardViewImageDimensions(
                    AndroidTvApp.getInstance(),
                    DEFAULT_IMAGECARDVIEW_THEME, 2,
                    64);
            mMainImageScaleType = ImageView.ScaleType.FIT_CENTER;
        }
        mFragile = fragile;
        mIsChannel = isChannel;
    }

    /**
     * A null style falls back to StripeStyle.DEFUALT_STYLE, so every style field below is read
     * from a non-null object.
     */
    public AssetViewPresenter(Promise.Fragile fragile, boolean isChannel, StripeStyle stripeStyle, boolean superhero) {
        if (stripeStyle == null) {
            stripeStyle = StripeStyle.DEFUALT_STYLE;
        }
        // Superhero cards always get metadata visibility 16384 and ignore the style's own value.
        if (superhero) {
            metadataVisibility = 16384;
        } else {
            metadataVisibility = stripeStyle.metadataVisibility;
        }
        itemStyle = stripeStyle.itemStyle;
        posterScaling = stripeStyle.posterScaling;
        imageTagsMandatory = (stripeStyle.imageTagsMandatory != null) ? stripeStyle.imageTagsMandatory : Collections.EMPTY_SET;
        imageTagsOptional = (stripeStyle.imageTagsOptional != null) ? stripeStyle.imageTagsOptional : Collections.EMPTY_SET;
        isProgressbarVisible = stripeStyle.isProgressBarVisible();
        // Same split as the two-argument constructor, but it takes item style and poster scaling
        // from the style.
        if (isChannel) {
            mImageDimens = new ImageCardViewImageDimensions(
                    AndroidTvApp.getInstance(),
                    stripeStyle.itemStyle, stripeStyle.posterScaling);
            mMainImageScaleType = ImageView.ScaleType.CENTER;
        } else {
            mImageDimens = new ImageCardViewImageDimensions(
                    AndroidTvApp.getInstance(),
                    DEFAULT_IMAGECARDVIEW_THEME, stripeStyle.itemStyle,
                    stripeStyle.posterScaling);
            mMainImageScaleType = ImageView.ScaleType.FIT_CENTER;
        }
        mFragile = fragile;
        mIsChannel = isChannel;
    }

    /**
     * Chains through the four-argument and private five-argument constructors to the main one,
     * with the default theme, FIT_CENTER, metadata visibility 16384 and no StripeStyle.
     */
    public AssetViewPresenter(final Promise.Fragile fragile) {
         this(fragile, AndroidTvApp.getInstance(), DEFAULT_IMAGECARDVIEW_THEME, null);
    }

    public AssetViewPresenter(final Promise.Fragile fragile, final Context context,
                              final int cardThemeResId, StripeStyle stripeStyle) {
        this(fragile, context, cardThemeResId, ImageView.ScaleType.FIT_CENTER, stripeStyle);
    }

    private AssetViewPresenter(final Promise.Fragile fragile, final Context context,
                               final int cardThemeResId, final ImageView.ScaleType mainImageScaleType,
                               StripeStyle stripeStyle) {
        this(fragile, context, cardThemeResId, mainImageScaleType, 16384, stripeStyle);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        // Builds the card in the themed context held by the shared dimensions, so theme attributes
        // resolve against the card theme.
        final AssetCardView cardView = new AssetCardView(mImageDimens.getContext(), isGridOfPosters, metadataVisibility,
                itemStyle, posterScaling);
        ImageView mainImageView = cardView.getMainImageView();
        mainImageView.setMaxWidth(mImageDimens.getImageViewWidth());
        mainImageView.setMaxHeight(mImageDimens.getImageViewHeight());
        // With adjustViewBounds off, the image view keeps the bounds set here instead of resizing
        // to the image's aspect ratio.
        mainImageView.setAdjustViewBounds(false);
        mainImageView.setScaleType(mMainImageScaleType);
        cardView.setInfoVisibility(View.VISIBLE);

        // The holder keeps the presenter's current style values and tag collections as they are at
        // creation time.
        return new AssetViewHolder(cardView, mFragile, mImageDimens, mMainImageScaleType,
                mIsChannel, itemStyle, posterScaling, imageTagsMandatory, imageTagsOptional);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        // Items must be CommonInfo and holders must come from onCreateViewHolder, or the casts
        // throw. Tags, item style and the progress flag are read from the presenter at each bind,
        // so setter changes reach later binds.
        final AssetViewHolder holder = (AssetViewHolder) viewHolder;
        holder.bind((CommonInfo) item, imageTagsMandatory, imageTagsOptional, itemStyle,
                isProgressbarVisible);
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
        final AssetViewHolder holder = (AssetViewHolder) viewHolder;
        // Runs when the card leaves the list, so any pending image requests are cancelled before
        // the holder is reused.
        holder.unbind();
    }

    public void setIsGridOfPosters(boolean isGridOfPosters) {
        this.isGridOfPosters = isGridOfPosters;
    }

    /**
     * Wraps one AssetCardView and owns at most one poster request and one channel-logo request at
     * a time; unsubscribe cancels both.
     */
    private static class AssetViewHolder extends ViewHolder {

        private final AssetCardView imageCardView;
        private final ImageCardViewImageDimensions mImageDimens;
        private ImageView.ScaleType mScaleType;
        private boolean mIsChannel;
        /**
         * The callbacks below read the constructor's item style, scaling and tag arguments, fixed
         * at creation, not the values later passed to bind.
         */
        private int mItemStyle;
        private int mPosterScaling;
        private final Promise.Fragile mFragile;
        private Collection<String> mImageTagsMandatory;
        private Collection<String> mImageTagsOptional;

        /**
         * Created once per holder and reused across binds; unsubscribe detaches it from whichever
         * poster promise is current.
         */
        private final Promise.Callback<ImagePromise.Result> mPosterCallback;
        private Promise<ImagePromise.Result> posterPromise;
        /**
         * Fills the channel logo inside the default TV layout that is shown when a program has no
         * poster.
         */
        private final Promise.Callback<ImagePromise.Result> liveFallBackChannelCallback;
        private Promise<ImagePromise.Result> liveFallBackChannelImagePromise;

        /**
         * False for superhero and advertising themes, so those cards never ask for stacked
         * posters.
         */
        boolean allowStackOfPosters() {
            return AssetViewPresenter.allowStackOfPosters(mImageDimens.mCardThemeResId);
        }

        private Context getContext() {
            return view.getContext();
        }

        public AssetViewHolder(final View view, final Promise.Fragile fragile,
                               final ImageCardViewImageDimensions imageDimens,
                               final ImageView.ScaleType scaleType, final boolean isChannel,
                               final int itemStyle, final int posterScaling,
                               final Collection<String> imageTagsMandatory, final Collection<String> imageTagsOptional) {
            super(view);
            imageCardView = (AssetCardView) view;
            mFragile = fragile;
            mImageDimens = imageDimens;
            mScaleType = scaleType;
            mIsChannel = isChannel;
            mItemStyle = itemStyle;
            mPosterScaling = posterScaling;
            mImageTagsMandatory = imageTagsMandatory;
            mImageTagsOptional = imageTagsOptional;

            mPosterCallback = new Promise.UICallback<ImagePromise.Result>(fragile) {
                @Override
                protected void onArrival(final ImagePromise.Result result) {
                    // A drawable result is stretched with FIT_XY to fill the image view, and
                    // non-channel cards drop the default poster color behind it.
                    if (result.drawable != null) {
                        imageCardView.setMainImage(result.drawable);
                        if (!mIsChannel) {
                            imageCardView.setMainImageScaleType(ImageView.ScaleType.FIT_XY);
                            imageCardView.getMainImageView().setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                        }
                    } else if (result.bitmap != null) {
                        Bitmap bitmap = result.bitmap;
                        int imageViewWidth = imageDimens.getImageViewWidth();
                        int imageViewHeight = imageDimens.getImageViewHeight();
                        // Reset on every arrival so that a CENTER_CROP chosen for an earlier item
                        // doesn't stay on this reused holder.
                        mScaleType = scaleType;
                        // no need to check the sides of the received image if it is stacked
                        if (!result.builder.isStackOfPosters()) {
                            // decide which ScaleType to use depending on the received image sides
                            if (ImageUtils.isSideLowerWithPercentage(bitmap.getWidth(), imageViewWidth) ||
                                    ImageUtils.isSideLowerWithPercentage(bitmap.getHeight(), imageViewHeight)) {
                                mScaleType = ImageView.ScaleType.CENTER_CROP;
                            }
                        }
                        // the main image view's background is left untouched for channels
                        if (!mIsChannel) {
                            imageCardView.getMainImageView().setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                        }
                        imageCardView.setMainImageScaleType(mScaleType);
                        imageCardView.setMainImage(bitmap);
                    }

                    // Widescreen cards skip the fallback handling; bind never sets a tag on them,
                    // and onImage reads that tag.
                    if (!StripeStyle.isWidescreen(itemStyle)) {
                        onImage(result);
                    }
                }

                @Override
                protected void onError(final Exception exception) {
                    if (!StripeStyle.isWidescreen(itemStyle)) {
                        onImage(null);
                    }
                }

                private void onImage(final ImagePromise.Result result) {
                    // This is the item that bind stored on the card before subscribing the poster
                    // request.
                    final CommonInfo info = (CommonInfo) imageCardView.getTag();
                    // showing the default Program/Channel Info if:
                    //  - we didn't get an image for the Program/Channel
                    //  - the card theme is not superhero
                    boolean showDefaultTvContentOrTitle = (result == null || result.isDefault) && !isSuperHero();
                    if (showDefaultTvContentOrTitle) {
                        // Only unrestricted TV_SCHEDULE items get the default TV layout;
                        // showDefaultTvView casts them to TvProgram.
                        if (info.getType().equals(ItvObjectType.TV_SCHEDULE) &&
                                !info.isRestricted()) {
                            imageCardView.getFallBackTitleView().setVisibility(View.GONE);
                            showDefaultTvView(info);
                        } else {
                            // Channels show their call sign, restricted programs the restricted
                            // string, and anything else its title.
                            String title = info instanceof TvChannel ?
                                    ((TvChannel) info).getCallSign() :
                                    (info instanceof TvProgram && info.isRestricted()) ?
                                            getContext().getString(R.string.restricted) :
                                    info.getTitle();
                            imageCardView.getFallBackTitleView().setText(title);
                            imageCardView.getFallBackTitleView().setVisibility(View.VISIBLE);
                        }
                    } else {
                        imageCardView.getFallBackTitleView().setVisibility(View.GONE);
                        imageCardView.getTvContentDefaultLayout().setVisibility(View.GONE);
                    }
                }

                // Sizes texts and padding from poster scaling and item style, fills in title and
                // subtitle, then requests a square channel logo; a program without a channel gets
                // no logo request and no call sign.
                private void showDefaultTvView(CommonInfo info) {
                    imageCardView.getTvContentDefaultTitle()
                            .setTextSize(LayoutUtils.getDefaultTvContentTitleTextSize(posterScaling, getContext()));
                    imageCardView.getTvContentDefaultSubtitle()
                            .setTextSize(LayoutUtils.getDefaultTvContentSubTitleTextSize(posterScaling, getContext()));
                    imageCardView.getTvContentDefaultCallSign()
                            .setTextSize(LayoutUtils.getDefaultTvContentTitleTextSize(posterScaling, getContext()));

                    int verticalPadding = LayoutUtils.getDefaultTvContentVerticalPadding(posterScaling,
                            itemStyle, getContext());
                    int horizontalPadding = LayoutUtils.getDefaultTvContentHorizontalPadding(posterScaling, getContext());
                    imageCardView.getTvContentDefaultLayout().setPadding(horizontalPadding, verticalPadding, horizontalPadding,
                            verticalPadding);
                    imageCardView.setTvContentDefaultTitle(PlaybackUtils.getTitle(info));
                    imageCardView.setTvContentDefaultSubtitle(PlaybackUtils.getRegularStripeSubtitle(info,
                            itemStyle == 1));

                    TvChannel channel = ((TvProgram) info).getChannel();
                    if (channel != null) {
                        int imageSize = LayoutUtils.getDefaultTvContentImageSize(posterScaling, getContext());
                        // Kept in a field so unsubscribe can cancel it; it uses the tag sets the
                        // holder was created with.
                        liveFallBackChannelImagePromise = UIUtils.makeImagePromise(
                                channel, ImageUsage.CH_LOGO, imageSize, imageSize, true,
                                imageTagsMandatory, imageTagsOptional, false);
                        liveFallBackChannelImagePromise.subscribeRecurring(liveFallBackChannelCallback);
                        // The call sign is set now; the callback hides it only when a logo bitmap
                        // arrives.
                        imageCardView.setTvContentDefaultCallSign(channel.getCallSign());
                    }
                    imageCardView.getTvContentDefaultLayout().setVisibility(View.VISIBLE);
                }
            };

            liveFallBackChannelCallback = new Promise.UICallback<ImagePromise.Result>(fragile) {
                @Override
                protected void onArrival(ImagePromise.Result result) {
                    // A bitmap swaps the call sign for the logo, while a missing bitmap or an
                    // error leaves the call sign showing.
                    if (result.bitmap != null) {
                        imageCardView.getTvContentDefaultChannelImage().setImageBitmap(result.bitmap);
                        imageCardView.getTvContentDefaultCallSign().setVisibility(View.GONE);
                        imageCardView.getTvContentDefaultChannelImage().setVisibility(View.VISIBLE);
                    }
                    onDefaultChannel(result);
                }

                @Override
                protected void onError(Exception e) {
                    onDefaultChannel(null);
                }

                private void onDefaultChannel(ImagePromise.Result result) {
                    if(result == null || result.bitmap == null) {
                        imageCardView.getTvContentDefaultChannelImage().setVisibility(View.GONE);
                        imageCardView.getTvContentDefaultCallSign().setVisibility(View.VISIBLE);
                    }
                }
            };
        }

        /**
         * Only the superhero theme counts here, so advertising cards get the regular height and
         * fallback handling.
         */
        private boolean isSuperHero(){
            return R.style.SuperheroCardTheme == mImageDimens.mCardThemeResId;
        }

        /**
         * Picks the image source by item type: app library items use their image URL, ads and
         * stripe items a URL sized to the bitmap dimensions, and all others
         * UIUtils.makeImagePromise with the item's image usage and tag filters. A stacked poster
         * is asked for only when both the theme and the item type allow it. Titles are set
         * alongside, except for ads.
         */
        private void subscribePosterPromise(CommonInfo info, int itemStyle, Collection<String> imageTagsMandatory,
                                            Collection<String> imageTagsOptional) {
            if (info instanceof AppLibraryItem) {
                final AppLibraryItem item = (AppLibraryItem) info;
                posterPromise = ImagePromise.forURL(item.getImage().getUrl());
                imageCardView.setTitleText(item.getName("eng"));
            } else if (info instanceof ItvPageAd) {
                posterPromise = ImagePromise.forURL(((ItvPageAd) info).getImageUrl(mImageDimens.getBitmapWidth(), mImageDimens.getBitmapHeight()));
            } else if (info instanceof StripeItem) {
                final StripeItem item = (StripeItem) info;
                posterPromise = ImagePromise.forURL(item.getImageUrl(mImageDimens.getBitmapWidth(), mImageDimens.getBitmapHeight()));
                imageCardView.setTitleText(item.getTitle());
            } else {
                posterPromise = UIUtils.makeImagePromise(info, UIUtils.getImageUsage(info, itemStyle),
                        mImageDimens.getBitmapWidth(), mImageDimens.getBitmapHeight(), true, imageTagsMandatory,
                        imageTagsOptional, (allowStackOfPosters() && info.getType().isStackOfPosters()));
                imageCardView.setTitleText(PlaybackUtils.getTitle(info));
                imageCardView.setContentText(PlaybackUtils.getSubtitle(info));
            }
            // Subscribed last, after the promise is stored in posterPromise, so unsubscribe can
            // always reach it.
            posterPromise.subscribeRecurring(mPosterCallback);
        }

        void bind(final CommonInfo info, Collection<String> imageTagsMandatory,
                  Collection<String> imageTagsOptional, int itemStyle, boolean isProgressbarVisible) {
            // Cancels the requests of whatever item this recycled holder showed before, so a late
            // image can't land on the new item.
            unsubscribe();
            // set info
            if (StripeStyle.isWidescreen(itemStyle)) {
                // Widescreen cards get only a poster and a size; no tag, background color,
                // metadata or progress bar is set.
                subscribePosterPromise(info, itemStyle, imageTagsMandatory, imageTagsOptional);

                setWidth(imageCardView.getContainer(), mImageDimens.getImageViewWidth());
                // The height waits until after layout, when the image view's width is known;
                // 0.5625 gives 16:9, for example 320 wide becomes 180 high.
                imageCardView.getMainImageView().post(() -> {
                    int height = (int) (imageCardView.getMainImageView().getWidth() * 0.5625f);
                    setHeight(imageCardView.getContainer(), height);
                });
            } else {
                // The tag goes on before the poster request because the poster callback's fallback
                // handling reads it.
                imageCardView.setTag(info);
                imageCardView.setUiTag(info, false);

                // set dimensions
                setWidth(imageCardView.getContainer(), mImageDimens.getImageViewWidth());
                if (isSuperHero()) {
                    // A third of the width, with integer division, rounded to the nearest ten: 700
                    // wide gives 233, then 23.3 rounds to 23, so 230 high. Container and image
                    // view both get it.
                    int superheroHeight = (int) Math.round(mImageDimens.getImageViewWidth() / 3 / 10.0) * 10;
                    setHeight(imageCardView.getContainer(), superheroHeight);
                    setHeight(imageCardView.getMainImageView(), superheroHeight);
                } else {
                    setHeight(imageCardView.getMainImageView(), mImageDimens.getImageViewHeight());
                }
                setWidth(imageCardView.getMainImageView(), mImageDimens.getImageViewWidth());

                // show the default poster color behind the main image until the poster arrives
                int backgroundColor = mImageDimens.mDefaultPosterColor;
                imageCardView.getMainImageView().setBackgroundColor(backgroundColor);

                subscribePosterPromise(info, itemStyle, imageTagsMandatory, imageTagsOptional);

                imageCardView.showSeeAllText(false);

                // Superhero cards hide metadata and add bottom space of the gradient mirror
                // height; unbind turns that space off again.
                if (isSuperHero()) {
                    imageCardView.getMetadataContainer().setVisibility(View.GONE);
                    imageCardView.setShowBottomSpace(true);
                    imageCardView.setBottomSpacingHeight(imageCardView.getResources()
                            .getDimensionPixelSize(R.dimen.superhero_gradient_mirror_height));
                }
                if (mIsChannel) {
                    // Channel presenters expect TvChannel items; the cast throws for anything
                    // else.
                    imageCardView.setChannelNumber(((TvChannel) info).getChannelNumber());
                }

                // Hidden first, so a reused card shows a bar only when this item has progress.
                imageCardView.showProgressBar(false);
                if (isProgressbarVisible) {
                    long now = System.currentTimeMillis();
                    int currentProgressValue = 0;
                    Context context = mImageDimens.getContext();
                    Drawable currentProgressDrawable = null;
                    // Recordings get a value only while still recording, drawn with the recording
                    // drawable; other items always compute progress, and running programs use the
                    // live color.
                    if (info.getType() == ItvObjectType.SINGLE_RECORDING) {
                        if (PlaybackUtils.isRecordingInProgress(info, now)) {
                            currentProgressValue = PlaybackUtils.getActiveRecordingProgressValue((RecAsset) info, now);
                            currentProgressDrawable = ResourcesCompat.getDrawable(context.getResources(),
                                    R.drawable.asset_card_recording_progress_bar, context.getTheme());
                        }
                    } else {
                        if (info instanceof TvProgram && ((TvProgram) info).isCurrentlyRunning()) {
                            currentProgressDrawable = TvUtils.getLiveProgressColor(context);
                        }
                        currentProgressValue = PlaybackUtils.getCurrentProgressValue(info, now);
                    }
                    int max = PlaybackUtils.getMaxProgressValue(info);
                    // The raw value is mapped through PadinPadoutHelper; zero or less leaves the
                    // bar hidden.
                    int progress = PadinPadoutHelper.getPositionForProgress(info, currentProgressValue);
                    if (progress > 0) {
                        // otherwise use the default progress drawable
                        if (currentProgressDrawable == null) {
                            currentProgressDrawable = ResourcesCompat.getDrawable(context.getResources(),
                                    R.drawable.asset_card_progress_bar, context.getTheme());
                        }
                        imageCardView.showProgressBar(true);
                        imageCardView.setProgressBarDrawable(currentProgressDrawable);
                        imageCardView.setProgressBarMax(DetailedInfoProvider.roundProgressDuration(max));
                        imageCardView.setProgressBarProgress(DetailedInfoProvider.roundProgressDuration(progress));
                    }
                }
            }
        }

        /**
         * Clears every view bind may have filled so a recycled card starts blank, then cancels
         * requests; the default layout is null-checked before it is hidden.
         */
        void unbind() {
            AssetCardView cardView = (AssetCardView) view;
            cardView.setMainImage((Drawable) null);
            cardView.setTitleText(null);
            cardView.setContentText(null);
            cardView.setProgressBarProgress(0);
            cardView.setProgressBarMax(0);
            cardView.showProgressBar(false);
            cardView.setChannelNumber(null);
            cardView.setShowBottomSpace(false);
            cardView.setTvContentDefaultTitle(null);
            cardView.setTvContentDefaultSubtitle(null);
            cardView.setTvContentDefaultCallSign(null);
            cardView.setTvContentDefaultChannelImage(null);
            if (cardView.getTvContentDefaultLayout() != null) {
                cardView.getTvContentDefaultLayout().setVisibility(View.GONE);
            }
            unsubscribe();
        }

        /**
         * Cancels and detaches each outstanding request and nulls its field, so a second call,
         * such as bind after unbind, does nothing.
         */
        private void unsubscribe() {
            if (posterPromise != null) {
                posterPromise.cancel();
                posterPromise.unsubscribe(mPosterCallback);
                posterPromise = null;
            }

            if (liveFallBackChannelImagePromise != null) {
                liveFallBackChannelImagePromise.cancel();
                liveFallBackChannelImagePromise.unsubscribe(liveFallBackChannelCallback);
                liveFallBackChannelImagePromise = null;
            }
        }

        /**
         * The view must already have layout params; setting them back makes the new size take
         * effect.
         */
        private void setWidth(View v, int width) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = width;
            v.setLayoutParams(params);
        }

        private void setHeight(View v, int height) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = height;
            v.setLayoutParams(params);
        }
    }

    /**
     * Affects only later binds: cards already bound keep their requests, and existing holders keep
     * their creation-time tags for channel-logo requests.
     */
    public void setImageTagsMandatory(Collection<String> imageTagsMandatory) {
        this.imageTagsMandatory = imageTagsMandatory;
    }

    public void setImageTagsOptional(Collection<String> imageTagsOptional) {
        this.imageTagsOptional = imageTagsOptional;
    }

    /**
     * Shared by every holder through allowStackOfPosters(); superhero and advertising themes never
     * request stacked posters.
     */
    static boolean allowStackOfPosters(int cardThemeResId) {
        return cardThemeResId != R.style.SuperheroCardTheme &&
                cardThemeResId != R.style.AdvertisingCardTheme;
    }
}
