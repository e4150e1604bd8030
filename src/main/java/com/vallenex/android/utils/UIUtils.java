/*
 * Static helpers shared by the screens: choosing a localized string from a language-keyed map,
 * formatting prices, building image URLs and image promises, drawing and fitting text, picking the
 * episode to select, deciding whether a session failure closes the screen, and filtering VOD
 * filter lists. The two no-result texts are static state that the app sets and pages read.
 * Language lookups use ISO 639-2 codes from the default Locale. Images are described by an
 * ImageUsage chosen from the item's type and the card style.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.vod.VodFilterGroup;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.Purchasable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Helpers of the screens: localized strings, prices, images. */
public final class UIUtils {

    /** language of the texts when the device's language has none */
    private static final String FALLBACK_LANGUAGE = "eng";

    /**
     * Static, so one text is shared by every page until it is set again; never null, since the
     * setter maps null to "".
     */
    private static String noResult = "";
    private static String noDefaultResult = "";

    private UIUtils() {
    }

    /** The device's language as ISO 639-2 ("eng"), the codes of the configured texts. */
    public static String getCurrentLanguageCode() {
        // getISO3Language gives the three-letter code that the configured texts are keyed by, such
        // as "eng" or "fra".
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
        // Lookup order is the requested code, then English, then the entry at index 0. With
        // {"eng":"Hello","fra":"Bonjour"} and the code "ita", this returns "Hello". An entry
        // mapped to null counts as missing.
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
        // Surrounding spaces are trimmed and the text is read as base 16, so "e900" gives the
        // character U+E900. Text that isn't hex throws NumberFormatException.
        return (char) Integer.parseInt(hex.trim(), 16);
    }

