/*
 * Builds a purchase page model from a backoffice JSON object and decides whether the page should
 * be shown to the current customer. The constructor reads the page id, template style, buy flag,
 * image ids, promo codes and descriptions, price, post URL and the purchasable items. While
 * reading the items it normalizes each item's type inside the source JSON. The static parse runs
 * the constructor, then checkEntitlement against the session's customer data. A page the customer
 * already owns, or one with unusable items, becomes a JSONException. Localized titles, button
 * texts and promo descriptions are looked up with the current UI language code on every call.
 */
package com.vallenex.android;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.vallenex.android.backoffice.ChannelPackage;
import com.vallenex.android.backoffice.CustomerResult;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Corresponds to a purchase page object for a purchase page.
 */
public class PurchasePageItem extends ItvCommonObject {
    private static final String TAG = "PurchasePageItem";

    private static final String KEY_PAGE_TYPE = "type";

    private static final String KEY_TEXT = "text";
    private static final String KEY_PAGE_ID = "id";
    private static final String KEY_PAGE_TITLE = "title";
    private static final String KEY_PAGE_TITLES = "titles";
    private static final String KEY_ID = "id";
    private static final String KEY_ITEM_ID = "id";
    private static final String KEY_ITEM_TYPE = "type";
    private static final String KEY_BUTTON_TEXTS = "buttonTexts";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_TEMPLATE_STYLE = "templateStyle";
    private static final String KEY_PROMO_CODES = "promoCodes";
    private static final String KEY_PROMO_DESCRIPTION = "description";
    private static final String KEY_POST_URL = "httpPostUrl";
    public static final String KEY_ENABLE_BUY = "enableBuy";
    private static final String KEY_PROMO_DESCRIPTIONS = "promoDescriptions";
    private static final String KEY_FS_HORIZONTAL_IMAGE = "horizontalImageId";
    private static final String KEY_FS_VERTICAL_IMAGE = "verticalImageId";
    private static final String KEY_PURCHASE_ITEMS = "purchaseItems";
    private static final String KEY_POSTER_IMAGE_ID = "posterImageId";
    private static final String KEY_BACKGROUND_IMAGE_ID = "backgroundImageId";
    private static final String KEY_PRICE = "purchasePrice";

    private static final String VALUE_ENABLE_BUY_YES = "Y";
    private static final String VALUE_ENABLE_BUY_NO = "N";

    private static final String VALUE_TEMPLATE_FULLSCREEN = "fullScreenTemplate";
    private static final String VALUE_TEMPLATE_DETAILED_INFO = "detailedInfoTemplate";

    public static final String VALUE_LANGUAGE_ENGLISH = "en";
    public static final String VALUE_LANGUAGE_SPANISH = "es";
    public static final String VALUE_LANGUAGE_PORTUGAL = "pt";

    /**
     * Maps a language code to its promo text, filled from promoDescriptions; a later entry for the
     * same language replaces an earlier one.
     */
    private final ArrayMap<String, String> promoDescription = new ArrayMap<>();
    /**
     * Supplied by the caller rather than read from the page JSON; getTitle looks up the current
     * language here and otherwise falls back to the first entry.
     */
    private final ArrayMap<String, String> titles;
    private final ArrayMap<String, String> buttonTexts;
    /**
     * Holds only items that have both a non-empty type and a non-empty id, so it can be shorter
     * than purchaseItemsJSON.
     */
    private final ArrayList<PurchaseItem> purchaseItems = new ArrayList<>();
    private final ArrayList<String> promoCodes;

    private String id;
    private boolean enableBuy;
    private String httpPostUrl;
    private double purchasePrice;
    private long posterImageId;
    private long backgroundImageId;
    private TemplateStyle templateStyle;

    /**
     * Starts as an empty array, but the constructor replaces it with whatever optJSONArray
     * returns, so it is null when the page has no purchaseItems key.
     */
    private JSONArray purchaseItemsJSON = new JSONArray();

