/*
 * Turns backoffice JSON stripe definitions into Stripe objects. Each Stripe pairs a content source
 * (an ItvParentObject category) with a style, a show-all button, a title and an optional header.
 * parseStripe wraps parseStripeExceptional, which first resolves the source through
 * getParentObject against the session's EPG, VOD, recordings and feature flags. It then drops
 * unsupported styles, normalises titles and feeds everything into Builder.build. Other static
 * factories build stripes from ready-made category lists, from search categories, or for
 * navigation only. Paging, expiry and invalidation are delegated to the category. ContentType
 * keeps a source-type string on each shared enum constant.
 */
package com.vallenex.android.backoffice.configurables;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.vallenex.android.ItvPageAd;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.ChannelPackage;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cacheable.Parent is satisfied entirely by forwarding to category, so a stripe expires,
 * invalidates and pages exactly as its source does.
 */
public class Stripe implements Cacheable.Parent<List<?>> {
	private static final String TAG = "Stripe";
	
	/**
	 * Compared case-sensitively in isDynamic against sourceInfo.dynamic; a stripe whose value
	 * matches is thrown away in getParentObject.
	 */
	private static final String IS_DYNAMIC_STRIPE = "Y";
	/**
	 * Used only for superhero stripes whose configuration lacks a rotationFrequency entry.
	 */
	private static final int DEFAULT_ROTATION_FREQUENCY = 5;
	
	public static final String NAVIGATE_TO_VOD = "content/vod";
	public static final String NAVIGATE_TO_LIVETV = "content/livetv";
	public static final String NAVIGATE_TO_SETTINGS = "content/settings";
	public static final String NAVIGATE_TO_RECORDINGS = "content/recordings";
	public static final String NAVIGATE_TO_HOME = "content/home";

	public final String id;
	public final int maxItems;
	public final ContentType contentType;
	public final ItvParentObject category;
	/**
	 * Not final because setStripeStyle can swap the style after construction, unlike the other
	 * parts.
	 */
	public StripeStyle style;
	public final StripeButton button;
	/**
	 * Private so callers go through getTitle and getTitleForLanguageCode, which fall back to the
	 * category title when the localized one is empty.
	 */
	private final StripeTitle title;
	/**
	 * May be null: Builder.build creates no header for superhero stripes whose navigation target
	 * is not 1.
	 */
	public final StripeHeader header;

	/**
	 * Same value as the Builder's default maxItems and the parse fallback when the configuration
	 * has no maxItems.
	 */
	public static final int SHOW_ALL = Integer.MAX_VALUE;
	/** 20 items */
	public static final int MAX_DEFAULT_STRIPE_ITEMS = 20;
	/** 20 items for superhero stripes */
	public static final int SUPERHERO_STRIPE_MAX_ITEMS = 20;

	private Stripe(String id, ItvParentObject category, ContentType contentType, int maxItems, StripeStyle style, StripeButton button, StripeTitle title, StripeHeader header){
		this.id = id;
		this.maxItems = maxItems;
		this.contentType = contentType;
		this.category = category;
		this.style = style;
		this.button = button;
		this.title = title;
		this.header = header;
		// Must stay after this.title and this.category are assigned, because getTitle reads both;
		// it tags the category's paging promise with the resolved stripe title.
		category.getPagingPromise().setTag(getTitle());
	}

	/**
	 * Any JSONException from a missing required key is logged with the raw JSON and turned into
	 * null, so callers see malformed and unsupported stripes the same way.
	 */
	public static Stripe parseStripe(JSONObject jsonStripe, ItvSession session, ItvParentObject category){
		try{
			return parseStripeExceptional(jsonStripe, session, category);
		} catch (JSONException jsonException){
			ItvLog.w(TAG, "Ignore Stripe " + jsonStripe.toString(), jsonException);
			return null;
		}
	}

