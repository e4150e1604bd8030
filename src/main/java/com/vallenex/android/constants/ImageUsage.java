package com.vallenex.android.constants;

/**
 * What an image of a content item is for; the backend names it in each image's "usage".
 */
public enum ImageUsage {
    /** poster for the details screen */
    DETAILS,
    /** card in a browse row */
    BROWSE,
    /** small description image (episode still, landscape card) */
    S_DESC,
    /** channel logo */
    CH_LOGO,
    /** not an image of its own: ask the image service for the item's tagged images */
    USE_TAGS
}
