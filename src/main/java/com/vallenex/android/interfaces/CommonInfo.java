/*
 * Routes every CommonInfoUnit accessor and setter of an object through the unit returned by
 * getCommonInfoUnit(), so a class can hold its common data in a separate unit and swap it with
 * setCommonInfo. Each default method forwards to that unit and adds no logic. Methods that
 * CommonInfoUnit provides as defaults and that are not overridden here, such as hasImage and
 * isTranscoderAvailable, still run on this object and so reach the unit through the forwarded
 * getImage.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;

import java.util.List;

public interface CommonInfo extends ParentalyRestricted, CommonInfoUnit, Cloneable {

    /**
     * Every default below dereferences this result, so an implementer must return a non-null unit
     * before any accessor is called.
     */
    CommonInfoUnit getCommonInfoUnit();
    void setCommonInfo(CommonInfoUnit commonInfo);

    default String getUri() {
        return getCommonInfoUnit().getUri();
    }

    @Override
    default String getThumbnail() {
        return getCommonInfoUnit().getThumbnail();
    }

    @Override
    default ItvCommonObject.Image getImage(ImageUsage imageUsage) {
        return getCommonInfoUnit().getImage(imageUsage);
    }

    default String getTitle() {
        return getCommonInfoUnit().getTitle();
    }

    default String getContentId() {
        return getCommonInfoUnit().getContentId();
    }

    @Override
    default ImageUsage getDefaultImageUsage() {
        return getCommonInfoUnit().getDefaultImageUsage();
    }

    @Override
    default String getDescription() {
        return getCommonInfoUnit().getDescription();
    }

    @Override
    default String getChildren() {
        return getCommonInfoUnit().getChildren();
    }

    @Override
    default String getAnalyticsSubObjectId() {
        return getCommonInfoUnit().getAnalyticsSubObjectId();
    }

    /**
     * Overrides the unit interface's own default, so the value comes from the held unit rather
     * than always being BACKOFFICE.
     */
    @Override
    default ExternalSourceType getExternalSourceType() {
        return getCommonInfoUnit().getExternalSourceType();
    }

    @Override
    default boolean isTechnicallyPlayable() {
        return getCommonInfoUnit().isTechnicallyPlayable();
    }

    @Override
    default void setUri(String uri) {
        getCommonInfoUnit().setUri(uri);
    }

    @Override
    default void setTitle(String title) {
        getCommonInfoUnit().setTitle(title);
    }

    @Override
    default void setImages(List<ItvCommonObject.Image> images) {
        getCommonInfoUnit().setImages(images);
    }

    @Override
    default List<ItvCommonObject.Image> getImages() {
        return getCommonInfoUnit().getImages();
    }

}
