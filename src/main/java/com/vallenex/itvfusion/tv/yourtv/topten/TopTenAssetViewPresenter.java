/*
 * Presents Top Ten row cards by building AssetCardView cards whose poster area is sized from two
 * dimension resources. On bind, it requests a poster for the CommonInfo item through
 * UIUtils.makeImagePromise and shows the image when it arrives. Each holder owns one callback,
 * created once and subscribed to each new promise. Unbind clears the card, then cancels and
 * unsubscribes the promise, so a recycled card stops listening for the previous item's image. When
 * only a default image or an error comes back, the item's title is shown over the card instead.
 */
package com.vallenex.itvfusion.tv.yourtv.topten;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.cachers.ImageTagsHelper;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;

public class TopTenAssetViewPresenter extends Presenter {

    private final Context context;
    private final Promise.Fragile fragile;
    /**
     * Read once from resources and shared by every holder this presenter creates.
     */
    private final ImageCardViewImageDimensions imageDimens;

    public TopTenAssetViewPresenter(final Context context, final Promise.Fragile fragile) {
        this.imageDimens = new ImageCardViewImageDimensions(context);
        this.context = context;
        this.fragile = fragile;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        AssetCardView imageCardView = new AssetCardView(context, false, 32768, 2, 32);
        final ImageView imageView = imageCardView.getMainImageView();
        // Caps the image at the card size. adjustViewBounds stays off, so the view does not resize
        // to the bitmap's aspect ratio.
        imageView.setMaxWidth(imageDimens.getImageViewWidth());
        imageView.setMaxHeight(imageDimens.getImageViewHeight());
        imageView.setAdjustViewBounds(false);
        imageCardView.setInfoVisibility(View.VISIBLE);

        return new TopTenAssetViewHolder(imageCardView, fragile, imageDimens);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        ((TopTenAssetViewHolder) viewHolder).bind(item);
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
        ((TopTenAssetViewHolder) viewHolder).unbind();
    }

    private static class ImageCardViewImageDimensions {
        private final Size mImageViewSize;

        public ImageCardViewImageDimensions(final Context context) {
            int width = context.getResources().getDimensionPixelSize(R.dimen.top_ten_image_card_width);
            int height = context.getResources().getDimensionPixelSize(R.dimen.top_ten_image_card_height);
            mImageViewSize = new Size(width, height);
        }

        public int getImageViewWidth() {
            return mImageViewSize.getWidth();
        }

        public int getImageViewHeight() {
            return mImageViewSize.getHeight();
        }
    }

    private static class TopTenAssetViewHolder extends ViewHolder {

        private final AssetCardView imageCardView;
        private CommonInfo info;
        /**
         * Null between unbind and the next bind.
         */
        private Promise<ImagePromise.Result> posterPromise;
        private final ImageCardViewImageDimensions imageDimens;
        /**
         * Created once per holder and subscribed to each new poster promise, so unsubscribing it
         * in unbind removes exactly this holder's listener.
         */
        private final Promise.Callback<ImagePromise.Result> posterCallback;

