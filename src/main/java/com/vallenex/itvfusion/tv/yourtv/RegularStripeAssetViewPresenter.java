/*
 * Presents stripe items as AssetCardView cards in a Leanback row. The presenter computes one
 * ImageCardViewImageDimensions from the stripe style and gives it, with the stripe, to every view
 * holder it creates; Leanback then calls bind and unbind for each item. Binding does one of two
 * things. It can lay out a header or "see all" card from the stripe configuration. Or it starts an
 * image promise for a content item and fills in the title, subtitle and progress bar, and promise
 * callbacks update the card when images or recording details arrive. Each holder keeps its
 * in-flight promises in fields so a rebind or unbind can release them before the view is reused.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeItem;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

/**
 * The dimensions object is built once per presenter, so every card in the stripe shares the same
 * sizes and the same context.
 */
public class RegularStripeAssetViewPresenter extends Presenter {
    private final ImageCardViewImageDimensions mImageDimens;
    private final Promise.Fragile mFragile;
    private final Stripe mStripe;
    /**
     * Set only by the constructor; it picks the grid sizing for superhero stripes and forces the
     * grid metadata flag in getMetadataVisibility.
     */
    private boolean isGridOfPosters;
    final ManagerHolder mHolder;

    public RegularStripeAssetViewPresenter(ManagerHolder holder, Promise.Fragile fragile, Context context,
                                           Stripe stripe) {
        // Passes isGridOfPosters as false, so sizes and metadata come from the stripe style alone.
        this(holder, fragile, context, stripe, false);
    }

    public RegularStripeAssetViewPresenter(ManagerHolder holder, Promise.Fragile fragile, Context context, Stripe stripe, boolean isGridOfPosters) {
        // Dimensions are computed here, before any view holder exists, because onCreateViewHolder
        // reads their context and sizes.
        mImageDimens = new ImageCardViewImageDimensions(context, stripe, isGridOfPosters);
        this.isGridOfPosters = isGridOfPosters;
        mFragile = fragile;
        mStripe = stripe;
        mHolder = holder;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Superhero grids use a fixed item style 1 and poster scaling 64. These are the same
        // values ImageCardViewImageDimensions uses for that case, so the card and its image sizes
        // agree; every other stripe takes both values from its style.
        final AssetCardView cardView = mStripe.style.isSuperhero() && isGridOfPosters ?
                new AssetCardView(mImageDimens.getContext(), isGridOfPosters, getMetadataVisibility(), 1, 64) :
                new AssetCardView(mImageDimens.getContext(), isGridOfPosters, getMetadataVisibility(), mStripe.style.itemStyle, mStripe.style.posterScaling);
        final ImageView mainImage = cardView.getMainImageView();
        // The main image is capped at the computed size. Turning adjustViewBounds off keeps those
        // bounds instead of letting the view resize to the drawable's aspect ratio.
        mainImage.setMaxWidth(mImageDimens.getImageViewWidth());
        mainImage.setMaxHeight(mImageDimens.getImageViewHeight());
        mainImage.setAdjustViewBounds(false);
        cardView.setInfoVisibility(View.VISIBLE);
        return new RegularStripeAssetViewHolder(cardView, mHolder, mFragile, mImageDimens, mStripe);
    }

