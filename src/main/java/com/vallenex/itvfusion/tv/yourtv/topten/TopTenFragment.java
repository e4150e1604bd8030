/*
 * Builds a leanback TV screen with three grids: up to ten posters in one row, a row of filter
 * names below it, and a pop-up list of choices for the focused filter. Filter groups and default
 * items are parsed from two JSON assets. loadData turns the chosen selector item, or the default
 * items when none is chosen, into paged promises, merges their results, tops them up from fallback
 * channel or VOD promises in some cases, and binds at most ten entries to the poster grid.
 * Selecting a poster loads its details and background image, and after five seconds of focus
 * starts a small preview through the host SingleActivity's playback fragment. The playback request
 * that was active before the screen opened is captured on a header transition and replayed when
 * the user leaves. Fields such as currentIndex, lastSelectedIndex, currentSelection, selectedItem
 * and playable are shared by key listeners, presenter callbacks and autoPlayHandler, so the order
 * in which those callbacks run matters.
 */
package com.vallenex.itvfusion.tv.yourtv.topten;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.palette.graphics.Palette;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.SearchContentProvider;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.cachers.ImageTagsHelper;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.ImageUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.home.HeaderFragmentListener;
import com.vallenex.itvfusion.tv.yourtv.home.MainSecondaryPlaybackIndexListener;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStopPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.PlayRequestData;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by BrowseSupportFragment through mMainFragmentAdapter. It is refreshed through
 * Refreshable, and it reacts to header-menu transitions and index changes on the home screen
 * through the two listener interfaces.
 */