    /**
     * Returns the page only if checkEntitlement passes; otherwise it throws a JSONException naming
     * the page title, so callers that skip pages failing to parse also skip owned pages and pages
     * without usable items.
     */
    public static PurchasePageItem parse(JSONObject json, ArrayMap<String, String> titles,
                                         ItvSession session) throws JSONException {
        final PurchasePageItem purchasePageItem = new PurchasePageItem(json, titles);

        if (!purchasePageItem.checkEntitlement(session)) {
            throw new JSONException("Throw away not entitled Purchase Page: " + purchasePageItem.getTitle());
        }

        return purchasePageItem;
    }

    public PurchasePageItem(JSONObject json, ArrayMap<String, String> titles) throws JSONException {
        // getString throws when the id is missing, so a page without an id cannot be built at all.
        id = json.getString(KEY_PAGE_ID);
        // Must be parsed before the image ids below, because isFullscreenTemplate picks the keys
        // they are read from. A missing key means the detailed-info template, and an unrecognized
        // name yields Unknown.
        templateStyle = TemplateStyle.parse(json.optString(KEY_TEMPLATE_STYLE, VALUE_TEMPLATE_DETAILED_INFO));
        // Buying is enabled when the key is absent or equals Y in any case; any other value, such
        // as N or an empty string, disables it.
        enableBuy = VALUE_ENABLE_BUY_YES.equalsIgnoreCase(json.optString(KEY_ENABLE_BUY, VALUE_ENABLE_BUY_YES));
        // Fullscreen pages take the poster from verticalImageId and the background from
        // horizontalImageId, while other templates use posterImageId and backgroundImageId; -1
        // marks a missing id.
        posterImageId = json.optLong(isFullscreenTemplate() ? KEY_FS_VERTICAL_IMAGE : KEY_POSTER_IMAGE_ID, -1);
        backgroundImageId = json.optLong(isFullscreenTemplate() ? KEY_FS_HORIZONTAL_IMAGE : KEY_BACKGROUND_IMAGE_ID, -1);
        // Only the whole string is trimmed, not each piece: " A, B " gives ["A", " B"]. A missing
        // key gives a one-element list holding an empty string, never an empty list.
        promoCodes = new ArrayList<>(Arrays.asList(json.optString(KEY_PROMO_CODES, "").trim().split(",")));
        httpPostUrl = json.optString(KEY_POST_URL, "");
        // -1 marks a missing price, which isPurchasePriceValid checks for.
        purchasePrice = json.optDouble(KEY_PRICE, -1);

        JSONArray promoDescriptionsArray = json.optJSONArray(KEY_PROMO_DESCRIPTIONS);
        if (promoDescriptionsArray != null) {
            for (int i = 0; i < promoDescriptionsArray.length(); i++) {
                JSONObject object = promoDescriptionsArray.optJSONObject(i);
                // An entry without a language is stored under English, and one without a
                // description stores an empty string.
                promoDescription.put(
                        object.optString(KEY_LANGUAGE, VALUE_LANGUAGE_ENGLISH),
                        object.optString(KEY_PROMO_DESCRIPTION)
                );
            }
        }

        this.titles = titles;

        if ((purchaseItemsJSON = json.optJSONArray(KEY_PURCHASE_ITEMS)) != null) {
            for (int i = 0; i < purchaseItemsJSON.length(); i++) {
                JSONObject object = purchaseItemsJSON.optJSONObject(i);
                if (object != null) {
                    // Whitespace is stripped, so "Channel Package" becomes "ChannelPackage" and
                    // matches CHANNEL_PACKAGE. Writing it back means getJSONPurchaseItems also
                    // returns the normalized types.
                    String type = object.optString(KEY_ITEM_TYPE).replaceAll("\\s", "");
                    object.put(KEY_ITEM_TYPE, type);

                    String id = object.optString(KEY_ITEM_ID);
                    // Items missing a type or id are dropped. A type that is present but
                    // unrecognized becomes UNKNOWN, which later makes checkEntitlement reject the
                    // whole page.
                    if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(id)) {
                        purchaseItems.add(new PurchaseItem(PurchaseItem.PackageType.getPackageType(type), id));
                    }
                }
            }
        }