    /**
     * Chooses the metadata flag for AssetCardView: grids get 16384 whatever the style, superhero
     * rows get 32768, and all others use the style's own metadataVisibility. bind compares the
     * result with 1048576 to decide whether to fill in the title and subtitle.
     */
    private int getMetadataVisibility() {
        if (isGridOfPosters) {
            return 16384;
        }
        return mStripe.style.isSuperhero() ?
                32768 :
                mStripe.style.metadataVisibility;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((RegularStripeAssetViewHolder) viewHolder).bind(item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((RegularStripeAssetViewHolder) viewHolder).unbind();
    }

    /**
     * Sizes derived once from the stripe style: the image view size, the size requested for
     * bitmaps, the header card size (from which header image and padding values follow), and the
     * context cards are created with.
     */
    public static class ImageCardViewImageDimensions {
        private final Context mContext;
        private final Size mImageViewSize;
        private final int mDefaultPosterColor;
        private final Size mHeaderCardSize;
        private final Size mBitmapSize;

        public ImageCardViewImageDimensions(Context context, final Stripe stripe, boolean isGridOfPosters) {
            final Resources res = context.getResources();
            int itemStyle = stripe.style.itemStyle;
            int baseWidth, imageWidth, imageHeight;
            // Four cases: superhero grid, superhero row, item style 1, and every other style.
            if (stripe.style.isSuperhero()) {
                if (isGridOfPosters) {
                    mContext = context;
                    // Uses the same fixed item style 1 and scaling 64 as onCreateViewHolder, so
                    // the computed size matches the card it is applied to.
                    mImageViewSize = AssetCardView.calculatePosterSize(context, StripeStyle.getHorizontalSpacing(64), 1, 64);
                    baseWidth = AssetCardView.calculatePosterSize(context, StripeStyle.getHorizontalSpacing(64), 1, 64).getWidth();
                    imageWidth = baseWidth;
                    imageHeight = mImageViewSize.getHeight();
                    mDefaultPosterColor = res.getColor(R.color.accent);
                } else {
                    // Superhero rows wrap the context in SuperheroCardTheme, so cards built from
                    // getContext() take that theme. Their header card size ends up 0 by 0, so
                    // every header getter returns 0.
                    mContext = new ContextThemeWrapper(context, R.style.SuperheroCardTheme);
                    int width = context.getResources().getDimensionPixelSize(R.dimen.superhero_image_card_width);
                    int height = context.getResources().getDimensionPixelSize(R.dimen.superhero_image_card_height);
                    mImageViewSize = new Size(width, height);
                    baseWidth = 0;
                    imageHeight = 0;
                    imageWidth = 0;
                    mDefaultPosterColor = res.getColor(R.color.superhero_background_color);
                }
            } else if (itemStyle == 1) {
                mContext = context;
                mImageViewSize = AssetCardView.calculatePosterSize(context,
                        StripeStyle.getHorizontalSpacing(stripe.style.posterScaling), stripe.style.itemStyle, stripe.style.posterScaling);
                // For item style 1, the header width is the poster width computed for item style
                // 2, while the header height stays at the style 1 image height.
                baseWidth = AssetCardView.calculatePosterSize(context,
                        StripeStyle.getHorizontalSpacing(stripe.style.posterScaling), 2, stripe.style.posterScaling).getWidth();
                imageWidth = baseWidth;
                imageHeight = mImageViewSize.getHeight();
                mDefaultPosterColor = res.getColor(R.color.accent);
            } else {
                mContext = context;
                mImageViewSize = AssetCardView.calculatePosterSize(context,
                        StripeStyle.getHorizontalSpacing(stripe.style.posterScaling), stripe.style.itemStyle, stripe.style.posterScaling);
                baseWidth = mImageViewSize.getWidth();
                imageWidth = baseWidth;
                imageHeight = mImageViewSize.getHeight();
                // Style 4 makes the header card square: a 200x120 image view gives a 200x200
                // header.
                if (itemStyle == 4) {
                    imageHeight = baseWidth;
                }
                mDefaultPosterColor = res.getColor(R.color.accent);
            }
            mHeaderCardSize = new Size(imageWidth, imageHeight);
            // channel logos are loaded at 60% of the shorter side of the image view
            if (stripe.contentType.equals(Stripe.ContentType.CHANNELS)) {
                // The int cast truncates the product. A 300x170 view gives a 102x102 logo bitmap;
                // square views take the width branch with the same result.
                if (mImageViewSize.getWidth() > mImageViewSize.getHeight()) {
                    mBitmapSize = new Size((int) (mImageViewSize.getHeight() * 0.6F), (int) (mImageViewSize.getHeight() * 0.6F));
                } else {
                    mBitmapSize = new Size((int) (mImageViewSize.getWidth() * 0.6F), (int) (mImageViewSize.getWidth() * 0.6F));
                }
            } else {
                // Non-channel content requests bitmaps at exactly the image view size.
                mBitmapSize = mImageViewSize;
            }
        }


        int getImageViewWidth() {
            return mImageViewSize.getWidth();
        }

        int getImageViewHeight() {
            return mImageViewSize.getHeight();
        }

        int getBitmapWidth() {
            return mBitmapSize.getWidth();
        }

        int getBitmapHeight() {
            return mBitmapSize.getHeight();
        }

        int getHeaderWidth() {
            return mHeaderCardSize.getWidth();
        }

        int getHeaderImageViewHeight() {
            // The header image view gets half the header card height; a 200 px header gives 100
            // px.
            return (int) (mHeaderCardSize.getHeight() * 0.5);
        }

        public int getHeaderCardHeight() {
            return mHeaderCardSize.getHeight();
        }

        int getHeaderImageViewWidth() {
            return getHeaderWidth();
        }

        Size getHeaderCardSize() {
            return mHeaderCardSize;
        }

        public int getHeaderImageViewPaddingHorizontal() {
            // With the image view as wide as the header card, this padding leaves a centered
            // content width of a quarter of the header height. For a 200x200 header: (200 - 50) /
            // 2 = 75 per side, leaving 50 px.
            return (int) ((mHeaderCardSize.getWidth() - mHeaderCardSize.getHeight() * 0.25) / 2);
        }

        public int getHeaderImageViewPaddingTop() {
            // A quarter of the header height. For a 200 px header, 50 px of the 100 px image view
            // goes to padding, leaving a 50x50 area together with the horizontal padding.
            return (int) (mHeaderCardSize.getHeight() * 0.25);
        }

        public Context getContext() {
            return mContext;
        }
    }

    /**
     * One card's binding state: the in-flight poster, channel-logo and recording-details promises,
     * plus the callbacks that write their results into the card.
     */
    private class RegularStripeAssetViewHolder extends Presenter.ViewHolder {
        /**
         * Turned into a single character by UIUtils.getCharFromHex and drawn by TextDrawable on
         * "see all" cards.
         */
        private static final String SEE_ALL_IMAGE = "e984";
        private final AssetCardView imageCardView;
        private final Promise.Fragile mFragile;
        private final ImageCardViewImageDimensions mImageDimens;
        private final Stripe mStripe;
        private final Promise.Callback<ImagePromise.Result> mPosterCallback;
        /**
         * Kept so unsubscribe can cancel it when the card is rebound or unbound.
         */
        private Promise<ImagePromise.Result> posterPromise;
        private final Promise.Callback<ImagePromise.Result> liveFallBackChannelCallback;
        /**
         * Set only by showDefaultTvView, for the channel logo on the default live-program view.
         */
        private Promise<ImagePromise.Result> liveFallBackChannelImagePromise;
        private Promise<VideoDetails> mDetailsFinishedRecordingPromise;
        private final ManagerHolder mHolder;

        /**
         * The card view's own context. This can differ from mImageDimens.getContext(), which is a
         * themed wrapper for superhero rows.
         */
        private Context getContext() {
            return view.getContext();
        }
        /**
         * Reacts only to single recordings. The watched position is mapped through
         * PadinPadoutHelper, and the bar is shown only when the result is above 0. Errors are
         * ignored, which leaves the bar as bind left it.
         */
        private Promise.Callback<VideoDetails> mDetailsFinishedRecordingCallback = new Promise.AbstractCallback<VideoDetails>() {
            @Override
            protected void onArrival(VideoDetails recording) {
                if (recording.getType() == ItvObjectType.SINGLE_RECORDING) {
                    SingleRecording singleRecording = (SingleRecording) recording;
                    int position = singleRecording.getPosition();
                    int progressMax = PlaybackUtils.getMaxProgressValue(recording);
                    position = PadinPadoutHelper.getPositionForProgress(recording, position);
                    if (position > 0) {
                        imageCardView.setProgressBarDrawable(mImageDimens.getContext().getDrawable(R.drawable.asset_card_progress_bar));
                        // Max and position go through the same roundProgressDuration call, so the
                        // bar compares values on one scale.
                        imageCardView.setProgressBarMax(DetailedInfoProvider.roundProgressDuration(progressMax));
                        imageCardView.setProgressBarProgress(DetailedInfoProvider.roundProgressDuration(position));
                        imageCardView.showProgressBar(true);
                    } else {
                        imageCardView.showProgressBar(false);
                    }
                }
            }

            @Override
            protected void onError(Exception ex) {
            }

        };

        RegularStripeAssetViewHolder(View view, ManagerHolder holder, Promise.Fragile fragile,
                                     ImageCardViewImageDimensions dim, Stripe stripe) {
            super(view);
            imageCardView = (AssetCardView) view;
            mFragile = fragile;
            mHolder = holder;
            mImageDimens = dim;
            mStripe = stripe;
            // Built once per holder and tied to mFragile; bind subscribes it to each new poster
            // promise.
            mPosterCallback = new Promise.UICallback<ImagePromise.Result>(mFragile) {
                @Override
                protected void onArrival(final ImagePromise.Result result) {
                    // The plain tag holds the bound item (set in bind). The asset_card_image_iv
                    // tag holds the restricted flag that onImage recorded for the last image
                    // handled.
                    CommonInfo info = (CommonInfo) imageCardView.getTag();
                    Object tag = imageCardView.getTag(R.id.asset_card_image_iv);
                    boolean isCached = tag instanceof Boolean ? (boolean) tag : false;
                    //Testing for Default pictures!!!
                    if (result.isDefault && imageCardView.getMainImageDrawable() != null && isCached == info.isRestricted())
                        return;

                    // Drawable results are always stretched with FIT_XY.
                    if (result.drawable != null) {
                        imageCardView.setMainImageScaleType(ImageView.ScaleType.FIT_XY);
                        imageCardView.setMainImage(result.drawable);
                        // Channel cards keep their background color behind the logo; other content
                        // clears it to transparent.
                        if (!mStripe.contentType.equals(Stripe.ContentType.CHANNELS)) {
                            imageCardView.getMainImageView().setBackgroundColor(
                                    getContext().getResources().getColor(android.R.color.transparent));
                        }
                    } else if (result.bitmap != null) {
                        Bitmap bitmap = result.bitmap;
                        int width = mImageDimens.getImageViewWidth();
                        int height = mImageDimens.getImageViewHeight();
                        //first center image
                        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                        // Bitmaps start as FIT_CENTER and switch to CENTER_CROP when they are not
                        // a stack of posters and either side fails the ImageUtils percentage test
                        // against the view.
                        if (!result.builder.isStackOfPosters() &&
                                (ImageUtils.isSideLowerWithPercentage(bitmap.getWidth(), width) ||
                                        ImageUtils.isSideLowerWithPercentage(bitmap.getHeight(), height))) {
                            scaleType = ImageView.ScaleType.CENTER_CROP;
                        }
                        if (mStripe.contentType.equals(Stripe.ContentType.CHANNELS)) {
                            // Channel logos are requested at 60% of the shorter view side, so
                            // CENTER draws them unscaled in the middle of the view.
                            scaleType = ImageView.ScaleType.CENTER;
                        } else {
                            imageCardView.getMainImageView().setBackgroundColor(
                                    getContext().getResources().getColor(android.R.color.transparent));
                        }

                        imageCardView.setMainImageScaleType(scaleType);
                        imageCardView.setMainImage(bitmap);
                    }
                    // Runs after every arrival that was not dropped above, so the fallback views
                    // match the image just applied.
                    onImage(result);
                }

                @Override
                protected void onError(Exception ex) {
                    // An error counts as a default image, so the fallback title or default TV view
                    // appears.
                    onImage(null);
                }

                // Records the restricted flag and clears the default TV texts. For a default
                // image, an unrestricted TV_SCHEDULE program gets the default TV view; any other
                // item gets a fallback title: the call sign for channels, the restricted string
                // for restricted items, otherwise the title. A real image hides both fallback
                // views.
                private void onImage(ImagePromise.Result result) {
                    CommonInfo info = (CommonInfo) imageCardView.getTag();
                    boolean isDefault = result == null || result.isDefault;
                    imageCardView.setTag(R.id.asset_card_image_iv, info.isRestricted());
                    imageCardView.setTvContentDefaultTitle(null);
                    imageCardView.setTvContentDefaultSubtitle(null);
                    imageCardView.setTvContentDefaultCallSign(null);
                    if (isDefault) {
                        if (info.getType().equals(ItvObjectType.TV_SCHEDULE) && info instanceof TvProgram && !info.isRestricted()) {
                            showDefaultTvView(info);
                        } else {
                            String title;
                            if (info instanceof TvChannel) {
                                title = ((TvChannel) info).getCallSign();
                            } else {
                                title = info.isRestricted() ? getContext().getString(R.string.restricted) : info.getTitle();
                            }
                            imageCardView.getFallBackTitleView().setText(title);
                            imageCardView.getFallBackTitleView().setVisibility(View.VISIBLE);
                        }
                    } else {
                        imageCardView.getFallBackTitleView().setVisibility(View.GONE);
                        imageCardView.getTvContentDefaultLayout().setVisibility(View.GONE);
                    }
                }

                // Sizes text and padding by poster scaling, fills in the title and subtitle, and
                // starts a channel logo promise whose callback can swap the call sign for the
                // logo. The TvProgram cast holds because onImage checked instanceof first.
                private void showDefaultTvView(CommonInfo info) {
                    imageCardView.getTvContentDefaultTitle().setTextSize(LayoutUtils.getDefaultTvContentTitleTextSize(
                            mStripe.style.posterScaling, getContext()));
                    imageCardView.getTvContentDefaultSubtitle().setTextSize(LayoutUtils.getDefaultTvContentSubTitleTextSize(
                            mStripe.style.posterScaling, getContext()));
                    imageCardView.getTvContentDefaultCallSign().setTextSize(LayoutUtils.getDefaultTvContentTitleTextSize(
                            mStripe.style.posterScaling, getContext()));
                    final int verticalPadding = LayoutUtils.getDefaultTvContentVerticalPadding(mStripe.style.posterScaling,
                            mStripe.style.itemStyle, getContext());
                    final int horizontalPadding = LayoutUtils.getDefaultTvContentHorizontalPadding(mStripe.style.posterScaling,
                            getContext());
                    imageCardView.getTvContentDefaultLayout().setPadding(horizontalPadding, verticalPadding,
                            horizontalPadding, verticalPadding);

                    imageCardView.setTvContentDefaultTitle(PlaybackUtils.getTitle(info));
                    imageCardView.setTvContentDefaultSubtitle(PlaybackUtils.getRegularStripeSubtitle(info, mStripe.style.isHorizontal()));
                    TvChannel channel = ((TvProgram) info).getChannel();
                    if (channel != null) {
                        final int size = LayoutUtils.getDefaultTvContentImageSize(mStripe.style.posterScaling, getContext());
                        // Stored in a field so unsubscribe cancels it on rebind. The call sign is
                        // set right away so it shows until a logo arrives, or stays if none does.
                        liveFallBackChannelImagePromise = UIUtils.makeImagePromise(channel,
                                ImageUsage.CH_LOGO, size, size, true, mStripe.style.imageTagsMandatory,
                                mStripe.style.imageTagsOptional, false);
                        liveFallBackChannelImagePromise.subscribeRecurring(liveFallBackChannelCallback);
                        imageCardView.setTvContentDefaultCallSign(channel.getCallSign());
                    }
                    imageCardView.getTvContentDefaultLayout().setVisibility(View.VISIBLE);
                    imageCardView.getFallBackTitleView().setVisibility(View.GONE);
                }
            };
            // A bitmap replaces the call sign with the logo. A result without a bitmap, or an
            // error, hides the logo view and shows the call sign.
            liveFallBackChannelCallback = new Promise.UICallback<ImagePromise.Result>(mFragile) {
                @Override
                protected void onArrival(ImagePromise.Result result) {
                    if (result.bitmap != null) {
                        imageCardView.getTvContentDefaultChannelImage().setImageBitmap(result.bitmap);
                        imageCardView.getTvContentDefaultCallSign().setVisibility(View.GONE);
                        imageCardView.getTvContentDefaultChannelImage().setVisibility(View.VISIBLE);
                    }
                    onDefaultChannel(result);
                }

                @Override
                protected void onError(Exception ex) {
                    onDefaultChannel(null);
                }

                private void onDefaultChannel(ImagePromise.Result result) {
                    if (result == null || result.bitmap == null) {
                        imageCardView.getTvContentDefaultChannelImage().setVisibility(View.GONE);
                        imageCardView.getTvContentDefaultCallSign().setVisibility(View.VISIBLE);
                    }
                }
            };
        }

        void bind(Object item) {
            // Releases the previous item's promises before anything else, so their callbacks
            // cannot write into the card. The tag is then set before new promises start because
            // the callbacks read the item from it.
            unsubscribe();
            imageCardView.setTag(item);
            imageCardView.setUiTag(item, false);
            // Since && binds tighter than ||, this is true for any Stripe (a header card) or for
            // an ItvParentObject with no image of its own (a "see all" card).
            if ((item instanceof ItvParentObject) && !((ItvParentObject) item).hasOwnImage() ||
                    (item instanceof Stripe)) {
                final boolean isStripe = item instanceof Stripe;
                Drawable backgroundImageDrawable;
                // Item style 2 gets the portrait background and others the landscape one; stripe
                // headers replace this with the header selector below.
                int backgroundImageResId = mStripe.style.itemStyle == 2 ?
                        R.drawable.see_all_portrait_background :
                        R.drawable.see_all_landscape_background;
                String seeAllText;
                int seeAllTextSize;
                // Header cards take the header width, with the image view limited to half the
                // header height and padded so the icon sits centered near the top.
                setWidth(imageCardView.getContainer(), mImageDimens.getHeaderWidth());
                setWidth(imageCardView.getMainImageView(), mImageDimens.getHeaderImageViewWidth());
                setHeight(imageCardView.getMainImageView(), mImageDimens.getHeaderImageViewHeight());
                int horizontalPadding = mImageDimens.getHeaderImageViewPaddingHorizontal();
                int topPadding = mImageDimens.getHeaderImageViewPaddingTop();
                imageCardView.getMainImageView().setPadding(horizontalPadding, topPadding, horizontalPadding, 0);
                if (isStripe) {
                    backgroundImageDrawable = new TextDrawable(mImageDimens.getContext(), String.valueOf(mStripe.header.svgId),
                            R.color.header_normal_color, R.color.header_selected_color);
                    // When the header has no svgId, the image view is reduced to a height of 1 px.
                    if (mStripe.header.svgId == (char) 0) {
                        setHeight(imageCardView.getMainImageView(), 1);
                    }
                    seeAllText = mStripe.header.getTitle();
                    // Item style 1 at scaling 32 limits the header title to one line; unbind
                    // restores two.
                    if (mStripe.style.itemStyle == 1 &&
                            mStripe.style.posterScaling == 32) {
                        imageCardView.getSeeAllTextView().setMaxLines(1);
                    }
                    seeAllTextSize = getTextSize(mStripe.style.posterScaling, imageCardView.getContext());
                    backgroundImageResId = R.drawable.stripe_header_bg_selector;

                } else {
                    backgroundImageDrawable = new TextDrawable(mImageDimens.getContext(), String.valueOf(UIUtils.getCharFromHex(SEE_ALL_IMAGE)),
                            R.color.header_normal_color, R.color.white_text);
                    seeAllText = mImageDimens.getContext().getString(R.string.see_all);
                    // A non-empty button title replaces the default "see all" string.
                    if (mStripe.button != null && !TextUtils.isEmpty(mStripe.button.getTitle())) {
                        seeAllText = mStripe.button.getTitle();
                    }
                    seeAllTextSize = imageCardView.getContext().getResources().
                            getDimensionPixelSize(R.dimen.stripe_header_title_text_size_large);
                }
                imageCardView.getStripeItemBackground().setBackgroundResource(backgroundImageResId);
                imageCardView.setMainImage(backgroundImageDrawable);
                // The sizes come from getDimensionPixelSize, so they are applied in pixels rather
                // than scaled again.
                imageCardView.getSeeAllTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, seeAllTextSize);
                imageCardView.getSeeAllTextView().setText(seeAllText);
                imageCardView.getMainImageView().setBackgroundColor(0);
                imageCardView.getContainer().findViewById(R.id.asset_card_info_background).setVisibility(View.GONE);
                // The background uses the full image view size, not the header size, so header
                // cards line up with the posters around them.
                setHeight(imageCardView.getStripeItemBackground(), mImageDimens.getImageViewHeight());
                setWidth(imageCardView.getStripeItemBackground(), mImageDimens.getImageViewWidth());
                imageCardView.getStripeItemBackground().setVisibility(View.VISIBLE);
                imageCardView.showSeeAllText(true);

                //set all to null
                imageCardView.setTitleText(null);
                imageCardView.setContentText(null);

            } else {
                // Items that are neither header cards nor CommonInfo get only the tags set above.
                if (item instanceof CommonInfo) {
                    final CommonInfo info = (CommonInfo) item;
                    String title, subtitle;
                    final boolean isHorizontalStripe = mStripe.style.isHorizontal();
                    int bitmapWidth = mImageDimens.getBitmapWidth();
                    int bitmapHeight = mImageDimens.getBitmapHeight();
                    if (mStripe.contentType.equals(Stripe.ContentType.CHANNELS)) {
                        // In a channels stripe, each CommonInfo item must be a TvChannel or this
                        // cast throws.
                        imageCardView.setChannelNumber(((TvChannel) info).getChannelNumber());
                    }
                    setWidth(imageCardView.getContainer(), mImageDimens.getImageViewWidth());
                    setWidth(imageCardView.getMainImageView(), mImageDimens.getImageViewWidth());
                    setHeight(imageCardView.getMainImageView(), mImageDimens.getImageViewHeight());
                    // App library items load straight from their image URL, and stripe items from
                    // a URL built for the bitmap size. Everything else goes through
                    // makeImagePromise, with the usage chosen by item style and the
                    // stack-of-posters flag only outside superhero stripes.
                    if (item instanceof AppLibraryItem) {
                        posterPromise = ImagePromise.forURL(((AppLibraryItem) item).getImage().getUrl());
                    } else if (item instanceof StripeItem) {
                        posterPromise = ImagePromise.forURL(((StripeItem) item).getImageUrl(bitmapWidth, bitmapHeight));
                    } else {
                        posterPromise = UIUtils.makeImagePromise(info,
                                UIUtils.getImageUsage(info, mStripe.style.itemStyle), bitmapWidth, bitmapHeight,
                                true, mStripe.style.imageTagsMandatory, mStripe.style.imageTagsOptional,
                                !mStripe.style.isSuperhero() && info.getType().isStackOfPosters());
                    }
                    // Subscribed after posterPromise is stored, so unsubscribe can always reach
                    // it.
                    posterPromise.subscribeRecurring(mPosterCallback);
                    // The 1048576 flag leaves title and subtitle unset. App library items use
                    // their "eng" name with no subtitle; horizontal stripes use the main title
                    // instead of the full title.
                    if (RegularStripeAssetViewPresenter.this.getMetadataVisibility() != 1048576) {
                        if (item instanceof AppLibraryItem) {
                            title = ((AppLibraryItem) item).getName("eng");
                            subtitle = null;
                        } else {
                            title = isHorizontalStripe ? PlaybackUtils.getMainTitle(info) : PlaybackUtils.getTitle(info);
                            subtitle = PlaybackUtils.getRegularStripeSubtitle(info, isHorizontalStripe);
                        }
                        imageCardView.setTitleText(title);
                        imageCardView.setContentText(subtitle);
                    }
                    // Drawable choice: recording in progress uses the recording bar, a currently
                    // running program uses the live color, and anything else with a positive
                    // position falls back to the default bar.
                    if (!mStripe.style.isSuperhero() && mStripe.style.isProgressBarVisible()) {
                        final long currentTime = System.currentTimeMillis();
                        final Context context = mImageDimens.getContext();
                        Drawable progressDrawable = null;
                        int position = 0;
                        if (info.getType() == ItvObjectType.SINGLE_RECORDING) {
                            if (PlaybackUtils.isRecordingInProgress(info, currentTime)) {
                                position = PlaybackUtils.getActiveRecordingProgressValue((RecAsset) info, currentTime);
                                progressDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.asset_card_recording_progress_bar, context.getTheme());
                            }
                            // finished recordings load their details to show the watched position
                            final RecAsset singleRecording = (RecAsset) item;
                            // Compared against a fresh clock reading rather than currentTime;
                            // finished recordings fetch details for their watched position.
                            if (singleRecording.getEndDateTime() < System.currentTimeMillis()) {
                                mDetailsFinishedRecordingPromise = ((DetailsPromised) item).getDetailsPromise(mHolder);
                                mDetailsFinishedRecordingPromise.subscribe(mDetailsFinishedRecordingCallback);
                                // Zeroed so the bar stays hidden here;
                                // mDetailsFinishedRecordingCallback shows it once details report a
                                // positive position.
                                position = 0;
                            }
                        } else {
                            if (info instanceof TvProgram && ((TvProgram) info).isCurrentlyRunning()) {
                                progressDrawable = TvUtils.getLiveProgressColor(context);
                            }
                            position = PlaybackUtils.getCurrentProgressValue(info, currentTime);

                        }
                        int progressMax = PlaybackUtils.getMaxProgressValue(info);
                        // Padding-adjusted position; the bar shows only when this is above 0.
                        position = PadinPadoutHelper.getPositionForProgress(info, position);
                        if (position > 0) {
                            if (progressDrawable == null) {
                                progressDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.asset_card_progress_bar, context.getTheme());
                            }
                            imageCardView.showProgressBar(true);
                            imageCardView.setProgressBarDrawable(progressDrawable);
                            imageCardView.setProgressBarMax(DetailedInfoProvider.roundProgressDuration(progressMax));
                            imageCardView.setProgressBarProgress(DetailedInfoProvider.roundProgressDuration(position));
                        } else {
                            imageCardView.showProgressBar(false);
                        }
                    }
                }
            }
        }

        /**
         * Undoes what bind may have set: sizes return to the image view size, padding is zeroed,
         * the background returns to the default poster color, and the see-all text is hidden with
         * two lines allowed again. Default TV views are cleared and promises released last.
         */
        void unbind() {
            imageCardView.setMainImage((Drawable) null);
            imageCardView.setTitleText(null);
            imageCardView.setContentText(null);
            imageCardView.setProgressBarProgress(0);
            imageCardView.setProgressBarMax(0);
            imageCardView.showProgressBar(false);
            setWidth(imageCardView.getMainImageView(), mImageDimens.getImageViewWidth());
            setHeight(imageCardView.getMainImageView(), mImageDimens.getImageViewHeight());
            imageCardView.getMainImageView().setBackgroundColor(imageCardView.getContext().getResources().getColor(R.color.default_poster_color));
            imageCardView.getMainImageView().setPadding(0, 0, 0, 0);
            //clear stripe related
            if (imageCardView.getStripeItemBackground() != null) {
                imageCardView.getStripeItemBackground().setVisibility(View.GONE);
            }
            if (imageCardView.getMetadataContainer() != null) {
                imageCardView.getMetadataContainer().setVisibility(View.VISIBLE);
            }
            // Header binding shows the see-all text; height 0 collapses it again for content
            // cards.
            setHeight(imageCardView.getSeeAllTextView(), 0);
            imageCardView.showSeeAllText(false);
            imageCardView.getSeeAllTextView().setMaxLines(2);
            imageCardView.setChannelNumber(null);
            if (imageCardView.getFallBackTitleView() != null) {
                imageCardView.getFallBackTitleView().setVisibility(View.GONE);
            }
            imageCardView.setTvContentDefaultTitle(null);
            imageCardView.setTvContentDefaultSubtitle(null);
            imageCardView.setTvContentDefaultCallSign(null);
            imageCardView.setTvContentDefaultChannelImage(null);
            if (imageCardView.getTvContentDefaultLayout() != null) {
                imageCardView.getTvContentDefaultLayout().setVisibility(View.GONE);
            }
            unsubscribe();
        }

        /**
         * Poster and channel-logo promises are cancelled, unsubscribed and cleared. The details
         * promise is only unsubscribed.
         */
        private void unsubscribe() {
            if (posterPromise != null) {
                posterPromise.cancel();
                posterPromise.unsubscribe(mPosterCallback);
                posterPromise = null;
            }
            if (mDetailsFinishedRecordingPromise != null) {
                mDetailsFinishedRecordingPromise.unsubscribe(mDetailsFinishedRecordingCallback);
            }
            if (liveFallBackChannelImagePromise != null) {
                liveFallBackChannelImagePromise.cancel();
                liveFallBackChannelImagePromise.unsubscribe(liveFallBackChannelCallback);
                liveFallBackChannelImagePromise = null;
            }
        }

        private void setWidth(View view, int width) {
            // The view must already have layout params, because the returned object is written to
            // directly.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = width;
            view.setLayoutParams(layoutParams);
        }

        private void setHeight(View view, int height) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }

        private int getTextSize(int posterScaling, Context context) {
            // Scaling 32 gives the small title size, 128 the large one, and any other value the
            // medium one.
            switch (posterScaling) {
                case 32:
                    return context.getResources().getDimensionPixelSize(R.dimen.stripe_header_title_text_size_small);
                case 128:
                    return context.getResources().getDimensionPixelSize(R.dimen.stripe_header_title_text_size_large);
            }
            return context.getResources().getDimensionPixelSize(R.dimen.stripe_header_title_text_size_medium);
        }
    }
}
