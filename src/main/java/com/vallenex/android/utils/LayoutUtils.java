/*
 * Keeps process-wide display metrics and the device kind set by initialize. It also derives the
 * sizes of the text-only programme card from a poster scale and the context's density. Until
 * initialize runs, the metrics are an empty DisplayMetrics, so width and height read 0, and
 * deviceType is null, so every isX check is false.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.vallenex.android.backoffice.configurables.StripeStyle;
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
        // When no metrics are passed, the context's resources supply them, so context must then be
        // non-null.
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
        // The TV flag wins over the device kind: a TABLET type initialized with isTv true is not
        // mobile.
        return !tv && (isPhone() || isTablet());
    }

    // ---- the text-only card of a TV programme (no image: title, subtitle, channel logo) ----

    /** 0.85, 1 or 1.2 for small, medium and large posters */
    private static float scale(int posterScaling) {
        switch (posterScaling) {
            case StripeStyle.SMALL:
                return 0.85f;
            case StripeStyle.LARGE:
                return 1.2f;
            default:
                return 1f;
        }
    }

    private static int px(Context context, float dp) {
        // Converts dp to whole pixels by the density, rounding. At density 2, 10 dp gives 20 px
        // and 8.5 dp gives 17 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** the title's size, in sp (as TextView.setTextSize takes it) */
    public static float getDefaultTvContentTitleTextSize(int posterScaling, Context context) {
        // The context is not used here; a large poster gives 14 × 1.2 = 16.8 sp.
        return 14f * scale(posterScaling);
    }

    /** the subtitle's size, in sp */
    public static float getDefaultTvContentSubTitleTextSize(int posterScaling, Context context) {
        return 12f * scale(posterScaling);
    }

    /** padding above and below the texts (px); landscape cards are lower, so less */
    public static int getDefaultTvContentVerticalPadding(int posterScaling, int itemStyle, Context context) {
        // HORIZONTAL items get 6 dp and all others 10 dp. A small horizontal card at density 2
        // gets round(6 × 0.85 × 2) = round(10.2) = 10 px.
        float dp = itemStyle == StripeStyle.HORIZONTAL ? 6f : 10f;
        return px(context, dp * scale(posterScaling));
    }

    /** padding left and right of the texts (px) */
    public static int getDefaultTvContentHorizontalPadding(int posterScaling, Context context) {
        return px(context, 10f * scale(posterScaling));
    }

    /** the side of the channel logo (px) */
    public static int getDefaultTvContentImageSize(int posterScaling, Context context) {
        // A large card at density 3 gets round(32 × 1.2 × 3) = round(115.2) = 115 px.
        return px(context, 32f * scale(posterScaling));
    }
}