        // Built from the buttonTexts array using each element's text field; getButtonText looks
        // the result up by the current language code.
        buttonTexts = ConfigurationManager.getStringsForLocales(
                json.optJSONArray(KEY_BUTTON_TEXTS),
                KEY_TEXT
        );
    }

    public String getId() {
        return id;
    }

    public boolean isEnableBuy() {
        return enableBuy;
    }

    public long getPosterImageId() {
        return posterImageId;
    }

    public long getBackgroundImageId() {
        return backgroundImageId;
    }

    /**
     * Same value as getPosterImageId; for fullscreen pages the constructor already read it from
     * verticalImageId.
     */
    public long getFullscreenVerticalImageId() {
        return getPosterImageId();
    }

    /**
     * Same value as getBackgroundImageId; for fullscreen pages the constructor already read it
     * from horizontalImageId.
     */
    public long getFullscreenHorizontalImageId() {
        return getBackgroundImageId();
    }

    @Override
    public String getTitle() {
        // Falls back to the first value in the map's iteration order when the current language has
        // no entry, then to the inherited title when the result is null or empty. An empty string
        // stored for the current language skips the first fallback and goes straight to
        // super.getTitle(), as does an empty map.
        String title = getTextForCurrentLanguage(titles);
        if (title == null) {
            for (String item : titles.values()) {
                title = item;
                break;
            }
        }

        return TextUtils.isEmpty(title) ? super.getTitle() : title;
    }

    /**
     * Null when there is no description for the current language; there is no fallback to English.
     */
    public String getPromoDescription() {
        return getTextForCurrentLanguage(promoDescription);
    }

    public ArrayList<PurchaseItem> getPurchaseItems() {
        return purchaseItems;
    }

    public ArrayList<String> getPromoCodes() {
        return promoCodes;
    }

    public String getHttpPostUrl() {
        return httpPostUrl;
    }

    public double getPrice() {
        return purchasePrice;
    }

    /**
     * False for the -1 default or for a negative price in the JSON; a price of zero counts as
     * valid.
     */
    public boolean isPurchasePriceValid() {
        return purchasePrice >= 0;
    }

    public String getButtonText() {
        return getTextForCurrentLanguage(buttonTexts);
    }

    public TemplateStyle getTemplateStyle() {
        return templateStyle;
    }

    public boolean isFullscreenTemplate() {
        return templateStyle == TemplateStyle.fullScreenTemplate;
    }

    /**
     * Returns null when the map has no entry for the current language code.
     */
    protected String getTextForCurrentLanguage(final ArrayMap<String, String> texts) {
        final String currentLanguageCode = UIUtils.getCurrentLanguageCode();
        return texts.get(currentLanguageCode);
    }

    @Override
    public String getUri() {
        return ItvEdgeManager.getPurchasePageUri(id);
    }

    /**
     * Null when the page JSON had no purchaseItems array; otherwise it is the source array, with
     * item types already stripped of whitespace.
     */
    public JSONArray getJSONPurchaseItems() {
        return purchaseItemsJSON;
    }

    public enum TemplateStyle {
        detailedInfoTemplate,
        fullScreenTemplate,
        Unknown;

        /**
         * valueOf is case-sensitive and must match a constant name exactly, so anything else, e.g.
         * "FullScreenTemplate", maps to Unknown instead of failing the parse.
         */
        static TemplateStyle parse(String name) {
            try {
                return valueOf(name);
            } catch (IllegalArgumentException ignore) {
            }

            return Unknown;
        }
    }

    /**
     * One purchasable entry of the page: its package type and the id that checkEntitlement
     * compares with the customer's owned packages.
     */
    static class PurchaseItem {
        private final PackageType type;
        private final String id;

        public PurchaseItem(final PackageType type, final String id) {
            this.type = type;
            this.id = id;
        }

        public PackageType getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public enum PackageType {
            SVOD("SVOD"),
            CHANNEL_PACKAGE("ChannelPackage"),
            SERVICE_PACKAGE("ServicePackage"),
            TVOD("TVOD"),
            PPV("PPV"),
            SERVICE("Service"),
            UNKNOWN;

            /**
             * The exact string expected in the JSON type field; UNKNOWN uses its own constant
             * name.
             */
            String typeName;

            PackageType() {
                typeName = name();
            }

            PackageType(final String typeName) {
                this.typeName = typeName;
            }

            /**
             * Case-sensitive match on typeName after the constructor has stripped whitespace:
             * "ServicePackage" gives SERVICE_PACKAGE, while "svod" gives UNKNOWN.
             */
            static PackageType getPackageType(final String name) {
                final PackageType[] packageTypes = values();
                for (PackageType packageType : packageTypes) {
                    if (packageType.typeName.equals(name)) {
                        return packageType;
                    }
                }
                return UNKNOWN;
            }
        }
    }

    /**
     * Returns false when buying is enabled but no items were parsed, when an item is an already
     * owned channel, service or SVOD package, or when an item has the UNKNOWN type; otherwise it
     * returns true. A page with buying disabled and no items passes, because the loop has nothing
     * to check. Items are checked in list order, and the first failing one decides.
     */
    public boolean checkEntitlement(final ItvSession session) {
        // check if we have PurchasePageItems for this Purchase Page;

        final List<PurchaseItem> purchaseItems = getPurchaseItems();
        if (isEnableBuy() && (purchaseItems == null || purchaseItems.isEmpty())) {
            ItvLog.d(TAG, "don't show purchase page: no purchase items");

            return false;
        }

        // The service and SVOD lists count as owning nothing when they are null or empty.
        final CustomerResult customerResult = session.getSessionData().getCustomerResult();
        final List<IdTitle> subscribedServicePackages = customerResult.getSubscribedServicePackages();
        final List<IdTitle> SVODPackageList = customerResult.getSVODPackageList();
        final List<ChannelPackage> channelPackageList = customerResult.getChannelPackageList();

        for (PurchaseItem purchaseItem : purchaseItems) {
            String id = purchaseItem.getId();

            switch (purchaseItem.getType()) {
                case CHANNEL_PACKAGE:
                    //check if we already bought channel package
                    for (ChannelPackage channelPackage : channelPackageList) {
                        if (channelPackage.getId().equals(id)) {
                            ItvLog.d(TAG, "Channel Package is already bought - id: %s, title: %s", id, channelPackage.getName());
                            return false;
                        }
                    }

                    break;
                case SERVICE_PACKAGE:
                    // check if we already bought service package
                    if (subscribedServicePackages != null && !subscribedServicePackages.isEmpty()) {
                        for (IdTitle subscribedServicePackage : subscribedServicePackages) {
                            if (subscribedServicePackage.getId().equals(id)) {
                                ItvLog.d(TAG, "Service Package is already bought - id: %s, title: %s",
                                        subscribedServicePackage.getId(), subscribedServicePackage.getTitle());
                                return false;
                            }
                        }
                    }
                    break;

                case SVOD:
                    // check if we already bought SVOD package
                    if (SVODPackageList != null && !SVODPackageList.isEmpty()) {
                        for (IdTitle subscribedSVODPackage : SVODPackageList) {
                            if (subscribedSVODPackage.getId().equals(id)) {
                                ItvLog.d(TAG, "SVOD Package is already bought - id: %s, title: %s",
                                        subscribedSVODPackage.getId(), subscribedSVODPackage.getTitle());
                                return false;
                            }
                        }
                    }
                    break;

                case UNKNOWN:
                    ItvLog.d(TAG, "don't show purchase page: UNKNOWN type of purchase item");
                    return false;

                // These types are never treated as already owned, so they never block the page.
                case TVOD:
                case PPV:
                case SERVICE:
                default:
                    break;
            }
        }
        return true;
    }
}
