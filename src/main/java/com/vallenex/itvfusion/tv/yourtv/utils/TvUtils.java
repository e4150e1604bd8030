/*
 * Provides static helpers used across the app's screens: device checks and intents that leave the
 * app, and remote-key handlers that each return false for keys they do not own, so callers can try
 * them in turn. It also holds keyboard and toast helpers, time and currency formatting, chip rows
 * built into a FlowLayout, and the purchase rule that decides whether an item plays or opens its
 * details. The two promise helpers search for content or look up a channel, then start playback on
 * the UI thread and resolve with what they found. The only shared state is playbackInfoObject,
 * which updatePlaybackInfoObject and resetPlaybackInfoObject replace whole.
 */
package com.vallenex.itvfusion.tv.yourtv.utils;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.PurchasePageItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SearchContentProvider;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.VodFilterGroup;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.playback.Track;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.throwables.ChannelMissingException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.FlowLayout;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedActionsStylist;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.OnFilterClickListener;
import com.vallenex.itvfusion.tv.yourtv.search.ChipClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared helpers: device checks (Fire TV, picture-in-picture), the remote's app keys,
 * keyboard and toast helpers, starting searches, apps and playback, the purchase check, and the
 * chips of the details and filter screens.
 */
public final class TvUtils {
    private static final String TAG = "TvUtils";
    /**
     * Targets for HomeFragment.openContent, used by the navigation keys and navigateHome.
     */
    private static final String CONTENT_HOME = "content://content/home";
    private static final String CONTENT_LIVE_TV = "content://content/livetv";
    private static final String CONTENT_VOD = "content://content/vod";
    private static final String CONTENT_RECORDINGS = "content://content/recordings";

    /** What is playing now (content, stream, audio and subtitle choice), kept for the debug log. */
    private static JSONObject playbackInfoObject = new JSONObject();

    private TvUtils() {
    }

    // region device

    public static boolean isFireTV(Context context) {
        // A null context is never Fire TV; otherwise either the system feature or a Build.MODEL
        // starting with "AFT" is enough.
        return context != null && (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")
                || Build.MODEL.startsWith("AFT"));
    }

    public static boolean supportsPictureInPicture(Context context) {
        // Picture-in-picture needs Android O (API 26) as well as the system feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public static boolean isInPictureInPicture(Activity activity) {
        // isInPictureInPictureMode exists from Android N (API 24), so earlier devices always
        // answer false, as does a null activity.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode();
    }

    public static boolean isLongPress(KeyEvent event) {
        // Any one of three signs counts: the system's long-press flag, a long press that was
        // cancelled, or a hold of at least the long-press timeout. For example, with a 500 ms
        // timeout, an event 600 ms after its key went down counts.
        return event.isLongPress() || (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) != 0
                || event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
    }

    public static boolean canOpenWiFiSettings(Context context) {
        // resolveActivity is null when no activity handles the settings action. openWiFiSettings
        // does not check this itself, and startActivity then throws ActivityNotFoundException.
        return new Intent(Settings.ACTION_WIFI_SETTINGS).resolveActivity(context.getPackageManager()) != null;
    }