public class  TopTenFragment extends BrandedSupportFragment
        implements BrowseSupportFragment.MainFragmentAdapterProvider, Refreshable, HeaderFragmentListener, MainSecondaryPlaybackIndexListener {

    public static final String TAG = "TopTenFragment";

    /**
     * Message codes for autoPlayHandler. AUTO_PLAY starts a preview, and SHOW_PLAYBACK polls until
     * that preview is on screen. The literal 0 used in the poster selection listener has the same
     * value as AUTO_PLAY.
     */
    private static final int AUTO_PLAY = 0;
    private static final int SHOW_PLAYBACK = 1;

    /**
     * filterSelectorLayout is the pop-up container that toggleBubble fades in and out and that
     * setSelectorLocation moves. filterSelector hosts the one-column grid of the open group's
     * items.
     */
    private LinearLayout filterSelectorLayout;
    private BrowseFrameLayout filterSelector;
    private CustomObjectAdapter filterSelectorCustomListAdapter;
    private VerticalGridPresenter.ViewHolder filterSelectorViewHolder;

    /**
     * rowView stacks posterView (the poster grid) above filterView (the filter-name grid). Both
     * are created in setupRowView and added in that order.
     */
    private LinearLayout rowView;
    private BrowseFrameLayout posterView;
    private BrowseFrameLayout filterView;
    private CustomObjectAdapter listCustomListAdapter;
    private CustomObjectAdapter filterCustomListAdapter;
    private VerticalGridPresenter.ViewHolder filterViewHolder;
    private VerticalGridPresenter.ViewHolder posterViewHolder;

    /**
     * videoParent is the activity's video container, which resize switches between preview size
     * and full size. surfaceView on this layout is shown only once SHOW_PLAYBACK confirms that the
     * preview is playing.
     */
    private FrameLayout loading;
    private FrameLayout infoView;
    private ImageView backgroundImage;
    private SurfaceView surfaceView;
    private View videoParent;
    private PlaybackFragment playbackFragment;

    private ActionListener clickListener;
    private TopTenFilterSelectorViewPresenter topTenFilterSelectorViewPresenter;
    private TopTenInfoView topTenInfoView;
    /**
     * The background image load is kept in a field so that the next poster selection can cancel it
     * and unsubscribe from it before starting its own.
     */
    private Promise<ImagePromise.Result> backgroundImagePromise;
    private Promise.UICallback<ImagePromise.Result> backgroundImageCallback;

    /**
     * The flag is set on the first header-menu close, so the request that was playing before this
     * screen is captured only once. The saved request is replayed by
     * playLastRequestedBeforeTopTen.
     */
    private boolean lastPlayRequestBeforeTop10Saved;
    private PlayRequestData lastPlayRequestDataBeforeTop10;

    /**
     * Registered in onResume and unregistered in onPause, so it listens only while the fragment is
     * resumed.
     */
    private BroadcastReceiver parentalChangeReceiver;

    private final BrowseSupportFragment.MainFragmentAdapter<TopTenFragment> mMainFragmentAdapter =
            new BrowseSupportFragment.MainFragmentAdapter<TopTenFragment>(this);

    /**
     * Posters currently bound to the poster grid, at most ten. Its indexes are used for
     * lastSelectedPosterPosition.
     */
    private List<CommonInfo> assetList = new ArrayList<>();
    /**
     * Groups parsed from the filters asset; groups without items are not kept. Index i here
     * matches label i in defaultFilterList.
     */
    private final List<TopTenSelectorGroup> filterGroup = new ArrayList<>();
    /**
     * Labels shown in the filter row. initDefaultList resets them to the group names, and a pop-up
     * click then replaces one slot with the chosen item's name.
     */
    private final List<String> defaultFilterList = new ArrayList<>();
    /**
     * Items of the group whose pop-up is open or was last opened. It stays null until a filter is
     * clicked or the pop-up moves left or right.
     */
    private List<TopTenSelectorItem> selectorItemList = null;

    /**
     * True while the last item of the pop-up is selected, so that DPAD_DOWN closes the pop-up
     * instead of moving inside it.
     */
    private boolean lastElement = false;
    /**
     * Pop-up row carried over when moving left or right between filters. It is consumed by the
     * filter selection listener, and -1 means nothing is pending.
     */
    private int currentSelection = -1;
    /**
     * Index in defaultFilterList of the label selected in the filter row. It is -1 if the label is
     * not found.
     */
    private int currentIndex;
    /**
     * Filter-row index whose pop-up was opened last. -1 means none, and it also stops loadData's
     * callback from moving focus back to the filter row.
     */
    private int lastSelectedIndex = -1;
    private String selectedFilterName;
    private TopTenFilterViewPresenter topTenFilterViewPresenter;

    /**
     * Active items parsed from the default configuration asset. They feed loadData when no
     * selector item is chosen.
     */
    private final List<TopTenItem> defaultData = new ArrayList<>();
    /**
     * Index of the last selected poster within assetList. selectPoster scrolls back to it.
     */
    private int lastSelectedPosterPosition = 0;
    /**
     * True once a preview was started by autoPlayHandler. reset() pauses and hides the preview
     * only when this is set.
     */
    private boolean startAutoPlay = false;
    /**
     * Selector item whose content is on screen. null means the default configuration is shown.
     */
    private TopTenSelectorItem selectedItem;
    /**
     * Details of the focused poster, set when its details promise arrives and cleared on each new
     * selection. While it is null, a click plays the raw grid item.
     */
    private CommonInfo playable;
    /**
     * Current content promise. null means nothing was loaded yet, which forces the loading
     * indicator on the first loadData.
     */
    private Promise<List<?>> promise;
    /**
     * Partial results (fewer than ten) kept while a fallback promise fills the list. The load
     * callback merges the two and then empties this list.
     */
    private List<CommonInfo> initialContent = new ArrayList<>();
    /**
     * Holds promises for the fragment's lifetime. onDestroy drops them.
     */
    private Promise.Holder hopes;
    /**
     * Set by newInstance and replaced by loadDefaultConfigData with the holder delivered by the
     * session's home promise.
     */
    private ManagerHolder managers;
    /**
     * Set when details are presented. The next poster selection calls disableInappPip(true) and
     * clears the flag.
     */
    private boolean isFullscreenFragment = false;

    /**
     * Searched by English title in loadData; a match replaces the item's own configuration with
     * the stripe's paging promise.
     */
    private List<Stripe> stripes;

    /**
     * The arguments are assigned straight to fields on the new instance. They must be set before
     * onCreateView, because generateFilters and generateDefaultData read managers.sessionData.
     */
    public static TopTenFragment newInstance(final ManagerHolder managers, ActionListener clickListener, List<Stripe> stripes) {
        TopTenFragment fragment = new TopTenFragment();
        fragment.managers = managers;
        fragment.clickListener = clickListener;
        fragment.stripes = stripes;

        return fragment;
    }

    /**
     * Left margin for the pop-up, computed by calculateSelectorLocation and applied by
     * setSelectorLocation.
     */
    private int listSelectorLeftMargin;

    @Override
    public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Promise holder bound to this fragment. It is created before any loadData call, which
        // holds every promise through it.
        hopes = new Promise.Holder(Promise.Fragile.from(this));
        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    // A missing PARENTAL_LOCKED extra counts as locked, so it also triggers a
                    // refresh. An unlock broadcast is ignored.
                    boolean parentalLocked = intent.getBooleanExtra("PARENTAL_LOCKED", true);
                    if (parentalLocked) {
                        refresh();
                    }
                }
            }
        };
        // Calls the static reset methods of the page factories before this fragment builds any of
        // them.
        resetLocalCache();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {


        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.top_ten_layout, container, false);
        backgroundImage = root.findViewById(R.id.background_image);

        infoView = root.findViewById(R.id.info_view);
        rowView = root.findViewById(R.id.row_view);

        filterSelector = root.findViewById(R.id.filter_selector);
        filterSelectorLayout =root.findViewById(R.id.filter_selector_layout);

        loading = root.findViewById(R.id.loading_progress);

        // Shows a loaded background image at fit-center scale over a background colour taken from
        // the bitmap. A null bitmap leaves the image cleared by the selection listener, and errors
        // are ignored.
        backgroundImageCallback = new Promise.UICallback<ImagePromise.Result>(this) {
            @Override
            protected void onArrival(ImagePromise.Result value) {

                if (value.bitmap != null) {
                    final Bitmap bitmap = value.bitmap;

                    int defaultColor = getResources().getColor(R.color.gray_40);
                    // Palette picks the light vibrant swatch and falls back to gray_40 when the
                    // bitmap has none.
                    int elementColor = Palette.from(bitmap).generate().getLightVibrantColor(defaultColor);

                    backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    backgroundImage.setImageBitmap(bitmap);
                    backgroundImage.setBackgroundColor(elementColor);

                    return;
                }
            }

            @Override
            protected void onError(Exception e) {
            }
        };
        surfaceView = root.findViewById(R.id.video_surface);
        // The host activity must be a SingleActivity; the cast is unchecked here and again for the
        // playback fragment below.
        videoParent = ((SingleActivity) getActivity()).getVideoParent();

        setupInfoView();
        setupRowView();

        // Filter groups and default items are parsed here, before the first refresh from onResume
        // calls loadData, which reads them.
        generateFilters();
        generateDefaultData();

        // When hosted by a BrowseSupportFragment, the title view is hidden and the host is told
        // that this fragment's view exists.
        BrowseSupportFragment.FragmentHost fragmentHost = getMainFragmentAdapter().getFragmentHost();
        if (fragmentHost != null) {
            fragmentHost.showTitleView(false);
            fragmentHost.notifyViewCreated(getMainFragmentAdapter());
        }
        playbackFragment = ((SingleActivity) getActivity()).getPlaybackFragment();

        return root;
    }

    /**
     * Wraps the info layout in TopTenInfoView. Its update method is called with the list item on
     * every poster selection.
     */
    private void setupInfoView () {
        topTenInfoView = new TopTenInfoView(infoView);
    }

    /**
     * Builds the poster grid, the filter row and the pop-up grid, each through its own
     * VerticalGridPresenter and CustomObjectAdapter, and attaches the key, selection and click
     * handlers that move focus and data between them.
     */
    private void setupRowView() {
        posterView = new BrowseFrameLayout(getContext());
        filterView = new BrowseFrameLayout(getContext());

        int posterHeight = getResources().getDimensionPixelSize(R.dimen.top_ten_poster_row_height);

        // The poster row takes a fixed height from resources and a layout weight of 1 inside
        // rowView.
        LinearLayout.LayoutParams posterParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, posterHeight, 1f);

        posterView.setLayoutParams(posterParams);

        final VerticalGridPresenter presenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false);

        // Ten columns, so the at most ten posters in assetList sit in a single row.
        presenter.setNumberOfColumns(10);
        presenter.setShadowEnabled(false);
        presenter.enableChildRoundedCorners(false);

        posterViewHolder = presenter.onCreateViewHolder(posterView);

        int horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.top_ten_stripe_vertical_space);
        posterViewHolder.getGridView().setHorizontalSpacing(horizontalSpacing);


        listCustomListAdapter = new CustomObjectAdapter(new TopTenAssetViewPresenter(getContext(), Promise.Fragile.from(this)));
        presenter.onBindViewHolder(posterViewHolder,listCustomListAdapter);
        posterView.addView(posterViewHolder.view);
        // DPAD_DOWN lines up the filter row under the focused poster, pauses any preview, restores
        // full-size video and moves focus down; the key is consumed. DPAD_LEFT on the first
        // poster, or BACK, also resets and replays the saved request, but returns false so the
        // event still passes on.
        posterView.setOnDispatchKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                selectFilter();
                reset(true, true);
                filterView.requestFocus();
                return true;
            }else if ((event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    && posterViewHolder.getGridView().getSelectedPosition() == 0) || (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)){
                reset(true, true);
                playLastRequestedBeforeTopTen();
            }
            return false;
        });

        // A null item arrives when nothing is selected, for example while the grid is empty; it is
        // ignored.
        presenter.setOnItemViewSelectedListener((holder, item, holder1, row) -> {
            if (item == null){
                return;
            }

            // Coming back from details shown by presentDetails, so in-app PiP is disabled again.
            if(isFullscreenFragment) {
                ((SingleActivity) getActivity()).disableInappPip(true);
                isFullscreenFragment = false;
            }

            // Cancels pending auto-play and show messages and pauses a running preview, while
            // keeping the current video size.
            reset(true, false);
            // Cleared so that a click before the new details arrive plays the grid item and not
            // the previous poster's details.
            playable = null;
            CommonInfo itemInfo = (CommonInfo) item;
            lastSelectedPosterPosition = assetList.indexOf(itemInfo);

            // The old image and colour are cleared, and the previous load is cancelled and
            // unsubscribed, so a late result for an earlier poster cannot paint over this one.
            backgroundImage.setImageBitmap(null);
            backgroundImage.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            if (backgroundImagePromise != null) {
                backgroundImagePromise.cancel();
                backgroundImagePromise.unsubscribe(backgroundImageCallback);
                backgroundImagePromise = null;
            }

            // Identity transformer passed to the then() chains below.
            Functions.F1 IDENTITY = Promise.IDENTITY_TRANSFORMER;
            Functions.F1 mapper = IDENTITY;

            // When details arrive, they become playable and the five-second auto-play timer is
            // restarted with them. Focus must still be on the posters when it fires.
            backgroundImagePromise = managers.edge.createPresentDetailsPromise(itemInfo).also(details -> {
                playable = details;
                autoPlayHandler.removeMessages(0);
                autoPlayHandler.sendMessageDelayed(autoPlayHandler.obtainMessage(0, playable), 5000);

                // The S_DESC background request is chained through then(mapper, ...) with a
                // DETAILS poster request. Both are sized from backgroundImage's current width and
                // height, which are 0 if it has not been laid out yet.
                Promise<ImagePromise.Result> promiseSMethod = UIUtils.makeImagePromise(itemInfo, ImageUsage.S_DESC,
                        backgroundImage.getWidth(), backgroundImage.getHeight(),
                        false, ImageTagsHelper.getMandatoryTagsBackgroundVODForATV(),
                        ImageTagsHelper.getOptionalTagsBackgroundVODForATV(), false)
                        .then(mapper, UIUtils.makeImagePromise(itemInfo, ImageUsage.DETAILS,
                                backgroundImage.getWidth(), backgroundImage.getHeight(),
                                false, ImageTagsHelper.getMandatoryTagsPosterVODForATV(),
                                ImageTagsHelper.getOptionalTagsPosterVODForATV(), false));

                // For series and seasons, ImageUtils.getBgPromise built from the loaded details is
                // placed in front of the chain above.
                if (item instanceof ItvVodSeriesObject || item instanceof ItvTvSeasonObject) {
                    return ImageUtils.getBgPromise(managers, playable, getResources().getDisplayMetrics()).then(mapper, promiseSMethod);
                }
                return promiseSMethod;
            });

            backgroundImagePromise.subscribe(backgroundImageCallback);

            // The info view is updated from the grid item at once, without waiting for details.
            topTenInfoView.update(itemInfo);
        });

        // reset(false, true) hides the preview surface and restores full-size video without
        // pausing the player. Play is tried with the loaded details if present, otherwise with the
        // item. startPlayback returns false for types other than VOD asset, TV asset or trailer,
        // which leads to the details page. A series or season without loaded details first fetches
        // them and then tries to play those.
        presenter.setOnItemViewClickedListener((holder, item, holder1, row) -> {
            reset(false, true);

            if (this.playable != null) {
                boolean started = startPlayback(this.playable, false);
                if (!started) {
                    presentDetails((CommonInfo)item);
                }
            } else {
                boolean started = startPlayback((CommonInfo) item, false);
                if (!started) {
                    if (item instanceof ItvVodSeriesObject || item instanceof ItvTvSeasonObject) {
                        // Details loaded on click are only used for this attempt and are not
                        // stored in playable.
                        managers.edge.createPresentDetailsPromise((CommonInfo) item).subscribe(new Promise.UICallback<VideoDetails>(getActivity()) {
                            @Override
                            protected void onArrival(VideoDetails value) {
                                boolean started = startPlayback(value, false);
                                if (!started) {
                                    presentDetails((CommonInfo) item);
                                }
                            }

                            @Override
                            protected void onError(Exception e) {
                                presentDetails((CommonInfo) item);
                            }
                        });
                    } else {
                        presentDetails((CommonInfo)item);
                    }
                }
            }
        });

        rowView.addView(posterView);

        // The filter row is centred horizontally, wraps its content and has top and bottom margins
        // from resources.
        LinearLayout.LayoutParams filterParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        filterParams.gravity = Gravity.CENTER_HORIZONTAL;
        filterParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.top_ten_filters_top_margin),
                0, getResources().getDimensionPixelSize(R.dimen.top_ten_filters_bottom_margin));
        filterView.setLayoutParams(filterParams);


        final VerticalGridPresenter filterPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);

        // Five columns, so at most five filter labels fit on one row.
        filterPresenter.setNumberOfColumns(5);
        filterPresenter.setShadowEnabled(false);
        filterPresenter.enableChildRoundedCorners(false);

        filterViewHolder = filterPresenter.onCreateViewHolder(filterView);
        horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.top_ten_filters_vertical_space);
        filterViewHolder.getGridView().setHorizontalSpacing(horizontalSpacing);

        topTenFilterViewPresenter = new TopTenFilterViewPresenter();

        filterCustomListAdapter = new CustomObjectAdapter(topTenFilterViewPresenter);
        filterPresenter.onBindViewHolder(filterViewHolder,filterCustomListAdapter);
        filterView.addView(filterViewHolder.view);

         // DPAD_UP with the pop-up hidden returns to the posters, scrolling back to the last one
         // and re-arming auto-play; with the pop-up shown it focuses the pop-up. DPAD_LEFT on the
         // first label and DPAD_RIGHT on the last are consumed, so focus stays in the row. BACK
         // only clears lastSelectedIndex and passes on.
         filterView.setOnDispatchKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if(filterSelectorLayout.getVisibility() == View.GONE) {
                    lastSelectedIndex = -1;
                    selectPoster();
                    posterView.requestFocus();
                }else{
                    filterSelectorLayout.requestFocus();
                }
                return true;

            } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if(currentIndex == 0){
                    filterView.requestFocus();
                    return  true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if(currentIndex == defaultFilterList.size()-1){
                    filterView.requestFocus();
                    return  true;
                }
            }else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                lastSelectedIndex = -1;
            }
            return  false;
        });

        // Clicking the filter whose pop-up is already open closes it and resets its selection to
        // 0. Any other click hides an open pop-up, moves it above the clicked label, fills it with
        // that group's items and shows and focuses it.
        filterPresenter.setOnItemViewClickedListener((holder, item, holder1, row) -> {

            if (filterSelectorLayout.getVisibility() != View.GONE && lastSelectedIndex == currentIndex){
                filterSelectorViewHolder.getGridView().setSelectedPosition(0);
                toggleBubble(false);
                filterView.requestFocus();
            }else {
                if(filterSelectorLayout.getVisibility() != View.GONE){
                    filterSelectorLayout.setVisibility(View.GONE);
                }
                filterSelectorCustomListAdapter.clear();
                calculateSelectorLocation(holder.view);
                setSelectorLocation();

                // When currentIndex is -1, selectorItemList keeps the previously opened group's
                // items.
                if(currentIndex != -1) {
                    selectorItemList = filterGroup.get(currentIndex).getItems();
                }
                lastSelectedIndex = currentIndex;
                updateSelectorList();
                toggleBubble(true);
                filterSelectorLayout.requestFocus();

                // posted so the selector position is applied after the list update
                filterSelector.post(() -> {

                    int selectorPosition;

                    // If the item on screen belongs to this group, its row is preselected;
                    // otherwise the first row is.
                    if(selectedItem != null && selectorItemList.contains(selectedItem)){
                        selectorPosition = selectorItemList.indexOf(selectedItem);
                    }else{
                        selectorPosition = 0;
                    }

                    filterSelectorViewHolder.getGridView().setSelectedPosition(selectorPosition);
                });
            }
        });

        // Tracks the selected label and its index and moves the pop-up's left margin so it follows
        // the label. indexOf returns the first match, so if two labels are equal, the first one's
        // index is used.
        filterPresenter.setOnItemViewSelectedListener((holder, item, holder1, row) -> {
            if(item == null){
                return;
            }
            selectedFilterName = (String)item;
            currentIndex=  defaultFilterList.indexOf(selectedFilterName);
            calculateSelectorLocation(holder.view);
            setSelectorLocation();

            // restores the selector position kept when moving between filters
            holder.view.post(() -> {
                // Example: row 4 carried over into a group of 3 items is out of range, so row 0 is
                // selected. currentSelection is then reset to -1 so it applies only once.
                if(currentSelection!= -1) {
                    if (currentSelection >= selectorItemList.size()) //The initial selected filter is outside the bounds of the current filter list
                        currentSelection = 0;

                    filterSelectorViewHolder.getGridView().setSelectedPosition(currentSelection);
                    currentSelection = -1;
                }
            });
        });
        rowView.addView(filterView);

        // One column, with no item animator, aligned to the high edge and with scrolling disabled.
        // updateSelectorList sizes the grid so that all items show at once.
        final VerticalGridPresenter filterSelectorPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);

        filterSelectorPresenter.setNumberOfColumns(1);
        filterSelectorPresenter.setShadowEnabled(false);
        filterSelectorPresenter.enableChildRoundedCorners(false);

        filterSelectorViewHolder = filterSelectorPresenter.onCreateViewHolder(filterSelector);
        filterSelectorViewHolder.getGridView().setVerticalSpacing(0);
        filterSelectorViewHolder.getGridView().setItemAnimator(null);
        filterSelectorViewHolder.getGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);

        filterSelectorViewHolder.getGridView().setScrollEnabled(false);

        topTenFilterSelectorViewPresenter = new TopTenFilterSelectorViewPresenter();

        filterSelectorCustomListAdapter = new CustomObjectAdapter(topTenFilterSelectorViewPresenter);
        filterSelectorPresenter.onBindViewHolder(filterSelectorViewHolder,filterSelectorCustomListAdapter);

        // Compares names only, so an item with the same name as the last item also counts as last.
        filterSelectorPresenter.setOnItemViewSelectedListener((holder, item, holder1, row) -> {
            if(item !=null) {
                String itemName = ((TopTenSelectorItem)item).getName();
                lastElement = itemName.equals(selectorItemList.get(selectorItemList.size() - 1).getName());
            }else {
                lastElement = false;
            }
        });

        // The index of selectedFilterName is taken before initDefaultList resets the labels; after
        // the reset, a label replaced earlier would no longer be found. The chosen item's name
        // then fills that slot. loadData is called with reset true, so the loading indicator shows
        // and the factory state is reset.
        filterSelectorPresenter.setOnItemViewClickedListener((holder, item, holder1, row) -> {
            toggleBubble(false);
            int filterIndex = defaultFilterList.indexOf(selectedFilterName);
            initDefaultList();
            defaultFilterList.set(filterIndex, ((TopTenSelectorItem) item).getName());

            TopTenSelectorItem selectorItem = ((TopTenSelectorItem) item);
            topTenFilterViewPresenter.setSelected(selectorItem.getName(), selectorItem.getBackgroundColor(),
                    selectorItem.getTextColor());
            loadData(selectorItem, true, false);
        });

        // DPAD_DOWN on the last item closes the pop-up. DPAD_LEFT and DPAD_RIGHT save the current
        // pop-up row in currentSelection and move to the next label, whose selection listener
        // restores that row. LEFT stops at index 0 and RIGHT at index 4. BACK closes the pop-up
        // and returns to the filter row.
        filterSelector.setOnDispatchKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && lastElement) {
                toggleBubble(false);
                filterView.requestFocus();

                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (currentIndex == 0) {
                    return true;
                }
                currentSelection = filterSelectorViewHolder.getGridView().getSelectedPosition();
                // Example: currentIndex 2 becomes 1; the Math.max call keeps the result at 0 or
                // above.
                lastSelectedIndex = Math.max(currentIndex - 1, 0);
                goToPosition(lastSelectedIndex);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (currentIndex == 4) {
                    return true;
                }
                currentSelection = filterSelectorViewHolder.getGridView().getSelectedPosition();
                // Clamped to the last label, so with three labels index 2 stays at 2.
                lastSelectedIndex = Math.min(currentIndex + 1, defaultFilterList.size() - 1);
                goToPosition(lastSelectedIndex);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                toggleBubble(false);
                filterView.requestFocus();
                return true;
            }
            return false;
        });
        filterSelector.addView(filterSelectorViewHolder.view);
    }

    /**
     * Fades the pop-up in or out over 200 ms. The transition is limited to filterSelectorLayout
     * within the fragment's root view.
     */
    private void toggleBubble(boolean show) {
        Transition transition = new Fade();
        transition.setDuration(200);
        transition.addTarget(filterSelectorLayout);
        TransitionManager.beginDelayedTransition((ViewGroup) getView(), transition);
        filterSelectorLayout.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    /**
     * selectorItemList is replaced before the filter-row selection moves, because the selection
     * listener's posted step checks currentSelection against the new list size.
     */
    private void goToPosition(int position) {
        selectedFilterName = defaultFilterList.get(position);
        selectorItemList = filterGroup.get(position).getItems();
        updateSelectorList();
        filterViewHolder.getGridView().setSelectedPosition(position);
        filterSelectorLayout.requestFocus();
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mMainFragmentAdapter;
    }

    /**
     * refresh runs before the receiver is registered, so the first reload does not depend on any
     * broadcast.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
        if (getActivity() != null) {
            getActivity().registerReceiver(parentalChangeReceiver, new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            getActivity().unregisterReceiver(parentalChangeReceiver);
        }
    }

    /**
     * item is the selector item to show, or null for the default configuration. reset forces the
     * loading indicator and the factory reset. viewCallback forces a reload even when item names
     * the content already shown; without it, loading the same name goes to the default branch, so
     * clicking the current choice again switches back to the default list.
     */
    private void loadData(TopTenSelectorItem item, boolean reset, boolean viewCallback) {
        // The first load (promise still null) and any reset load show the indicator and reset the
        // factory state. A refresh after the first load keeps the old posters on screen.
        if(promise == null || reset) {
            showLoading();
            resetLocalCache();
        }
        boolean stripeNotFound = true;
        Stripe stripeItem = null;

        if (item != null && (selectedItem == null || !item.getName().equals(selectedItem.getName()) || viewCallback)) {
            selectedItem = item;

            // The first stripe whose English title equals the item name is used.
            for (int i=0; i<stripes.size(); i++){
                Stripe stripe = stripes.get(i);
                if(item.getName().equals(stripe.getTitleForLanguageCode("en"))){
                    stripeItem = stripe;
                    stripeNotFound = false;
                    break;
                }
            }

            if(stripeNotFound) {
                // Without a matching stripe, the item's own entries are combined without per-entry
                // counts. The first also() drops the ManagerHolder from the pair.
                promise = loadDefaultConfigData(item.getItems(), false).also(pair -> {
                    return Promise.forValue((List) pair.second);
                }).also(CONTENT -> {
                    // Only an item named LiveTV (any case) with fewer than ten results keeps those
                    // results and asks for fallback channels to fill up the list.
                    if (item.getName().equalsIgnoreCase("LiveTV") && CONTENT.size() < 10){
                        initialContent = new ArrayList<>(CONTENT);
                        return makeFallbackChannelPromise();
                    }
                    return Promise.forValue(CONTENT);
                });

            }else{
                // A matching stripe's paging promise is used directly, with a page size of 10.
                PagerPromise newStripePromise = stripeItem.getPagingPromise();
                newStripePromise.setPageSize(10);
                promise = newStripePromise;
            }
        } else {
            // Default branch: the selection is cleared in both presenters and the labels are
            // reset. The default items are then combined using each item's count, and VOD or
            // channels fill the list when fewer than ten arrive.
            selectedItem = null;
            topTenFilterViewPresenter.setSelected(null, null, null);
            topTenFilterSelectorViewPresenter.setSelected(null);
            initDefaultList();
            promise = loadDefaultConfigData(defaultData, true).also(pair -> {
                return Promise.forValue((List) pair.second);
            }).also(CONTENT -> {
                if (CONTENT.size() < 10){
                    initialContent = new ArrayList<>(CONTENT);
                    return makeFallbackDefaultPromise();
                }
                return Promise.forValue(CONTENT);
            });
        }

        Promise.UICallback<List<?>> CALLBACK = new Promise.UICallback<List<?>>(this) {
            @Override
            protected void onArrival(List<?> value) {
                // An empty result for a selected filter reloads with a null item, which takes the
                // default-configuration branch and clears any selected filter.
                if (value.isEmpty() && initialContent.isEmpty()) {
                    if (selectedItem != null) {
                        loadData(null, true, false);
                        return;
                    }
                } else {

                    // Merges the partial results with fallback results until there are ten,
                    // skipping entries already present. Example: 6 channels kept and a fallback
                    // list whose first items repeat 2 of them adds the next 4 new ones and stops
                    // at ten.
                    if (!initialContent.isEmpty()) {
                        for (Object o : value) {
                            if (!initialContent.contains(o)) {
                                initialContent.add((CommonInfo) o);
                            }
                            if (initialContent.size() == 10) {
                                break;
                            }
                        }
                        assetList = new ArrayList<>(initialContent);
                        // Emptied so that the next load does not merge with these results.
                        initialContent = new ArrayList<>();

                    }else {
                        // Without partial results, at most the first ten entries are copied into a
                        // new list.
                        assetList = new ArrayList<>((List<CommonInfo>) (value.size() >= 10 ?
                                value.subList(0, 10) : value));
                    }

                    listCustomListAdapter.replaceAll(assetList, true);
                    // Rebinds the labels so that a label replaced by a pop-up click shows up.
                    filterCustomListAdapter.replaceAll(defaultFilterList);
                    if (lastSelectedIndex != -1) {
                        // keeps focus on the filter row after the reload
                        filterView.requestFocus();
                        // Posted so that both positions are set after the adapters have rebound.
                        // The poster selection goes back to the first poster.
                        filterViewHolder.view.post(() -> {
                            posterViewHolder.getGridView().setSelectedPosition(0);
                            filterViewHolder.getGridView().setSelectedPosition(lastSelectedIndex);
                        });
                    }
                }
                // Runs on every arrival, including an empty result shown with no selected item.
                hideLoading();
            }

            @Override
            protected void onError(Exception e) {
                hideLoading();
            }
        };
        // The callback is held through hopes, so it is tied to the fragment's lifetime.
        hopes.hold(promise).subscribeRecurring(CALLBACK);
    }

    /**
     * Hides the preview surface. Playback is stopped only when the main view is in front and the
     * headers menu is closed. The content is then reloaded with viewCallback set, so the current
     * selection is fetched again instead of being switched back to the default list.
     */
    @Override
    public void refresh() {
        surfaceView.setVisibility(View.GONE);

        final SingleActivity activity = (SingleActivity) getActivity();
        if(!activity.isShowingHeadersMenu() && activity.isMainViewToFront()) {
            stopPlayback();
        }
        loadData(selectedItem, false, true);

    }

    /**
     * Reads the whole asset into a buffer sized by available() and returns its "filters" array. An
     * IO or JSON failure returns an empty array, which leaves the filter row without groups.
     */
    private JSONArray loadFilters() {
        String json = null;
        JSONObject jsonObject = null;
        try {
            InputStream is = getContext().getAssets().open("top_ten_filters.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
            jsonObject = new JSONObject(json);
            return jsonObject.getJSONArray("filters");
        } catch (IOException | JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Same reading pattern for the default configuration, returning its "items" array, or an empty
     * array on failure.
     */
    private JSONArray loadDefault() {
        String json = null;
        JSONObject jsonObject = null;
        try {
            InputStream is = getContext().getAssets().open("top_ten_default_configuration.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
            jsonObject = new JSONObject(json);
            return jsonObject.getJSONArray("items");
        } catch (IOException | JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Each group is built with the session data. A malformed entry is skipped, and a group with no
     * items is not added. The labels are then rebuilt from the groups that were kept.
     */
    private void generateFilters(){
        JSONArray jsonArray = loadFilters();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    TopTenSelectorGroup group = new TopTenSelectorGroup(jsonArray.getJSONObject(i), managers.sessionData);
                    if (group.getItems().size() > 0) {
                        filterGroup.add(group);
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        initDefaultList();
    }

    /**
     * Only items marked active are kept; malformed entries are skipped.
     */
    private void generateDefaultData(){
        JSONArray jsonArray = loadDefault();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    TopTenItem item = new TopTenItem(jsonArray.getJSONObject(i), managers.sessionData);
                    if(item.isActive()) {
                        defaultData.add(item);
                    }
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Resets the labels to the group names in group order, which undoes any label replaced by a
     * pop-up click.
     */
    private void initDefaultList(){
        defaultFilterList.clear();
        for(int i=0; i<filterGroup.size(); i++){
            defaultFilterList.add(filterGroup.get(i).getFilterName());
        }
    }

    /**
     * getFocusedRect gives the view's own area, so rect.right is about its width. Example: a label
     * at x 600 with a right edge of 240 gives 600 + 120 - 130 = 590 as the pop-up's left margin.
     */
    private void calculateSelectorLocation(View v){
        Rect rect = new Rect();
        v.getFocusedRect(rect);

        int[] location = new int[2];
        v.getLocationOnScreen(location);

        listSelectorLeftMargin = location[0] + rect.right/2 - 130;
    }

    /**
     * Changes the params in place without calling setLayoutParams or requestLayout, so the new
     * margin takes effect at the next layout pass.
     */
    private void setSelectorLocation(){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) filterSelectorLayout.getLayoutParams();
        params.setMargins(listSelectorLeftMargin, params.bottomMargin, params.rightMargin, params.bottomMargin);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Waits for the session's home promise to deliver a ManagerHolder and stores it. It then
     * builds one promise per source and a parallel list of item counts, and combines them through
     * a PromiseGroup. A count is added next to every promise that is added, so count i belongs to
     * promise i when hasCount makes combine use the counts. Items of a type not matched below add
     * nothing.
     */
    public Promise<Pair<ManagerHolder, List<CommonInfo>>> loadDefaultConfigData(List<TopTenItem> data, boolean hasCount) {
        return hopes.hold(ItvSession.getInstance().home()).also(managers -> {
            this.managers = managers;
            List combinedPromiseList = new ArrayList<>();
            List<Integer> amountList = new ArrayList<>();
            for (TopTenItem item: data ) {
                // A SEARCH item adds one promise per searchable found for its URL under genres,
                // looked up as VOD or live TV by its source. Each promise adds another copy of the
                // item's count, so three genres add three counts.
                if(item.getType().equals(TopTenItem.TopTenType.SEARCH)){
                    List<ItvParentObject> searchableList =
                            this.managers.search.getSearchables(item.getUrl(), "genres",
                                    item.getSource().equals(TopTenItem.TopTenSource.VOD) ? ItvObjectType.VOD : ItvObjectType.LIVE_TV);

                    for (ItvParentObject searchable : searchableList) {
                        searchable.getPagingPromise().setPageSize(10);
                        amountList.add(item.getItemCount());
                        // Search results are passed through SearchContentProvider.filterTVSources
                        // on the CPU bus.
                        combinedPromiseList.add(searchable.getPagingPromise().then(this.managers.itvSession.getBus().cpu,
                                results -> SearchContentProvider.filterTVSources(this.managers, results, true)));
                    }

                }else if(item.getType().equals(TopTenItem.TopTenType.FILTER)){
                    // A RANDOM filter uses the random VOD page factory. Any other filter source
                    // uses the VOD filter pager with filters parsed from the same URL and maps the
                    // result to its filtered VOD list.
                    if(item.getSource().equals(TopTenItem.TopTenSource.RANDOM)) {
                        final VodStorefrontManager.VodStorefrontFilterStripe filterStripe =
                                new VodStorefrontManager.VodStorefrontFilterStripe(item.getUrl(), -1, "", VodStorefrontManager.StripeType.FILTER);
                        TopTenPromiseUtils.RandomVodPageFactory randomVodPageFactory =
                                new TopTenPromiseUtils.RandomVodPageFactory(this.managers.itvSession, filterStripe);
                        PagerPromise pagerPromise = new PagerPromise(this.managers.itvSession, randomVodPageFactory);
                        amountList.add(item.getItemCount());
                        combinedPromiseList.add(pagerPromise);
                    }else{
                        amountList.add(item.getItemCount());
                        combinedPromiseList.add(getFilterPromise(item.getUrl(), getAppliedFilters(item.getUrl()))
                                .then(this.managers.itvSession.getBus().cpu, VodFilterResult::getFilteredVodList));
                    }
                }else if(item.getType().equals(TopTenItem.TopTenType.CATEGORY)) {
                    // A category with UNKNOWN content type uses the generic category pager mapped
                    // to a filtered VOD list. A typed category uses the type page factory, flagged
                    // true for SERIES.
                    if (item.getContentType().equals(TopTenItem.TopTenContentType.UNKNOWN)) {
                        PagerPromise.CategoryGOPPageFactory vodContentFactory =
                                new PagerPromise.CategoryGOPPageFactory(this.managers.itvSession,
                                        new VodStorefrontManager.VodStorefrontCategoryStripe(item.getUrl(), -1, getStripeType(item.getSource())));
                        PagerPromise pagerPromise = new PagerPromise(this.managers.itvSession, vodContentFactory);
                        pagerPromise.setPageSize(10);
                        amountList.add(item.getItemCount());
                        combinedPromiseList.add(pagerPromise.then(this.managers.itvSession.getBus().cpu,
                                (Functions.F1<List, VodFilterResult>)VodFilterResult::getFilteredVodList));
                    }else{
                        TopTenPromiseUtils.VodTypePageFactory vodTypePageFactory =
                                new TopTenPromiseUtils.VodTypePageFactory(this.managers.itvSession,
                                        new VodStorefrontManager.VodStorefrontCategoryStripe(item.getUrl(), -1,
                                                getStripeType(item.getSource())),
                                        item.getContentType().equals(TopTenItem.TopTenContentType.SERIES));
                        PagerPromise pagerPromise = new PagerPromise(this.managers.itvSession, vodTypePageFactory);
                        amountList.add(item.getItemCount());
                        combinedPromiseList.add(pagerPromise);
                    }
                }else if(item.getType().equals(TopTenItem.TopTenType.CHANNEL)) {
                    // Channel sources RANDOM and CATCHUP have their own factories; every other
                    // source uses the recently watched channel factory.
                    PagerPromise.CategoryPageFactory categoryPageFactory;
                    if (item.getSource().equals(TopTenItem.TopTenSource.RANDOM)) {
                        categoryPageFactory = new TopTenPromiseUtils.RandomChannelPageFactory(this.managers.itvSession,
                                new ItvParentObject());
                    }else if (item.getSource().equals(TopTenItem.TopTenSource.CATCHUP)) {
                        categoryPageFactory = new TopTenPromiseUtils.CatchupChannelPageFactory(this.managers.itvSession,
                                new ItvParentObject());
                    } else {
                    categoryPageFactory = new TopTenPromiseUtils.RecentlyWatchedChannelPageFactory(this.managers.itvSession,
                            new ItvParentObject());
                }
                    PagerPromise channelPagerPromise = new PagerPromise(this.managers.itvSession, categoryPageFactory);
                    amountList.add(item.getItemCount());
                    combinedPromiseList.add(channelPagerPromise);
                }
            }

            return new PromiseGroup(combine(this.managers, amountList, hasCount), combinedPromiseList);
        });
    }

    /**
     * Wraps a single channel pager in a group whose results are merged by combine().
     */
    private Promise<List<?>> makeFallbackChannelPromise() {
        List combinedPromiseList = new ArrayList<>();
        combinedPromiseList.add(getChannelPromise());
        return new PromiseGroup(combine(), combinedPromiseList);

    }

    /**
     * Adds channels when the session has live TV and unfiltered VOD when it has VOD. With neither,
     * the group has no promises.
     */
    private Promise<List<?>>  makeFallbackDefaultPromise(){
        List combinedPromiseList = new ArrayList<>();
        if(managers.sessionData.hasLiveTv()){
            combinedPromiseList.add(getChannelPromise());
        }
        if(managers.sessionData.hasVod()){
            combinedPromiseList.add(getFilterPromise("", new ArrayList<VodFilterItem>())
                    .then(managers.itvSession.getBus().cpu, VodFilterResult::getFilteredVodList));
        }
        return new PromiseGroup(combine(), combinedPromiseList);
    }

    /**
     * Channel pager with no page size set here, unlike getFilterPromise, which sets 10.
     */
    private PagerPromise<List<CommonInfo>> getChannelPromise() {
        TopTenPromiseUtils.ChannelPageFactory channelPageFactory =
                new TopTenPromiseUtils.ChannelPageFactory(managers.itvSession, new ItvParentObject());
        return new PagerPromise<>(managers.itvSession, channelPageFactory);
    }
    private PagerPromise<VodFilterResult> getFilterPromise(String filter, List<VodFilterItem> filterItemList) {

        PagerPromise.VodFilterPageFactory filterPageFactory =
                new PagerPromise.VodFilterPageFactory(managers.itvSession,
                        new VodStorefrontManager.VodStorefrontFilterStripe(filter, -1, "", VodStorefrontManager.StripeType.FILTER),
                    filterItemList);
        PagerPromise filterPagerPromise = new PagerPromise(this.managers.itvSession, filterPageFactory);
        filterPagerPromise.setPageSize(10);

        return filterPagerPromise;
    }

    /**
     * Splits the URL into filter IDs and looks each one up by name in the storefront manager.
     * Unknown names are skipped, and without a storefront manager the list is empty.
     */
    private List<VodFilterItem> getAppliedFilters(String url){
        List<VodFilterItem> filters = new ArrayList<>();
        List<String> stringFilters = java.util.Arrays.asList(VodStorefrontManager.VodStorefrontFilterStripe.getFilterIds(url));
        for(String filter: stringFilters){
            if(managers.vodStorefrontManager != null) {
                VodFilterItem item = managers.vodStorefrontManager.findFilterByName(filter);
                if (item != null) {
                    filters.add(item);
                }
            }
        }

        return filters;
    }

    /**
     * Collects each future's list in order and skips futures that fail. With hasCount, the lists
     * are merged using the per-source counts; otherwise they are merged with a count of 1. The
     * result is paired with the ManagerHolder.
     */
    private static Functions.FN<Future<Pair<ManagerHolder, List<CommonInfo>>>, Future<List<CommonInfo>>>
    combine(final ManagerHolder managers, final List<Integer> amountList, final boolean hasCount) {
        return futures -> {
            List<List<CommonInfo>> lists = new ArrayList<>(futures.length);
            for (Future<List<CommonInfo>> future : futures) {
                try {
                    lists.add(future.get());
                } catch (Exception ignored) {
                }
            }

            List<CommonInfo> combinedList = hasCount ? ListUtils.combineLists(amountList, lists) : ListUtils.combineLists(1, lists);
            return new Present<>(Pair.create(managers, combinedList));
        };
    }

    /**
     * Same collection as above, merged with a count of 1 and without a ManagerHolder; it is used
     * by the two fallback promises.
     */
    private static Functions.FN<Future<List<?>>, Future<List<CommonInfo>>> combine() {
        return futures -> {
            List<List<CommonInfo>> lists = new ArrayList<>(futures.length);
            for (Future<List<CommonInfo>> future : futures) {
                try {
                    lists.add(future.get());
                } catch (Exception ignored) {
                }
            }

            // Futures that fail are dropped silently. If every future fails, the combined list is
            // empty, and onArrival then falls back to the default configuration when a filter was
            // selected.
            List<CommonInfo> combinedList = ListUtils.combineLists(1, lists);
            return new Present<>(combinedList);
        };
    }

    /**
     * Calls the static reset of each of the five page factories. It runs in onCreate and whenever
     * loadData shows the loading indicator, before new factories are built.
     */
    private void resetLocalCache(){
        TopTenPromiseUtils.RandomChannelPageFactory.reset();
        TopTenPromiseUtils.RecentlyWatchedChannelPageFactory.reset();
        TopTenPromiseUtils.RandomVodPageFactory.reset();
        TopTenPromiseUtils.CatchupChannelPageFactory.reset();
        TopTenPromiseUtils.ChannelPageFactory.reset();
    }

    /**
     * Rebinds the pop-up with selectorItemList. Its height is set to the item count times the row
     * height, so that all items show while scrolling is off; for example, 3 items with 60 px rows
     * give 180 px. The alignment offset depends on the count: 10 for five items, 13 for four, 17
     * for three, 25 for two and 50 for any other count. The item on screen is then marked as
     * selected.
     */
    private void updateSelectorList(){
        filterSelectorCustomListAdapter.replaceAll(selectorItemList);

        FrameLayout.LayoutParams filterListParams = (FrameLayout.LayoutParams) filterSelectorViewHolder.view.getLayoutParams();
        filterListParams.height = ((selectorItemList.size()) * getResources().getDimensionPixelSize(R.dimen.top_ten_filters_list_item_height));
        filterListParams.gravity = Gravity.CENTER;
        filterSelectorViewHolder.view.setLayoutParams(filterListParams);

        if(selectorItemList.size() == 5){
            filterSelectorViewHolder.getGridView().setWindowAlignmentOffsetPercent(10.0f);
        }else if(selectorItemList.size() == 4) {
            filterSelectorViewHolder.getGridView().setWindowAlignmentOffsetPercent(13.0f);
        }else if(selectorItemList.size() == 3) {
            filterSelectorViewHolder.getGridView().setWindowAlignmentOffsetPercent(17.0f);
        }else if(selectorItemList.size() == 2) {
            filterSelectorViewHolder.getGridView().setWindowAlignmentOffsetPercent(25.0f);
        }else {
            filterSelectorViewHolder.getGridView().setWindowAlignmentOffsetPercent(50.0f);
        }

        if(selectedItem != null) {
            topTenFilterSelectorViewPresenter.setSelected(selectedItem.getName());
        }
    }

    /**
     * Works out position and mode for VOD assets, TV assets and trailers, and returns false for
     * any other type so that the caller can show details. When a purchase is required, a click
     * (showButtons false) opens details and a preview starts nothing; both cases return true.
     */
    private boolean startPlayback(CommonInfo asset, boolean showButtons){

        int position = -1;
        PlayMode mode = null;
        CommonInfo info = null;

        if (asset instanceof ItvVodAssetObject) {
            ItvVodAssetObject vod = (ItvVodAssetObject) asset;
            // The bookmark is used only before the end credits. Example: duration 3600, end
            // credits 300 and position 3400 give 3300 > 3400, which is false, so playback starts
            // at 0.
            boolean inPlayable = (vod.getDuration() - vod.getEndCreditsDuration()) > vod.getPosition();

            info = asset;
            position = inPlayable ? vod.getPosition() : 0;
            mode = PlayMode.VOD;

        } else if (asset instanceof ItvTvAssetObject) {
            ItvTvAssetObject tv = (ItvTvAssetObject) asset;

            info = asset;
            position = PlaybackUtils.getPosition(asset);
            // A TV asset that is running now plays LIVE; otherwise it plays as CUTV from
            // PlaybackUtils' position.
            mode = tv.isCurrentlyRunning()
                    ? PlayMode.LIVE
                    : PlayMode.CUTV;
        } else if (asset instanceof ItvTrailerObject) {
            info = asset;
            position = 0;
            mode = PlayMode.TRAILER;
        }

        if (info != null ) {
            boolean buyCheckNeeded = TvUtils.isPurchaseRequired(info);
            if(buyCheckNeeded){
                if (!showButtons) {
                    presentDetails(asset);
                }
            }else{
                ExtraStartPlaybackParams extraParams = new ExtraStartPlaybackParams();
                if(!showButtons){
                    extraParams.setForcePlaybackRestart(true);
                }else{
                    extraParams.setIgnoreBookmark(true);
                    extraParams.setDontBringPlaybackToFront(true);
                }
                // A preview (showButtons) always starts at 0, ignores the bookmark and stays behind
                // the page (its surface shows it). A click forces a restart at the computed position.
                TopTenFragment.startPlayback(getActivity(), info, (showButtons ? 0 : position), mode, false, extraParams, showButtons);
            }
            return true;
        }

        return false;

    }

    /**
     * Scrolls the filter row to the label whose on-screen centre is nearest the centre of the
     * selected poster. Both rects are filled by getGlobalVisibleRect, because it overwrites the
     * local values. Example: a poster centre at 500 and label centres 200, 450 and 700 pick index
     * 1. currentWidth holds the best centre found so far.
     */
    private void selectFilter(){
        Rect rect = new Rect();
        posterViewHolder.getGridView().getChildAt(posterViewHolder.getGridView().getSelectedPosition()).getLocalVisibleRect(rect);
        posterViewHolder.getGridView().getChildAt(posterViewHolder.getGridView().getSelectedPosition()).getGlobalVisibleRect(rect);


        int positionX = rect.left + (rect.width()/2);
        Rect filterRect = new Rect();
        int finalIndex = -1;
        int currentWidth = -1;

        for(int i =0; i < filterViewHolder.getGridView().getChildCount(); i++){
            filterViewHolder.getGridView().getChildAt(i).getLocalVisibleRect(filterRect);
            filterViewHolder.getGridView().getChildAt(i).getGlobalVisibleRect(filterRect);
            int localCenterFilterX = filterRect.left + (filterRect.width()/2);
            if(currentWidth == -1 || Math.abs(currentWidth - positionX) > Math.abs(localCenterFilterX - positionX)){
                finalIndex = i;
                currentWidth = localCenterFilterX;
            }
        }

        filterViewHolder.getGridView().scrollToPosition(finalIndex);
    }

    /**
     * Runs on the main looper. AUTO_PLAY does nothing unless the posters still have focus;
     * otherwise it shrinks the video to preview size at the top end and plays the VOD's trailer if
     * it has one, or else the asset. A null asset (no details yet) starts nothing. SHOW_PLAYBACK
     * shows the surface once the curtain is hidden and the current playback's content ID matches;
     * otherwise it posts itself again after 100 ms until it matches or reset or onStop removes it.
     */
    private final Handler autoPlayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CommonInfo asset = (CommonInfo) msg.obj;
            if (msg.what == AUTO_PLAY) {
                if (posterView.hasFocus()) {
                    int height = getResources().getDimensionPixelSize(R.dimen.top_ten_playback_height);
                    int width = getResources().getDimensionPixelSize(R.dimen.top_ten_playback_width);
                    resize(width, height, Gravity.TOP | Gravity.END, videoParent);

                    boolean started;
                    CommonInfo shown = asset;
                    if(asset instanceof VodAsset && ((VodAsset) asset).hasTrailer()){
                        shown = ((VodAsset) asset).getTrailerPlayable();
                        started = startPlayback(shown, true);
                    }else{
                        started = startPlayback(asset, true);
                    }
                    if(started) {
                        startAutoPlay = true;
                        // The polled message carries the object that was started, trailer
                        // included. The content-id check below is made against that object.
                        autoPlayHandler.sendMessageDelayed(autoPlayHandler.obtainMessage(SHOW_PLAYBACK, shown), 100);
                    }
                }
            }else if(msg.what == SHOW_PLAYBACK){
                View view = videoParent.findViewById(R.id.curtain);
                if(view.getVisibility() != View.VISIBLE && playbackFragment.getCurrentPlayback() != null
                        && playbackFragment.getCurrentPlayback().getContentId().equals(asset.getContentId())) {
                    surfaceView.setVisibility(View.VISIBLE);
                }else {
                    autoPlayHandler.sendMessageDelayed(autoPlayHandler.obtainMessage(SHOW_PLAYBACK, asset), 100);
                }
            }
        }
    };

    /**
     * Returns to the last poster and re-arms auto-play with the current details, which may be
     * null.
     */
    private void selectPoster(){
        posterViewHolder.getGridView().scrollToPosition(lastSelectedPosterPosition);

        autoPlayHandler.removeMessages(AUTO_PLAY);
        autoPlayHandler.sendMessageDelayed(autoPlayHandler.obtainMessage(AUTO_PLAY, playable), 5000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes all pending auto-play and show messages, so no preview starts or polls while the
        // fragment is stopped.
        autoPlayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Promises are dropped before the saved request is replayed.
        hopes.drop();
        playLastRequestedBeforeTopTen();
        super.onDestroy();
    }


    /**
     * In reset, width and height -1 equal MATCH_PARENT, so the video fills its parent again.
     */
    private void resize(int width, int height, int gravity, View view){
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.gravity = gravity;
        view.setLayoutParams(layoutParams);
    }

    /**
     * hidePlayback pauses the player only if a preview was started. resizePlayback restores full
     * size with no gravity, whether or not a preview ran.
     */
    private void reset(boolean hidePlayback, boolean resizePlayback){
        autoPlayHandler.removeMessages(AUTO_PLAY);
        autoPlayHandler.removeMessages(SHOW_PLAYBACK);
        if (startAutoPlay) {
            if (hidePlayback) {
                playbackFragment.getPlayerAdapter().pause();
            }
            startAutoPlay = false;
            surfaceView.setVisibility(View.GONE);
        }
        if(resizePlayback) {
            resize(-1, -1, Gravity.NO_GRAVITY, videoParent);
        }
    }

    /**
     * Stores NotificationId -1 and the content as movie_play on the activity's intent, then reads
     * NotificationId back, so -1 is what reaches SingleActivity.startPlayback.
     */
    public static void startPlayback(Activity activity, CommonInfo info, int position, PlayMode playMode, boolean autoPlay, ExtraStartPlaybackParams params, boolean restricted) {
        Intent intent = activity.getIntent();
        intent.putExtra("NotificationId", -1);
        intent.putExtra("movie_play", info);
        activity.setIntent(intent);
        SingleActivity.startPlayback(activity, info, position, playMode, autoPlay,
                intent.getIntExtra("NotificationId", -1), restricted, params);
    }

    /**
     * Opening the headers menu calls disableInappPip(false). Closing it calls
     * disableInappPip(true), captures the info fragment's last play request the first time only,
     * stops playback and re-arms auto-play with the current details.
     */
    @Override
    public void onHeaderFragmentTransitionStart(boolean open) {
        if(getActivity() instanceof SingleActivity) {
            SingleActivity activity = (SingleActivity)getActivity();
            activity.disableInappPip(open ? false : true);
            if(!open){
                if(!lastPlayRequestBeforeTop10Saved){
                    PlayRequestData data = activity.getFullScreenInfoFragment().getLastPlayRequestData();
                    lastPlayRequestDataBeforeTop10 = getPlayDataToBeSaved(data);
                    lastPlayRequestBeforeTop10Saved = true;
                }

                stopPlayback();
                autoPlayHandler.removeMessages(AUTO_PLAY);
                autoPlayHandler.sendMessageDelayed(autoPlayHandler.obtainMessage(AUTO_PLAY, playable), 5000);
            }
        }
    }

    public void onFinishPlayback(){
        this.surfaceView.setVisibility(View.GONE);
    }

    /**
     * Stops through the activity's playback fragment and passes stop source 4. It does nothing for
     * other activity types.
     */
    private void stopPlayback(){
        FragmentActivity activity = getActivity();
        if(activity instanceof SingleActivity) {
            PlaybackFragment frag = ((SingleActivity) activity).getPlaybackFragment();
            frag.stopPlayback(false, false, new ExtraStopPlaybackParams().setPlaybackStopSource(4));
        }
    }

    /**
     * Copies the request, preferring the final info over the plain info. The mode, direction and
     * restriction flag are kept, and the position is set to -2. When the request has extra params,
     * that same object gets the don't-bring-to-front flag; otherwise a new one is made. null input
     * returns null.
     */
    private PlayRequestData getPlayDataToBeSaved(PlayRequestData data) {

        if (data != null) {

            ExtraStartPlaybackParams extraStartPlaybackParams = data.getExtraStartPlaybackParams();

            if (extraStartPlaybackParams == null)
                extraStartPlaybackParams = new ExtraStartPlaybackParams();

            extraStartPlaybackParams.setDontBringPlaybackToFront(true);

            PlayRequestData playDataToBeSaved = new PlayRequestData(data.getInfoFinal() != null ? data.getInfoFinal() :
                    data.getInfo(), data.getMode(), -2, data.getDirection(),
                    data.isAllowRestricted(), extraStartPlaybackParams);

            return playDataToBeSaved;
        }

        return null;

    }

    /**
     * The saved request is not cleared, so each call (back or left on the first poster,
     * presentDetails, onDestroy) replays the same request.
     */
    public void playLastRequestedBeforeTopTen() {
        if (lastPlayRequestDataBeforeTop10 != null) {
            FragmentActivity activity = getActivity();
            if(activity instanceof SingleActivity) {
                ((SingleActivity) activity).getFullScreenInfoFragment().play(lastPlayRequestDataBeforeTop10);
            }
        }
    }

    /**
     * The position is not used. In-app PiP is disabled while the main view is in front and the
     * headers menu is closed, and enabled otherwise.
     */
    @Override
    public void onIndexViewChanged(final int position) {
        FragmentActivity activity = getActivity();
        if(activity instanceof SingleActivity) {
            final SingleActivity app = (SingleActivity) activity;
            boolean mainViewToFront = app.isMainViewToFront();
            boolean showingHeadersMenu = app.isShowingHeadersMenu();
            app.disableInappPip(mainViewToFront && !showingHeadersMenu);
        }
    }

    /**
     * Opens details through the click listener, replays the saved request, enables in-app PiP and
     * sets the flag that makes the next poster selection disable it again.
     */
    private void presentDetails(CommonInfo info){
        clickListener.presentDetails(info, null);
        playLastRequestedBeforeTopTen();
        ((SingleActivity) getActivity()).disableInappPip(false);
        isFullscreenFragment = true;
    }

    /**
     * CATCHUP maps to CATCHUP_TV and CONTINUE_WATCHING to BOOKMARK; every other source maps to
     * RECOMMENDATIONS.
     */
    private VodStorefrontManager.StripeType getStripeType(final TopTenItem.TopTenSource source) {
        switch (source) {
            case CATCHUP:
                return VodStorefrontManager.StripeType.CATCHUP_TV;
            case CONTINUE_WATCHING:
                return VodStorefrontManager.StripeType.BOOKMARK;
            default:
                return VodStorefrontManager.StripeType.RECOMMENDATIONS;
        }
    }
}