	/**
	 * Required keys are style, style.styleType, style.configuration, contentType, stripeTarget and
	 * id; a missing one throws. Null is returned when no category can be resolved or the style is
	 * not supported for the session.
	 */
	public static Stripe parseStripeExceptional(JSONObject jsonStripe, ItvSession session, ItvParentObject category) throws JSONException{
		JSONObject jsonStyle = jsonStripe.getJSONObject("style");
		int stripeType = StripeStyle.getStripeType(jsonStyle.getString("styleType"));
		final boolean isSuperHero = StripeStyle.isSuperhero(stripeType);
		JSONArray configurations = jsonStyle.getJSONArray("configuration");
		// Only the first configuration entry is read; an empty array throws JSONException here.
		JSONObject jsonConfiguration = configurations.getJSONObject(0);

		String sScaling = jsonConfiguration.optString("posterScaling", "");
		ContentType contentType = ContentType.getContentType(jsonStripe.getString("contentType"));
		
		// Item style depends on whether it's superhero and on the content type
		int itemStyle = StripeStyle.getItemStyle(jsonConfiguration.optString("orientation", ""), isSuperHero, contentType);
		
		// This map is mutated below (seeded or read for the category title) and later copied into
		// the builder's stripe and header titles.
		ArrayMap<String, String> titles = ConfigurationManager.getStringsForLocales(jsonStripe.optJSONArray("titles"));
		ItvParentObject parentObject;
		// A caller-supplied category skips getParentObject entirely, including its content-type
		// support, dynamic and entitlement checks.
		if (category == null) {
			parentObject = getParentObject(jsonStripe, titles, contentType, stripeType, itemStyle, session);
		} else {
			parentObject = category;
		}
		if (parentObject == null) {
			return null;
		}
		
		// Checked after the category is resolved, so getParentObject's side effects (the
		// source-type string on the enum, loading the apps list) happen even for stripes dropped
		// here.
		if(!StripeStyle.isStripeStyleSupported(stripeType, session)) {
			return null;
		}
		
		// Superhero channels and applications fall back to the default stripe type
		if(isSuperHero) {
			// Only APPLICATION and CHANNELS are rewritten to 512, the Builder's own default type.
			// The local isSuperHero stays true and has already shaped itemStyle, but the superhero
			// test further down reads builder.stripeType and sees the new value.
			switch(contentType) {
			case APPLICATION:
			case CHANNELS:
				stripeType = 512;
				break;
			}
		}
		
		// With no localized titles, the map is seeded with the category's title for the current
		// language so stripe and header titles are never empty. Otherwise the category's own title
		// is overwritten with the current-locale string.
		if(titles.isEmpty()) {
			titles.put(UIUtils.getCurrentLanguageCode(), parentObject.getTitle());
		} else {
			parentObject.setTitle(UIUtils.getStringForCurrentLocale(titles));
		}
		
		// Show All Button
		int targetType = StripeButton.getTargetType(jsonStripe.getString("stripeTarget"));
		String targetObjectId = StripeButton.getTargetObjectId(jsonStripe, targetType, session);
		
		// maxItems falls back to Integer.MAX_VALUE here, but build replaces it with
		// SUPERHERO_STRIPE_MAX_ITEMS for superhero types. The title is shown if either the
		// stripeTitle or the showTitle key is on.
		Builder builder = new Builder(parentObject, jsonStripe.getString("id"))
				.contentType(contentType)
				.stripeType(stripeType)
				.posterScaling(StripeStyle.getPosterScaling(sScaling))
				.navigationTarget(targetType)
				.targetObjectId(targetObjectId)
				.addStripeTitles(titles)
				.addButtonTitles(ConfigurationManager.getStringsForLocales(jsonStripe.optJSONArray("showAllText")))
				.metadataVisibility(StripeStyle.getMetadataVisibility(jsonConfiguration.optString("contentInfo")))
				.maxItems(jsonConfiguration.optInt("maxItems", Integer.MAX_VALUE))
				.itemStyle(itemStyle)
				.progressBarVisibility(StripeStyle.getProgressBarVisibility(jsonConfiguration.optString("progressBar", "")))
				.buttonVisibility(StripeButton.Visibility.getVisibility(jsonConfiguration.optString("showAll")))
				.showStripeTitle(StripeStyle.isOn(jsonConfiguration.optString("stripeTitle"))
						|| StripeStyle.isOn(jsonConfiguration.optString("showTitle")))
				.contentTitleVisibility(StripeStyle.getContentTitleVisibility(jsonConfiguration.optString("contentTitle")))
				.onClick(StripeStyle.OnClick.getAction(jsonConfiguration.optString("onClick")))
				.setShowExpandedMetadataFlag(StripeStyle.getShowExpandedMetadataFlag(jsonConfiguration.optBoolean("showExpandedMetadata", false)));
		
		// Mandatory and optional tags arrive as comma-separated strings; the String overloads
		// split them and ignore empty values.
		JSONObject jsonImageTags = jsonStyle.optJSONObject("imageTags");
		if(jsonImageTags != null) {
			builder.imageTagsMandatory(jsonImageTags.optString("mtags"));
			builder.imageTagsOptional(jsonImageTags.optString("otags"));
		}
		
		// Reads builder.stripeType, not isSuperHero, so superhero channels and applications
		// rewritten to 512 take the else branch and get a row header.
		if(StripeStyle.isSuperhero(builder.stripeType)) {
			builder.wrap(StripeStyle.isOn(jsonConfiguration.optString("wrap")))
					.autoAdvance(StripeStyle.isOn(jsonConfiguration.optString("autoAdvance")))
					.rotationFrequency(jsonConfiguration.optInt("rotationFrequency", DEFAULT_ROTATION_FREQUENCY));
			// Header titles are only added for target type 1, matching build, which creates a
			// superhero header only when navigationTarget is 1.
			if(targetType == 1) {
				builder.addStripeHeaderTitles(builder.titles);
			}
		} else {
			// The header icon comes from svgId as a hex code, and the header titles are the same
			// seeded or localized titles used for the stripe.
			builder.showStripeHeader(StripeStyle.isOn(jsonConfiguration.optString("rowHeader")))
					.stripeHeaderIcon(jsonStripe.optString("svgId"))
					.addStripeHeaderTitles(builder.titles);
		}
		
		// The orientation's enum name is appended as one extra optional tag, on top of any otags
		// from the JSON.
		if(ImageRequest.getDefaultOrientation() != ImageRequest.DeviceOrientation.Unknown) {
			builder.imageTagsOptional(ImageRequest.getDefaultOrientation().name());
		}
		
		Stripe stripe = builder.build();
		// Page-ad categories get a back reference to the stripe built for them.
		if (parentObject instanceof ItvPageAd)
		{
			((ItvPageAd) parentObject).setStipe(stripe);
		}
		return stripe;
	}

