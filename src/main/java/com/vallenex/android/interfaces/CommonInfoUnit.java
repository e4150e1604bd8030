/*
 * Describes the parcelable core data of a content item: URI, title, content id, images,
 * description, children, analytics sub-object id and a technical playability flag. Most members
 * are abstract. The few defaults build on the others, for example image presence derived from
 * getImage.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;

import java.util.List;

public interface CommonInfoUnit extends Parcelable {

    /**
     * String constants prefixed with "CommonInfoUnit.", one per property name.
     */
    String URI = "CommonInfoUnit.uri";
    String THUMBNAIL = "CommonInfoUnit.thumbnail";
    String TITLE = "CommonInfoUnit.title";
    String CONTENT_ID = "CommonInfoUnit.content_id";
    String DESCRIPTION = "CommonInfoUnit.description";
    String REDUCED_DESCRIPTION = "CommonInfoUnit.reduced_description";
    String CHILDREN = "CommonInfoUnit.children";
    String ANALYTICS_SUB_OBJECT_ID = "CommonInfoUnit.analytics_sub_object_id";
    String IMAGES = "CommonInfoUnit.images";
    String TECHNICALLY_PLAYABLE = "CommonInfoUnit.technically_playable";

    void setUri(String uri);
    String getUri();

    @Deprecated
    String getThumbnail();

    /**
     * True exactly when getImage returns a non-null image for that usage, so it follows whatever
     * lookup the implementation of getImage does.
     */
    default boolean hasImage(ImageUsage imageUsage) {
        return getImage(imageUsage) != null;
    }
    ItvCommonObject.Image getImage(ImageUsage imageUsage);

    void setTitle(String title);
    String getTitle();

    String getContentId();

    void setImages(List<ItvCommonObject.Image> images);
    List<ItvCommonObject.Image> getImages();

    String getAnalyticsSubObjectId();

    /**
     * Implementations that do not override this report BACKOFFICE.
     */
    default ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.BACKOFFICE;
    }

    ImageUsage getDefaultImageUsage();

    String getDescription();
    String getChildren();

    /**
     * Reads a static flag on ItvCommonObject, so every unit returns the same value until that flag
     * changes.
     */
    default boolean isTranscoderAvailable() {
        return ItvCommonObject.transcoderAvailable;
    }

    /**
     * @return true if object is technically playable, false otherwise.
     */
    boolean isTechnicallyPlayable();
}
