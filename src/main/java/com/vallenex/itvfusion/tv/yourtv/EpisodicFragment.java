/*
 * Shows a series-style screen with a narrow season list on the left and a wider episode list on
 * the right, and leaves data loading and item handling to subclasses through the abstract
 * callbacks. onCreate reads the asset from the arguments and builds the parental-lock receiver,
 * onCreateView builds both grids, and onResume registers that receiver and posts a refresh.
 * refresh calls the subclass's loadData, which is expected to fill the grids through
 * syncSeasonAdapter and syncEpisodeAdapter. mSelectedMovie, originalSelectedMovie and
 * lastLockedState are shared between the lifecycle methods and the receiver, so that a newly
 * applied parental lock sends the screen back to the asset it was opened with.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleViewAdapter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.widget.CustomTypefaceSpan;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.ondemand.EpisodePresenter;
import com.vallenex.itvfusion.tv.yourtv.ondemand.SeasonPresenter;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.List;

/**
 * Common episodic view with a season grid and an episode grid
 */
public abstract class EpisodicFragment extends BrandedSupportFragment implements ActionListener, Refreshable {
    private static final String TAG = "EpisodicFragment";
    /**
     * Set to true in onCreateView, so the first onResume after a view is built always refreshes,
     * whatever the parental state.
     */
    protected boolean refreshOnResume;

    private static final String EPISODE_STATE = "EpisodicFragment.EPISODE_STATE";
    private static final String SEASON_STATE = "EpisodicFragment.SEASON_STATE";
    public static final int THEME = R.style.VodSeriesTheme;


    // Grid views
    protected VerticalGridPresenter.ViewHolder mSeasonGridViewHolder;
    protected CustomObjectAdapter mCustomSeasonAdapter;
    protected VerticalGridPresenter.ViewHolder mEpisodeGridViewHolder;
    protected CustomObjectAdapter mCustomEpisodeAdapter;
    protected EpisodePresenter mEpisodePresenter;
    protected SeasonPresenter mSeasonPresenter;

    /**
     * The asset the screen currently shows. It can be moved off the launching asset by
     * setSelectedMovie and is restored from originalSelectedMovie when a lock is applied.
     */
    protected CommonInfo mSelectedMovie;
    protected boolean isInitialLoadData = true;

    /**
     * Dereferenced on every episode click and handed to the episode presenter by updateTitle, so
     * it must be set before either of these happens.
     */
    protected ManagerHolder managers;
    private int mEpisodeWidth;
    private Bundle mSavedViewState;

    private ParentalControlManager parentalControlManager;

    /**
     * The asset from the fragment arguments, used as the fallback whenever a parental lock is
     * detected.
     */
    private CommonInfo originalSelectedMovie;
    private BroadcastReceiver parentalChangeReceiver;
    /**
     * Lock state as of the last pause or refresh. Comparing it with the current state tells
     * whether a lock was applied while the screen was away.
     */
    private boolean lastLockedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ItvLog.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Both fields read the same argument: one follows navigation, and the other stays as the
        // fallback for a lock.
        mSelectedMovie = getArguments().getParcelable("movie_details");
        originalSelectedMovie = getArguments().getParcelable("movie_details");
        // The episode grid takes 80% of the screen width and the season grid 20%, so on a 1920 px
        // display they are 1536 px and 384 px wide.
        mEpisodeWidth = (int) (getScreenWidth() * .8);
        mEpisodePresenter = new EpisodePresenter(getActivity(), mEpisodeWidth, this);
        parentalControlManager = ItvSession.getInstance().getParental();
        // With no parental manager this is false, and it stays false because every later update is
        // guarded by the same null check.
        lastLockedState = parentalControlManager != null && parentalControlManager.isLocked();

        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    // A missing extra defaults to true, so a broadcast without the flag is treated
                    // as a lock.
                    boolean locked = intent.getBooleanExtra("PARENTAL_LOCKED", true);