	/**
	 * Returns null, dropping the stripe, when the content type is unsupported, the source is
	 * dynamic, a page ad fails entitlement, or the source type yields no category. It throws if
	 * sourceInfo or style is missing, or a case needs a key that is absent.
	 */
	private static ItvParentObject getParentObject(JSONObject jsonStripe, ArrayMap<String, String> titles, ContentType contentType, int stripeType, int itemStyle, ItvSession session) throws JSONException {
		JSONObject sourceInfo = jsonStripe.getJSONObject("sourceInfo");
		JSONObject style = jsonStripe.getJSONObject("style");
		VodStorefrontManager vodStorefrontManager = session.getVodStorefrontManager();
		RecordingsDataManager_v3 recordings = session.getRecordings_v3();
		boolean hasVod = vodStorefrontManager != null;
		boolean hasEpg = session.getEpg() != null;
		boolean hasRecordings = recordings != null;
		boolean hasExpectedEntitlement = contentType.isSupported(session);
		
		ItvParentObject category = null;
		
		if (!hasExpectedEntitlement){
			ItvLog.d(TAG, "Throw away Stripe with unsupported content type: " + jsonStripe.optString("contentType"));
			return null;
		}
		if (isDynamic(sourceInfo)){
			ItvLog.d(TAG, "Throw away Stripe dynamic - unsupported");
			return null;
		}
		// Page ads are handled before sourceType is read, so their JSON needs only
		// style.configuration[0].imageId plus the entitlement keys.
		if(StripeStyle.isPageAd(stripeType)) {
			if (isPageAdSupported(session)){
				if (!checkEntitlement(session, jsonStripe)){
					return null;
				}
				JSONArray configuration = style.getJSONArray("configuration");
				JSONObject config = configuration.getJSONObject(0);
				String imageId = config.getString("imageId");
				category = new ItvPageAd(jsonStripe.optString("targetUri"), imageId);
				return category;
			} else {
				ItvLog.d(TAG, "Throw away Stripe banner - unsupported");
				return null;
			}
		}
		
		String sourceType;
		// TOP10 stripes ignore sourceInfo.sourceType and always take the Top 10 branch.
		if (contentType.equals(ContentType.TOP10)){
			sourceType = "Top 10";
		} else {
			sourceType = sourceInfo.getString("sourceType");
		}

		// Stored on the shared enum constant, so every stripe of this content type reports the
		// source type of the most recently parsed one.
		contentType.setSourceTypeString(sourceType);
		
		// Most cases build a category only when the needed manager or feature is present.
		// Otherwise category stays null and parseStripeExceptional returns null.
		switch(sourceType){
		case "Top 10":
			category = new ItvParentObject();
			break;
		case "operator_defined_channels":
			if (hasEpg){
				category = new VodStorefrontManager.VodStorefrontCategoryStripe(sourceInfo.getString("uri"), -1, VodStorefrontManager.StripeType.CHANNELS);
				// Sets a page size of 2000 on this channel stripe's promise.
				category.getPagingPromise().setPageSize(2000);
			}
			break;
		case "continue_watching":
			if (hasVod){
				category = new VodStorefrontManager.VodStorefrontCategoryStripe(sourceInfo.getString("uri"), R.string.stripe_vod_continue_watch, VodStorefrontManager.StripeType.BOOKMARK);
			}
			break;
		case "filters":
            if (hasVod) {
                // Every filter id must resolve or the whole stripe is dropped. An empty id
                // switches to the all-titles name and ALL_FILTERS type, and name keeps the last
                // resolved filter. For example, ids "" and "42" give ALL_FILTERS,
                // filters_all_titles, and the name of filter 42.
                String encodedFilters = sourceInfo.optString("filters");
                VodStorefrontManager.StripeType type = VodStorefrontManager.StripeType.FILTER;
                String name = "";
                int nameRes = -1;

                String[] filterIds = VodStorefrontManager.VodStorefrontFilterStripe.getFilterIds(encodedFilters);
                for (String filterId : filterIds) {
                    if ("".equals(filterId)) {
                        nameRes = R.string.filters_all_titles;
                        type = VodStorefrontManager.StripeType.ALL_FILTERS;
                    } else {
                        final VodFilterItem filterItem = vodStorefrontManager.findFilter(filterId);
                        if (filterItem == null) {
                            ItvLog.d(TAG, "Throw away Stripe with unavailable filter: " + filterId);
                            return null;
                        }
                        name = filterItem.getName();
                    }
                }

                category = new VodStorefrontManager.VodStorefrontFilterStripe(encodedFilters, nameRes, name, type);
            }
			break;
		case "catchup_tv":
			// Catch-up, trailer and popular-catchup categories are created without checking any
			// session manager.
			category = new VodStorefrontManager.VodStorefrontCategoryStripe(sourceInfo.getString("uri"), -1, VodStorefrontManager.StripeType.CATCHUP_TV);
			break;
		case "fixed_vod":
			if (hasVod){
				category = new VodStorefrontManager.VodStorefrontCategoryStripe(sourceInfo.getString("uri"), -1, VodStorefrontManager.StripeType.FIXED_VOD);
			}
			break;
		case "trailers":
			category = new VodStorefrontManager.VodStorefrontCategoryStripe(sourceInfo.getString("uri"), -1, VodStorefrontManager.StripeType.TRAILER);
			break;
		case "fixed_live_tv":
			VodStorefrontManager.StripeType fixed_live_tv_stripe_type = VodStorefrontManager.StripeType.FIXED_LIVE_TV;
			// A missing imageTags or otags throws into the catch below, which falls back to a
			// plain FIXED_LIVE_TV category.
			JSONObject imageTags=null;
			try {
				imageTags = style.getJSONObject("imageTags");
				String otags= imageTags.getString("otags");
				boolean isSmartHighlight =  isSmartHighlight(otags);
				if ( isSmartHighlight )
				{
					fixed_live_tv_stripe_type = VodStorefrontManager.StripeType.FIXED_LIVE_TV_SMARTHIGHLIGHTS;
					ItvLog.d(TAG, "SmartHighlight Live: FIXED_LIVE_TV identified with otags SMARTHIGHLIGHTS");
				}
				// A smart-highlight stripe is created only if the resource flag and the session's
				// smart-highlights flag are both true; otherwise category stays null and the
				// stripe is dropped.
				if (!isSmartHighlight || (session.getContext().getResources().getBoolean(R.bool.enable_smart_highlights_feature) && session.getSessionData().hasSmartHighlights()))
				{
					category = new VodStorefrontManager.VodStorefrontCategoryStripe(sourceInfo.getString("uri"), -1, fixed_live_tv_stripe_type);
				}
			} catch (JSONException jsonEx) {
				// A missing uri here throws again from inside the catch and propagates to
				// parseStripe.
				category = new VodStorefrontManager.VodStorefrontCategoryStripe(sourceInfo.getString("uri"), -1, fixed_live_tv_stripe_type);
			}
			break;
		
		case "favorites":
			if (hasVod && session.isWatchListEnabled()){
				// Favorites use the edge manager's watch-list address instead of a uri from
				// sourceInfo.
				String uri = session.getEdgeManager().getWatchListStripeAddress();
				category = new VodStorefrontManager.VodStorefrontCategoryStripe(uri, -1, VodStorefrontManager.StripeType.FAVORITES);
			}
			break;
		case "recorded_programs":
			if (hasRecordings){
				category = recordings.getSingleRecordingsCategory();
			}
			break;
		case "recorded_all":
			if (hasRecordings){
				category = recordings.getAllRecordingsCategory();
			}
			break;
		case "recorded_series":
			if (hasRecordings){
				category = recordings.getSeasonRecordingsCategory();
			}
			break;
		case "recordings_scheduled":
			if (hasRecordings) {
				category = recordings.getAllSchedulesCategory();
			}
			break;
		case "available_quota":
			if (hasRecordings) {
				category = recordings.getQuotaParent();
			}
			break;
		case "ppv":
			if (session.getSessionData().isPpvEnabled()){
				// PPV reads stripeUri from the stripe object itself, not from sourceInfo.
				String uri = jsonStripe.getString("stripeUri");
				category = new VodStorefrontManager.VodStorefrontCategoryStripe(uri, -1, VodStorefrontManager.StripeType.PPV);
			}
			break;
		case "recom_partner":
		// Both recommendation sources map to the same RECOMMENDATIONS stripe type and need the
		// session's recommendations flag.
		case "minerva_trending":
			if (session.getSessionData().hasRecommendations()) {
				category = new VodStorefrontManager.VodStorefrontCategoryStripe(sourceInfo.getString("uri"), -1, VodStorefrontManager.StripeType.RECOMMENDATIONS);
			}
			break;
		case "minerva_popular_catchup":
			category = new VodStorefrontManager.VodStorefrontCategoryStripe(sourceInfo.getString("uri"), -1, VodStorefrontManager.StripeType.MINERVA_POPULAR_CATCHUP);
			break;
		case "mixed":
			// Each entry is parsed on its own: a JSONException or a null result skips only that
			// entry, and the stripe is dropped only if none survive.
			JSONArray stripeItems = sourceInfo.getJSONArray("stripeItems");
			List<StripeItem> items = new ArrayList<>();
			StripeItem item;
			for (int i = 0; i < stripeItems.length(); i++) {
				// ignore dynamic mixed
				try {
					item = StripeItem.parse(session, stripeItems.getJSONObject(i), stripeType, itemStyle);
					if (item != null) {
						items.add(item);
					}
				} catch (JSONException noNeedForLogging){
				}
			}
			if (!items.isEmpty()){
				category = new StripeItemParent(titles, items, session);
			}
			break;
		case "application":
			// The apps root comes from the session. Its promise is resolved through
			// SyncAdapter.valueForPromise so an empty list or a loading failure can drop the
			// stripe here.
			category = session.getSessionData().getAppsStripeRoot();
			try {
				List<?> list = SyncAdapter.valueForPromise(category.getPagingPromise());
				if(list.size() == 0) {
					ItvLog.i(TAG, "Disable 'application' Stripe because the list of external apps is empty!");
					category = null;
				}
			} catch (Exception e) {
				ItvLog.i(TAG, "Disable 'application' Stripe because loading the list of external apps fails!", e);
				category = null;
			}
			break;
		default:
			// Unrecognised source types leave category null, so the stripe is dropped.
			ItvLog.w(TAG, "Ignore sourceType: " + sourceType);
			break;
		}
		return category;
	}