    /** The drawable resource drawn into a bitmap of its own size. */
    public static Bitmap convertToBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // A drawable without an intrinsic size reports -1, so each side is held at 1 pixel or
        // more; a missing drawable gives a 1×1 bitmap.
        int width = drawable == null ? 1 : Math.max(1, drawable.getIntrinsicWidth());
        int height = drawable == null ? 1 : Math.max(1, drawable.getIntrinsicHeight());
        return convertToBitmap(context, drawableRes, width, height);
    }

    /** The drawable resource drawn into a bitmap of the size. */
    public static Bitmap convertToBitmap(Context context, int drawableRes, int width, int height) {
        // Bitmap.createBitmap rejects a zero or negative side, hence the minimum of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable != null) {
            // A bitmap drawable is returned as a scaled copy of its own bitmap instead of being
            // drawn into the new one.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), bitmap.getWidth(), bitmap.getHeight(), true);
            }
            Canvas canvas = new Canvas(bitmap);
            // Any other drawable is stretched over the whole bitmap.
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
        // Blurring an eighth-size copy keeps the work small and widens the blur once it is scaled
        // back: a 1920×1080 image is blurred at 240×135.
        int width = Math.max(1, image.getWidth() / 8);
        int height = Math.max(1, image.getHeight() / 8);
        Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] out = new int[pixels.length];
        // A radius of 2 averages a 5×5 block, which is 25 samples per pixel.
        int radius = 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        // Neighbours beyond the border are clamped to the edge pixel, so even
                        // corner pixels average 25 samples.
                        int px = Math.min(width - 1, Math.max(0, x + dx));
                        int py = Math.min(height - 1, Math.max(0, y + dy));
                        int c = pixels[py * width + px];
                        // Each channel of the ARGB int is summed separately; the unsigned shift
                        // keeps alpha from turning negative.
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                // The integer average of each channel is packed back into one ARGB int.
                out[y * width + x] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        small.setPixels(out, 0, width, 0, 0, width, height);
        // Scaling back to the original size with filtering smooths the blocks of the small copy.
        return Bitmap.createScaledBitmap(small, image.getWidth(), image.getHeight(), true);
    }

    /** The price with the customer's currency (before or after the value as configured). */
    public static String formatPrice(SessionDataManager sessionData, double price) {
        // The formatter and the currency both come from the session, so the result follows the
        // customer's configuration.
        String value = sessionData.getCurrencyFormatter().format(price);
        String currency = sessionData.getCurrency();
        if (currency == null || currency.isEmpty()) {
            return value;
        }
        // A prefixed currency is joined without a space, and a suffixed one after a space: the
        // value "3.99" with "€" suffixed gives "3.99 €".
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
        // Whole hours are shown in hours, anything else in minutes: 2880 gives "48h" and 90 gives
        // "90min".
        String duration = minutes % 60 == 0 ? (minutes / 60) + "h" : minutes + "min";
        return price + " / " + duration;
    }

    /** The url of the item's background image at the size. */
    public static String getBackgroundImageUrl(ItvEdgeManager edge, CommonInfo info, int width, int height) {
        // The edge call takes the height before the width, the reverse of this method's
        // parameters.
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
        // The selected item's own episode, matched by a non-null URI, wins over any airing time.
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
            // The first episode in list order whose main airing hasn't ended is taken. That is the
            // one on air, or else the next one to air, when the list is in airing order.
            if (source != null && source.getEndDateTime() > now) {
                return i;
            }
        }
        // When every airing has ended, or no episode has a main source, the last episode is
        // chosen.
        return episodes.size() - 1;
    }

    // ---- images ----

    /** The usage of the item's image on a card of the stripe's item style. */
    public static ImageUsage getImageUsage(CommonInfo info, int itemStyle) {
        // Types that use image tags always get USE_TAGS, whatever the card style.
        if (info.getType().useImageTags()) {
            return ImageUsage.USE_TAGS;
        }
        switch (itemStyle) {
            // Landscape card styles take the S_DESC image; all other styles take the item's
            // default usage.
            case StripeStyle.HORIZONTAL:
            case StripeStyle.SUPERHERO_16_9:
                return ImageUsage.S_DESC;
            default:
                return info.getDefaultImageUsage();
        }
    }

    /** The usage of a poster (portrait card) of the item. */
    public static ImageUsage getCardImageUsagePoster(CommonInfo info) {
        return info.getType().useImageTags() ? ImageUsage.USE_TAGS : ImageUsage.DETAILS;
    }

    /** The usage of an episode's still (landscape card). */
    public static ImageUsage getCardImageUsageEpisode(CommonInfo info) {
        return info.getType().useImageTags() ? ImageUsage.USE_TAGS : ImageUsage.S_DESC;
    }

    /** The url of the item's image; with blur, the image service blurs it. */
    public static String getImageUrl(ItvEdgeManager edge, CommonInfo info, ImageUsage usage, int width, int height,
                                     boolean blur) {
        // A blurred image goes through the hash variant with the blur flag and empty tag sets; an
        // unblurred one uses the shorter thumbnail call.
        if (blur) {
            return edge.getThumbnailHash(info, usage, height, width, 0, 0, true, null,
                    Collections.<String>emptySet(), Collections.<String>emptySet());
        }
        return edge.getThumbnail(info, usage, height, width);
    }

    /**
     * The item's image at the size, loaded through the image cacher.
     *
     * @param useDefaultImage the item's placeholder when it has no image, instead of a failure
     * @param stackOfPosters  drawn as a stack of posters (series, seasons)
     */
    public static ImagePromise makeImagePromise(CommonInfo info, ImageUsage usage, int width, int height,
                                                                boolean useDefaultImage,
                                                                Collection<String> mandatoryTags,
                                                                Collection<String> optionalTags,
                                                                boolean stackOfPosters) {
        return makeImagePromise(info, usage, width, height, useDefaultImage, mandatoryTags, optionalTags,
                stackOfPosters, 0f, 0f);
    }

    /** As above; the coefficients size the posters behind the first in a stack (0: the default). */
    public static ImagePromise makeImagePromise(CommonInfo info, ImageUsage usage, int width, int height,
                                                                boolean useDefaultImage,
                                                                Collection<String> mandatoryTags,
                                                                Collection<String> optionalTags,
                                                                boolean stackOfPosters,
                                                                float stackWidthCoef, float stackHeightCoef) {
        // The builder is tied to the session's edge manager. Null tag collections are replaced by
        // empty sets before they reach it.
        ImageRequest.Builder builder = new ImageRequest.Builder(ItvSession.getInstance().getEdgeManager(), width, height)
                .setCommonInfo(info)
                .setImageUsage(usage)
                .setUseDefaultImage(useDefaultImage)
                .createStack(stackOfPosters)
                .addTagsMandatory(mandatoryTags != null ? mandatoryTags : Collections.<String>emptySet())
                .addTagsOptional(optionalTags != null ? optionalTags : Collections.<String>emptySet());
        // Only positive coefficients are passed on, so 0 keeps the builder's default stack size.
        if (stackWidthCoef > 0) {
            builder.setStackWidthCoef(stackWidthCoef);
        }
        if (stackHeightCoef > 0) {
            builder.setStackHeightCoef(stackHeightCoef);
        }
        return new ImagePromise(builder);
    }

    /** The channel's logo, at the logo size of the screen. */
    public static ImagePromise makeChannelLogoPromise(TvChannel channel) {
        // 96 dp scaled by the screen density, so 288 pixels at density 3.
        int size = Math.round(96 * LayoutUtils.getMetrics().density);
        return makeImagePromise(channel, ImageUsage.CH_LOGO, size, size, false, null, null, false);
    }

    /** What a channel without a logo shows: a rounded plate of the colour. */
    public static Bitmap getChannelLogoFallbackImage(Context context, int colorRes) {
        float density = context.getResources().getDisplayMetrics().density;
        // A 96 by 54 dp plate with 6 dp corners; at density 2 that is 192×108 pixels with corner
        // radii of 12 pixels.
        int width = Math.round(96 * density);
        int height = Math.round(54 * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, colorRes));
        new Canvas(bitmap).drawRoundRect(new RectF(0, 0, width, height), 6 * density, 6 * density, paint);
        return bitmap;
    }

    /** A glyph of the icon font as a drawable of the colour. */
    public static Drawable getIcoDrawable(Context context, String glyph, int colorRes) {
        return new TextDrawable(context, glyph, colorRes);
    }

    /** True for the items that hold episodes (series, seasons, season recordings). */
    public static boolean isEpisodeContainer(CommonInfo info) {
        return info != null && info.getType() != null && info.getType().isStackOfPosters();
    }

    /**
     * The tag of a card: the icon (a glyph given in hex, of the colour, on the background) for
     * items holding episodes, nothing for others. The text tag, when given, is hidden.
     */
    public static void setUiTag(TextView textTag, ImageView iconTag, CommonInfo info, String iconHex, int colorRes,
                                int backgroundRes) {
        // The text tag is hidden in every case, even when the icon view is missing.
        if (textTag != null) {
            textTag.setVisibility(View.GONE);
        }
        if (iconTag == null) {
            return;
        }
        if (isEpisodeContainer(info)) {
            // The hex code becomes a one-character string, which TextDrawable draws in the colour.
            iconTag.setImageDrawable(getIcoDrawable(iconTag.getContext(), String.valueOf(getCharFromHex(iconHex)), colorRes));
            iconTag.setBackgroundResource(backgroundRes);
            iconTag.setVisibility(View.VISIBLE);
        } else {
            iconTag.setVisibility(View.GONE);
        }
    }

    // ---- text ----

    /** The text, ellipsized to the width, drawn at x (left) and y (baseline). */
    public static void drawText(String text, float x, float y, float maxWidth, TextPaint paint, Canvas canvas) {
        if (TextUtils.isEmpty(text) || maxWidth <= 0) {
            return;
        }
        // The end of the text is replaced by an ellipsis, so the drawn text stays within maxWidth.
        CharSequence fitted = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
        canvas.drawText(fitted, 0, fitted.length(), x, y, paint);
    }

    /** The text cut at the width, its last fadeLength pixels fading out when it doesn't fit. */
    public static void drawTextWithGradientEnding(String text, float x, float y, float maxWidth, TextPaint paint,
                                                  Canvas canvas, float fadeLength) {
        if (TextUtils.isEmpty(text) || maxWidth <= 0) {
            return;
        }
        // Text that fits is drawn plainly, without a gradient or a clip.
        if (paint.measureText(text) <= maxWidth) {
            canvas.drawText(text, x, y, paint);
            return;
        }
        float end = x + maxWidth;
        // The fade covers the last fadeLength pixels, at least 1, and never starts left of x:
        // maxWidth 100 and fadeLength 30 fade from x+70 to x+100.
        float fadeStart = Math.max(x, end - Math.max(fadeLength, 1));
        int color = paint.getColor();
        Shader previous = paint.getShader();
        // The gradient runs from the paint's colour to the same colour with its alpha cleared.
        // Because it is clamped, the text before fadeStart stays solid.
        paint.setShader(new LinearGradient(fadeStart, 0, end, 0, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.save();
        // Clipping to the line's ascent and descent hides every glyph beyond the width.
        canvas.clipRect(x, y + paint.ascent(), end, y + paint.descent());
        canvas.drawText(text, x, y, paint);
        canvas.restore();
        // The caller's shader is restored, because the paint belongs to the caller.
        paint.setShader(previous);
    }

    /**
     * How many characters of text[start, end) fit in the width, cut after a word when one fits;
     * measuredWidth[0] gets their width.
     */
    public static int getOptimumCharacters(Spanned text, int start, int end, TextPaint paint, float width,
                                           float[] measuredWidth) {
        // breakText counts forward from start and writes the width of those characters into
        // measuredWidth[0].
        int count = paint.breakText(text, start, end, true, width, measuredWidth);
        // The cut is moved back to a word boundary only when the text was cut part-way and at
        // least one character fits.
        if (start + count < end && count > 0) {
            int lastSpace = -1;
            // The scan stops above start, so whitespace at start itself is never used, and a
            // single over-long word keeps the hard cut.
            for (int i = start + count - 1; i > start; i--) {
                if (Character.isWhitespace(text.charAt(i))) {
                    lastSpace = i;
                    break;
                }
            }
            if (lastSpace > start) {
                // The count ends before the space. With "hello world" and a width that fits 8
                // characters, the count becomes 5, and the width is measured again for "hello".
                count = lastSpace - start;
                if (measuredWidth != null && measuredWidth.length > 0) {
                    measuredWidth[0] = paint.measureText(text, start, start + count);
                }
            }
        }
        return count;
    }

    /** A date without year for the guide ("Tue 14 May"), in the device's locale. */
    public static String getCurrentYearDatePattern() {
        // getBestDateTimePattern orders the weekday, day and month the way the locale writes them.
        return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEdMMM");
    }

    // ---- playback ----

    /**
     * The position (ms) where the content's end credits start (binge-watching and "watched" start
     * there): the end when it has none.
     */
    public static long getEndCreditsLimit(Playable playable, long durationMs) {
        // A null playable, or credits of zero or less, means the limit is the very end.
        int credits = playable == null ? 0 : playable.getEndCreditsDuration();
        if (credits <= 0) {
            return durationMs;
        }
        // The credits length is in seconds. A 3600000 ms item with 120 s of credits gives 3480000,
        // and credits longer than the item clamp at 0.
        return Math.max(0, durationMs - credits * 1000L);
    }

    /** The index of the episode with the uri, 0 when none has it. */
    public static int getSelectedEpisodePosition(String uri, List<?> episodes) {
        if (uri != null && episodes != null) {
            for (int i = 0; i < episodes.size(); i++) {
                Object episode = episodes.get(i);
                if (episode instanceof CommonInfo && uri.equals(((CommonInfo) episode).getUri())) {
                    return i;
                }
            }
        }
        // When no episode matches, the first index is used.
        return 0;
    }

    /**
     * For a failure of the session (refused credentials, device removed): tells the user and
     * closes the screen. False (nothing done) for other failures.
     */
    public static boolean finishIfForbidden(Exception e, ManagerHolder managers, Activity activity) {
        // The exception is unwrapped first, so a failure wrapped by a promise is still recognized.
        Exception cause = Promise.unwrap(e);
        if (!(cause instanceof EdgeCommException)) {
            return false;
        }
        int message = EdgeCommError.getMessageForError(cause);
        int code = ((EdgeCommException) cause).getResponseCode();
        // HTTP 401 or 403, or any error whose message requires clearing the credentials, counts as
        // a session failure.
        if (code != 401 && code != 403 && !EdgeCommError.isErrorRequiringClearCredentials(message)) {
            return false;
        }
        // An activity that is already finishing is neither toasted nor finished again, but true is
        // still returned so the caller stops its own handling.
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            activity.finish();
        }
        return true;
    }

    // ---- VOD filters ----

    /** The filters the user sees: without the hidden ones (and without "clear all", id -1, when asked). */
    public static List<VodFilterItem> removeHiddenFilters(List<VodFilterItem> filters, boolean withoutClearAll) {
        List<VodFilterItem> visible = new ArrayList<>();
        if (filters != null) {
            for (VodFilterItem filter : filters) {
                // The "clear all" entry is recognized by the id "-1" and is dropped only when
                // asked.
                if (!filter.isHidden() && !(withoutClearAll && "-1".equals(filter.getId()))) {
                    visible.add(filter);
                }
            }
        }
        return visible;
    }

    public static List<VodFilterItem> removeHiddenFilters(List<VodFilterItem> filters) {
        return removeHiddenFilters(filters, false);
    }

    /** The groups the user sees, each with its visible filters; groups left empty are dropped. */
    public static List<VodFilterGroup> removeHiddenFiltersAndGroups(List<VodFilterGroup> groups) {
        List<VodFilterGroup> visible = new ArrayList<>();
        if (groups != null) {
            for (VodFilterGroup group : groups) {
                // Filters inside a group always drop "clear all", so a group holding only that
                // entry is left empty and dropped.
                List<VodFilterItem> filters = removeHiddenFilters(group.getFilters(), true);
                if (!group.isHidden() && !filters.isEmpty()) {
                    // A new group is built holding only the visible filters, so the input groups
                    // are not changed.
                    visible.add(new VodFilterGroup(group.getId(), group.getName(), filters));
                }
            }
        }
        return visible;
    }

    /** Takes the visible filters out of the applied ones; hidden ones (the stripe's own) stay. */
    public static void clearVisibleAppliedFilters(List<VodFilterItem> applied) {
        if (applied != null) {
            // Removal goes through the iterator, so the list can change while it is walked; the
            // list passed in must support removal.
            for (Iterator<VodFilterItem> i = applied.iterator(); i.hasNext(); ) {
                if (!i.next().isHidden()) {
                    i.remove();
                }
            }
        }
    }
}