                    // Only a lock is handled, and only when this page is in front in a
                    // SingleActivity; an unlock leaves the current asset alone.
                    if (locked && getActivity() instanceof SingleActivity && ((SingleActivity) getActivity()).isSecondaryViewToFront()) {
                        mSelectedMovie = originalSelectedMovie;
                        refresh();
                    }
                }
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme is set before inflation so the layout picks up the series styling.
        getActivity().setTheme(THEME);
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.vod_series_layout, container, false);
        // The title view must be installed before the grids are built, because both grids are
        // placed BELOW its id.
        installTitleView(inflater, root, savedInstanceState);
        View titleView = getTitleView();
        titleView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        FrameLayout seasonFrame = new FrameLayout(getActivity());
        int seasonWidth = (int) (getScreenWidth() * .2);
        RelativeLayout.LayoutParams seasonLayoutParams = new RelativeLayout.LayoutParams(
                seasonWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        seasonLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        seasonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        seasonLayoutParams.setMargins(0, 0, 0,
                (int) getResources().getDimension(R.dimen.vod_series_layout_padding_bottom));
        seasonFrame.setLayoutParams(seasonLayoutParams);
        final VerticalGridPresenter seasonGridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE,
                false);
        seasonGridPresenter.setNumberOfColumns(1);
        seasonGridPresenter.setShadowEnabled(false);
        seasonGridPresenter.enableChildRoundedCorners(false);
        mSeasonGridViewHolder = seasonGridPresenter.onCreateViewHolder(seasonFrame);
        mSeasonGridViewHolder.getGridView().setWindowAlignmentOffsetPercent(10);
        mSeasonGridViewHolder.getGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
        seasonFrame.addView(mSeasonGridViewHolder.view);
        mSeasonPresenter = new SeasonPresenter(getActivity());
        mCustomSeasonAdapter = new CustomObjectAdapter(mSeasonPresenter);
        seasonGridPresenter.onBindViewHolder(mSeasonGridViewHolder, mCustomSeasonAdapter);
        seasonGridPresenter.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                onSeasonClicked(itemViewHolder, item);
                // The click handler runs before the highlight moves, so the presenter marks the
                // clicked season only after the subclass has handled it.
                markSelectedSeason(item);
            }
        });
        seasonGridPresenter.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                       RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item != null) {
                    onSeasonSelected(itemViewHolder, item);
                }
            }
        });
        seasonFrame.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        root.addView(seasonFrame);


        BrowseFrameLayout episodesFrame = new BrowseFrameLayout(getActivity());
        // Pressing up from the episodes sends focus to the season grid. Returning null for every
        // other direction leaves the normal focus search in place.
        episodesFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                if (direction == View.FOCUS_UP) {
                    if (mSeasonGridViewHolder != null) {
                        return mSeasonGridViewHolder.getGridView();
                    }
                }
                return null;
            }
        });
        RelativeLayout.LayoutParams episodesLayoutParams = new RelativeLayout.LayoutParams(
                mEpisodeWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        episodesLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        episodesLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        episodesLayoutParams.setMargins(0, 0, 0,
                (int) getResources().getDimension(R.dimen.vod_series_layout_padding_bottom));
        episodesFrame.setLayoutParams(episodesLayoutParams);
        final VerticalGridPresenter episodesGridPresenter = new VerticalGridPresenter(
                FocusHighlight.ZOOM_FACTOR_NONE,
                false);
        episodesGridPresenter.setNumberOfColumns(1);
        episodesGridPresenter.setShadowEnabled(false);
        episodesGridPresenter.enableChildRoundedCorners(false);
        mEpisodeGridViewHolder = episodesGridPresenter.onCreateViewHolder(episodesFrame);
        mEpisodeGridViewHolder.getGridView().setWindowAlignmentOffsetPercent(20);
        mEpisodeGridViewHolder.getGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
        mEpisodeGridViewHolder.getGridView().setVerticalSpacing(0);
        episodesFrame.addView(mEpisodeGridViewHolder.view);
        mCustomEpisodeAdapter = new CustomObjectAdapter(mEpisodePresenter);
        episodesGridPresenter.onBindViewHolder(mEpisodeGridViewHolder, mCustomEpisodeAdapter);
        episodesGridPresenter.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // An anonymous session gets the login fragment and onEpisodeClicked is skipped.
                // The cast assumes the host is a SingleActivity.
                if (managers.sessionData.isAnonymousLogin()) {
                    ((SingleActivity) getActivity()).showAnonymousLoginFragment(android.R.id.content);
                } else {
                    onEpisodeClicked(itemViewHolder, (CommonInfo) item);
                }
            }
        });
        episodesGridPresenter.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                       RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item != null) {
                    onEpisodeSelected(itemViewHolder, (CommonInfo) item);
                }
            }
        });
        episodesFrame.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        root.addView(episodesFrame);

        // Catches a lock applied while the view was destroyed. lastLockedState changes here only
        // when the new state is locked, so an unlock is still seen as a change later.
        if (parentalControlManager != null && lastLockedState != parentalControlManager.isLocked()) {
            if (parentalControlManager.isLocked()) {
                mSelectedMovie = originalSelectedMovie;
                lastLockedState = parentalControlManager.isLocked();
            }
        }

        setupUi();
        refreshOnResume = true;

        return root;
    }

    public CommonInfo getOriginalSelectedMovie() {
        return originalSelectedMovie;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseTvActivity activity = (BaseTvActivity) requireActivity();
        activity.registerReceiver(parentalChangeReceiver, new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"));
        activity.clearBackground();
        // Posting the work puts it after the current message. The checks then drop it if state has
        // been saved or the fragment has been detached in the meantime.
        getView().post(() -> {
            if (!isStateSaved() && isAdded()) {
                if (parentalControlManager != null || refreshOnResume) {
                    boolean locked = parentalControlManager != null && parentalControlManager.isLocked();
                    // When there is no parental manager, only refreshOnResume triggers a refresh
                    // here.
                    if (refreshOnResume == true || (locked && lastLockedState != locked)) {
                        // in its own activity (VodSeriesActivity, LiveSeasonsActivity) a resumed page is in front
                        if (!(getActivity() instanceof SingleActivity) || ((SingleActivity) getActivity()).isSecondaryViewToFront()) {
                            // lastLockedState is recorded only when a refresh actually runs. A
                            // page hidden behind another view keeps its old value, so the change
                            // is still seen on the next resume.
                            lastLockedState = locked;
                            refresh();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Saving the state at pause is what lets onResume detect a lock applied elsewhere.
        if (parentalControlManager != null) {
            lastLockedState = parentalControlManager.isLocked();
        }

        if (getActivity() != null) {
            // Matches the registration in onResume, so the receiver is registered only while the
            // fragment is resumed.
            getActivity().unregisterReceiver(parentalChangeReceiver);
        }

        super.onPause();
    }

    private void markSelectedSeason(Object item) {
        // Non-season items and calls made before the grid exists are ignored.
        if ((item instanceof Seasoned) && mSeasonPresenter != null && mCustomSeasonAdapter != null) {
            mSeasonPresenter.setSelectedSeason((Seasoned) item);
            // Every row is marked changed, so the old highlight is cleared and the new one drawn.
            // Example: with 4 seasons, rows 0 to 3 are rebound.
            mCustomSeasonAdapter.notifyArrayItemRangeChanged(0, mCustomSeasonAdapter.size());
        }
    }

    private float getScreenWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Width in pixels of the default display, used to size both grids.
        return outMetrics.widthPixels;
    }

    private void setupUi() {
        int iconColor = getColor(R.color.search_normal);
        int textColor = getColor(R.color.selected_background);
        int brightColor = getColor(android.R.color.black);
        setSearchAffordanceColors(new SearchOrbView.Colors(iconColor, textColor, brightColor));

        showTitle(TitleViewAdapter.FULL_VIEW_VISIBLE);

        ItvLog.d(TAG, "onCretate() getTitleView() " + getTitleView());

        // Moves the title text to the start edge. The null check covers a title view that has no
        // view with that id.
        View titleTextView = getTitleView().findViewById(R.id.title_text);
        if (titleTextView != null) {
            ((FrameLayout.LayoutParams) titleTextView.getLayoutParams()).gravity = Gravity.START;
        }
    }

    private int getColor(int colorResId) {
        return ResourcesCompat.getColor(getResources(), colorResId, null);
    }

    public abstract void loadData();

    public abstract void onEpisodeClicked(Presenter.ViewHolder itemViewHolder, CommonInfo item);

    public abstract void onEpisodeSelected(Presenter.ViewHolder itemViewHolder, CommonInfo item);

    public abstract void onSeasonClicked(Presenter.ViewHolder itemViewHolder, Object item);

    public abstract void onSeasonSelected(Presenter.ViewHolder itemViewHolder, Object item);

    @Override
    public void refresh() {
        ItvLog.d(TAG, "refresh()");
        // Analytics uses a screen name built from the asset's content type. For a type "Series" it
        // reports "EpisodesList_Series", and for an empty type just "EpisodesList". Nothing is
        // reported when no asset is selected.
        loadData();
        if (mSelectedMovie != null) {
            String type = AnalyticsEventListenerImpl.getContentType(mSelectedMovie);
            if (type.isEmpty() == true) {
                type = "EpisodesList";
            } else {
                type = "EpisodesList" + "_" + type;
            }

            AnalyticsEventListenerImpl.screenPresented(type);
        }
    }

    public void updateTitle(String title, String year) {
        CharSequence newTitle = PlaybackUtils.addYearToTitle(title, year);
        // The badge is added only when the watch list is on and the current asset is a VodAsset
        // marked as favorite.
        if (ItvSession.getInstance().isWatchListEnabled() && mSelectedMovie instanceof VodAsset) {
            if (((VodAsset) mSelectedMovie).isFavorite()) {
                newTitle = addWatchListBadge(newTitle);
            }
        }

        setTitle(newTitle);
        ((BadgeTitleView) getTitleView()).showTitle(true);
        // This is where the episode presenter gets the managers, so managers must already be set
        // when the title is first updated.
        mEpisodePresenter.setManagerHolder(managers);
    }

    private CharSequence addWatchListBadge(CharSequence newTitle) {
        Typeface typeface = TextDrawable.getIcoFont(getContext());
        SpannableStringBuilder s = new SpannableStringBuilder();
        // Icon font glyph prepended as the watch list badge
        s.append("\ue9e4").append(" ").append(newTitle);
        // The span covers only index 0, the glyph, so the icon font never applies to the space or
        // the title text.
        s.setSpan(new CustomTypefaceSpan(typeface), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return s;
    }

    public void syncSeasonAdapter(List seasons, int selectedIndex) {
        // The list is replaced first so that the smooth scroll targets the new contents.
        mCustomSeasonAdapter.replaceAll(seasons);
        mSeasonGridViewHolder.getGridView().setSelectedPositionSmooth(selectedIndex);

        if (seasons != null && seasons.size() > 0) {
            // The highlight is set only when the index falls inside the list. An empty or null
            // list gets the scroll but no mark.
            if (selectedIndex < seasons.size()) {
                Object item = seasons.get(selectedIndex);
                markSelectedSeason(item);
            }
        }
    }

    public void syncEpisodeAdapter(boolean focusOnEpisodes, int selectedIndex, List episodes, CommonInfo season, boolean selectEpisode) {
        mEpisodePresenter.setSeason(season);
        // The season goes to the presenter before the items are replaced, so the new episode rows
        // bind against it.
        mCustomEpisodeAdapter.replaceAll(episodes, selectEpisode);
        if (mEpisodeGridViewHolder != null && mEpisodeGridViewHolder.getGridView().getAdapter() != null) {
            // -1 means the grid keeps its current position. The calls are skipped until the grid
            // has an adapter.
            if (selectedIndex != -1) {
                mEpisodeGridViewHolder.getGridView().setSelectedPosition(selectedIndex);
            }
            if (focusOnEpisodes) {
                mEpisodeGridViewHolder.getGridView().requestFocus();
                // Focus is requested in both normal and touch mode, so the episode grid takes
                // focus in either mode.
                mEpisodeGridViewHolder.getGridView().requestFocusFromTouch();

            }
        }
    }

    @Override
    public void presentDetails(CommonInfo item, View sharedElement) {
        // The asset is recorded as the current selection before the details screen opens. -1 means
        // no notification id.
        setSelectedMovie(item);
        SingleActivity.presentDetails(getActivity(), item, -1, true);
    }

    @Override
    public void presentDetails(Stripe stripe, View sharedElement) {
    }

    protected void closeFragment() {
        getFragmentManager().popBackStack();
    }

    protected void setSelectedMovie(CommonInfo item) {
        this.mSelectedMovie = item;
    }

    /**
     * Enabled only by a resource flag. Details open only when the launching intent carries a
     * NotificationId; -1 stands for absent.
     */
    protected void checkAutoPlay(Object item) {
        if (!getResources().getBoolean(R.bool.enable_autoplay_from_search)) {
            return;
        }
        if (item instanceof CommonInfo && getActivity() != null &&
                getActivity().getIntent() != null) {
            int notificationId = getActivity().getIntent().getIntExtra("NotificationId", -1);
            if (notificationId != -1) {

                SingleActivity.presentDetails(getActivity(), (CommonInfo) item, notificationId, true);
            }
        }
    }
}
