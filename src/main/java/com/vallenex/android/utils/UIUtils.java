package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.Purchasable;

import java.util.List;
import java.util.Locale;

/** Helpers of the screens: localized strings, prices, images. */
public final class UIUtils {

    /** language of the texts when the device's language has none */
    private static final String FALLBACK_LANGUAGE = "eng";

    private static String noResult = "";
    private static String noDefaultResult = "";

    private UIUtils() {
    }

    /** The device's language as ISO 639-2 ("eng"), the codes of the configured texts. */
    public static String getCurrentLanguageCode() {
        return Locale.getDefault().getISO3Language();
    }

    /** The text in the device's language, else in English, else the first one; "" when none. */
    public static String getStringForCurrentLocale(ArrayMap<String, String> strings) {
        return getStringForLanguageCode(strings, getCurrentLanguageCode());
    }

    public static String getStringForLanguageCode(ArrayMap<String, String> strings, String languageCode) {
        if (strings == null || strings.isEmpty()) {
            return "";
        }
        String value = strings.get(languageCode);
        if (value == null) {
            value = strings.get(FALLBACK_LANGUAGE);
        }
        return value != null ? value : strings.valueAt(0);
    }

    /** The text shown when a search page has no results. */
    public static void setNoResult(String text) {
        noResult = text == null ? "" : text;
    }

    public static String getNoResult() {
        return noResult;
    }

    /** The text shown when a page has no default results. */
    public static void setNoDefaultResult(String text) {
        noDefaultResult = text == null ? "" : text;
    }

    public static String getNoDefaultResult() {
        return noDefaultResult;
    }

    /** The character of an icon font code ("e900"). */
    public static char getCharFromHex(String hex) {
        return (char) Integer.parseInt(hex.trim(), 16);
    }

    /** The drawable resource drawn into a bitmap of its own size. */
    public static Bitmap convertToBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        int width = drawable == null ? 1 : Math.max(1, drawable.getIntrinsicWidth());
        int height = drawable == null ? 1 : Math.max(1, drawable.getIntrinsicHeight());
        return convertToBitmap(context, drawableRes, width, height);
    }

    /** The drawable resource drawn into a bitmap of the size. */
    public static Bitmap convertToBitmap(Context context, int drawableRes, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), bitmap.getWidth(), bitmap.getHeight(), true);
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * A blurred copy of the image (a box blur over a reduced copy, scaled back), for backgrounds.
     */
    public static Bitmap blurImage(Bitmap image) {
        if (image == null) {
            return null;
        }
        int width = Math.max(1, image.getWidth() / 8);
        int height = Math.max(1, image.getHeight() / 8);
        Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] out = new int[pixels.length];
        int radius = 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        int px = Math.min(width - 1, Math.max(0, x + dx));
                        int py = Math.min(height - 1, Math.max(0, y + dy));
                        int c = pixels[py * width + px];
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                out[y * width + x] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        small.setPixels(out, 0, width, 0, 0, width, height);
        return Bitmap.createScaledBitmap(small, image.getWidth(), image.getHeight(), true);
    }

    /** The price with the customer's currency (before or after the value as configured). */
    public static String formatPrice(SessionDataManager sessionData, double price) {
        String value = sessionData.getCurrencyFormatter().format(price);
        String currency = sessionData.getCurrency();
        if (currency == null || currency.isEmpty()) {
            return value;
        }
        return sessionData.isCurrencyPrefixed() ? currency + value : value + " " + currency;
    }

    /** The price, and with withDuration the rental time ("3.99 € / 48h"). */
    public static String formatRentPriceDuration(Purchasable purchasable, boolean withDuration, Context context,
                                                 SessionDataManager sessionData) {
        String price = formatPrice(sessionData, purchasable.getPrice());
        int minutes = purchasable.getRentTime();
        if (!withDuration || minutes <= 0) {
            return price;
        }
        String duration = minutes % 60 == 0 ? (minutes / 60) + "h" : minutes + "min";
        return price + " / " + duration;
    }

    /** The url of the item's background image at the size. */
    public static String getBackgroundImageUrl(ItvEdgeManager edge, CommonInfo info, int width, int height) {
        return edge.getThumbnail(info, ImageUsage.DETAILS, height, width, 0, 0);
    }

    /** The url of the item's card image at the size. */
    public static String getCardImageUrl(ItvEdgeManager edge, CommonInfo info, int width, int height) {
        return edge.getThumbnail(info, info.getDefaultImageUsage(), height, width, 0, 0);
    }

    /**
     * The index of the episode to select in a live season: the selected item's own episode, else
     * the one on air now, else the next one to air, else the last; -1 for no episodes.
     */
    public static int getSelectedEpisodePositionLive(CommonInfo selected, List<? extends EpisodeItem> episodes) {
        if (episodes == null || episodes.isEmpty()) {
            return -1;
        }
        if (selected != null) {
            for (int i = 0; i < episodes.size(); i++) {
                if (selected.getUri() != null && selected.getUri().equals(episodes.get(i).getUri())) {
                    return i;
                }
            }
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < episodes.size(); i++) {
            MultipleAvailableSources.MainSource source = episodes.get(i).getMainSource();
            if (source != null && source.getEndDateTime() > now) {
                return i;
            }
        }
        return episodes.size() - 1;
    }
}
