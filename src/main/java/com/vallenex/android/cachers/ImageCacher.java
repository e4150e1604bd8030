package com.vallenex.android.cachers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;

import java.io.File;
import java.util.Collection;

/**
 * This class is responsible for fetching requested images from the network
 * and providing default placeholder drawables, which are kept in memory.
 */
public class ImageCacher {
    public static final String TAG = "ImageCacher";
    // Sentinel resource id meaning that no placeholder drawable is used.
    public static final int RESOURCE_ID_NULL = -1;
    private final float mStackWidthCoef;
    private final float mStackHeightCoef;
    private final Context context;
    private ArrayMap<String, Drawable> mDefaultDrawables = new ArrayMap<>();

    public ImageCacher(final Context ctx) {
        mStackWidthCoef = ctx.getResources().getFraction(R.fraction.poster_stack_width, 1, 1);
        mStackHeightCoef = ctx.getResources().getFraction(R.fraction.poster_stack_height, 1, 1);
        context = ctx;
    }

    /**
     * Shows the default placeholder drawable for the given object in the ImageView.
     *
     * @param obj       The object the image belongs to.
     * @param iv        The ImageView instance to populate.
     * @param usage     One of the {@link ImageUsage} entries.
     * @param blurImage Whether a blurred image is requested; no placeholder is shown then.
     * @param width     The desired width of the image.
     * @param height    The desired height of the image.
     */
    private void setDefaultImage(CommonInfo obj, ImageView iv, ImageUsage usage, final boolean blurImage, final int width, final int height) {
        // Mutating before setting keeps later changes to this view's drawable from affecting the
        // shared cached instance.
        final Drawable drawable = getDefaultDrawable(obj, usage, blurImage, width, height);
        if (drawable != null) {
            if (iv.getVisibility() == View.INVISIBLE) {
                iv.setVisibility(View.VISIBLE);
            }

            // getDefaultDrawable can return cached drawables, so they are mutated here rather than
            // shared as is.
            iv.setImageDrawable(drawable.mutate());
        }
    }

    public Drawable getDefaultDrawable(final CommonInfo obj, final ImageUsage usage, final boolean blurImage, final int width, final int height) {
        Drawable drawable = null;
        if (obj == null) {
            return null;
        }

        // Blurred requests get no placeholder, so the view keeps whatever it showed until the
        // blurred image arrives.
        if (blurImage) {
            return drawable;
        }

        int defaultResId;
        if (obj.isRestricted()) {
            defaultResId = R.drawable.poster_restricted;
        } else {
            switch (obj.getType()) {
                case TV_SCHEDULE:
                    // Schedule items use a flat color and skip the size-based poster choice below.
                    return ContextCompat.getDrawable(context, R.color.gray_80);
                default:
                    defaultResId = getDefaultDrawableResourceId(obj);
                    break;
            }
        }
        // For landscape sizes, a width of at least the screen width picks the superhero poster.
        // Otherwise only the portrait default becomes landscape, so restricted posters, avatars
        // and channels keep their own resource.
        if (width > height) {
            boolean isSuperHero = width >= LayoutUtils.getScreenWidth();
            if (isSuperHero) {
                defaultResId = R.drawable.default_poster_superhero;
            } else {
                if (R.drawable.default_poster_portrait == defaultResId) {
                    defaultResId = R.drawable.default_poster_landscape;
                }
            }
        } else if (isDefaultPosterSquare(width, height)) {
            defaultResId = R.drawable.default_poster_square;
        }

        return getPoster(defaultResId, width, height);
    }

    private int getDefaultDrawableResourceId(final CommonInfo obj) {
        switch (obj.getType()) {
            case TV_CHANNEL:
                return ImageCacher.RESOURCE_ID_NULL;
            case USER_ACCOUNT:
                return R.drawable.log_in_avatar_00;
            default:
                return R.drawable.default_poster_portrait;
        }
    }

    private Drawable getPoster(int id, int width, int height) {
        Drawable poster = null;
        if (id != ImageCacher.RESOURCE_ID_NULL) {
            // The cache key combines resource and size, as in "17_300x200", so each size is
            // rendered once and reused; entries are never removed.
            String key = id + "_" + width + "x" + height;
            poster = mDefaultDrawables.get(key);

            if (poster == null) {
                poster = new BitmapDrawable(context.getResources(), UIUtils.convertToBitmap(context, id, width, height));
                mDefaultDrawables.put(key, poster);
            }
        }

        return poster;
    }