	public void setTitles(ArrayMap<String, String> titles) {
		this.title.setTitles(titles);
	}
	
	/**
	 * An empty or null localized title falls back to the category's title.
	 */
	public String getTitle() {
		String title = this.title.getTitle();
		if(TextUtils.isEmpty(title)) {
			return this.category.getTitle();
		}
		return title;
	}

	public void setStripeStyle(StripeStyle style) {
		this.style = style;
	}

	/**
	 * Same fallback as getTitle, but for an explicit language code.
	 */
	public String getTitleForLanguageCode(String languageCode) {
		String title = this.title.getTitleForLanguageCode(languageCode);
		if(TextUtils.isEmpty(title)) {
			return this.category.getTitle();
		}
		return title;
	}
	
	public boolean isTitleShown() {
		return title.isShown;
	}

	public boolean isAdult() {
		// the filter contains the adult query
		if(category instanceof VodStorefrontManager.VodStorefrontFilterStripe
				&& VodFilterItem.containsFilter("1101", ((VodStorefrontManager.VodStorefrontFilterStripe)category).getFilters())) {
			return true;
		}

		return false;
	}

	/**
	 * A missing dynamic key yields an empty string, so the stripe counts as non-dynamic.
	 */
	private static boolean isDynamic(JSONObject sourceInfo){
		return IS_DYNAMIC_STRIPE.equals(sourceInfo.optString("dynamic"));
	}

