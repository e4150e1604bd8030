/*
 * Leanback header item that can hold either a drawable resource id or a NavItem, and turns
 * whichever it holds into an icon on demand. When a NavItem is present it takes priority:
 * getDrawable builds a TextDrawable from its svgId. Otherwise it loads the resource id, and it
 * returns null when neither is set. An active flag is stored for callers but is not read inside
 * this class.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.leanback.widget.HeaderItem;

import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;

public class IconHeaderItem extends HeaderItem {
    /**
     * Sentinel meaning no icon resource; getDrawable returns null instead of trying to load it.
     */
    public static final int ICON_NONE = -1;
    private static final String TAG = "IconHeaderItem";

    private int mIconResId = ICON_NONE;
    private NavItem mNavItem;

    private boolean isActive;


    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public IconHeaderItem(long id, String name) {
        super(id, name);
    }

    public IconHeaderItem(String name) {
        super(name);
    }

    public IconHeaderItem(long id, String name, int iconResId) {
        this(id, name, iconResId, null);
    }

    public IconHeaderItem(long id, String name, NavItem navItem) {
        this(id, name, ICON_NONE, navItem);
    }

    /**
     * Shared by the public id-with-icon and id-with-NavItem constructors; the name-only
     * constructors keep ICON_NONE and a null NavItem, so they produce no icon.
     */
    private IconHeaderItem(long id, String name, int iconResId, NavItem navItem) {
        super(id, name);
        mIconResId = iconResId;
        mNavItem = navItem;
    }

    private int getIconResId() {
        return mIconResId;
    }

    public void setIconResId(int iconResId) {
        mIconResId = iconResId;
    }

    public Drawable getDrawable(Context context) {
        if (mNavItem != null) {
            // svgId is converted with String.valueOf and drawn as text by TextDrawable, colored
            // from the normal and selected header color resources.
            return new TextDrawable(context, String.valueOf(mNavItem.svgId),
                    R.color.header_item_text_color, R.color.header_item_text_color_selected);
        } else if (getIconResId() != ICON_NONE) {
            return context.getDrawable(getIconResId());
        }
        return null;
    }

    public NavItem getNavItem() {
        return mNavItem;
    }
}