    /**
     * Resolves the image for the request and loads it with Glide into the
     * request's ImageView or delivers it through the request's Message.
     *
     * @param imageRequest - {@link ImageRequest} instance
     */
    public void displayImage(final ImageRequest imageRequest) {
        final int width = imageRequest.getWidth();
        final int height = imageRequest.getHeight();
        final Message msg = imageRequest.getMessage();
        final ImageUsage usage = imageRequest.getUsage();
        final ImageView iv = imageRequest.getImageView();
        final ItvEdgeManager edgeManager = imageRequest.getEdgeManager();
        final CommonInfo itvObject = imageRequest.getItvObject();
        final boolean blurImage = imageRequest.isBlurImageRequested();
        final float stackWidthCoef = imageRequest.getStackWidthCoef();
        final float stackHeightCoef = imageRequest.getStackHeightCoef();

        // Without a positive size or an edge manager nothing can be loaded, so the request is
        // aborted instead of raising an error.
        if (width <= 0 || height <= 0 || edgeManager == null) {
            imageRequest.abort();
            return;
        }

        // The result has to go to either a message or a view; a request with neither is a caller
        // error.
        if (msg == null && iv == null) {
            throw new IllegalArgumentException("No callback mechanism is provided. Request message and imageView are null.");
        }

        if (itvObject == null) {
            // Without an object the request hash is used as the image URL
            String url = imageRequest.getHash();
            if (iv != null) {
                displayImage(imageRequest, url, iv, blurImage, width, height);
            } else {
                // A message delivery with no URL is aborted early; a view load goes ahead and lets
                // Glide report the failure.
                if (TextUtils.isEmpty(url)) {
                    imageRequest.abort();
                } else {
                    displayImage(imageRequest, url, msg, blurImage, width, height);
                }
            }
        } else {
            final String thumbnailUrl = getThumbnail(edgeManager, itvObject, usage, width, height, imageRequest.isStackOfPosters(), imageRequest.getMandatoryTags(), imageRequest.getOptionalTags(), stackWidthCoef, stackHeightCoef);
            // No thumbnail: message requests are aborted, and views get the placeholder with their
            // tag cleared so stale URL checks do not match.
            if (thumbnailUrl == null) {
                if (msg != null) {
                    imageRequest.abort();
                } else {
                    setDefaultImage(itvObject, iv, usage, blurImage, width, height);
                    iv.setTag(R.id.image_cacher_tag, null);
                }
            } else {
                String url = imageRequest.getHash();
                if (msg != null) {
                    // Restricted objects send a null bitmap so the receiver is still notified
                    // without loading the real image.
                    if (itvObject.isRestricted()) {
                        try {
                            msg.obj = (null);
                            msg.sendToTarget();
                        } catch (Exception ex) {
                            ItvLog.d(TAG, "message.sendToTarget() fails: " + ex.getMessage());
                        }
                    } else {
                        displayImage(imageRequest, thumbnailUrl, msg, blurImage, width, height);

                    }
                } else {
                    displayImage(imageRequest, itvObject, iv, thumbnailUrl, url, blurImage, usage, width, height);
                }
            }
        }
    }

    public String getThumbnail(ItvEdgeManager edgeManager, CommonInfo itvObject, ImageUsage usage,
            final int width, final int height, final boolean isStackOfPosters,
            final Collection<String> mandatoryTags, final Collection<String> optionalTags) {
        return getThumbnail(edgeManager, itvObject, usage, width, height, isStackOfPosters, mandatoryTags, optionalTags, 0.0f, 0.0f);
    }

    public String getThumbnail(ItvEdgeManager edgeManager, CommonInfo itvObject, ImageUsage usage,
                               final int width, final int height, final boolean isStackOfPosters,
                               final Collection<String> mandatoryTags,
                               final Collection<String> optionalTags, final float stackWidthCoef,
                               final float stackHeightCoef) {
        int stackWidth = 0;
        int stackHeight = 0;
        if (isStackOfPosters) {
            // Coefficients from the request win only when both are non-zero; otherwise the
            // resource fractions are used. For example, 200x300 with 0.9 and 0.8 gives a 180x240
            // stack.
            if (stackWidthCoef != 0.0f && stackHeightCoef != 0.0f) {
                stackWidth = (int) (width * stackWidthCoef);
                stackHeight = (int) (height * stackHeightCoef);
            } else {
                stackWidth = (int) (width * mStackWidthCoef);
                stackHeight = (int) (height * mStackHeightCoef);
            }
        }
        final String imageUrl = edgeManager.getImagesUrl();
        return edgeManager.getThumbnail(itvObject, usage, width, height, stackWidth, stackHeight, imageUrl, mandatoryTags, optionalTags);
    }

    private void displayImage(ImageRequest imageRequest, CommonInfo itvObject, ImageView iv, String thumbnailUrl,
                              String url, final boolean blurImage, ImageUsage usage, final int width, final int height) {
        iv.setColorFilter(null);
        // The view is tagged with the thumbnail URL it was last asked to show, for code that
        // checks which image a recycled view should hold.
        iv.setTag(R.id.image_cacher_tag, thumbnailUrl);
        if (itvObject.isRestricted()) {
            iv.setVisibility(View.VISIBLE);
            // Restricted objects show only the restricted poster and never load the thumbnail.
            iv.setImageDrawable(getPoster(R.drawable.poster_restricted, width, height));
        } else {
            setDefaultImage(itvObject, iv, usage, blurImage, width, height);
            displayImage(imageRequest, thumbnailUrl, iv, blurImage, width, height);
        }
    }

