/*
 * Adapts the message-based image cacher to a Promise. A request posts to the main thread and hands
 * the cacher a request that carries a reply message. The bitmap that comes back becomes a Result.
 * A missing bitmap becomes the content's placeholder when the content is restricted, and a failure
 * otherwise, so fallbacks chained on the promise can take over. A generation counter, raised by
 * each request and by each cancel, makes replies to superseded or cancelled requests be ignored.
 */
package com.vallenex.android.utils.async;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.interfaces.CommonInfo;

/**
 * The image of a request (a content's poster, a URL), loaded through the image cacher. It fails
 * when there is no image, so that a fallback can follow; a restricted content gives its
 * placeholder instead (isDefault).
 */
public class ImagePromise extends Promise<ImagePromise.Result> {

    /** A loaded image. */
    public static class Result {
        /** null for a placeholder */
        public final Bitmap bitmap;
        public final Drawable drawable;
        /** the request it answers */
        public final ImageRequest.Builder builder;
        /** the placeholder of the content, not its image */
        public final boolean isDefault;

        Result(Bitmap bitmap, Drawable drawable, ImageRequest.Builder builder, boolean isDefault) {
            this.bitmap = bitmap;
            this.drawable = drawable;
            this.builder = builder;
            this.isDefault = isDefault;
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final ImageRequest.Builder builder;
    /**
     * Counts requests and cancels. A reply is used only if no newer request or cancel happened
     * after it was asked for.
     */
    private volatile int generation;

    public ImagePromise(ImageRequest.Builder builder) {
        super(null);
        this.builder = builder;
    }

    /** The image at a URL, at its own size. */
    public static ImagePromise forURL(String url) {
        return new ImagePromise(new ImageRequest.Builder(ItvSession.getInstance().getEdgeManager(), 1, 1).setHash(url));
    }

    @Override
    protected void doRequest(Pipeline.Priority urgency) {
        // The number is taken before posting, so a cancel that comes before the posted code runs
        // still invalidates this request.
        final int request = ++generation;
        MAIN.post(() -> {
            // The receiver is made on the main looper, so the cacher's reply, and with it deliver,
            // runs on the main thread.
            Handler receiver = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // A stale reply is dropped. Anything that is not a Bitmap counts as no image.
                    if (request == generation) {
                        deliver(msg.obj instanceof Bitmap ? (Bitmap) msg.obj : null);
                    }
                }
            };
            // The reply message is set on a new builder made from the stored one, which keeps
            // serving later requests and the Result.
            ImageRequest.Builder copy = new ImageRequest.Builder(builder).setMessage(receiver.obtainMessage());
            ItvSession.getInstance().getImageManager().displayImage(copy.build());
        });
    }

    private void deliver(Bitmap bitmap) {
        ImageCacher cacher = ItvSession.getInstance().getImageManager();
        CommonInfo content = builder.getItvObject();
        if (bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(ItvSession.getInstance().getContext().getResources(), bitmap);
            internalCallback.onFinish(new Present<Object>(new Result(bitmap, drawable, builder, false)));
        } else if (content != null && content.isRestricted()) {
            Drawable placeholder = cacher.getDefaultDrawable(content, builder.getUsage(), builder.isBlurImageRequested(),
                    builder.getWidth(), builder.getHeight());
            internalCallback.onFinish(new Present<Object>(new Result(null, placeholder, builder, true)));
        } else {
            // Reported as a failure so that a fallback given to then or also on this promise runs.
            internalCallback.onFinish(new HopelessFuture<Result>(new IllegalStateException("No image for " +
                    (content != null ? content.getTitle() : builder.getHash()))));
        }
    }

    /** A late image of a cancelled request is dropped. */
    @Override
    protected void doCancel() {
        // The base class's status check alone is not enough. After a new request the status is
        // RUNNING again, and only the counter tells an old reply from the new one.
        generation++;
    }
}