        public TopTenAssetViewHolder(final View view, final Promise.Fragile fragile, final ImageCardViewImageDimensions imageDimens) {
            super(view);
            this.imageCardView = (AssetCardView) view;
            this.imageDimens = imageDimens;
            this.posterCallback = new Promise.UICallback<ImagePromise.Result>(fragile) {
                @Override
                protected void onArrival(final ImagePromise.Result result) {
                    /* In case we've got default and image is already set, we don't want set blank image */
                    if (result.isDefault && imageCardView.getMainImageDrawable() != null)
                        return;
                    // A ready drawable is stretched to fill the view with FIT_XY. A bitmap instead
                    // gets a scale type chosen from its size.
                    if (result.drawable != null) {
                        imageCardView.setMainImageScaleType(ImageView.ScaleType.FIT_XY);
                        imageCardView.setMainImage(result.drawable);
                    } else if (result.bitmap != null) {
                        final Bitmap bitmap = result.bitmap;
                        final int imageViewWidth = imageDimens.getImageViewWidth();
                        final int imageViewHeight = imageDimens.getImageViewHeight();

                        // For example, a stack of posters always keeps FIT_CENTER. Any other
                        // bitmap switches to CENTER_CROP when ImageUtils.isSideLowerWithPercentage
                        // holds for its width against the view width or its height against the
                        // view height.
                        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

                        if (!result.builder.isStackOfPosters() &&
                                    (ImageUtils.isSideLowerWithPercentage(bitmap.getWidth(), imageViewWidth) ||
                                             ImageUtils.isSideLowerWithPercentage(bitmap.getHeight(), imageViewHeight))) {
                            scaleType = ImageView.ScaleType.CENTER_CROP;
                        }
                        imageCardView.setMainImageScaleType(scaleType);
                        imageCardView.setMainImage(bitmap);
                    }

                    // Runs after either branch, and also when the result carries neither drawable
                    // nor bitmap. Only the early return above skips it, which leaves the card as
                    // it is.
                    onImage(result);
                }

                @Override
                protected void onError(final Exception e) {
                    // A failed load is handled like a default image, so the title is shown
                    // instead.
                    onImage(null);
                }

                private void onImage(final ImagePromise.Result result) {
                    /* In case default image, we want to show the title over the default image */
                    boolean isDefaultImage = result == null || result.isDefault;

                    if (isDefaultImage) {
                        // info is set in bind before the promise is subscribed, so the title
                        // belongs to the item this card is showing.
                        final String animName = info.getTitle();
                        imageCardView.getFallBackTitleView().setText(animName);
                        imageCardView.getFallBackTitleView().setVisibility(View.VISIBLE);
                    } else {
                        imageCardView.getFallBackTitleView().setVisibility(View.GONE);
                        // A real poster hides both the fallback title and the default layout.
                        imageCardView.getTvContentDefaultLayout().setVisibility(View.GONE);
                    }
                }
            };
        }

        public void bind(final Object obj) {
            this.info = (CommonInfo) obj;

            // The container and the image view are forced to the same size before the request.
            // Their layout params must already exist.
            setSizes(imageCardView.getContainer(), imageDimens);
            setSizes(imageCardView.getMainImageView(), imageDimens);

            imageCardView.getMainImageView().setBackgroundColor(imageCardView.getContext().getResources().getColor(android.R.color.transparent));
            // The requested width and height match the view, and the stack-of-posters flag comes
            // from the item's type.
            this.posterPromise = UIUtils
                    .makeImagePromise(info,
                                      ImageUsage.DETAILS,
                                      imageDimens.getImageViewWidth(),
                                      imageDimens.getImageViewHeight(),
                                      true,
                                      ImageTagsHelper.getMandatoryTagsPosterVODForATV(),
                                      ImageTagsHelper.getOptionalTagsPosterVODForATV(),
                                      info.getType().isStackOfPosters(),
                                      0.06f,
                                      0.06f);

            // Subscribed after posterPromise is stored, so unbind can cancel and unsubscribe it.
            posterPromise.subscribeRecurring(posterCallback);

        }

        public void unbind() {
            // Clears the image and title so a recycled card shows nothing stale before its next
            // bind.
            imageCardView.setMainImage((Drawable) null);
            imageCardView.getFallBackTitleView().setText("");

            // Null-checked so an unbind without a prior bind, or a second unbind, does nothing
            // further.
            if (posterPromise != null) {
                posterPromise.cancel();
                posterPromise.unsubscribe(posterCallback);
                posterPromise = null;
            }
        }

        private void setSizes(final View view, final ImageCardViewImageDimensions imageDimens) {
            final ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = imageDimens.getImageViewHeight();
            lp.width = imageDimens.getImageViewWidth();
            view.setLayoutParams(lp);
        }
    }
}