    public static void openWiFiSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /** The device's list of apps; where there is none, the launcher. */
    public static void openAppsMenu(Activity activity) {
        // Both intents carry NEW_TASK, and the launcher intent is tried only when nothing resolves
        // ACTION_ALL_APPS.
        Intent apps = new Intent(Intent.ACTION_ALL_APPS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (apps.resolveActivity(activity.getPackageManager()) == null) {
            apps = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(apps);
    }

    /**
     * Opens an app's link: a URI is viewed, a bare package name is launched. Throws when no app
     * takes it.
     */
    public static void startApplication(Context context, String link) {
        Intent intent;
        // Any link containing a colon, such as "scheme:path", is taken as a URI; a plain package
        // name has none.
        if (link != null && link.contains(":")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else {
            PackageManager pm = context.getPackageManager();
            // The leanback launch intent is preferred, and the regular launcher intent is the
            // fallback.
            intent = pm.getLeanbackLaunchIntentForPackage(link);
            if (intent == null) {
                intent = pm.getLaunchIntentForPackage(link);
            }
            if (intent == null) {
                throw new ActivityNotFoundException("No app for " + link);
            }
        }
        // NEW_TASK is needed because context need not be an Activity. A URI no app can view makes
        // startActivity throw ActivityNotFoundException as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // endregion

    // region keys and navigation

    public static boolean handleSearchKey(Activity activity, int keyCode) {
        // onSearchRequested always returns true, so this is true exactly for the search key.
        return keyCode == KeyEvent.KEYCODE_SEARCH && onSearchRequested(activity);
    }

    public static boolean handleGuideKey(Activity activity, int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_GUIDE) {
            return false;
        }
        // SingleActivity handles the guide key itself; any other activity opens live TV through
        // HomeFragment.
        if (activity instanceof SingleActivity) {
            ((SingleActivity) activity).handleGuideKeyPress();
        } else {
            HomeFragment.openContent(activity, CONTENT_LIVE_TV);
        }
        return true;
    }

    public static boolean handleHomeKey(Activity activity, int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_MOVE_HOME) {
            return false;
        }
        navigateHome(activity);
        return true;
    }

    /** The remote's on-demand key (see BrandingRemoteKeyTransformer). */
    public static boolean handleVodKey(Activity activity, int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_TV_CONTENTS_MENU) {
            return false;
        }
        HomeFragment.openContent(activity, CONTENT_VOD);
        return true;
    }

    public static boolean handleDvrKey(Activity activity, int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_DVR) {
            return false;
        }
        HomeFragment.openContent(activity, CONTENT_RECORDINGS);
        return true;
    }

    public static void navigateHome(Activity activity) {
        HomeFragment.openContent(activity, CONTENT_HOME);
    }

    public static boolean onSearchRequested(Activity activity) {
        startSearch(activity);
        return true;
    }

    /**
     * Inside SingleActivity search is presented in place with no query; elsewhere SingleActivity
     * is started with a null query and type.
     */
    public static void startSearch(Activity activity) {
        if (activity instanceof SingleActivity) {
            ((SingleActivity) activity).presentSearch(null, null);
        } else {
            startSearch(activity, null, null);
        }
    }

    /** Opens the search screen of SingleActivity with the query, in the given ItvObjectType if any. */
    public static void startSearch(Activity activity, String query, String queryType) {
        Intent intent = new Intent(activity, SingleActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        // queryType may be null, and the extra is then put with a null value.
        intent.putExtra("query_type", queryType);
        // With CLEAR_TOP and SINGLE_TOP, an existing SingleActivity in the task is brought to the
        // front and the activities above it are finished. It then receives the intent through
        // onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    // endregion

    // region keyboard and messages

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the view's window token, so any attached view of the window will do.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            View focus = activity.getCurrentFocus();
            // With no focused view, the window's decor view supplies the token.
            hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
        }
    }