    /**
     * Calculates the sample size for the down sampling of the {@link Bitmap}
     *
     * @param options   A {@link BitmapFactory.Options} to get the cropping parameters of the {@link Bitmap}
     * @param reqWidth  An int describing the required width of the {@link Bitmap}
     * @param reqHeight An int describing the required height of the {@link Bitmap}
     * @return The sample size to scale the original bitmap. This parameter
     * indicates how much we scale down the image.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Sample size stays 1 unless the image is larger than requested in at least one dimension.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Gives a down sampled {@link Bitmap}
     *
     * @param file      A file pointing to the original {@link Bitmap} to be down sampled.
     * @param reqWidth  An int describing the required width of the {@link Bitmap}
     * @param reqHeight An int describing the required height of the {@link Bitmap}
     * @return The down sampled {@link Bitmap}
     */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only fills in outWidth and outHeight and returns no bitmap.
        BitmapFactory.decodeFile(file.getPath(), options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Loads the image of the request if it has an edge manager.
     *
     * @param imageRequest - {@link ImageRequest} instance
     */
    public void saveImage(final ImageRequest imageRequest) {
        // Null requests, or requests without an edge manager, are ignored instead of being
        // aborted.
        if (imageRequest != null) {
            final ItvEdgeManager edgeManager = imageRequest.getEdgeManager();
            if (edgeManager != null) {
                displayImage(imageRequest);
            }
        }
    }

    public static Drawable getPlaceholderImageSingle(Context context, boolean isLandscape) {
        Drawable placeHolderDrawable = null;
        if (isLandscape) {
            placeHolderDrawable = context.getResources().getDrawable(R.drawable.default_poster_landscape);
        } else {
            placeHolderDrawable = context.getResources().getDrawable(R.drawable.default_poster_portrait);
        }
        return placeHolderDrawable;
    }

    public static Drawable getPlaceholderForPageAd(final Context context, final int imageWidth, final int imageHeight) {
        Drawable placeholder = context.getResources().getDrawable(R.drawable.default_poster_superhero);
        Drawable result = getResizedVectorDrawable(context, placeholder, imageWidth, imageHeight);
        return result;
    }

    public static Drawable getResizedVectorDrawable(final Context context, final Drawable drawable, final int width, final int height) {
        Drawable result = null;
        try {
            // RGB_565 drops alpha, so transparent parts of the drawable come out black. Invalid
            // sizes raise an exception that is caught, leaving the result null.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            result = new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private RequestOptions getRequestOptions(final int width, final int height) {
        final RequestOptions requestOptions = new RequestOptions();
        // Sizes of 1 or less are left as Glide's own target sizing.
        if (width > 1 && height > 1) {
            requestOptions.override(width, height);
        }

        return requestOptions;
    }

    /**
     * Loads the image as a {@link Bitmap}, optionally blurs it, and sends it
     * as the object of the provided message.
     */
    private void displayImage(final ImageRequest imageRequest, final String url, final Message msg, final boolean blurImage, final int width, final int height) {
        GlideApp.with(context)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // ignore
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        Bitmap blurredBitmap = null;
                        // Blurring happens on the delivered bitmap before it is handed to the
                        // message's handler.
                        if (blurImage) {
                            blurredBitmap = UIUtils.blurImage(resource);
                        } else {
                            blurredBitmap = resource;
                        }

                        // Sending a message twice or to a dead handler throws; this is logged so
                        // it does not crash the Glide callback.
                        try {
                            msg.obj = (blurredBitmap);
                            msg.sendToTarget();
                        } catch (Exception ex) {
                            ItvLog.d(TAG, "displayImage msg.sendToTarget() fails: " + ex.getMessage());
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        imageRequest.abort();
                        ItvLog.d(TAG, "onLoadFailed url - " + url);
                    }
                });
    }

    private void displayImage(final ImageRequest imageRequest, final String url, final ImageView iv, final boolean blurImage, final int width, final int height) {
        GlideApp.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        imageRequest.abort();
                        ItvLog.d(TAG, "onLoadFailed url - " + url);
                        // Returning false lets Glide continue with its normal failure handling for
                        // the view target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (blurImage && resource instanceof BitmapDrawable) {
                            iv.setImageBitmap(UIUtils.blurImage(((BitmapDrawable) resource).getBitmap()));
                            return true;
                        }
                        if (target instanceof CustomViewTarget) {
                            View view = ((CustomViewTarget<?, ?>) target).getView();
                            ItvLog.d(TAG, "displayImage CustomViewTarget success: " + url);
                            // Makes a view that was hidden as INVISIBLE visible when its image
                            // arrives; GONE views are left as they are.
                            if (view.getVisibility() == View.INVISIBLE) {
                                view.setVisibility(View.VISIBLE);
                            }
                        }

                        return false;
                    }
                })
                .into(iv);
    }

    /**
     * Clears the cache of OkHttpLibraryGlideApp
     */
    public void clearHardCache() {
        OkHttpLibraryGlideApp.clearCache();
    }

    /**
     * Removes all resources from the memory cache
     */
    public void purgeCache() {
        GlideApp.get(context).clearMemory();
    }

    public boolean isDefaultPosterSquare(int width, int height) {
        // Despite the variable name, this checks only for a square size.
        boolean isSuperHero = width == height;
        return isSuperHero;
    }
}