	@Override
	public boolean isExpired(long timestamp) {
		return category.isExpired(timestamp);
	}
	
	@Override
	public void invalidateChildren() {
		category.invalidateChildren();
	}
	
	@Override
	public PagerPromise<List<?>> getPagingPromise() {
		// Cast through the raw PagerPromise type to reinterpret the category's promise as List<?>;
		// the compiler cannot check this.
		return (PagerPromise<List<?>>) (PagerPromise) category.getPagingPromise();
	}

	@Override
	public String toString() {
		return super.toString();
	}
	
	/**
	 * Shorthand for the full overload with metadata hidden.
	 */
	public static List<Stripe> buildStripes(Context context, List<ItvParentObject> categories, boolean showAll, int maxItems) {
		return buildStripes(context, categories, showAll, false, maxItems);
	}

	/**
	 * Checks service_package, then service, then channel_package, using only the first one
	 * present. The stripe passes when showAdvertisement equals the subscription state: true with a
	 * subscription passes, false without one passes, and either mismatch fails. showAdvertisement
	 * is required even when no entitlement object exists.
	 */
	public static boolean checkEntitlement(ItvSession session, JSONObject jsonStripe) throws JSONException {
		boolean isSubscribedService = true;
		final boolean shouldShowAdvertisement = jsonStripe.getBoolean("showAdvertisement");

		JSONObject serivce = jsonStripe.optJSONObject("service");
		JSONObject servicePackage = jsonStripe.optJSONObject("service_package");
		JSONObject channelPackage = jsonStripe.optJSONObject("channel_package");

		// A package id must match one of the customer's subscribed service packages exactly; a
		// missing id throws.
		if (servicePackage != null) {
			isSubscribedService = false;
			final String servicePackageId = servicePackage.getString("id");
			for (IdTitle idTitle: session.getSessionData().getCustomerResult().getSubscribedServicePackages()){
				if (idTitle.getId().equals(servicePackageId)){
					isSubscribedService = true;
					break;
				}
			}
		} else if (serivce != null) {
			// Service ids are integers and are looked up among subscribed features instead of in a
			// list loop.
			final int serviceId = serivce.getInt("id");
			isSubscribedService = session.getSessionData().getCustomerResult().getSubscribedServices().hasFeatureWithId(serviceId);
		} else if (channelPackage != null) {
			isSubscribedService = false;
			final String channelPackageId = channelPackage.getString("id");
			for (ChannelPackage entitlementHolder: session.getSessionData().getCustomerResult().getChannelPackageList()){
				if (entitlementHolder.getId().equals(channelPackageId)){
					isSubscribedService = true;
					break;
				}
			}
		} else {
			// no entitlement restriction
			return true;
		}
		final boolean pass = shouldShowAdvertisement == isSubscribedService;
    	if (!pass){
			ItvLog.d(TAG, "Throw away Stripe banner - no entitlement");
    	}
    	return pass;
	}

