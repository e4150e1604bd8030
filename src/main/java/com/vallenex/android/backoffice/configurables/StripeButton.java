/*
 * Describes a stripe's button: its visibility, localized titles, the kind of target it navigates
 * to and that target's id. getTargetType maps the JSON target string to a TargetType, and
 * getTargetObjectId then reads the id that fits that type, so the type must be resolved first. App
 * targets are checked against the session's external apps while the id is read.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.UIUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class StripeButton {

    public enum Visibility {
        SHOWN("On"),
        HIDDEN("Off"),
        CONDITIONAL("Conditional");

        private String visibility;

        Visibility(String visibility) {
            this.visibility = visibility;
        }

        /**
         * Case-sensitive match; null or unknown text gives SHOWN, so a missing setting shows the
         * button.
         */
        static Visibility getVisibility(String visibility) {
            for (Visibility v : Visibility.values()) {
                if (v.visibility.equals(visibility)) {
                    return v;
                }
            }

            return SHOWN;
        }

    }

    /**
     * getTargetType returns NONE for unrecognized strings, although -1 lies outside the TargetType
     * set.
     */
    public static final int NONE = -1;
    public static final int NAVIGATE_TO_GRID_OF_POSTERS = 1;
    public static final int NAVIGATE_TO_DRAWER_ITEM = 2;
    public static final int NAVIGATE_TO_PAGE = 3;
    public static final int NAVIGATE_TO_STRIPE = 4;
    public static final int NAVIGATE_TO_EPG = 5;
    public static final int NAVIGATE_TO_APP = 6;
    public static final int NAVIGATE_TO_CONTENT = 7;


    @IntDef({NAVIGATE_TO_GRID_OF_POSTERS, NAVIGATE_TO_DRAWER_ITEM, NAVIGATE_TO_PAGE, NAVIGATE_TO_STRIPE, NAVIGATE_TO_EPG, NAVIGATE_TO_APP, NAVIGATE_TO_CONTENT})
    @Retention(RetentionPolicy.SOURCE)
    @interface TargetType {
    }


    public final Visibility visibility;
    public final ArrayMap<String, String> titles;

    @TargetType
    public final int targetType;

    public final String targetObjectId;

    public String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }

    StripeButton(Visibility visibility, ArrayMap<String, String> titles, @TargetType int targetType, String targetObjectId) {
        this.visibility = visibility;
        this.titles = titles;
        this.targetType = targetType;
        this.targetObjectId = targetObjectId;
    }

    @TargetType
    static int getTargetType(@NonNull String type) {
        // A switch on a String throws NullPointerException for null, which the @NonNull contract
        // rules out.
        switch (type) {
            // "default" is an alias for the grid-of-posters target.
            case "default":
            case "grid_of_posters":
                return NAVIGATE_TO_GRID_OF_POSTERS;

            case "stripe":
                return NAVIGATE_TO_STRIPE;
            case "page":
                return NAVIGATE_TO_PAGE;
            case "app":
                return NAVIGATE_TO_APP;
            case "content":
                return NAVIGATE_TO_CONTENT;
            case "epg":
                return NAVIGATE_TO_EPG;

        }
        return NONE;
    }

    /**
     * Page and stripe targets need their id key and throw JSONException when it is missing; other
     * types, such as grid of posters or EPG, yield null.
     */
    static String getTargetObjectId(JSONObject jsonObject, @TargetType int targetType, ItvSession itvSession) throws JSONException {
        String targetObjectId;
        switch (targetType) {
            case NAVIGATE_TO_PAGE:
                targetObjectId = jsonObject.getString("pageId");
                break;
            case NAVIGATE_TO_STRIPE:
                targetObjectId = jsonObject.getString("stripeId");
                break;
            case NAVIGATE_TO_APP:
                // A missing "appId" becomes "-1", which is then looked up like any other id.
                targetObjectId = jsonObject.optString("appId", "-1");
                // The not-found JSONException thrown inside is caught by this same handler, so
                // every app failure surfaces as one JSONException whose message embeds the first
                // exception.
                try {
                    if (itvSession.getSessionData().getAppById(targetObjectId) == null) {
                        throw new JSONException("Can't find target App ID: " + targetObjectId);
                    }
                } catch (Exception e) {
                    throw new JSONException("Can't get target App ID" + e);
                }
                break;
            default:
                targetObjectId = null;

        }
        return targetObjectId;
    }

}
