package com.vallenex.android.cachers;

import android.os.Message;
import android.widget.ImageView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Contains all the necessary information to fire an image request
 */
public class ImageRequest
{

    /**
     * Log tag used by abort() when the completion message cannot be sent.
     */
    public static final String TAG = ImageRequest.class.getSimpleName();
    
    /**
     * Process-wide setting read by every ImageRequest constructor, so changing it affects only
     * requests built afterwards.
     */
    private static DeviceOrientation DEFAULT_ORIENTATION = DeviceOrientation.Unknown;

    /**
     * Orientation whose name is added to a request's optional tags, unless it is Unknown.
     */
    public enum DeviceOrientation
    {
        VERTICALDEVICE,
        HORIZONTALDEVICE,
        Unknown
    }

    private final CommonInfo itvObject; //the itv object of the image request
    private final ImageUsage usage; //image usage (Poster/background)

    private final int width; //requested width
    private final int height; //requested height

    private final boolean isStackOfPosters;

    private final WeakReference<ImageView> imageView; //image view (the referent is null once it was collected)

    private final ItvEdgeManager edgeManager;

    private final boolean isBlurImageRequested; //true if blur image is requested

    private final Message message; //message which was sent with the request

    private final String url;

    private final boolean useDefaultImage;

    private final Set<String> mandatoryTags;
    private final Set<String> optionalTags;

    private final float mStackWidthCoef;
    private final float mStackHeightCoef;
    
    /**
     * Both tag sets must be non-null because their sizes are read here. Builder always supplies at
     * least empty sets.
     */
    private ImageRequest(final CommonInfo itvObject, final ImageUsage usage,
                        final int width, final int height,
                        final boolean isStackOfPosters,
                        final WeakReference<ImageView> imageView,
                        final ItvEdgeManager edgeManager,
                        final boolean isBlurImageRequested,
                        final Message message,
                        final String url,
                        final boolean useDefaultImage,
                        final Set<String> mandatoryTags,
                        final Set<String> optionalTags,
                        float widthCoef,
                        float heightCoef)
    {
        this.itvObject = itvObject;
        // A null usage falls back to the object's default usage. It stays null when there is no
        // object either.
        this.usage = ((usage == null && itvObject != null) ? itvObject.getDefaultImageUsage() : usage);

        this.width = width;
        this.height = height;

        this.isStackOfPosters = isStackOfPosters;

        this.imageView = imageView;

        this.edgeManager = edgeManager;

        this.isBlurImageRequested = isBlurImageRequested;

        this.message = message;

        this.url = url;
        
        this.useDefaultImage = useDefaultImage;

        Set<String> optionals;
        // The orientation tag is added only when the caller asked for some tags. Untagged requests
        // keep an empty optional set and so keep their plain hash.
        if (mandatoryTags.size() > 0 || optionalTags.size() > 0) {
            if (DEFAULT_ORIENTATION != DeviceOrientation.Unknown) {
                // Copy first so the orientation name is not written into the builder's set.
                // Otherwise it would leak into later builds from that builder.
                optionals = new HashSet<>(optionalTags);
                optionals.add(DEFAULT_ORIENTATION.toString());
            } else {
                optionals = optionalTags;
            }
        } else{
            optionals = optionalTags;
        }

        // Callers get read-only views, so tags cannot be changed through the getters.
        this.mandatoryTags = Collections.unmodifiableSet(new HashSet<>(mandatoryTags));
        this.optionalTags = Collections.unmodifiableSet(new HashSet<>(optionals));

        this.mStackWidthCoef = widthCoef;
        this.mStackHeightCoef = heightCoef;
    }

    public CommonInfo getItvObject()
    {
        return itvObject;
    }

