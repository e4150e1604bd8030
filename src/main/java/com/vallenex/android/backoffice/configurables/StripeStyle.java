/*
 * Turns backoffice stripe style strings into int flags and holds one chosen flag per group for a
 * stripe. Each group (stripe type, item style, poster scaling, metadata, progress bar, content
 * title, expanded metadata) uses its own bits, from bit 0 up to bit 21, so values can be OR'd into
 * a mask and tested independently. The static parsers map strings to flags and fall back to a
 * default on unknown input. Instance checks compare a field for equality, while the static checks
 * test bits in a mask. Also supplies the poster scale factors and the grid column counts and
 * spacing for each scaling.
 */
package com.vallenex.android.backoffice.configurables;

import com.vallenex.android.ItvSession;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class StripeStyle {
    public enum OnClick {
        PLAY("Play"),
        DETAILED_PAGE("Detailed Page"),
        NONE("None");

        private final String action;

        OnClick(String action) {
            this.action = action;
        }

        /**
         * Matches the display text exactly; unknown text or null falls back to DETAILED_PAGE.
         */
        public static OnClick getAction(String option) {
            for (OnClick action : values()) {
                if (action.action.equals(option)) {
                    return action;
                }
            }

            return DETAILED_PAGE;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface StripeType {}
    /**
     * The stripe type flags take bits 8 to 12, above the item style bits (0 to 4) and the poster
     * scaling bits (5 to 7).
     */
    static final int HERO         = 1 << 10; // 1024
    public static final int REGULAR    = 1 << 9; // 512
    public static final int UNKNOWN      = 1 << 8; // 256
    public static final int SUPERHERO  = 1 << 11; // 2048
    public static final int PAGEAD     = 1 << 12; // 4096

    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemStyle {}
    public static final int HORIZONTAL    = 1 << 0; // 1
    public static final int VERTICAL      = 1 << 1; // 2
    public static final int SQUARE        = 1 << 2; // 4
    public static final int SUPERHERO_16_9 = 1 << 3; // 8
    public static final int SUPERHERO_CUSTOM = 1 << 4; // 16

    public static final String ITEM_ON_FOCUS = "On Selected";
    private static final String ITEM_ON = "On";

    /**
     * A switch on a null string throws NullPointerException. Superhero stripes map "16:9" to 8 and
     * anything else to 16; other stripes map "Landscape" to 1, "Square" to 4 and anything else to
     * VERTICAL (2).
     */
    static int getItemStyle(String itemStyle, boolean isSuperhero, Stripe.ContentType itemType) {
        if (isSuperhero) {
            switch (itemStyle) {
                case "16:9":
                    return SUPERHERO_16_9;
                default:
                case "Custom":
                    return SUPERHERO_CUSTOM;
            }
        } else {
            switch (itemStyle) {
                default:
                case "Portrait":
                    return VERTICAL;
                case "Landscape":
                    return HORIZONTAL;
                case "Square":
                    return SQUARE;
            }
        }
    }

    @ShowExpandedMetadataFlag
    static int getShowExpandedMetadataFlag(boolean showExpanded) {
        // OFF is 0, so a false value adds no bit to any mask.
        return showExpanded ? SHOW_EXPANDED_METADATA_ON : SHOW_EXPANDED_METADATA_OFF;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PosterScaling {}
    public static final int SMALL = 1 << 5; // 32

    public static final int MEDIUM = 1 << 6; // 64
    public static final int LARGE = 1 << 7; // 128

    /**
     * Unknown text falls back to MEDIUM (64); null throws NullPointerException from the switch.
     */
    static int getPosterScaling(String posterScaling) {
        switch (posterScaling) {
            case "Small":
                return SMALL;
            default:
            case "Medium":
                return MEDIUM;
            case "Large":
                return LARGE;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProgressBarVisibility {}
    public static final int PROGRESS_BAR_HIDDEN = 1 << 17; // 131072
    public static final int PROGRESS_BAR_SHOWN = 1 << 16; // 65536

    static int getProgressBarVisibility(String progressBarVisibility) {
        // Only the exact text "On" shows the bar.
        return isOn(progressBarVisibility) ? PROGRESS_BAR_SHOWN : PROGRESS_BAR_HIDDEN;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface MetadataVisibility {}
    public static final int METADATA_VISIBLE_ALWAYS = 1 << 13; // 8192
    public static final int METADATA_VISIBLE_ON_FOCUS =   1 << 14; // 16384
    public static final int METADATA_VISIBLE_NEVER = 1 << 15; // 32768

    static int getMetadataVisibility(String metadataVisibility) {
        // Metadata uses "All On" for always, while content title below uses plain "On"; any other
        // text, including null, means never.
        return "All On".equals(metadataVisibility) ?
                METADATA_VISIBLE_ALWAYS :
                ITEM_ON_FOCUS.equals(metadataVisibility) ?
                        METADATA_VISIBLE_ON_FOCUS :
                        METADATA_VISIBLE_NEVER;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ContentTitleVisibility {}
    public static final int CONTENT_TITLE_VISIBLE_ALWAYS = 1 << 18; // 262144
    public static final int CONTENT_TITLE_VISIBLE_ON_FOCUS =   1 << 19; // 524288
    public static final int CONTENT_TITLE_VISIBLE_NEVER = 1 << 20; // 1048576

    static int getContentTitleVisibility(String contentTitleVisibility) {
        return ITEM_ON.equals(contentTitleVisibility) ?
                CONTENT_TITLE_VISIBLE_ALWAYS
                : ITEM_ON_FOCUS.equals(contentTitleVisibility) ?
                    CONTENT_TITLE_VISIBLE_ON_FOCUS :
                    CONTENT_TITLE_VISIBLE_NEVER;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ShowExpandedMetadataFlag {}
    public static final int SHOW_EXPANDED_METADATA_OFF =  0;
    public static final int SHOW_EXPANDED_METADATA_ON = 1 << 21; // 2097152

    public final int stripeType;
    /**
     * Not final, unlike the other flags, because setMetadataVisible can raise it to ALWAYS after
     * construction.
     */
    public int metadataVisibility;
    public final int progressBarVisibility;
    public final int itemStyle;
    public final int posterScaling;
    public final int contentTitleVisibility;
    public final boolean wrap;
    public final boolean autoAdvance;
    public final int rotationFrequency;
    public final Collection<String> imageTagsMandatory;
    public final Collection<String> imageTagsOptional;
    public final int showExpandedMetadataFlag;
    public final OnClick onClick;

    /**
     * Values used when a stripe has no style of its own: regular, vertical, medium, metadata on
     * focus, title always shown, progress bar hidden, and click opens the detailed page.
     */
    public static final StripeStyle DEFUALT_STYLE = new StripeStyle(
            StripeStyle.REGULAR,
            StripeStyle.METADATA_VISIBLE_ON_FOCUS,
            StripeStyle.PROGRESS_BAR_HIDDEN,
            StripeStyle.VERTICAL,
            StripeStyle.MEDIUM,
            StripeStyle.CONTENT_TITLE_VISIBLE_ALWAYS,
            false,
            false,
            0,
            Collections.<String>emptySet(),
            Collections.<String>emptySet(),
            StripeStyle.SHOW_EXPANDED_METADATA_OFF,
            StripeStyle.OnClick.DETAILED_PAGE);

    StripeStyle(int stripeType, int metadataVisibility, int progressBarVisibility,
                int itemStyle, @StripeStyle.PosterScaling int posterScaling,
                int contentTitleVisibility, boolean wrap, boolean autoAdvance,
                int rotationFrequency, Set<String> imageTagsMandatory,
                Set<String> imageTagsOptional, int showExpandedMetadataFlag,
                OnClick onClick) {
        this.stripeType = stripeType;
        this.metadataVisibility = metadataVisibility;
        this.progressBarVisibility = progressBarVisibility;
        this.itemStyle = itemStyle;
        this.posterScaling = posterScaling;
        this.contentTitleVisibility = contentTitleVisibility;
        this.wrap = wrap;
        this.autoAdvance = autoAdvance;
        this.rotationFrequency = rotationFrequency;
        // The sets are kept as given, so the caller's set becomes this style's collection.
        this.imageTagsMandatory = imageTagsMandatory;
        this.imageTagsOptional = imageTagsOptional;
        this.showExpandedMetadataFlag = showExpandedMetadataFlag;
        this.onClick = onClick;
    }

    public boolean isMetadataVisible() {
        return metadataVisibility == METADATA_VISIBLE_ALWAYS;
    }

    public void setMetadataVisible() {
        this.metadataVisibility = StripeStyle.METADATA_VISIBLE_ALWAYS;
    }

    public boolean isMetadataVisibleOnFocus() {
        return metadataVisibility == METADATA_VISIBLE_ON_FOCUS;
    }

    public boolean isMetadataVisibleNever() {
        return metadataVisibility == METADATA_VISIBLE_NEVER;
    }

    public boolean isContentTitleVisible() {
        return contentTitleVisibility == CONTENT_TITLE_VISIBLE_ALWAYS;
    }

    public boolean isContentTitleVisibleOnFocus() {
        return contentTitleVisibility == CONTENT_TITLE_VISIBLE_ON_FOCUS;
    }

    public boolean isContentTitleVisibleNever() {
        return contentTitleVisibility == CONTENT_TITLE_VISIBLE_NEVER;
    }

    public boolean isHorizontal() {
        return itemStyle == HORIZONTAL;
    }

    public boolean isSuperhero() {
        return isSuperhero(stripeType);
    }

    public boolean isWidescreen() {
        return isWidescreen(itemStyle);
    }

    public boolean isProgressBarVisible() {
        return progressBarVisibility == PROGRESS_BAR_SHOWN;
    }

    public boolean isPageAd() {
        return isPageAd(stripeType);
    }

    public boolean shouldShowExpandedMetadata() {
        // Needs exact equality on every field, so only a REGULAR stripe with horizontal items,
        // metadata always visible and the flag on qualifies.
        return showExpandedMetadataFlag == SHOW_EXPANDED_METADATA_ON && isMetadataVisible()
                && isHorizontal() && stripeType == REGULAR;
    }

    public static boolean shouldShowExpandedMetadata(int mask) {
        // Bit test version for masks, e.g. 512|8192|1|2097152 = 2105857 passes, while a mask
        // without bit 21 fails.
        return (mask & SHOW_EXPANDED_METADATA_ON) != 0 && (mask & METADATA_VISIBLE_ALWAYS) != 0
                && (mask & HORIZONTAL) != 0 && (mask & REGULAR) != 0;
    }

    public static boolean isPageAd(int stripeType) {
        return (stripeType & PAGEAD) != 0;
    }

    public static boolean isSuperhero(int stripeType) {
        return (stripeType & SUPERHERO) != 0;
    }

    public static boolean isWidescreen(int itemStyle) {
        // Only SUPERHERO_16_9 counts; SUPERHERO_CUSTOM and the regular styles do not.
        return (itemStyle & SUPERHERO_16_9) != 0;

    }

    @StripeType
    static int getStripeType(String s) {
        switch (s) {
            case "default":
                return REGULAR;
            case "hero":
                return HERO;
            case "superhero":
                return SUPERHERO;
            case "pagead":
                return PAGEAD;
            default:
                return UNKNOWN;
        }
    }

    public int getStripeMask() {
        // Poster scaling and content title visibility are not part of the mask. For DEFUALT_STYLE
        // it is 512|16384|131072|2|0 = 147970.
        return stripeType | metadataVisibility | progressBarVisibility | itemStyle | showExpandedMetadataFlag;
    }

    public int getItemMask() {
        return getStripeMask() | itemStyle;
    }

    static boolean isOn(String s) {
        return ITEM_ON.equals(s);
    }

    static boolean isStripeStyleSupported(int style, ItvSession session) {
        // The order of checks matters: a regular, superhero or page-ad bit returns true even if
        // UNKNOWN is also set; only the remaining types, such as HERO (1024), depend on the
        // session.
        if (isSuperhero(style) || (style & REGULAR) != 0) {
            return true;
        }

        if (isPageAd(style)) {
            return true;
        }

        if ((style & UNKNOWN) != 0) {
            return false;
        }

        return session.isHeroStripeSupported();
    }

    /**
     * Multipliers applied to a base poster size for LARGE and SMALL; MEDIUM keeps the base size.
     */
    private static final float HORIZONTAL_LARGE_SCALE = 1.69f;
    private static final float VERTICAL_LARGE_SCALE = 1.42f;
    private static final float HORIZONTAL_SMALL_SCALE = 0.71f;
    private static final float VERTICAL_SMALL_SCALE = 0.78f;

    public float getScaledSize(float size) {
        // Only exact HORIZONTAL or VERTICAL styles are scaled, e.g. a size of 200 becomes 338 for
        // horizontal large and 156 for vertical small; square and superhero styles keep the size.
        switch (itemStyle) {
            case StripeStyle.HORIZONTAL:
                switch (posterScaling) {
                    case StripeStyle.LARGE:
                        return size * HORIZONTAL_LARGE_SCALE;
                    case StripeStyle.SMALL:
                        return size * HORIZONTAL_SMALL_SCALE;
                    default:
                        return size;
                }
            case StripeStyle.VERTICAL:
                switch (posterScaling){
                    case StripeStyle.LARGE:
                        return size * VERTICAL_LARGE_SCALE;
                    case StripeStyle.SMALL:
                        return size * VERTICAL_SMALL_SCALE;
                    default:
                        return size;
                }
        }
        return size;
    }

    /**
     * Same rules as the instance method, for callers that hold the two flags rather than a
     * StripeStyle.
     */
    public static float getScaledSize(float size, int itemStyle, @PosterScaling int posterScaling) {
        switch (itemStyle) {
            case StripeStyle.HORIZONTAL:
                switch (posterScaling) {
                    case StripeStyle.LARGE:
                        return size * HORIZONTAL_LARGE_SCALE;
                    case StripeStyle.SMALL:
                        return size * HORIZONTAL_SMALL_SCALE;
                    default:
                        return size;
                }
            case StripeStyle.VERTICAL:
                switch (posterScaling){
                    case StripeStyle.LARGE:
                        return size * VERTICAL_LARGE_SCALE;
                    case StripeStyle.SMALL:
                        return size * VERTICAL_SMALL_SCALE;
                    default:
                        return size;
                }
        }
        return size;
    }

    public static int getNumColumns(int itemStyle, @PosterScaling int posterScaling) {
        switch (posterScaling) {
            case StripeStyle.LARGE:
                // Any style other than HORIZONTAL, including SQUARE, gets the vertical counts; an
                // unknown scaling gives 7.
                return itemStyle == StripeStyle.HORIZONTAL ? 3 : 5;
            case StripeStyle.MEDIUM:
                return itemStyle == StripeStyle.HORIZONTAL ? 5 : 7;
            case StripeStyle.SMALL:
                return itemStyle == StripeStyle.HORIZONTAL ? 7 : 9;
            default:
                return 7;
        }
    }

    public static int getHorizontalSpacing(@PosterScaling int posterScaling) {
        // LARGE gets 10 and SMALL 6; MEDIUM and anything else get 8.
        switch (posterScaling) {
            case StripeStyle.LARGE:
                return 10;
            case StripeStyle.SMALL:
                return 6;
            default:
                return 8;
        }
    }
}