	public static boolean isPageAdSupported(ItvSession session) { return true; }
	
	public static boolean isSmartHighlight(String otags)
	{
		// Tokens are compared without trimming, so "a,SmartHighlights" matches but "a,
		// SMARTHIGHLIGHTS" does not because of the leading space.
		String[] otagsValues= otags.split(",");
		for ( String oneTagValue : otagsValues)
		{
			if (oneTagValue.compareToIgnoreCase("SMARTHIGHLIGHTS")==0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Each category becomes a stripe whose id is its list index as a string and whose stripe and
	 * button titles are in the current language. Its show-all button is CONDITIONAL or HIDDEN, it
	 * navigates to target 1, and its metadata flag depends on showMetaData and whether the device
	 * is mobile.
	 */
	public static List<Stripe> buildStripes(Context context, List<ItvParentObject> categories, boolean showAll, boolean showMetaData, int maxItems) {
		List<Stripe> stripes = new ArrayList<>(categories.size());
		String showAllTitle = context.getResources().getString(R.string.show_all);
	
		ItvParentObject category;
		for(int i = 0; i < categories.size(); i++) {
			category = categories.get(i);
			String language = UIUtils.getCurrentLanguageCode();
			stripes.add(new Stripe.Builder(category, String.valueOf(i))
					.progressBarVisibility(VodStorefrontManager.getProgressBarState(category))
					.buttonVisibility(showAll ? StripeButton.Visibility.CONDITIONAL : StripeButton.Visibility.HIDDEN)
					.addButtonTitle(language, showAllTitle)
					.navigationTarget(1)
					.addStripeTitle(language, category.getTitle())
					.metadataVisibility(showMetaData ? (LayoutUtils.isMobile() ? 8192 : 16384) : 32768)
					.maxItems(maxItems)
					.build());
		}
		return stripes;
	}
	
	/**
	 * Entries may be null where buildSearchStripe rejects a category, and the list keeps those
	 * nulls in index order.
	 */
	public static List<Stripe> buildSearchStripes(List<ItvParentObject> categories){
		List<Stripe> searchStripes = new ArrayList<>();
		for(int i = 0; i < categories.size(); i++) {
			searchStripes.add(buildSearchStripe(categories.get(i), i));
		}
		return searchStripes;
	}
	
	/**
	 * Returns null unless the category has a root with a searchStripeObject. The title falls back
	 * to the category's title, and the title is shown only when showStripeTitle is exactly "On"
	 * (case-sensitive).
	 */
	public static Stripe buildSearchStripe(ItvParentObject category, int index) {
		SearchStripeObject stripeObject;
		if (category == null || category.getRoot() == null || (stripeObject = category.getRoot().searchStripeObject) == null){
			return null;
		}
		String title = UIUtils.getStringForCurrentLocale(stripeObject.stripeTitles);
		if(TextUtils.isEmpty(title)) {
			title = category.getTitle();
		}
		final String languageCode = UIUtils.getCurrentLanguageCode();
		// The header uses a one-entry map holding the resolved title for the current language.
		ArrayMap<String, String> headerTitles = new ArrayMap<>();
		headerTitles.put(languageCode, title);
		return new Builder(category, String.valueOf(index))
				.addStripeTitle(languageCode, title)
				.showStripeTitle(stripeObject.showStripeTitle.equals("On"))
				.addButtonTitles(stripeObject.showAllText)
				.showStripeHeader(stripeObject.rowHeader)
				.addStripeHeaderTitles(headerTitles)
				.maxItems(stripeObject.maxItems)
				.buttonVisibility(StripeButton.Visibility.getVisibility(stripeObject.showAll))
				.build();
	}
	
	/**
	 * Builds a stripe that only carries navigation data, on ItvParentObject.DUMMY with an empty
	 * id; titles are optional.
	 */
	public static Stripe navigateTo(int target, String targetObjectId, Map<String, String> titles) {
		Builder builder = new Builder(ItvParentObject.DUMMY, "");
		builder.navigationTarget(target);
		builder.targetObjectId(targetObjectId);
		if(titles != null) {
			builder.addStripeTitles(titles);
		}
		return builder.build();
	}
	
	/**
	 * Collects stripe settings and turns them into the style, button, title and header parts in
	 * build; fields left unset keep the defaults below.
	 */
	public static class Builder {
		private final ItvParentObject category;
		private final String id;
		/**
		 * Defaults used whenever a factory or the parser does not override them.
		 */
		private int maxItems = Integer.MAX_VALUE;
		private int posterScaling = 64;
		private int stripeType = 512;
		private int metadataVisibility = 32768;
		private int progressBarVisibility = 131072;
		private int stripeItemStyle = 2;
		private StripeButton.Visibility buttonVisibility = StripeButton.Visibility.HIDDEN;
		
		private ArrayMap<String, String> buttonTitles = new ArrayMap<>();
		private int navigationTarget = -1;
		private String targetObjectId;

		private int contentTitleVisibility = 1048576;
		private boolean showStripeTitle = true;
		private ArrayMap<String, String> titles = new ArrayMap<>();

		private boolean showHeader = false;
		private ArrayMap<String, String> headerTitles;
		/**
		 * Stays 0 when svgId is empty or not a valid hex code.
		 */
		private char headerSvgId;

		private ContentType contentType = ContentType.UNKNOWN;

		/**
		 * Both start as the immutable empty set, and every add method swaps in a HashSet first,
		 * since adding to Collections.emptySet throws UnsupportedOperationException.
		 */
		private Set<String> imageTagsMandatory = Collections.emptySet();
		private Set<String> imageTagsOptional = Collections.emptySet();

		private boolean wrap;
		private boolean autoAdvance;
		private int rotationFrequency;
		private int showExpandedMetaDataFlag;
		private StripeStyle.OnClick onClick;

		public Builder(ItvParentObject category, String id){
			this.category = category;
			this.headerTitles = new ArrayMap<>();
			this.id = id;
		}
		
		public Builder contentType(ContentType type) {
			this.contentType = type;
			return this;
		}
		
		Builder stripeType(int type) {
			this.stripeType = type;
			return this;
		}
		
		Builder posterScaling(int scaling) {
			this.posterScaling = scaling;
			return this;
		}

		Builder metadataVisibility(int visibility){
			this.metadataVisibility = visibility;
			return this;
		}
		
		public Builder progressBarVisibility(int visibility) {
			this.progressBarVisibility = visibility;
			return this;
		}

		Builder itemStyle(int itemStyle) {
			this.stripeItemStyle = itemStyle;
			return this;
		}
		/**
		 * Visibility of showAll button. Not title
		 */
		public Builder buttonVisibility(StripeButton.Visibility visibility){
			this.buttonVisibility = visibility;
			return this;
		}
		
		/**
		 * Show All title
		 */
		public Builder addButtonTitle(String languageCode, String title){
			this.buttonTitles.put(languageCode, title);
			return this;
		}
		
		public Builder addButtonTitles(Map<String, String> titles){
			this.buttonTitles.putAll(titles);
			return this;
		}
		
		public Builder navigationTarget(int target) {
			this.navigationTarget = target;
			return this;
		}
		
		Builder targetObjectId(String targetObjectId) {
			this.targetObjectId = targetObjectId;
			return this;
		}

		/**
		 * Stripe title
		 * @param showStripeTitle - "show title" in stripe
		 */
		public Builder showStripeTitle(boolean showStripeTitle){
			this.showStripeTitle = showStripeTitle;
			return this;
		}
		
		Builder contentTitleVisibility(int visibility){
			this.contentTitleVisibility = visibility;
			return this;
		}
		
		Builder showStripeHeader(boolean visible) {
			this.showHeader = visible;
			return this;
		}
		
		public Builder addStripeTitle(String languageCode, String title){
			this.titles.put(languageCode, title);
			return this;
		}
		
		Builder addStripeTitles(Map<String, String> titles){
			this.titles.putAll(titles);
			return this;
		}
		
		Builder maxItems (int maxItems){
			this.maxItems = maxItems;
			return this;
		}
		
		public Builder wrap(boolean wrap){
			this.wrap = wrap;
			return this;
		}
		
		Builder autoAdvance(boolean autoAdvance){
			this.autoAdvance = autoAdvance;
			return this;
		}
		
		Builder rotationFrequency(int rotationFrequency){
			this.rotationFrequency = rotationFrequency;
			return this;
		}
		
		/**
		 * The set is replaced whenever it is empty, including an empty HashSet, which only
		 * discards an empty set.
		 */
		public Builder imageTagsMandatory(Collection<String> tags) {
			if(this.imageTagsMandatory.isEmpty()) {
				this.imageTagsMandatory = new HashSet<String>();
			}
			this.imageTagsMandatory.addAll(tags);
			return this;
		}
		
		public Builder imageTagsOptional(Collection<String> tags) {
			if(this.imageTagsOptional.isEmpty()) {
				this.imageTagsOptional = new HashSet<String>();
			}
			this.imageTagsOptional.addAll(tags);
			return this;
		}
		
		Builder imageTagsMandatory(String tags) {
			if(!TextUtils.isEmpty(tags)) {
				// Tokens are split on commas and not trimmed; the fixed-size list from
				// Arrays.asList is only copied into the set, never stored.
				List<String> data = Arrays.asList(tags.split(","));
				if(this.imageTagsMandatory.isEmpty()) {
					this.imageTagsMandatory = new HashSet<String>(data);
				} else {
					this.imageTagsMandatory.addAll(data);
				}
			}
			return this;
		}
		
		Builder imageTagsOptional(String tags) {
			if(!TextUtils.isEmpty(tags)) {
				List<String> data = Arrays.asList(tags.split(","));
				if(this.imageTagsOptional.isEmpty()) {
					this.imageTagsOptional = new HashSet<String>(data);
				} else {
					this.imageTagsOptional.addAll(data);
				}
			}
			return this;
		}
		
		/**
		 * A value that does not parse as hex is treated like an empty one, so a bad svgId never
		 * fails the parse.
		 */
		Builder stripeHeaderIcon(String iconCode) {
			try {
				if(TextUtils.isEmpty(iconCode)) {
					this.headerSvgId = 0;
				} else {
					this.headerSvgId = UIUtils.getCharFromHex(iconCode);
				}
			} catch(NumberFormatException e) {
				this.headerSvgId = 0;
			}
			return this;
		}
		
		Builder addStripeHeaderTitles(Map<String, String> titles) {
			this.headerTitles.putAll(titles);
			return this;
		}
		
		Builder setShowExpandedMetadataFlag(int flag) {
			this.showExpandedMetaDataFlag = flag;
			return this;
		}

		Builder onClick(StripeStyle.OnClick onClick) {
			this.onClick = onClick;
			return this;
		}

		/**
		 * Superhero types always get SUPERHERO_STRIPE_MAX_ITEMS, overriding any maxItems set.
		 * Their header exists only for navigation target 1, while every other type always gets
		 * one, even when it is not shown.
		 */
		public Stripe build(){
			StripeHeader header = null;
			if(StripeStyle.isSuperhero(stripeType)) {
				this.maxItems = SUPERHERO_STRIPE_MAX_ITEMS;
				if(this.navigationTarget == 1) {
					header = new StripeHeader(this.showHeader, this.headerTitles, this.headerSvgId);
				}
			} else {
				header = new StripeHeader(this.showHeader, this.headerTitles, this.headerSvgId);
			}

			return new Stripe(this.id, this.category, this.contentType, this.maxItems,
					new StripeStyle(stripeType, metadataVisibility, progressBarVisibility, stripeItemStyle, posterScaling, contentTitleVisibility, wrap, autoAdvance, rotationFrequency, imageTagsMandatory, imageTagsOptional, showExpandedMetaDataFlag, onClick),
					new StripeButton(buttonVisibility, buttonTitles, navigationTarget, targetObjectId),
					new StripeTitle(showStripeTitle, titles),
					header);
		}
	}
	
	/**
	 * Each constant holds the string matched against the JSON contentType; constants without an
	 * argument use their own name.
	 */
	public enum ContentType
	{
		APPLICATION("Application"),
		ADVERTISEMENT("advertisement"),
		APPS_MENU,
		CHANNELS("Channels"),
		CONTINUE_WATCHING("Continue Watching"),
		CUSTOM_APP,
		DIVIDER("Divider"),
		DOWNLOADS,
		EPG,
		FAVORITES("Favorites"),
		FULLSCREEN("Fullscreen"),
		LIVE_TV("LiveTV"),
		MIXED("Mixed"),
		PARENTAL("Parental"),
		PPV,
		PURCHASE_PAGE("Purchase"),
		RECORDINGS("Recordings"),
		SEARCH("Search"),
		SETTINGS("Settings"),
		TOP10("Top 10"),
		UNKNOWN,
		VOD;
		
		String strSourceType;
		String type;
		
		ContentType(){
			this.type = this.name();
		}
		ContentType(String type){
			this.type = type;
		}
		
		/**
		 * Exact, case-sensitive match. For example, "LiveTV" gives LIVE_TV, but "LIVE_TV" gives
		 * UNKNOWN because that constant's string is "LiveTV".
		 */
		static ContentType getContentType(String type){
			for(ContentType contentType : values()){
				if(contentType.type.equals(type))
					return contentType;
			}
			return UNKNOWN;
		}
		
		/**
		 * Only the listed types are gated on session features; APPLICATION, MIXED, FAVORITES and
		 * the other unlisted types fall through to true. UNKNOWN is always rejected.
		 */
		boolean isSupported(ItvSession session){
			EpgDataManager epg = session.getEpg();
			VodStorefrontManager vod = session.getVodStorefrontManager();
			final boolean hasEpg = epg != null;
			final boolean hasVod = vod != null;
			final boolean isMobile = session.isMobileDevice();
			final boolean isPpvEnabled = session.getSessionData() != null && session.getSessionData().isPpvEnabled();
			final boolean isTop10Enabled = session.getSessionData() != null && session.getSessionData().hasTop10();
			switch(this){
				case LIVE_TV:
				case CHANNELS:
				case EPG:
					return hasEpg;
				case VOD:
				case CONTINUE_WATCHING:
					return hasVod;
				case TOP10:
					// Top 10 also needs a non-mobile device besides the session flag.
					return isTop10Enabled && !isMobile;
				case RECORDINGS:
					return session.getRecordings_v3() != null;
				case SEARCH:
					return !isMobile;
				case PPV:
					return isPpvEnabled;
				case PURCHASE_PAGE:
					return !isMobile;
				case DOWNLOADS:
					return session.isOfflineModeSupported();
				case SETTINGS:
				case PARENTAL:
					// Settings and parental stripes are hidden for anonymous logins.
					return !session.getSessionData().isAnonymousLogin();
				case UNKNOWN:
					return false;
			}
			return true; 
		}
		public void setSourceTypeString (String sourceType)
		{
			this.strSourceType = sourceType;
		}
		
		public String getSourceTypeString ()
		{
			return this.strSourceType;
		}
	}
	
}