    public ImageUsage getUsage()
    {
        return usage;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public boolean isStackOfPosters()
    {
        return isStackOfPosters;
    }

    /**
     * Returns null when no view was set or when the view has already been garbage collected.
     */
    public ImageView getImageView()
    {
        return

                imageView == null ?
                        null : imageView.get();
    }

    public ItvEdgeManager getEdgeManager()
    {
        return edgeManager;
    }

    public boolean isBlurImageRequested()
    {
        return isBlurImageRequested;
    }

    public Message getMessage()
    {
        return message;
    }

    /**
     * Gets the image request's hash,
     * calculated with the provided request params
     *
     * @return {@link String} The request's hash
     */
    public String getHash()
    {
        // Serves as the cache key for this request. Two requests with equal inputs produce equal
        // hashes.
        String hash = null;

        // Without an object, the key is the url given to Builder.setHash. It may be null if none
        // was set.
        if(itvObject == null)
        {
            hash = url;
        }
        else
        {
            // The stack flag is passed as a 1/0 value in both numeric slots. Non-stack and stack
            // posters of the same object therefore get different keys.
            int stack = isStackOfPosters ? 1 : 0;
            // edgeManager must be non-null on this path, and the key depends on its current images
            // url.
            hash = edgeManager.getThumbnailHash
                    (
                            itvObject, usage, width, height,
                            stack, stack,
                            isBlurImageRequested,
                            edgeManager.getImagesUrl(),
                            mandatoryTags, optionalTags);
        }

        return hash;
    }

    public float getStackWidthCoef()
    {
        return mStackWidthCoef;
    }

    public float getStackHeightCoef()
    {
        return mStackHeightCoef;
    }

    public Set<String> getMandatoryTags() {
        return mandatoryTags;
    }

    public Set<String> getOptionalTags() {
        return optionalTags;
    }

    /**
     * Sends the pending message with a null obj, so the receiver is still notified but gets no
     * result.
     */
    public void abort()
    {
        if (message != null) {
            // sendToTarget throws when the message has no target handler. That is logged and
            // swallowed so that abort never fails.
            try {
                message.obj = null;
                // dispatch the message
                message.sendToTarget();
            }
            catch (Exception e) {
                ItvLog.d(TAG, "message.sendToTarget() fails: " + e.getMessage());
            }
        }
    }

    /**
     * Takes effect only for requests constructed after this call. Existing requests keep their
     * tags.
     */
    public static void setDefaultOrientation(DeviceOrientation value) {
        DEFAULT_ORIENTATION = value;
    }

    public static DeviceOrientation getDefaultOrientation() {
        return DEFAULT_ORIENTATION;
    }

    /**
     * Mutable, not thread-safe builder. Width, height and edge manager are fixed at construction,
     * and everything else is optional.
     */
    public static final class Builder
    {
        public boolean isStackOfPosters() {
            return isStackOfPosters;
        }

        public boolean isUseDefaultImage() {
            return useDefaultImage;
        }

        public CommonInfo itvObject; //the itv object of the image request
        private ImageUsage usage; //image usage (Poster/background)

        private final int width; //requested width
        private final int height; //requested height

        private boolean isStackOfPosters;

        private WeakReference<ImageView> imageView; //image view (the referent is null once it was collected)

        private final ItvEdgeManager edgeManager;

        private boolean isBlurImageRequested; //true if blur image is requested

        private Message message; //message which was sent with the request

        private String url;

        private boolean useDefaultImage;

        private Set<String> mandatoryTags;
        private Set<String> optionalTags;

        private float stackWidthCoef;
        private float stackHeightCoef;

        /**
         * Creates new instance of a Builder for {@link ImageRequest} class
         *
         * @param edgeManager {@link ItvEdgeManager} Edge manager
         * @param width       Requested width
         * @param height      Requested height
         */
        public Builder(final ItvEdgeManager edgeManager,
                       final int width, final int height)
        {
            this.edgeManager = edgeManager;
            this.width = width;
            this.height = height;
            // Starts from immutable empty sets. The addTags methods swap them for a HashSet before
            // the first add.
            mandatoryTags = Collections.emptySet();
            optionalTags = Collections.emptySet();
            // Stack coefficients default to 0 when never set.
            stackWidthCoef = 0;
            stackHeightCoef = 0;
        }

        /**
         * Shallow copy. The tag sets, view reference and message are shared with the source
         * builder. Once a source set is non-empty, adding tags through either builder changes
         * both.
         */
        public Builder(Builder builder) {
            itvObject = builder.itvObject;
            usage = builder.usage;

            width = builder.width;
            height = builder.height;

            isStackOfPosters = builder.isStackOfPosters;

            imageView = builder.imageView;

            edgeManager = builder.edgeManager;

            isBlurImageRequested = builder.isBlurImageRequested;

            message = builder.message;

            url = builder.url;

            useDefaultImage = builder.useDefaultImage;

            mandatoryTags = builder.mandatoryTags;
            optionalTags = builder.optionalTags;

            stackWidthCoef = builder.stackWidthCoef;
            stackHeightCoef = builder.stackHeightCoef;
        }

        /**
         * Sets the Itv object of the image request
         *
         * @param itvObject {@link CommonInfo} Itv object of the image request
         * @return {@link Builder}
         */
        public Builder setCommonInfo(CommonInfo itvObject)
        {
            this.itvObject = itvObject;
            return this;
        }

        /**
         * Sets the Image usage of the request
         *
         * @param usage {@link ImageUsage} Image usage of the request
         * @return {@link Builder}
         */
        public Builder setImageUsage(final ImageUsage usage)
        {
            this.usage = usage;
            return this;
        }

        /**
         * Sets if the image request is for stack poster
         *
         * @param isStackOfPosters True if the poster is a stack, false otherwise
         * @return {@link Builder}
         */
        public Builder createStack(boolean isStackOfPosters)
        {
            this.isStackOfPosters = isStackOfPosters;
            return this;
        }

        /**
         * Sets if the image request should return blur image
         *
         * @param isBlurImageRequested True if blur image is requested, false otherwise
         * @return {@link Builder}
         */
        public Builder blurImage(boolean isBlurImageRequested)
        {
            this.isBlurImageRequested = isBlurImageRequested;
            return this;
        }


        /**
         * Sets the target image view for the request
         * which will be painted after the request is completed
         *
         * @param imageView {@link ImageView} The image view
         * @return {@link Builder}
         */
        public Builder setImageView(final ImageView imageView)
        {
            // Held weakly so a pending request does not keep a detached view and its context
            // alive.
            this.imageView = new WeakReference<>(imageView);
            return this;
        }

        /**
         * Sets the message which will be fired after the request is completed
         *
         * @param message {@link Message} The message which will be fired
         *                after the request is completed
         * @return {@link Builder}
         */
        public Builder setMessage(Message message)
        {
            this.message = message;
            return this;
        }

        /**
         * The image request hash
         *
         * @param url {@link String}
         * @return {@link Builder}
         */
        public Builder setHash(String url)
        {
            this.url = url;
            return this;
        }

        /**
         * True if the default image should be returned if the requested image is invalid
         *
         * @param useDefaultImage true if the default image should be returned if the requested image is invalid
         * @return {@link Builder}
         */
        public Builder setUseDefaultImage(boolean useDefaultImage)
        {
            this.useDefaultImage = useDefaultImage;
            return this;
        }

        /**
         * The empty default set is immutable, so it is replaced before adding. Adding an empty
         * collection leaves the set empty. A null collection throws.
         */
        public Builder addTagsMandatory(Collection<String> tags) {
            if (this.mandatoryTags.size() == 0) {
                this.mandatoryTags = new HashSet<>();
            }
            this.mandatoryTags.addAll(tags);
            return this;
        }

        public Builder addTagsOptional(Collection<String> tags) {
            if (this.optionalTags.size() == 0) {
                this.optionalTags = new HashSet<>();
            }
            this.optionalTags.addAll(tags);
            return this;
        }

        public Builder setStackWidthCoef(float coef) {
            this.stackWidthCoef = coef;
            return this;
        }

        public Builder setStackHeightCoef(float coef) {
            this.stackHeightCoef = coef;
            return this;
        }

        public String getHash()
        {
            return url;
        }

        /**
         * Creates an instance of {@link ImageRequest} with
         * the provided options.
         *
         * @return {@link ImageRequest} instance with the provided options
         */
        public ImageRequest build()
        {
            // The tag sets are passed as they are; the constructor copies them before wrapping
            // them.
            return new ImageRequest(itvObject, usage, width, height, isStackOfPosters,
                    imageView, edgeManager, isBlurImageRequested,
                    message, url, useDefaultImage, mandatoryTags, optionalTags, stackWidthCoef, stackHeightCoef);
        }

        public CommonInfo getItvObject() {
            return itvObject;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public ImageUsage getUsage() {
            return usage;
        }

        public boolean isBlurImageRequested() {
            return isBlurImageRequested;
        }
    }

    @Override
    public String toString()
    {
        // Locale.ROOT keeps the number formatting independent of the device language.
        return String.format(Locale.ROOT, "width : %d, height : %d, edgeManager : %s", width, height, edgeManager);
    }
}
