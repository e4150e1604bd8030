package com.vallenex.android.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.vallenex.android.multiscreen.ItvScreenDevice;

/** Screen size and the kind of device the app runs on, set when the main screen starts. */
public final class LayoutUtils {

    /** the kind of this device, null until initialized */
    public static ItvScreenDevice.Type deviceType;

    private static DisplayMetrics metrics = new DisplayMetrics();
    private static boolean tv;

    private LayoutUtils() {
    }

    public static void initialize(Context context, DisplayMetrics displayMetrics, boolean isTv, ItvScreenDevice.Type type) {
        metrics = displayMetrics != null ? displayMetrics : context.getResources().getDisplayMetrics();
        tv = isTv;
        deviceType = type;
    }

    public static DisplayMetrics getMetrics() {
        return metrics;
    }

    public static int getScreenWidth() {
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        return metrics.heightPixels;
    }

    public static boolean isStb() {
        return deviceType == ItvScreenDevice.Type.STB;
    }

    public static boolean isPhone() {
        return deviceType == ItvScreenDevice.Type.PHONE;
    }

    public static boolean isTablet() {
        return deviceType == ItvScreenDevice.Type.TABLET;
    }

    /** A handheld device (phone or tablet), not a TV. */
    public static boolean isMobile() {
        return !tv && (isPhone() || isTablet());
    }
}