    public static void showKeyboardForView(View view) {
        // Focus comes first because the input method serves the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Shows the keyboard once the view is about to be drawn, when it can take focus. */
    public static void showKeyboardForViewOnPreDraw(View view) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener is removed before showing, so the keyboard is requested on the
                // first pre-draw only; returning true lets that draw go ahead.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                showKeyboardForView(view);
                return true;
            }
        });
    }

    /** On Fire TV an error shown over a login step keeps its text field from opening by itself. */
    public static void disableEditTextSelectionOnErrorForFireTV(Activity activity, String errorMessage, CustomGuidedActionsStylist stylist) {
        // Needs all three: Fire TV, a non-empty message and a stylist.
        if (isFireTV(activity) && !TextUtils.isEmpty(errorMessage) && stylist != null) {
            stylist.setDisableFirstEditActionOpened(true);
        }
    }

    public static void showToast(Context context, int message, int length) {
        Toast.makeText(context, message, length).show();
    }

    /** The message for a failed request: no internet, or a communication error. */
    public static int getErrorMessage(Context context) {
        // Connected but failing means a communication error; offline means the no-internet
        // message.
        return SharedUtils.isConnectedToInternet(context) ? R.string.comm_error : R.string.generic_msg_er_no_internet_msgtext;
    }

    // endregion

    // region formatting

    /** Writes ms as m:ss, or h:mm:ss when there are hours or withHours is set, replacing out. */
    public static void formatTime(long ms, StringBuilder out, boolean withHours) {
        // Negative times show as zero. Example: 3725000 ms is 3725 s, so 1 h, 2 min and 5 s,
        // written "1:02:05". 65000 ms gives "1:05", or "0:01:05" with withHours. Hours are not
        // wrapped, so 100 h prints "100:00:00".
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        // out is cleared first, so the same builder can be reused for every call.
        out.setLength(0);
        if (hours > 0 || withHours) {
            out.append(hours).append(':');
            // Minutes are zero-padded only after an hour field, so without hours a single-digit
            // minute stays as in "1:05".
            if (minutes < 10) {
                out.append('0');
            }
        }
        out.append(minutes).append(':');
        if (seconds % 60 < 10) {
            out.append('0');
        }
        out.append(seconds % 60);
    }

    /** Amounts in the account's currency (an ISO code, or a symbol to append). */
    public static NumberFormat getDecimalFormat(String currency) {
        try {
            // The format follows the default locale. Currency.getInstance throws
            // IllegalArgumentException for a non-ISO code and NullPointerException for null, and
            // both lead to the fallback.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(currency));
            return format;
        } catch (IllegalArgumentException | NullPointerException e) {
            // The fallback uses two decimals with grouping and the currency text appended in
            // quotes. Quotes inside that text are doubled because a single quote is the pattern's
            // quoting character. Example: "kr" gives the pattern "#,##0.00 'kr'", so 1234.5
            // becomes "1,234.50 kr" in an English locale, while a null currency gives plain
            // "#,##0.00".
            return new DecimalFormat(currency == null ? "#,##0.00" : "#,##0.00 '" + currency.replace("'", "''") + "'");
        }
    }

    /** A progress drawable for a programme on air: the accent colour over the seek bar's track. */
    public static Drawable getLiveProgressColor(Context context) {
        Drawable track = new ColorDrawable(context.getResources().getColor(R.color.seekbar_background));
        // ClipDrawable shows the accent colour from the start edge in proportion to its level,
        // which the progress bar sets.
        Drawable progress = new ClipDrawable(new ColorDrawable(context.getResources().getColor(R.color.accent)), Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, progress});
        // These ids let a ProgressBar find the background and progress layers.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    /** The item's genres that are canonical TV genres (TvContract.Programs.Genres), for the launcher. */
    public static String[] getCanonicalGenres(CommonInfo info) {
        List<String> canonical = new ArrayList<>();
        if (info instanceof Genre) {
            for (String genre : ItvSession.getInstance().getSessionData().getInfoProvider().getGenresList((Genre) info)) {
                // Each genre is trimmed, upper-cased, and every run of non-letters becomes one
                // underscore. For example, "Animal/Wildlife" becomes "ANIMAL_WILDLIFE", which is
                // canonical, while a name that matches no constant is dropped.
                String name = genre.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z]+", "_");
                // Duplicates are skipped, so the array keeps first-seen order with each genre
                // once; an item that is not a Genre yields an empty array.
                if (TvContract.Programs.Genres.isCanonical(name) && !canonical.contains(name)) {
                    canonical.add(name);
                }
            }
        }
        return canonical.toArray(new String[0]);
    }

    // endregion

    // region chips

    public static void generateChipsView(FlowLayout flow, List<String> names, ChipClickListener listener, String searchTarget) {
        // Existing chips are removed first, so repeated calls replace the row rather than extend
        // it.
        flow.removeAllViews();
        for (String name : names) {
            // Each click reports the chip's own text together with the shared searchTarget.
            addChip(flow, name, v -> listener.onChipClick(name, searchTarget));
        }
    }

    public static void generateCastView(FlowLayout flow, List<ItvPersonObject> people, ChipClickListener listener, String searchTarget) {
        flow.removeAllViews();
        for (ItvPersonObject person : people) {
            // The person's name is both the chip text and what the click reports.
            String name = person.getName();
            addChip(flow, name, v -> listener.onChipClick(name, searchTarget));
        }
    }

    /** One chip per filter of the group, each from grid_item_vod_filter; a click toggles the filter. */
    public static void generateFilterView(RecyclerView parent, FlowLayout flow, OnFilterClickListener listener,
                                          VodFilterGroup group, int groupIndex, int groupToFocus) {
        // Cleared first, as with the other chip rows.
        flow.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(flow.getContext());
        for (VodFilterItem filter : group.getFilters()) {
            TextView chip = (TextView) inflater.inflate(R.layout.grid_item_vod_filter, flow, false);
            chip.setText(filter.getName());
            // The click reports the filter item itself, not its name.
            chip.setOnClickListener(v -> listener.onFilterClicked(filter));
            flow.addView(chip);
        }
        // Chips of the group that takes the first focus are drawn above the list's fading edges.
        flow.setTranslationZ(groupIndex == groupToFocus ? 1 : 0);
    }

    private static void addChip(FlowLayout flow, String name, View.OnClickListener onClick) {
        Context context = flow.getContext();
        // pad is 8 dp in pixels. At density 2 that is 16 px, giving 32 px side padding, 8 px top
        // and bottom, a 32 px corner radius and a 16 px gap to the next chip.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        TextView chip = new TextView(context);
        chip.setText(name);
        chip.setTextColor(Color.WHITE);
        chip.setPadding(pad * 2, pad / 2, pad * 2, pad / 2);
        // Focusable, so the remote can move between chips and the focused background state
        // applies.
        chip.setFocusable(true);
        chip.setBackground(chipBackground(context, pad * 2));
        chip.setOnClickListener(onClick);
        FlowLayout.MarginLayoutParams lp = new FlowLayout.MarginLayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, pad / 2, pad, pad / 2);
        flow.addView(chip, lp);
    }

    private static Drawable chipBackground(Context context, float radius) {
        GradientDrawable focused = new GradientDrawable();
        focused.setCornerRadius(radius);
        focused.setColor(context.getResources().getColor(R.color.accent));
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        // White at alpha 0x40, about a quarter opacity, when not focused.
        normal.setColor(Color.argb(0x40, 0xFF, 0xFF, 0xFF));
        StateListDrawable states = new StateListDrawable();
        // The focused state is added first because a StateListDrawable uses the first matching
        // entry. The empty state set matches everything, so putting it first would hide the
        // focused look.
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[0], normal);
        return states;
    }

    // endregion

    // region purchase and playback

    /** True for an item that costs money and is not bought yet: it must be purchased to play. */
    public static boolean isPurchaseRequired(CommonInfo info) {
        // A purchase page is decided by its buy flag alone, ahead of the Purchasable check.
        if (info instanceof PurchasePageItem) {
            // a purchase page sells while its buying is on, as PpvUiMgr reads it
            return ((PurchasePageItem) info).isEnableBuy();
        }
        if (!(info instanceof Purchasable)) {
            return false;
        }
        Purchasable purchasable = (Purchasable) info;
        // Example: a free item, or one already bought, needs no purchase, while a paid and
        // unbought one does. Items that are not Purchasable never need it.
        return !purchasable.isFree() && !purchasable.isPurchased();
    }

    /** Plays the item; one that must be bought first opens its details, where it can be purchased. */
    public static void playContent(SingleActivity activity, CommonInfo info) {
        if (isPurchaseRequired(info)) {
            activity.presentDetails(info, null);
        } else {
            // Starts at offset 0 in the item's default play mode.
            SingleActivity.startPlayback(activity, info, 0, PlayMode.getDefault(info));
        }
    }

    /** Searches for the query (in the given type if any) and plays the first result. */
    public static Promise<CommonInfo> promiseSearchAndPlay(SingleActivity activity, String query, ItvObjectType type) {
        // With no type, the roots array is empty.
        ItvObjectType[] roots = type == null ? new ItvObjectType[0] : new ItvObjectType[]{type};
        return SearchContentProvider.search(query, 1, true, roots).also(result -> {
            List<CommonInfo> found = result.second;
            // With no results the returned promise fails with IllegalArgumentException and nothing
            // plays.
            if (found == null || found.isEmpty()) {
                return Promise.forError(new IllegalArgumentException("Nothing found for " + query));
            }
            CommonInfo first = found.get(0);
            // runOnUiThread puts playback on the UI thread whichever thread delivers the result,
            // and the promise resolves with the item without waiting for playback.
            activity.runOnUiThread(() -> playContent(activity, first));
            return Promise.forValue(first);
        });
    }

    /** Tunes to the channel whose number or name is the query, from the lineup or all channels. */
    public static Promise<Void> promisePlayChannel(SingleActivity activity, String query, TvChannel[] lineup) {
        return ItvSession.getInstance().home().also((ManagerHolder managers) -> {
            // The caller's lineup comes first. A null lineup falls back to all channels of the EPG
            // manager, and a null there too means no channels.
            TvChannel[] channels = lineup != null ? lineup : managers.epg.getAllChannels();
            TvChannel match = null;
            for (TvChannel channel : channels == null ? new TvChannel[0] : channels) {
                // An exact channel-number match ends the loop at once and overrides any earlier
                // title match.
                if (query.trim().equals(channel.getChannelNumber())) {
                    match = channel;
                    break;
                }
                // Title matching ignores case, and only the first title match is kept. Example:
                // with channels numbered "12" and "7", both titled "News", " news " picks the
                // first and "7" picks the second.
                if (match == null && query.trim().equalsIgnoreCase(channel.getTitle())) {
                    match = channel;
                }
            }
            if (match == null) {
                // No match fails the promise with ChannelMissingException, and nothing is tuned.
                return Promise.forError(new ChannelMissingException(null));
            }
            // Copied into a final local so the lambda can capture it.
            TvChannel channel = match;
            activity.runOnUiThread(() -> activity.tuneToChannel(channel));
            return Promise.forValue((Void) null);
        });
    }

    public static void updatePlaybackInfoObject(Track[] audioTracks, Track[] subtitleTracks, int audioIndex, int subtitleIndex,
                                                CommonInfo video, SessionDataManager sessionData, Context context, String playbackUrl) {
        JSONObject info = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a missing video or URL leaves title,
            // uri or url out.
            info.put("title", video != null ? video.getTitle() : null);
            info.put("uri", video != null ? video.getUri() : null);
            info.put("url", playbackUrl);
            // Without audio tracks the value is an empty string.
            info.put("audio", audioTracks != null ? TrackUtils.getSelectedTrackLanguage(audioTracks, audioIndex) : "");
            // A subtitle language is given only for an index inside the array pointing at a track
            // that is not off; otherwise, e.g. for index -1, it is empty.
            info.put("subtitle", subtitleTracks != null && subtitleIndex >= 0 && subtitleIndex < subtitleTracks.length
                    && !subtitleTracks[subtitleIndex].isOff() ? subtitleTracks[subtitleIndex].getLanguageName() : "");
            info.put("subtitles", subtitleTracks != null ? TrackUtils.getSubtitleList(subtitleTracks) : null);
        } catch (JSONException e) {
            // The keys put before the failure are kept, and the object is still published below.
            ItvLog.w(TAG, "Can't build playback info", e);
        }
        playbackInfoObject = info;
        ItvLog.d(TAG, "playback info: %s", playbackInfoObject);
    }

    public static void resetPlaybackInfoObject() {
        // A fresh empty object, so the debug log shows nothing playing.
        playbackInfoObject = new JSONObject();
    }

    // endregion
}
