/*
 * Returns fixed lists of image tag strings, grouped in mandatory and optional pairs for each
 * screen context. Each getter builds a new list from the same constants on every call.
 * ImageRequest.Builder.addTagsMandatory and addTagsOptional copy any collection into their own
 * HashSet, so these lists can be passed to them directly.
 */
package com.vallenex.android.cachers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ImageTagsHelper {

    /**
     * The tag values are matched by exact, case-sensitive string equality in ImageRequest's sets;
     * "Vertical" is a different tag from the "VERTICALDEVICE" orientation tag that ImageRequest
     * can add.
     */
    public static final String TAG_POSTER = "Poster";
    public static final String TAG_VERTICAL = "Vertical";
    public static final String TAG_HORIZONTAL = "Horizontal";
    public static final String TAG_DETAILS = "Details";
    public static final String TAG_NOTEXT = "NoText";
    public static final String TAG_TEXT = "Text";
    public static final String TAG_SCENE = "Scene";
    public static final String TAG_16x9 = "16x9";
    public static final String TAG_BACKGROUND = "Background";

    /**
     * singletonList is immutable, so a caller that adds to the returned list gets
     * UnsupportedOperationException.
     */
    public static List<String> getMandatoryTagsPosterVOD() {
        return Collections.singletonList(TAG_DETAILS);
    }

    public static List<String> getOptionalTagsPosterVOD() {
        // Arrays.asList returns a fixed-size list: set works, but add and remove throw.
        return Arrays.asList(TAG_HORIZONTAL, TAG_16x9);
    }

    public static List<String> getMandatoryTagsEpisodeList() {
        return Arrays.asList(TAG_HORIZONTAL, TAG_NOTEXT);
    }

    public static List<String> getOptionalTagsEpisodeList() {
        return Arrays.asList(TAG_SCENE, TAG_16x9);
    }

    public static List<String> getMandatoryTagsBackgroundVODForATV() {
        return Collections.singletonList(TAG_NOTEXT);
    }

    public static List<String> getOptionalTagsBackgroundVODForATV() {
        return Arrays.asList(TAG_BACKGROUND, TAG_HORIZONTAL, TAG_SCENE, TAG_16x9);
    }

    public static List<String> getMandatoryTagsPosterVODForATV() {
        return Collections.singletonList(TAG_TEXT);
    }

    public static List<String> getOptionalTagsPosterVODForATV() {
        return Arrays.asList(TAG_VERTICAL, TAG_DETAILS);
    }

    /**
     * These are the same tags as the episode-list list above in a different order; ImageRequest
     * stores tags in sets, so the order has no effect there.
     */
    public static List<String> getMandatoryTagsEpisodeListForATV() {
        return Arrays.asList(TAG_NOTEXT, TAG_HORIZONTAL);
    }

    public static List<String> getOptionalTagsEpisodeListForATV() {
        return Arrays.asList(TAG_SCENE, TAG_16x9);
    }

    public static List<String> getMandatoryTagsSimilarTitlesVOD() {
        return Collections.singletonList(TAG_TEXT);
    }

    public static List<String> getOptionalTagsSimilarTitlesVOD() {
        return Arrays.asList(TAG_POSTER, TAG_VERTICAL);
    }
}
