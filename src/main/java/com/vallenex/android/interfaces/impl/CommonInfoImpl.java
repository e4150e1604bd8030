/*
 * Holds the common information of a content item, filled either from a JSON response through a
 * ResponseDataMapper or from a Parcel. The JSON constructor reads each property with a default.
 * Missing keys give null for uri, thumbnail and children, and empty strings for the other texts.
 * Parcel reading and writing go through the same fields in the same order. The getters fill gaps:
 * the thumbnail falls back to the first image, and the image list is never returned as null.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The common info of a content item: uri, title, ids, descriptions, images. */
public class CommonInfoImpl implements CommonInfoUnit {

    private String uri;
    private String thumbnail;
    private String title;
    private String contentId;
    private String description;
    private String reducedDescription;
    private String children;
    private String analyticsSubObjectId;
    private boolean technicallyPlayable;
    /**
     * Replaced as a whole by the JSON constructor, setImages or the Parcel constructor, so it can
     * become null; getImages, getImage and getThumbnail all check for that.
     */
    private List<ItvCommonObject.Image> images = new ArrayList<>();

    public CommonInfoImpl() {
    }

    public CommonInfoImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jo) {
        uri = mapper.valueFor(parser, jo, URI, (String) null);
        thumbnail = mapper.valueFor(parser, jo, THUMBNAIL, (String) null);
        title = mapper.valueFor(parser, jo, TITLE, "");
        contentId = mapper.valueFor(parser, jo, CONTENT_ID, "");
        description = mapper.valueFor(parser, jo, DESCRIPTION, "");
        reducedDescription = mapper.valueFor(parser, jo, REDUCED_DESCRIPTION, "");
        children = mapper.valueFor(parser, jo, CHILDREN, (String) null);
        // Must run after contentId is read, because the analytics id defaults to the content id.
        // Swapping the two lines would pass null as the default.
        analyticsSubObjectId = mapper.valueFor(parser, jo, ANALYTICS_SUB_OBJECT_ID, contentId);
        technicallyPlayable = mapper.valueFor(parser, jo, TECHNICALLY_PLAYABLE, false);
        // A missing image array becomes an empty one, so parseFromJSONArray always receives an
        // array.
        JSONArray imageArray = mapper.valueFor(parser, jo, IMAGES, new JSONArray());
        images = ItvCommonObject.Image.parseFromJSONArray(imageArray);
        // An empty description is filled from the reduced one. For example, description "" and
        // reduced "Short text" make getDescription return "Short text", while
        // getReducedDescription still returns the reduced text.
        if (description.isEmpty()) {
            description = reducedDescription;
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a new field has to go in
     * the same place in both.
     */
    protected CommonInfoImpl(Parcel in) {
        uri = in.readString();
        thumbnail = in.readString();
        title = in.readString();
        contentId = in.readString();
        description = in.readString();
        reducedDescription = in.readString();
        children = in.readString();
        analyticsSubObjectId = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        technicallyPlayable = in.readByte() != 0;
        // Gives back null when a null list was written, which is one reason the image getters
        // check for null.
        images = in.createTypedArrayList(ItvCommonObject.Image.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(thumbnail);
        dest.writeString(title);
        dest.writeString(contentId);
        dest.writeString(description);
        dest.writeString(reducedDescription);
        dest.writeString(children);
        dest.writeString(analyticsSubObjectId);
        dest.writeByte((byte) (technicallyPlayable ? 1 : 0));
        dest.writeTypedList(images);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CommonInfoImpl> CREATOR = new Parcelable.Creator<CommonInfoImpl>() {
        @Override
        public CommonInfoImpl createFromParcel(Parcel source) {
            return new CommonInfoImpl(source);
        }

        @Override
        public CommonInfoImpl[] newArray(int size) {
            return new CommonInfoImpl[size];
        }
    };

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getThumbnail() {
        // The first image's source, whatever its usage, is used only when no thumbnail was given;
        // otherwise the thumbnail is returned, possibly null.
        if (thumbnail == null && images != null && !images.isEmpty()) {
            return images.get(0).source;
        }
        return thumbnail;
    }

    /** The first image for the usage, or null. */
    @Override
    public ItvCommonObject.Image getImage(ImageUsage imageUsage) {
        // Returns on the first match, so with two images of the same usage the earlier one in the
        // list wins.
        if (images != null) {
            for (ItvCommonObject.Image image : images) {
                if (image.usage == imageUsage) {
                    return image;
                }
            }
        }
        return null;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public void setImages(List<ItvCommonObject.Image> images) {
        this.images = images;
    }

    @Override
    public List<ItvCommonObject.Image> getImages() {
        // Creates and keeps an empty list when none is set, so callers can add to the returned
        // list and find it stored.
        if (images == null) {
            images = new ArrayList<>();
        }
        return images;
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return analyticsSubObjectId;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReducedDescription() {
        return reducedDescription;
    }

    @Override
    public String getChildren() {
        return children;
    }

    public void setChildren(String children) {
        this.children = children;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return technicallyPlayable;
    }
}
