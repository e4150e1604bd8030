/*
 * Runs the leanback details screen for one content item: a live channel, a TV program, a
 * recording, a VOD asset or a series. onCreate reads the item from the arguments and builds the
 * row adapter, and each onResume calls refresh. refresh resolves the session managers and then the
 * full item; for a TV asset it also resolves its season or metadata and its list of sources. The
 * result reaches getDisplayAssetCallback, which fills the overview row, the action buttons, the
 * "other ways to watch" row and the similar-titles row. Button clicks start playback, purchases or
 * recording dialogs, and the dialogs open as child fragments over the details view.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.DetailsSupportFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SimilarObject;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSeriesObject;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.cachers.ImageTagsHelper;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.RecordingInfoBundleObject;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.AssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.purchase.ChainedNavigationFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.ChoicesListFragment;
import com.vallenex.itvfusion.tv.yourtv.purchase.OnChoiceConfirmationListener;
import com.vallenex.itvfusion.tv.yourtv.purchase.PurchasePinFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.InsufficientQuotaFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaView;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.SourceViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.utils.DebounceActon;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.AssetCardView;
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter;
import com.vallenex.itvfusion.tv.yourtv.widget.DownIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/*
 * Details fragment showing a poster, title, description, actions, and related
 * movies.
 */
public class VideoDetailsFragment extends DetailsSupportFragment implements Promise.Hopeful, OnActionClickedListener,
        Refreshable, PpvUiMgr.PpvTxStatusListener, BackNavigation {

    /**
     * Log tag, also used by the static handler class, which has no instance tag of its own.
     */
    public static final String TAG = "VideoDetailsFragment";
    /**
     * Bundle keys written by makeArguments and read back in onCreate; both sides must use the same
     * constant.
     */
    public static final String MOVIE = "movie_details";
    public static final String MOVIE_PARENT = "movie_parent";
    /**
     * Intent extra read by checkAutoplay from the hosting activity's intent. The value -1 means no
     * pending notification, and the static startPlayback overwrites it with NO_NOTIFICATION before
     * it starts the player.
     */
    public static final String EXTRA_NOTIFICATION_ID = "NotificationId";

    public static final int NO_NOTIFICATION = -1;
    public static final int NO_NOTIFICATION_START_PLAY = -2;

    public static final String EXTRA_CAN_PURCHASE = "can_purchase_item";
    /**
     * Action ids serve both as Action ids and as keys in the SparseArrayObjectAdapter that holds
     * the buttons. The adapter keeps its items ordered by key, so these numbers also set the
     * left-to-right order of the buttons.
     */
    private static final int ACTION_NEED_PURCHASE = 1;
    private static final int ACTION_PREVIEW = 2;
    private static final int ACTION_RESUME = 3;
    private static final int ACTION_PLAY = 4;
    private static final int ACTION_LAUNCH_APP = 5;
    private static final int ACTION_WATCH = 6;
    private static final int ACTION_RENT = 7;
    private static final int ACTION_RESTART = 8;
    private static final int ACTION_RECORD = 9;
    private static final int ACTION_EPISODES = 10;
    private static final int ACTION_PROTECT = 11;
    private static final int ACTION_CANCEL_PURCHASE = 12;
    private static final int ACTION_ADD_TO_WATCH_LIST = 13;
    private static final int ACTION_REMOVE_FROM_WATCH_LIST = 14;
    private static final int ACTION_TRAILER = 15;
    /**
     * presentButtons walks the ids from 1 up to this value. Any new action id must fall in that
     * range, and this constant must name the highest id, or presentButtons will clear that button.
     */
    private static final int ACTION_LAST = ACTION_TRAILER;
    /**
     * Negative choice ids for the recording dialogs. The switch statements in confirmRecord,
     * openDiscardRecordingDialog and getToastMsg mix these ids with string resource ids, which are
     * positive, so the two kinds cannot collide.
     */
    private static final int RECORD_SERIES_SOURCE = -100;
    private static final int RECORD_SERIES_SOURCE_CURRENT_CHANNEL = -101;
    private static final int RECORD_SERIES_EPISODES_TYPE = -200;
    private static final int RECORD_SERIES_KEEP_TYPE = -300;
    private static final int ENABLE_EPISODE_RECORDING = -401;
    private static final int DISABLE_EPISODE_RECORDING = -402;

    private static final long IMAGE_TIMEOUT = 2000L;
    /**
     * Message codes handled by VideoDetailsHandler. The first checks the poster and starts the
     * entrance transition; the second drops the static transition bitmap.
     */
    private static final int MSG_CHECK_ROW_IMAGE = 5;
    private static final int MSG_PRUNE_POSTER = 10;
    /**
     * One handler for all instances, running on the main looper. It holds the current fragment
     * only through a weak reference, and onDestroyView clears every pending message and callback
     * on it.
     */
    private static final VideoDetailsHandler HANDLER = new VideoDetailsHandler();
    /**
     * Slack subtracted from a recording's padded length in isRecordingWatched, in the same units
     * as Playable.getPosition.
     */
    private static final int WATCHED_RECORDING_INTERVAL = 60;

    /**
     * Last theme passed to setTheme, returned by getTheme.
     */
    private int mTheme;

    /**
     * openChainedNavigationFragment returns early whenever this debounce's canPerform() reports
     * false. customKeyEventHandle routes the record key through the second debounce.
     */
    private DebounceActon openChainedNavigationDebounce = new DebounceActon(700L);
    private DebounceActon recordingKeyDebounce = new DebounceActon(1500L);
    /**
     * The item whose buttons and actions are shown. refresh resets it to mInitialContent, and
     * getDisplayAssetCallback replaces it with the resolved item. Most methods cast it to a
     * subtype after an instanceof check.
     */
    private CommonInfo mSelectedMovie;
    /**
     * Created on the first display and reused after that; setupDetailsOverviewRow only swaps its
     * item.
     */
    private DetailsOverviewRow detailsRow;
    private DetailsOverviewRowPresenter detailsRowPresenter;
    private DetailsDescriptionPresenter detailsDescriptionPresenter;
    /**
     * Rows of the details list: the overview row is added first, and the sources row and similar
     * row are appended after it when they have content.
     */
    private ArrayObjectAdapter mAdapter;
    private VideoDetailsMoreIndicatorHelper moreIndicatorHelper;
    /**
     * Both row adapters are created lazily. Once the similar adapter exists, loadSimilar never
     * queries again.
     */
    private ArrayObjectAdapter sourceListRowAdapter, similarListRowAdapter;
    /**
     * Filled in refresh only when the resolved item is an ItvTvAssetObject;
     * addOtherWayToWatchListRow reads it and filters it.
     */
    private List<ItvSourcedProgramObject> displayedAssetSourceList;
    private AssetViewPresenter.ImageCardViewImageDimensions imageDimens;
    /**
     * Last item delivered to getDisplayAssetCallback. isDisplayingSameContent checks it alongside
     * mInitialContent.
     */
    private CommonInfo mDetailsContent;
    /**
     * Item from the arguments. selectRecording replaces it with a season, and recordConfirmed can
     * replace it with the selected item; the next refresh starts from whatever it holds.
     */
    private CommonInfo mInitialContent;
    /**
     * Item whose poster was last requested. It stops setupDetailsOverviewRow from asking again for
     * the same item.
     */
    private Object mImageRequested;
    /**
     * Registered in onResume and unregistered in onPause, so parental changes are only heard while
     * the screen is resumed.
     */
    private BroadcastReceiver parentalChangeReceiver;
    /**
     * Posted by showLoadingFragment as a timeout and cancelled by hideLoadingFragment.
     */
    private Runnable mHideLoadingRunnable = this::hideLoadingFragment;
    /**
     * Recording state for the current item, delivered by startPresentRecordingPromise. It is null
     * until that arrives or when the fetch fails. refresh clears it unless a protection change is
     * in progress.
     */
    private RecordingInfoBundleObject recordingInfoBundleObject;
    /**
     * Promises passed through hope() are held here and dropped in onDestroyView, so their
     * callbacks stop after the view is gone.
     */
    private Promise.Holder hopes = null;
    /**
     * The pending poster request. updatePoster unsubscribes from it before it asks again, so a
     * late answer cannot overwrite the newer poster.
     */
    private Promise<ImagePromise.Result> detailsInfoPosterPromise;
    /**
     * Null until the session's home promise first resolves in refresh. Every button and action
     * path dereferences it, so those paths all run after that point.
     */
    private ManagerHolder managers;
    /**
     * Container for the guidance and choices child fragments. Its visibility is saved in
     * onDestroyView and restored when the view is rebuilt.
     */
    private FrameLayout guidanceFragmentPlaceholder;
    private int guidanceFragmentPlaceholderVisibility = View.GONE;
    /**
     * Captured from the overview row's view holder so the record key can move the button
     * selection.
     */
    private HorizontalGridView actionsRowView;
    /**
     * After presentButtons this is the adapter the row is actually showing. The watch-list
     * callbacks change it in place and the visible buttons update.
     */
    private SparseArrayObjectAdapter actionButtonsAdapter;
    /**
     * False while the buttons are being rebuilt. It keeps onSetDetailsOverviewRowStatus from
     * toggling the error message before the buttons exist.
     */
    private boolean buttonInitialisationComplete = false;
    /**
     * Set by confirmProtection so that the refresh triggered by its result keeps
     * recordingInfoBundleObject; refresh resets the flag.
     */
    private boolean isConfirmProtection = false;
    /**
     * Season resolved for a TV asset during refresh, if it resolved to a SEASON. loadSimilar then
     * asks for titles similar to that season.
     */
    private CommonInfo displayedSeason;
    /**
     * Shared target for refresh and switchSourcePromise. A restricted item closes the screen
     * instead of being shown.
     */
    private Promise.UICallback<CommonInfo> getDisplayAssetCallback = new Promise.UICallback<CommonInfo>(this) {
        @Override
        protected void onArrival(CommonInfo info) {
            if (info.isRestricted()) {
                closeDetailsFragment();

                return;
            }

            mSelectedMovie = info;

            // A schedule-browse entry is replaced by its details, so the button logic sees the
            // underlying program. mInitialContent still holds the ScheduleBrowse, and several
            // branches test for that.
            if (mSelectedMovie instanceof ScheduleBrowse) {
                mSelectedMovie = ((ScheduleBrowse) info).getDetails();
            }

            // Kept separately so isDisplayingSameContent can match the resolved item even after
            // mSelectedMovie is reset.
            mDetailsContent = mSelectedMovie;

            displayDetails();
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "Won't initialize because of error", e);
            // The screen closes first. If finishIfForbidden did not handle the error, the
            // activity's no-connection overlay is shown.
            closeDetailsFragment();

            if (!UIUtils.finishIfForbidden(e, managers, getActivity())) {
                ((SingleActivity) getActivity()).getOverlayInfoView().bootstrapNoConnectionOverlay();
            }
        }
    };

    /**
     * Tells the more-content indicator when the rows list starts settling after a scroll.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                moreIndicatorHelper.onContentScrolled();
            }
        }
    };

    /**
     * Both listeners are handed to InsufficientQuotaFragment. The request listener shows the
     * loading fragment on either answer, and the response listener hides it.
     */
    private QuotaView.QuotaViewListener mQuotaRequestListener = new QuotaView.QuotaViewListener() {
        @Override
        public void onInsufficientQuotaCancel() {
            showLoadingFragment();
        }

        @Override
        public void onInsufficientQuotaContinue() {
            showLoadingFragment();
        }
    };

    private QuotaView.QuotaViewListener mQuotaResponseListener = new QuotaView.QuotaViewListener() {

        @Override
        public void onInsufficientQuotaCancel() {
            hideLoadingFragment();
        }

        @Override
        public void onInsufficientQuotaContinue() {
            hideLoadingFragment();
        }
    };

    /**
     * Static so no message keeps a destroyed fragment reachable; the fragment is read through
     * mFragment on each use.
     */
    private static class VideoDetailsHandler extends Handler {

        private WeakReference<VideoDetailsFragment> mFragment;

        VideoDetailsHandler() {
            // The callback returns false, so Handler.handleMessage also runs after it; the base
            // class does nothing there. It goes through the static HANDLER because exactly one
            // instance exists.
            super(Looper.getMainLooper(), message -> {
                switch (message.what) {
                    case MSG_CHECK_ROW_IMAGE:
                        HANDLER.checkRowImage();
                        break;
                    case MSG_PRUNE_POSTER:
                        TRANSITION_POSTER = null;
                        break;
                }

                return false;
            });
            // Starting from a reference to null keeps mFragment non-null, so checkRowImage can
            // call get() without a null check on the reference.
            setFragment(null);
        }

        void checkRowImage() {
            VideoDetailsFragment instance = mFragment.get();

            // Skips the work once the fragment is detached or its row does not exist yet.
            if (instance != null && instance.getActivity() != null && instance.isAdded() && instance.detailsRow != null) {
                // No poster has arrived yet: the row falls back to its default background. The
                // entrance transition starts in either case.
                if (instance.detailsRow.getImageDrawable() == null) {
                    ItvLog.d(TAG, "drawEmptyImage()");
                    drawEmptyImage(instance.getActivity(), instance.imageDimens, instance.detailsRow, true);
                }

                instance.startEntranceTransition();
            }
        }

        void setFragment(VideoDetailsFragment f) {
            mFragment = new WeakReference<>(f);
        }

        /**
         * A new instance may register itself in onCreate before the old one's onDestroyView runs.
         * Only clearing when the reference still points at the old instance keeps the new
         * registration.
         */
        void setNullFragmentConditionally(VideoDetailsFragment f) {
            if (mFragment != null && mFragment.get() == f) {
                setFragment(null);
            }
        }
    }

    /**
     * Bitmap shared across instances. When it is set, updatePoster uses it instead of loading an
     * image, and MSG_PRUNE_POSTER clears it.
     */
    private static Bitmap TRANSITION_POSTER;

    /**
     * The "EXTRA_IS_TV_OBJECT" key is a literal that onCreateView and onResume read again to
     * choose between the TV and the regular details theme.
     */
    public static Bundle makeArguments(CommonInfo movie, CommonInfo parentInfo, boolean isTvObject) {
        Bundle args = new Bundle();
        args.putParcelable(MOVIE, movie);
        args.putParcelable(MOVIE_PARENT, parentInfo);
        args.putBoolean("EXTRA_IS_TV_OBJECT", isTvObject);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied to the activity before super.onCreate. onCreateView may switch to
        // the TV variant before inflation.
        setTheme(R.style.CustomLeanbackDetails);
        super.onCreate(savedInstanceState);
        ItvLog.d(TAG, "onCreate()");

        // Registers this instance with the shared handler. onDestroyView undoes this only if no
        // newer instance has registered since.
        HANDLER.setFragment(this);
        moreIndicatorHelper = new VideoDetailsMoreIndicatorHelper();

        // Gives the details background a solid color and enables the parallax effect of the
        // background controller.
        DetailsSupportFragmentBackgroundController detailsBackgroundManager = new DetailsSupportFragmentBackgroundController(this);
        detailsBackgroundManager.setSolidColor(getResources().getColor(R.color.other_ways_to_watch_background_color));
        detailsBackgroundManager.enableParallax();

        hopes = new Promise.Holder(Promise.Fragile.from(this));

        Bundle args = getArguments();
        mInitialContent = args.getParcelable(MOVIE);

        CommonInfo parentInfo = args.getParcelable(MOVIE_PARENT);
        // A recording opened from a season gets that season as its parent. setActionButtons uses
        // the parent to decide whether to show an Episodes button, and ACTION_EPISODES opens the
        // season through it.
        if (mInitialContent instanceof SingleRecording && parentInfo instanceof SeasonRecording) {
            ((SingleRecording) mInitialContent).setParentSeason((SeasonRecording) parentInfo);
        }

        imageDimens = new AssetViewPresenter.ImageCardViewImageDimensions(getActivity(), 0, 2, 64);

        // Creates detailsDescriptionPresenter and detailsRowPresenter. onResume and refresh call
        // into them, so this must run in onCreate.
        setupAdapter();

        setOnItemViewClickedListener(new ItemViewClickedListener());

        // Refreshes on a parental change only when the extra reports locked; a missing extra
        // counts as locked because the default is true. The refresh runs only while the secondary
        // view is in front, and a now-restricted item then closes through getDisplayAssetCallback.
        parentalChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())
                        && intent.getBooleanExtra("PARENTAL_LOCKED", true)) {
                    if (getActivity() instanceof SingleActivity && ((SingleActivity) getActivity()).isSecondaryViewToFront()) {
                        refresh();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same theme choice as onResume, applied before the base class inflates the view.
        setTheme(getArguments().getBoolean("EXTRA_IS_TV_OBJECT") ? R.style.TVCustomLeanbackDetails :
                R.style.CustomLeanbackDetails);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout root = view.findViewById(R.id.details_fragment_root);

        // Hosts GuidanceContainerFragment. The id is needed because openChainedNavigationFragment
        // replaces into R.id.guidance_fragment_placeholder.
        guidanceFragmentPlaceholder = new FrameLayout(view.getContext());
        guidanceFragmentPlaceholder.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.guidance_left_container_background));
        guidanceFragmentPlaceholder.setVisibility(guidanceFragmentPlaceholderVisibility);
        guidanceFragmentPlaceholder.setId(R.id.guidance_fragment_placeholder);

        // The indicator is added before the placeholder. A FrameLayout draws its children in
        // order, so a visible placeholder covers the indicator.
        addMoreContentIndicatorView(root);

        root.addView(guidanceFragmentPlaceholder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // When focus searches the layout's descendants, an attached guidance fragment gets the
        // first chance to take it. Returning true stops the default search.
        if (view instanceof BrowseFrameLayout) {
            BrowseFrameLayout browseFrameLayout = (BrowseFrameLayout) view;
            BrowseFrameLayout.OnChildFocusListener listener = new BrowseFrameLayout.OnChildFocusListener() {
                @Override
                public void onRequestChildFocus(View child, View focused) {
                }

                @Override
                public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                    return tryGiveFocusToGuidanceFragment();
                }
            };
            browseFrameLayout.setOnChildFocusListener(listener);
            // Every key passes through customKeyEventHandle first so the media-record key can be
            // intercepted.
            browseFrameLayout.setOnDispatchKeyListener((v, keyCode, event) -> customKeyEventHandle(keyCode, event));
        }
    }

    private void addMoreContentIndicatorView(FrameLayout root) {
        DownIndicatorView downIndicatorView = new DownIndicatorView(root.getContext());

        // Indicator width of 21 dp converted to pixels for this display.
        int w = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 21, getResources().getDisplayMetrics());

        downIndicatorView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER | Gravity.BOTTOM;

        // The view is measured at its exact width before its shadow size is read. The bottom
        // margin is the safe-zone dimension minus that shadow: for example, a 48 px safe zone with
        // an 8 px shadow gives a 40 px margin.
        downIndicatorView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.safe_zone_vertical) - downIndicatorView.getExtraShadowSizeVerticalPx();

        downIndicatorView.setLayoutParams(params);
        root.addView(downIndicatorView);

        moreIndicatorHelper.setIndicatorView(downIndicatorView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // VideoDetailsActivity hides playback itself when it takes the player.
        if (getActivity() instanceof SingleActivity) ((SingleActivity) getActivity()).hidePlayback();
    }

    public int getTheme() {
        return mTheme;
    }

    @Override
    public void onResume() {
        super.onResume();

        int theme = getArguments().getBoolean("EXTRA_IS_TV_OBJECT") ? R.style.TVCustomLeanbackDetails :
                R.style.CustomLeanbackDetails;

        // The theme is reapplied on resume only while the secondary view is in front.
        if (getActivity() instanceof SingleActivity && ((SingleActivity) getActivity()).isSecondaryViewToFront()) {
            setTheme(theme);
        }

        // Pops one level of any open guidance dialog, so the screen comes back without a stale
        // choice list.
        closeChildFragment();

        // Details and buttons reload on every resume, so a position saved during playback shows up
        // as Resume.
        refresh();

        if (getActivity() != null) {
            getActivity().registerReceiver(parentalChangeReceiver,
                    new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"));
        }

        detailsDescriptionPresenter.updatePpvStatus(mSelectedMovie);
    }

    @Override
    public void refresh() {
        // Each refresh starts again from the item in the arguments. A source switched through
        // "other ways to watch" is therefore not kept.
        mSelectedMovie = mInitialContent;
        displayedSeason = null;
        // When the refresh follows a protection change, the recording bundle is kept until
        // startPresentRecordingPromise replaces it.
        if (!isConfirmProtection) {
            recordingInfoBundleObject = null;
        }
        isConfirmProtection = false;
        if (mInitialContent != null) {
            String type = AnalyticsEventListenerImpl.getContentType(mInitialContent);
            // Screen name for analytics: "DIP" alone when the content type is empty, otherwise
            // "DIP_" followed by the type.
            AnalyticsEventListenerImpl.screenPresented(type.isEmpty() ? "DIP" : "DIP_" + type);
        }

        ItvLog.d(TAG, "refresh()");

        // Replaces the buttons with an empty SparseArrayObjectAdapter while data reloads.
        // presentButtons later finds that sparse adapter and merges the new buttons into it.
        if (detailsRow != null) {
            buttonInitialisationComplete = false;
            detailsRow.setActionsAdapter(new SparseArrayObjectAdapter());
        }

        // The chain runs in this order: the session's home promise yields the managers; the edge
        // manager resolves the item and its presentation info; TV assets also load their season or
        // metadata and sources. The result goes to getDisplayAssetCallback, and hope() ties the
        // whole chain to this fragment.
        hope(ItvSession.getInstance().home()
                .also(new Functions.F1<Promise<CommonInfo>, ManagerHolder>() {
                    @Override
                    public Promise<CommonInfo> apply(ManagerHolder holder) {
                        ItvLog.d(TAG, String.format("onArrival() (ManagerHolder: %s) (edge: %s)", holder, holder.edge));

                        // The description presenter gets the holder only when the holder instance
                        // has changed since the last refresh.
                        if (managers != holder) {
                            managers = holder;

                            detailsDescriptionPresenter.setManagersHolder(managers);
                        }

                        return managers.edge.promiseResolveSearch(mSelectedMovie)
                                .also(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                                    @Override
                                    public Promise<CommonInfo> apply(CommonInfo info) {
                                        return managers.edge.createPresentInfoPromise(info);
                                    }
                                });
                    }
                })
                .also(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                    @Override
                    public Promise<CommonInfo> apply(CommonInfo value) {
                        // For a TV asset the season is resolved if present, otherwise the metadata
                        // object. A SEASON result is remembered and the metadata object is
                        // resolved next. The sources are read from the last resolved object, but
                        // the chain still returns the original asset, which is what gets
                        // displayed.
                        if (value instanceof ItvTvAssetObject) {
                            ItvTvAssetObject tvAssetObject = ((ItvTvAssetObject) value);

                            CommonInfo season =  tvAssetObject.getSeasonObject();
                            CommonInfo metaDataObject =  tvAssetObject.getMetadataObject();

                            // With no season, metadata resolves and is not a SEASON, so
                            // forValue(info) passes it on unchanged and the sources come from the
                            // metadata object.
                            return managers.edge.createPresentInfoPromise(season != null ? season : metaDataObject, value)
                                    .also(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                                        @Override
                                        public Promise<CommonInfo> apply(CommonInfo info) {
                                            if (info.getType() == ItvObjectType.SEASON) {
                                                displayedSeason = info;

                                                return managers.edge.createPresentInfoPromise(metaDataObject);
                                            }

                                            return Promise.forValue(info);
                                        }
                                    })
                                    .also(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                                        @Override
                                        public Promise<CommonInfo> apply(CommonInfo info) {
                                            // The resolved object is cast to MultipleSources.
                                            // Arrays.asList gives a fixed-size list, which
                                            // addOtherWayToWatchListRow only reads.
                                            displayedAssetSourceList = Arrays.asList(((MultipleSources) info).getSources());
                                            return Promise.forValue(value);
                                        }
                                    });
                        }

                        return Promise.forValue(value);
                    }
                })).subscribe(getDisplayAssetCallback);

        // Runs right after the request is issued, not after it resolves, so an open guidance
        // dialog keeps focus during the reload.
        tryGiveFocusToGuidanceFragment();
    }

    /**
     * Returns true only when a guidance container is attached and its onResumeActions reports that
     * it took focus.
     */
    private boolean tryGiveFocusToGuidanceFragment() {
        GuidanceContainerFragment guidanceContainerFragment = getGuidanceContainerFragment();

        if (guidanceContainerFragment != null) {
            if (guidanceContainerFragment.isAdded()) {
                return guidanceContainerFragment.onResumeActions();
            }

            return false;
        }

        return false;
    }

    private void displayDetails() {
        // The overview row must exist before onUpdateItem and before setActionButtons, which reads
        // and replaces its actions adapter.
        setupDetailsOverviewRow();

        detailsRowPresenter.onUpdateItem(detailsRow);
        if (mSelectedMovie != null) {
            // The listener is removed and then added again, so repeated displays leave exactly one
            // registration.
            getRowsSupportFragment().getVerticalGridView().removeOnScrollListener(scrollListener);
            getRowsSupportFragment().getVerticalGridView().addOnScrollListener(scrollListener);
            moreIndicatorHelper.setHasContent();
            setActionButtons();
            addOtherWayToWatchListRow();
            loadSimilar();
        }
    }

    @Override
    public void onPause() {
        ItvLog.d(TAG, "onPause()");
        if (getActivity() != null) {
            // Mirrors the registration in onResume, which also depends on a non-null activity.
            getActivity().unregisterReceiver(parentalChangeReceiver);
        }
        super.onPause();
    }

    private void checkAutoplay() {
        // Autoplay is off unless the enable_autoplay_from_search resource flag is true.
        if (!getResources().getBoolean(R.bool.enable_autoplay_from_search)) {
            return;
        }

        Action autoplayAction = null;

        if (getActivity() != null && getActivity().getIntent() != null) {
            int notificationId = getActivity().getIntent().getIntExtra(EXTRA_NOTIFICATION_ID, -1);

            // Any value other than -1 counts as a request, including NO_NOTIFICATION_START_PLAY
            // (-2). The extra is written back as -1, so a later refresh of the same activity does
            // not autoplay again.
            if (notificationId != -1) {
                Activity activity = getActivity();
                Intent intent = activity.getIntent();

                intent.putExtra(EXTRA_NOTIFICATION_ID, -1);
                activity.setIntent(intent);

                // Resume is preferred over Play, and Play over Watch. With Play and Trailer
                // present and no Resume, Play is chosen.
                autoplayAction = getAction(ACTION_RESUME);

                if (autoplayAction == null) {
                    autoplayAction = getAction(ACTION_PLAY);
                }

                if (autoplayAction == null) {
                    autoplayAction = getAction(ACTION_WATCH);
                }
            }
        }

        // Nothing starts when a purchase is required. The click is posted 200 ms later and checks
        // again that the view still exists.
        if (autoplayAction != null && !TvUtils.isPurchaseRequired(mSelectedMovie) && getView() != null) {
            Action finalAutoplayAction = autoplayAction;

            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        VideoDetailsFragment.this.onActionClicked(finalAutoplayAction);
                    }
                }
            }, 200);
        }
    }

    private void setTheme(int theme) {
        // Remembered for getTheme even when no activity is attached.
        mTheme = theme;

        if (getActivity() != null) {
            getActivity().setTheme(theme);
        }
    }

    private static void drawEmptyImage(Context context, AssetViewPresenter.ImageCardViewImageDimensions imageDimens,
                                       DetailsOverviewRow row, boolean useDefaultBackground) {
        // The true case clears the bitmap so the row shows its default background; checkRowImage
        // always passes true. The false case shows the bundled portrait placeholder instead.
        if (useDefaultBackground) {
            row.setImageBitmap(context, null);
        } else {
            row.setImageDrawable(context.getResources().getDrawable(R.drawable.default_poster_portrait));
        }
    }

    private Action getAction(int actionId) {
        // Linear search of the row's current actions adapter by id; returns null when the button
        // is not present.
        ObjectAdapter actions = detailsRow.getActionsAdapter();
        Action action;

        for (int i = 0, s = actions.size(); i < s; i++) {
            Object tmp = actions.get(i);
            if (tmp instanceof Action && ((Action) tmp).getId() == actionId) {
                action = (Action) actions.get(i);
                return action;
            }
        }
        return null;
    }

    /**
     * The index in the row's adapter, which is also the position in the actions row that
     * processRecordingKeyEvent selects.
     */
    private int getActionPosition(int actionId) {
        ObjectAdapter actions = detailsRow.getActionsAdapter();

        for (int i = 0, s = actions.size(); i < s; i++) {
            Object tmp = actions.get(i);
            if (tmp instanceof Action && ((Action) tmp).getId() == actionId) {
                return i;
            }
        }
        return -1;
    }

    private void setupDetailsOverviewRow() {
        Log.d(TAG, "setupDetailsOverviewRow: " + mSelectedMovie.toString());
        // The row is created and added to mAdapter only once. Later displays swap its item, and a
        // poster is requested only on that first creation and only for an item not already
        // requested.
        final boolean firstTimeRowInit = detailsRow == null;

        if (firstTimeRowInit) {
            detailsRow = new DetailsOverviewRow(mSelectedMovie);
        } else {
            detailsRow.setItem(mSelectedMovie);
        }

        if (!mSelectedMovie.equals(mImageRequested) && firstTimeRowInit) {
            updatePoster();
        }

        BaseTvActivity activity = (BaseTvActivity) getActivity();
        // The hosting activity must be a BaseTvActivity. Its background is updated on every
        // display, even when the poster is not reloaded.
        activity.updateBackground(mSelectedMovie, managers);

        if (firstTimeRowInit) {
            mAdapter.add(detailsRow);
        }
    }

    private void updatePoster() {
        // Set before the request, so setupDetailsOverviewRow will not ask for this item again.
        mImageRequested = mSelectedMovie;

        if (detailsInfoPosterPromise != null) {
            detailsInfoPosterPromise.unsubscribe(VideoDetailsFragment.this);
        }

        // A shared transition bitmap is used directly. The method returns before checkRowImage, so
        // this path does not start the entrance transition.
        if (TRANSITION_POSTER != null) {
            detailsRow.setImageBitmap(getActivity(), TRANSITION_POSTER);
            ItvLog.d(TAG, "Use transition poster");
            return;
        } else {
            int w = imageDimens.getBitmapWidth();
            int h = imageDimens.getBitmapHeight();

            // May return null; then no request is made, and checkRowImage below draws the empty
            // image.
            detailsInfoPosterPromise = ImageUtils.getDetailsInfoPosterPromiseFallbackTaggedImage(managers, w, h, mSelectedMovie);

            if (detailsInfoPosterPromise != null) {
                detailsInfoPosterPromise.subscribe(new Promise.UICallback<ImagePromise.Result>(this) {
                    @Override
                    protected void onArrival(ImagePromise.Result result) {
                        Log.d(TAG, "poster image url ready: " + result.bitmap.getWidth()
                                + "x" + result.bitmap.getHeight() + " : " + result.builder.getHash());

                        // A ready drawable is preferred; otherwise the row wraps the bitmap
                        // itself.
                        if (result.drawable != null) {
                            detailsRow.setImageDrawable(result.drawable);
                        } else {
                            detailsRow.setImageBitmap(getContext(), result.bitmap);
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        ItvLog.d(TAG, "Failed to load image", e);
                    }
                });
            }
        }

        // Runs right after subscribing. If the poster has not arrived yet, the row gets the empty
        // image and the entrance transition starts anyway; a later arrival replaces the image.
        HANDLER.checkRowImage();
    }

    private void setActionButtons() {
        // Buttons are collected in a fresh adapter and merged into the row's adapter by
        // presentButtons. Recordable items wait for their recording bundle before that merge.
        actionButtonsAdapter = new SparseArrayObjectAdapter();
        Resources res = getResources();

        // Play-type buttons appear only with playback rights or an anonymous login. The
        // watch-list, Episodes and recording buttons below are added regardless.
        if (managers.sessionData.hasPlayback() || managers.sessionData.isAnonymousLogin()) {
            if (mSelectedMovie instanceof TvChannel) {
                Ppv.PpvItemStatus ppvItemStatus = Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;
                TvProgram ppvProgram = null;

                // A PPV status for a channel comes from its currently scheduled program. If EPG
                // data is not collected yet, the status stays NOT_A_PPV_ITEM and only Watch is
                // offered.
                try {
                    ppvProgram = managers.epg.getCurrentScheduledProgram((TvChannel) mSelectedMovie);
                    ppvItemStatus = managers.ppvController.getPpvItemStatus(ppvProgram);
                } catch (EpgDataManager.EpgNotCollectedException ignored) {
                }
                // For an item needing purchase, or in free preview, the purchase button appears
                // only inside the purchase window and when the edge manager allows purchases. A
                // channel in free preview thus gets Purchase and Preview but no Watch.
                if (ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE || ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                    if (!managers.ppvController.isPpvItemOutOfPurchaseWindow(ppvProgram) && managers.edge.isPurchaseAllowed()) {
                        setAction(actionButtonsAdapter, new Action(ACTION_NEED_PURCHASE,
                                res.getString(R.string.purchase_ppv_program) + " "
                                        + managers.ppvController.getPpvItemPrice(ppvProgram)));
                    }
                    if (ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                        setAction(actionButtonsAdapter, new Action(ACTION_PREVIEW, res.getString(R.string.purchase_ppv_preview)));
                    }
                } else if (!ItvSession.getInstance().isDisableCancelPurchase() && ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_PURCHASED) {
                    setAction(actionButtonsAdapter, new Action(ACTION_CANCEL_PURCHASE, res.getString(R.string.cancel_ppv_program)));
                }
                if (ppvItemStatus != Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE && ppvItemStatus != Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                    setAction(actionButtonsAdapter, new Action(ACTION_WATCH, res.getString(R.string.watch_channel),
                            ((TvChannel) mSelectedMovie).getCallSign()));
                }
            } else if (mSelectedMovie instanceof TvProgram) {
                TvProgram program = (TvProgram) mSelectedMovie;
                Ppv.PpvItemStatus ppvItemStatus = Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM;

                // Only ItvTvAssetObject programs carry PPV state. For them, Cancel is offered only
                // when the program is not running now.
                if (mSelectedMovie instanceof ItvTvAssetObject) {
                    ppvItemStatus = managers.ppvController.getPpvItemStatus(mSelectedMovie);

                    if (ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE || ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                        if (!managers.ppvController.isPpvItemOutOfPurchaseWindow(mSelectedMovie) && managers.edge.isPurchaseAllowed()) {
                            setAction(actionButtonsAdapter, new Action(ACTION_NEED_PURCHASE,
                                    res.getString(R.string.purchase_ppv_program) + " "
                                            + managers.ppvController.getPpvItemPrice(mSelectedMovie)));
                        }
                        if (ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                            setAction(actionButtonsAdapter, new Action(ACTION_PREVIEW, res.getString(R.string.purchase_ppv_preview)));
                        }
                    } else if (!ItvSession.getInstance().isDisableCancelPurchase() && ppvItemStatus == Ppv.PpvItemStatus.PPV_ITEM_PURCHASED) {
                        if (!((ItvTvAssetObject) mSelectedMovie).isCurrentlyRunning()) {
                            setAction(actionButtonsAdapter, new Action(ACTION_CANCEL_PURCHASE,
                                    res.getString(R.string.cancel_ppv_program)));
                        }
                    }
                }

                // No play buttons without a playback URL. A program reached through schedule
                // browsing gets none here and relies on the recording buttons.
                if (!PlaybackUtils.getPlaybackUrl(mSelectedMovie).isEmpty()) {
                    if (mInitialContent instanceof ScheduleBrowse) {

                    } else if (program.isCurrentlyRunning() && !(program instanceof SingleRecording)) {
                        ppvItemStatus = managers.ppvController.getPpvItemStatus(mSelectedMovie);
                        if (ppvItemStatus != Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE && ppvItemStatus != Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                            setAction(actionButtonsAdapter, new Action(ACTION_WATCH,
                                    res.getString(R.string.watch_channel)));

                            if (PlaybackUtils.hasRestartTv(program)) {
                                setAction(actionButtonsAdapter, new Action(ACTION_RESTART,
                                        res.getString(R.string.restart_btn)));
                            }
                        }
                    } else if ((program.getEndDateTime() < System.currentTimeMillis() && program.isCatchupEnabled
                            (System.currentTimeMillis())) || program instanceof SingleRecording) {

                        // Ended catch-up programs and recordings can play from the start or
                        // resume.
                        Playable playableProgram = (Playable) program;

                        // Resume replaces Play when a position is saved and the recording is not
                        // yet watched; a watched recording gets Play from the start.
                        if (!isRecordingWatched(playableProgram) && showResumeButton(actionButtonsAdapter, playableProgram)) {

                        } else {
                            setAction(actionButtonsAdapter, new Action(ACTION_PLAY,
                                    res.getString(R.string.generic_btn_play)));
                        }
                    }
                }
            } else if (mSelectedMovie instanceof VodAsset && (isAllowedPlatform(mSelectedMovie) || managers.sessionData.isAnonymousLogin())) {
                VodAsset vodAsset = (VodAsset) mSelectedMovie;
                Purchasable purchaseable = (Purchasable) vodAsset;
                if (isPlayable(vodAsset) || managers.sessionData.isAnonymousLogin()) {
                    ItvVodAssetObject assetObject = (ItvVodAssetObject) mSelectedMovie;
                    // The first matching case wins: app launch, then Resume, then Rent with the
                    // formatted price and duration, then Play.
                    if (assetObject.hasAppProtocolResource() || assetObject.hasThirdPartyAppMatch()) {
                        addGoToAppButton(actionButtonsAdapter, res);
                    } else if (showResumeButton(actionButtonsAdapter, (Playable) mSelectedMovie)) {

                    } else if (TvUtils.isPurchaseRequired(vodAsset)) {
                        String rentPriceDurationString = managers.sessionData.getInfoProvider
                                ().formatRentPriceDuration(purchaseable, true);
                        setAction(actionButtonsAdapter, new Action(ACTION_RENT,
                                res.getString(R.string.rent_for_value, rentPriceDurationString)));
                    } else {
                        setAction(actionButtonsAdapter, new Action(ACTION_PLAY, res.getString(R.string.generic_btn_play)));
                    }
                }
                // The trailer button is independent of the play buttons above.
                if (vodAsset.hasTrailer()) {
                    setAction(actionButtonsAdapter, new Action(ACTION_TRAILER, res.getString(R.string.watch_trailer_1)));
                }
            }

        }

        // The watch-list button reflects the item's favorite flag and toggles in onActionClicked.
        if (mSelectedMovie instanceof VodAsset && ItvSession.getInstance().isWatchListEnabled()) {
            if (((VodAsset) mSelectedMovie).isFavorite()) {
                setAction(actionButtonsAdapter, new Action(ACTION_REMOVE_FROM_WATCH_LIST, res.getString(R.string
                        .remove_from_watch_list)));
            } else {
                setAction(actionButtonsAdapter, new Action(ACTION_ADD_TO_WATCH_LIST, res.getString(R.string
                        .add_to_watch_list)));
            }
        }

        // && binds tighter than ||. Episodes shows for a recording whose parent season holds more
        // than one recording, or for a live TV series, or for a VOD series.
        if (mSelectedMovie instanceof SingleRecording && ((SingleRecording) mSelectedMovie).getParentSeason() != null &&
                ((SingleRecording) mSelectedMovie).getParentSeason().getRecordings().size() > 1 ||
                isShowingLiveTvSeries() || isShowingVodSeries()) {

            setAction(actionButtonsAdapter, new Action(ACTION_EPISODES, getString(R.string.episodes)));
        }

        // A true result means the recording bundle is being fetched, and addRSButtons will call
        // presentButtons when it arrives.
        if (!getRSButtonsInfo(actionButtonsAdapter)) {
            presentButtons(actionButtonsAdapter);
        }
    }

    private void addGoToAppButton(SparseArrayObjectAdapter actionButtonsAdapter, Resources res) {
        // Both labels map to ACTION_LAUNCH_APP. Without a third-party app match the button reads
        // Play but is handled exactly like the app button.
        String text = "";

        if (mSelectedMovie instanceof ItvVodAssetObject) {
            ItvVodAssetObject itvVodAsset = (ItvVodAssetObject) mSelectedMovie;

            if (itvVodAsset.hasThirdPartyAppMatch()) {
                // The app name is looked up with the "eng" key.
                text = res.getString(R.string.go_to_app, itvVodAsset.getAppForRedirection().getName("eng"));
            } else {
                text = res.getString(R.string.generic_btn_play);
                ItvLog.i(TAG, "No app item that matches the conditions for Go To app button.");
                ItvLog.i(TAG, "Show Play button that makes the same thing like the Go to app button");
            }
            setAction(actionButtonsAdapter, new Action(ACTION_LAUNCH_APP, text));
        }
    }

    private void presentButtons(SparseArrayObjectAdapter actionButtonsAdapter) {
        // When the row already holds a SparseArrayObjectAdapter, each id from 1 to ACTION_LAST is
        // set or cleared in place. Unchanged Action instances survive, which keeps the row's views
        // and selection stable.
        if (detailsRow.getActionsAdapter() instanceof SparseArrayObjectAdapter) {
            SparseArrayObjectAdapter adapterFromDetailRow = (SparseArrayObjectAdapter) detailsRow.getActionsAdapter();

            for (int id = 1; id <= ACTION_LAST; ++id) {
                if (actionButtonsAdapter.indexOf(id) >= 0) {
                    Action action = (Action) actionButtonsAdapter.get(actionButtonsAdapter.indexOf(id));
                    adapterFromDetailRow.set(id, action);
                } else {
                    ItvLog.d(TAG, String.format(Locale.ROOT, "Clear action: %d", id));
                    adapterFromDetailRow.clear(id);
                }
            }

            // From here on both the field and the parameter point at the row's own adapter, so
            // later setAction calls change the visible buttons directly.
            this.actionButtonsAdapter = adapterFromDetailRow;
            actionButtonsAdapter = adapterFromDetailRow;
        }
        // Marks the buttons ready, so onSetDetailsOverviewRowStatus may now toggle the error
        // message.
        buttonInitialisationComplete = true;
        detailsRow.setActionsAdapter(actionButtonsAdapter);
        hideLoadingFragment();
        // Autoplay runs only after the buttons exist, because it looks them up by id.
        checkAutoplay();
        if (detailsDescriptionPresenter != null) {
            detailsDescriptionPresenter.updateProtectorIndicator(getIsProtected(mSelectedMovie, recordingInfoBundleObject));
        }
    }

    private boolean getRSButtonsInfo(final SparseArrayObjectAdapter actionButtonsAdapter) {

        // && binds tighter than ||. The bundle is fetched for recordings, for TV assets on an
        // NDVR-enabled channel, for items opened from schedule browsing, and for series objects.
        if ((mSelectedMovie instanceof SingleRecording) || (mSelectedMovie instanceof ItvTvAssetObject) &&
                FullScreenPlaybackInfo.getChannel(mSelectedMovie) != null &&
                FullScreenPlaybackInfo.getChannel(mSelectedMovie).isNDVREnabled() || (mInitialContent instanceof ScheduleBrowse) ||
                (mSelectedMovie instanceof ItvSeriesObject)) {

            startPresentRecordingPromise(actionButtonsAdapter);

            return true;
        }

        return false;
    }

    private void addRSButtons(SparseArrayObjectAdapter actionButtonsAdapter) {
        // A bundle with no series schedule, no season recordings, no recorded asset and no task
        // means nothing is recorded yet, so Record is offered. Anything else gives
        // manage-recording and protect buttons.
        if (recordingInfoBundleObject != null) {
            if (recordingInfoBundleObject.getSeriesRecordingSchedule() == null &&
                    recordingInfoBundleObject.getSeasonRecordings().isEmpty() &&
                    recordingInfoBundleObject.getRecordingAsset() == null &&
                    recordingInfoBundleObject.getRecordingTask() == null) {

                addRecordButton(actionButtonsAdapter);
            } else {
                addEditRecording(actionButtonsAdapter);
            }
        } else {
            // Without a bundle the protect button from an earlier presentation is removed.
            removeAction(actionButtonsAdapter, ACTION_PROTECT);
        }

        // Always presents the buttons, whether the bundle arrived, failed or was never requested.
        presentButtons(actionButtonsAdapter);
    }

    private void addEditRecording(SparseArrayObjectAdapter actionButtonsAdapter) {
        // The protect button toggles: it reads Unprotect when the item is protected now and
        // Protect otherwise.
        if (canProtectUnprotect(mSelectedMovie, recordingInfoBundleObject)) {
            if (getIsProtected(mSelectedMovie, recordingInfoBundleObject)) {
                setAction(actionButtonsAdapter, new Action(ACTION_PROTECT, getString
                        (R.string.unprotect_recording)));
            } else {
                setAction(actionButtonsAdapter, new Action(ACTION_PROTECT,
                        getString(R.string.protect_recording)));
            }
        }

        setAction(actionButtonsAdapter, new Action(ACTION_RECORD, getActivity().getString(R.string.manage_recording)));
    }

    private void addRecordButton(SparseArrayObjectAdapter actionButtonsAdapter) {
        // Offers Record only with a recordings manager and an item the manager reports as
        // recordable.
        if (managers.recordings_v3 != null) {
            if (RecordingsDataManager_v3.isRecordable(mSelectedMovie)) {
                Resources res = getResources();
                setAction(actionButtonsAdapter, new Action(ACTION_RECORD,
                        res.getString(R.string.record)));
            }
        }
    }

    private boolean isPlayable(CommonInfo commonInfo) {
        // An item is playable when it is technically playable and either needs no purchase or
        // purchases are allowed. A VOD asset with a third-party app match always counts.
        return (commonInfo.isTechnicallyPlayable() && (!TvUtils.isPurchaseRequired(commonInfo) || managers.edge.isPurchaseAllowed()))
                || (commonInfo instanceof ItvVodAssetObject && ((ItvVodAssetObject) commonInfo).hasThirdPartyAppMatch());
    }

    private boolean isAllowedPlatform(CommonInfo commonInfo) {
        // Only Playable items can pass this check.
        return commonInfo instanceof Playable && !managers.sessionData.getInfoProvider().isPlaybackPlatformDenied((Playable) commonInfo);
    }

    private boolean showResumeButton(SparseArrayObjectAdapter actionButtonsAdapter, Playable vodAsset) {
        // A saved position above zero adds Resume and returns true, which stops the Play and Rent
        // choices that follow it.
        if (vodAsset.getPosition() > 0) {
            Resources res = getResources();
            setAction(actionButtonsAdapter, new Action(ACTION_RESUME, res.getString(R.string.resume)));
            return true;
        }
        return false;
    }

    private void setAction(SparseArrayObjectAdapter actionButtonsAdapter, Action action) {
        int index = (int) action.getId();
        int actionIdx = actionButtonsAdapter.indexOf(index);

        // Replaces only when the id is absent or its label changed. An existing Play labelled
        // "Play" stays untouched, while a Rent button whose price text changed is replaced.
        if (actionIdx < 0 || !((Action) actionButtonsAdapter.get(actionIdx)).getLabel1().equals(action.getLabel1())) {
            actionButtonsAdapter.set(index, action);
        }
    }

    private void removeAction(SparseArrayObjectAdapter actionButtonsAdapter, int actionID) {
        // Tolerates a null adapter; the watch-list callbacks pass the field, which may still be
        // null.
        if (actionButtonsAdapter != null) {
            actionButtonsAdapter.clear(actionID);
        }
    }

    @Override
    public void OnPpvPurchase(CommonInfo itvObject, Ppv.PpvPurchaseTxnStatus ppvPurchaseTxnStatus) {
        // The presenter gets a distinct code for the unknown-error status and for the
        // limit-exceeded status, and 0 for any other status.
        if (ppvPurchaseTxnStatus == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR) {
            detailsDescriptionPresenter.setPpvErrorMsgVisibility(itvObject, 99992);
        } else if (ppvPurchaseTxnStatus == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_ERROR_LIMIT_EXCEEDED) {
            detailsDescriptionPresenter.setPpvErrorMsgVisibility(itvObject, 99993);
        } else {
            detailsDescriptionPresenter.setPpvErrorMsgVisibility(itvObject, 0);
        }
    }

    @Override
    public boolean handleBackKey() {
        // Reports unhandled when detached. Otherwise one child dialog level is popped, and the
        // return value tells the caller whether back was consumed.
        if (!isAdded()) {
            return false;
        }

        return closeChildFragment();
    }

    @Override
    public void OnPpvCancelPurchase(CommonInfo itvObject, Ppv.PpvPurchaseTxnStatus ppvPurchaseTxnStatus) {
    }

    private void setupAdapter() {
        /* Set detail background and style. */
        DetailsOverviewLogoPresenter detailsOverviewLogoPresenter = new DetailsOverviewLogoPresenter();

        // The description presenter is created here and shared with the row presenter. refresh and
        // the PPV callbacks later update it.
        detailsDescriptionPresenter = new DetailsDescriptionPresenter(getActivity());
        detailsRowPresenter = new DetailsOverviewRowPresenter(getActivity(), detailsDescriptionPresenter,
                detailsOverviewLogoPresenter);
        detailsRowPresenter.setActionsBackgroundColor(ContextCompat.getColor(getActivity(),
                R.color.details_action_btn_bar));

        // The shared-element helper uses the transition name "hero" with a 2000L entrance timeout.
        FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();
        helper.setSharedElementEnterTransition(getActivity(), "hero", 2000L);


        ItvLog.d(TAG, "prepareEntranceTransition");

        detailsRowPresenter.setListener(helper);
        // The overview row does not take part in the fragment's entrance transition;
        // VideoDetailsHandler.checkRowImage starts that transition explicitly.
        detailsRowPresenter.setParticipatingEntranceTransition(false);
        detailsRowPresenter.setOnActionClickedListener(this);

        /* Create a row presenter that controls multiple row types. */
        ClassPresenterSelector rowPresenterSelector = new ClassPresenterSelector();

        /* Setup a FullWidthDetails row. */
        mAdapter = new ArrayObjectAdapter(rowPresenterSelector);
        rowPresenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsRowPresenter);

        /* Custom list row presenter. */
        Class<ListRow> listRowClass = ListRow.class;
        // List rows are sized to the poster height plus the medium card title height, so a card's
        // title fits within its row.
        int posterHeight = AssetCardView.calculatePosterSize(getActivity(), StripeStyle.getHorizontalSpacing
                (64), 2, 64).getHeight();

        int titleHeight = getContext().getResources().getDimensionPixelSize(R.dimen.card_title_medium_height);

        CustomListRowPresenter listPresenter = new CustomListRowPresenter(2, posterHeight + titleHeight, true);

        rowPresenterSelector.addClassPresenter(listRowClass, listPresenter);
        setAdapter(mAdapter);
    }

    private void addOtherWayToWatchListRow() {
        // Only sources with a different content id from the shown item, and not restricted, are
        // listed. Sources A (the shown item), B and C (restricted) give a row with B only.
        if (displayedAssetSourceList != null) {
            List<ItvSourcedProgramObject> list = new ArrayList<>();

            for (ItvSourcedProgramObject item : displayedAssetSourceList) {
                if (!item.getContentId().equals(mSelectedMovie.getContentId()) && !item.isRestricted()) {
                    list.add(item);
                }
            }

            // The row is created once. Later calls only replace its items, and an empty filtered
            // list leaves the adapter as it was.
            if (list.size() > 0) {
                if (sourceListRowAdapter == null) {
                    HeaderItem header = new HeaderItem(getString(R.string.other_ways_to_watch));
                    sourceListRowAdapter = new ArrayObjectAdapter(new SourceViewPresenter(
                            managers, Promise.Fragile.from(this)));
                    sourceListRowAdapter.addAll(0, list);

                    ListRow relatedMovies = new ListRow(header, sourceListRowAdapter);
                    mAdapter.add(relatedMovies);
                    moreIndicatorHelper.setHasMoreContent();
                } else {
                    sourceListRowAdapter.clear();
                    sourceListRowAdapter.addAll(0, list);
                }
            }
        }
    }

    protected void loadSimilar() {
        // Similar titles load once per fragment; the adapter is assigned on the first non-empty
        // arrival.
        if (similarListRowAdapter == null) {
            SimilarObject similarAssetProvider;

            // A TV episode falls back to similar schedule items by program id. Both TV variants
            // pass the channel's PPV flag.
            if (mSelectedMovie instanceof TvAsset) {
                // A TV episode with a series id and a season uses the season loaded in refresh,
                // when one was loaded.
                if (!TextUtils.isEmpty(((TvAsset) mSelectedMovie).getSeriesId()) && ((TvAsset) mSelectedMovie).getSeasonObject() !=
                        null && displayedSeason != null) {
                    similarAssetProvider = new SimilarObject(ItvObjectType.SEASON, displayedSeason.getContentId(),
                            SharedUtils.isPPV(((TvAsset) mSelectedMovie).getChannel()));
                } else {
                    similarAssetProvider = new SimilarObject(ItvObjectType.TV_SCHEDULE,
                            ((TvAsset) mSelectedMovie).getProgramId(),
                            SharedUtils.isPPV(((TvAsset) mSelectedMovie).getChannel()));
                }
            } else {
                similarAssetProvider = new SimilarObject(mSelectedMovie.getType(), mSelectedMovie.getContentId(), false);
            }

            // Each non-empty arrival builds a card presenter with the similar-titles image tags
            // and appends a row. Empty lists and errors add nothing.
            similarAssetProvider.getPagingPromise().subscribeRecurring(new Promise.UICallback<List<CommonInfo>>(this) {
                @Override
                protected void onArrival(List<CommonInfo> relatedVideos) {
                    if (!relatedVideos.isEmpty()) {
                        HeaderItem header = new HeaderItem(getString(R.string.similar_titles));

                        AssetViewPresenter cardPresenter = new AssetViewPresenter(Promise.Fragile.from(VideoDetailsFragment.this));
                        cardPresenter.setImageTagsMandatory(ImageTagsHelper.getMandatoryTagsSimilarTitlesVOD());
                        cardPresenter.setImageTagsOptional(ImageTagsHelper.getOptionalTagsSimilarTitlesVOD());

                        similarListRowAdapter = new ArrayObjectAdapter(cardPresenter);

                        similarListRowAdapter.addAll(0, relatedVideos);
                        ListRow relatedMovies = new ListRow(header, similarListRowAdapter);
                        mAdapter.add(relatedMovies);
                        moreIndicatorHelper.setHasMoreContent();
                    }
                }

                @Override
                protected void onError(Exception e) {

                }
            });
        }
    }

    @Override
    public void onActionClicked(Action action) {
        ItvLog.d(TAG, "onActionClicked() " + action);
        int actionId = (int) action.getId();

        // An anonymous session gets the anonymous-login screen for every button except Episodes.
        if (managers.sessionData.isAnonymousLogin() && actionId != ACTION_EPISODES) {
            ((SingleActivity) getActivity()).showAnonymousLoginFragment(R.id.secondary);
        } else {
            switch (actionId) {
                case ACTION_NEED_PURCHASE:
                    // PPV purchase is delegated to PpvUiMgr, with this fragment receiving the
                    // purchase callbacks.
                    PpvUiMgr.getInstance().startPurchaseProcess(getActivity().getSupportFragmentManager(), this,
                            mSelectedMovie, this);
                    break;
                case ACTION_PREVIEW:
                    startPlayback(mSelectedMovie, 0, PlayMode.LIVE, false);
                    break;
                case ACTION_RESUME:
                    // Resume passes the saved position. A required purchase runs the purchase
                    // dialog first, and that dialog starts playback from the same position.
                    int position = ((Playable) mSelectedMovie).getPosition();

                    if (TvUtils.isPurchaseRequired(mSelectedMovie)) {
                        startPurchase(position);
                    } else if (mSelectedMovie instanceof SingleRecording) {
                        startPlayback(mSelectedMovie, position, PlayMode.RECORDING);
                    } else {
                        startPlayback(mSelectedMovie, position, PlayMode.getDefault(mSelectedMovie));
                    }
                    break;
                case ACTION_PLAY:
                    // A running program's Play restarts it from the beginning (RESTART_TV). Other
                    // items use the mode PlayMode picks for them.
                    if (mSelectedMovie instanceof SingleRecording) {
                        startPlayback(mSelectedMovie, 0, PlayMode.RECORDING);
                    } else if (mSelectedMovie instanceof TvProgram && ((TvProgram) mSelectedMovie).isCurrentlyRunning()) {
                        startPlayback(mSelectedMovie, 0, PlayMode.RESTART_TV);
                    } else {
                        startPlayback(mSelectedMovie);
                    }
                    break;
                // The app-launch button starts playback in LIVE mode, like Watch.
                case ACTION_LAUNCH_APP:
                case ACTION_WATCH:
                    startPlayback(mSelectedMovie, 0, PlayMode.LIVE);
                    break;
                case ACTION_TRAILER:
                    // The trailer plays its own Playable, not the asset itself.
                    startPlayback(((VodAsset) mSelectedMovie).getTrailerPlayable(), 0, PlayMode.TRAILER);
                    break;
                case ACTION_RENT:
                    startPurchase(0);
                    break;

                case ACTION_RESTART:
                    startPlayback(mSelectedMovie, 0, PlayMode.RESTART_TV);
                    break;
                case ACTION_RECORD:
                    confirmRecord();
                    break;
                case ACTION_PROTECT:
                    confirmProtection();
                    break;
                case ACTION_EPISODES:
                    // A recording with a non-empty parent season opens the season's episode list.
                    // VOD assets open the VOD series list, and anything else opens the live
                    // seasons list for the item itself.
                    if (mSelectedMovie instanceof SingleRecording &&
                            ((SingleRecording) mSelectedMovie).getParentSeason() != null &&
                            !((SingleRecording) mSelectedMovie).getParentSeason().getRecordings().isEmpty()) {

                        SingleActivity.presentDetails(getActivity(), ((SingleRecording) mSelectedMovie).getParentSeason(), -1,
                                "LiveSeasonsFragment");
                    } else if (mSelectedMovie instanceof ItvVodAssetObject) {
                        SingleActivity.presentDetails(getActivity(), mSelectedMovie, -1,
                                "VodSeriesFragment");
                        break;
                    } else {
                        SingleActivity.presentDetails(getActivity(), mSelectedMovie, -1,
                                "LiveSeasonsFragment");
                        break;
                    }
                    break;
                case ACTION_CANCEL_PURCHASE:
                    PpvUiMgr.getInstance().startCancelPurchaseProcess(getActivity().getSupportFragmentManager(),
                            this, mSelectedMovie, this);
                    break;
                case ACTION_ADD_TO_WATCH_LIST:
                    processAddToWatchList();
                    break;
                case ACTION_REMOVE_FROM_WATCH_LIST:
                    processRemoveFromWatchList();
                    break;
                default:
                    // Unknown ids only show the action's text as a toast.
                    Toast.makeText(getActivity(), action.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void processAddToWatchList() {
        // Cast to ItvVodAssetObject, matching setActionButtons, which adds the watch-list buttons
        // only for VOD assets.
        hope(ItvSession.getInstance().getEdgeManager().promiseAddFavorite(((ItvVodAssetObject) mSelectedMovie)
                .getAnalyticsObjectId())).subscribe(new Promise.UICallback<Boolean>(getActivity()) {
            @Override
            protected void onArrival(Boolean value) {
                // Only a true answer swaps the buttons, in the adapter the row is showing.
                if (value) {
                    removeAction(actionButtonsAdapter, ACTION_ADD_TO_WATCH_LIST);
                    setAction(actionButtonsAdapter, new Action(ACTION_REMOVE_FROM_WATCH_LIST, getResources().getString(R.string.remove_from_watch_list)));
                }
            }

            @Override
            protected void onError(Exception exc) {
                ItvLog.d(TAG, "Couldn't add favorite, error: " + exc.getMessage());
            }
        });
    }

    private void processRemoveFromWatchList() {
        hope(ItvSession.getInstance().getEdgeManager().promiseRemoveFavorite(((ItvVodAssetObject) mSelectedMovie)
                .getAnalyticsObjectId())).subscribe(new Promise.UICallback<Boolean>(this) {
            @Override
            protected void onArrival(Boolean value) {
                if (value) {
                    removeAction(actionButtonsAdapter, ACTION_REMOVE_FROM_WATCH_LIST);
                    setAction(actionButtonsAdapter, new Action(ACTION_ADD_TO_WATCH_LIST, getResources().getString(R.string.add_to_watch_list)));
                    // The local model is marked as no longer a favorite, so the next button build
                    // offers Add.
                    updateModel(false);
                }
            }

            @Override
            protected void onError(Exception exc) {
                ItvLog.d(TAG, "Couldn't remove favorite, error: " + exc.getMessage());
            }
        });
    }

    private void updateModel(boolean isFavoriteState) {
        (((VideoDetailsUnit) mSelectedMovie)).setFavorite(isFavoriteState);
    }

    private void displayChoicesListFragment(int guidanceTitleStringResId, int listTitleResId,
                                            ChoicesListFragment.ChoicesProvider choicesProvider,
                                            OnChoiceConfirmationListener optionChosenListener) {
        // Integer.MIN_VALUE is passed as the parent choice id when the list has no parent option.
        displayChoicesListFragment(guidanceTitleStringResId, listTitleResId, Integer.MIN_VALUE, choicesProvider, optionChosenListener);
    }

    private void displayChoicesListFragment(int guidanceTitleStringResId, String listTitle,
                                            ChoicesListFragment.ChoicesProvider choicesProvider,
                                            OnChoiceConfirmationListener optionChosenListener) {
        displayChoicesListFragment(guidanceTitleStringResId, listTitle, Integer.MIN_VALUE, choicesProvider, optionChosenListener);
    }

    private void displayChoicesListFragment(int guidanceTitleStringResId, int listTitleResId, int parentChoiceId,
                                            ChoicesListFragment.ChoicesProvider choicesProvider, OnChoiceConfirmationListener optionChosenListener) {

        displayChoicesListFragment(guidanceTitleStringResId, getString(listTitleResId), parentChoiceId, choicesProvider, optionChosenListener);
    }

    private void displayChoicesListFragment(int guidanceTitleStringResId, String listTitle, int parentChoiceId,
                                            ChoicesListFragment.ChoicesProvider choicesProvider, OnChoiceConfirmationListener optionChosenListener) {

        // The guidance container shows the title on a transparent left side, with the choices list
        // on the right.
        GuidanceContainerFragment ourGuidanceContainer = new GuidanceContainerFragment();
        ourGuidanceContainer.setUseLeftContainerTransparentBackground(true);
        ourGuidanceContainer.setGuidanceTitleString(guidanceTitleStringResId);
        ChoicesListFragment ourChoicesFragment = ChoicesListFragment.newInstance(managers, choicesProvider, optionChosenListener);
        ourChoicesFragment.setTitle(listTitle);
        ourChoicesFragment.setParentChoiceId(parentChoiceId);

        // The provider is asked once with no selection. An empty or null list opens no dialog.
        ArrayList<ChoiceDefinition> choices = choicesProvider.provideChoices(null);

        if (choices != null && choices.size() > 0) {

            openChainedNavigationFragment(ourGuidanceContainer, ourChoicesFragment);
        }
    }

    private void closeAllChildFragments() {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every child dialog entry at
        // once.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        guidanceFragmentPlaceholder.setVisibility(View.GONE);
    }

    private boolean closeChildFragment() {
        // The pop runs immediately, so the check below sees the state after the pop. The
        // placeholder is hidden only when no guidance container remains.
        boolean result = getChildFragmentManager().popBackStackImmediate();

        if (getActiveChoicesFragment() == null) {
            guidanceFragmentPlaceholder.setVisibility(View.GONE);
        }

        return result;
    }

    private ChainedNavigationFragment getActiveChoicesFragment() {
        GuidanceContainerFragment guidanceContainerFragment = getGuidanceContainerFragment();

        if (guidanceContainerFragment != null) {
            // The right container is assumed to hold a ChainedNavigationFragment; the method
            // returns null when no guidance container exists.
            return (ChainedNavigationFragment) guidanceContainerFragment.getRightContainerFragment();
        }

        return null;
    }

    private GuidanceContainerFragment getGuidanceContainerFragment() {
        return (GuidanceContainerFragment) getChildFragmentManager().
                findFragmentByTag(GuidanceContainerFragment.TAG);
    }

    private void openChainedNavigationFragment(GuidanceContainerFragment guidanceContainer, ChainedNavigationFragment nestedNavigationFragment) {
        if (!openChainedNavigationDebounce.canPerform()) {
            return;
        }

        // The placeholder becomes visible before the transaction so the entering slide has a
        // visible host.
        if (guidanceFragmentPlaceholder.getVisibility() == View.GONE) {
            guidanceFragmentPlaceholder.setVisibility(View.VISIBLE);
        }

        // Each dialog replaces the previous one, but addToBackStack keeps it. closeChildFragment
        // therefore returns from a settings sub-list to the recording options beneath it.
        guidanceContainer.setRightContainerFragmentInst(nestedNavigationFragment);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Entering and re-entering slide in from the right over 200. Exit and return use a 1 ms
        // fade, so the outgoing list vanishes almost at once; overlap is disabled so the slide
        // starts after it.
        Slide enter = new Slide(Gravity.RIGHT);
        enter.setDuration(200);
        guidanceContainer.setEnterTransition(enter);

        Fade fade = new Fade(Fade.OUT);
        fade.setDuration(1);
        guidanceContainer.setExitTransition(fade);

        Slide reenter = new Slide(Gravity.RIGHT);
        reenter.setDuration(200);
        guidanceContainer.setReenterTransition(reenter);
        guidanceContainer.setReturnTransition(fade);
        guidanceContainer.setAllowEnterTransitionOverlap(false);

        transaction.replace(R.id.guidance_fragment_placeholder, guidanceContainer,
                GuidanceContainerFragment.TAG)
                .addToBackStack(GuidanceContainerFragment.TAG)
                .commit();
    }

    private void closeDetailsFragment() {
        // The loader is hidden before this fragment pops itself from the parent back stack, since
        // the loader lives in that same stack.
        hideLoadingFragment();
        getFragmentManager().popBackStack();
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Rows are told apart by comparing header text with the string resources, so changing
            // a row's header string changes how its clicks are routed.
            HeaderItem header = row.getHeaderItem();

            if (header != null && header.getName().equals(getString(R.string.other_ways_to_watch))) {
                switchSourcePromise((CommonInfo) item);
            } else if (header != null && header.getName().equals(getString(R.string.similar_titles))) {
                SingleActivity.presentDetails(getActivity(), (CommonInfo) item, -1,
                        null);
            } else if (item instanceof SingleRecording) {
                selectRecording((SingleRecording) item);
            } else if (item instanceof CommonInfo) {
                startPlayback((CommonInfo) item);
            }
        }
    }

    private void recordConfirmed(ChoiceDefinition msg) {
        if (managers.recordings_v3 != null) {
            // The parameters are cloned before the request, so the quota dialog receives them as
            // they were sent.
            final RecordingsDataManager_v3.RecordParameters recParams = recordingInfoBundleObject.getRecordParameters().clone();

            hope(managers.recordings_v3.recordConfirmedPromise(msg, recordingInfoBundleObject, false)).subscribe(
                    new Promise.UICallback<String>(getActivity()) {
                        @Override
                        protected void onArrival(String notificationId) {
                            Toast.makeText(getContext(), getToastMsg(msg), Toast.LENGTH_SHORT).show();
                            managers.recordings_v3.invalidateSchedules();

                            // After a series recording from schedule browsing, the selected item
                            // becomes the initial content. The check below then refreshes in place
                            // instead of closing.
                            if (recParams.isSeries && mInitialContent instanceof ScheduleBrowse) {
                                mInitialContent = mSelectedMovie;
                            }

                            if (mInitialContent instanceof ScheduleBrowse) {
                                closeDetailsFragment();
                            } else {

                                refresh();
                            }
                        }

                        @Override
                        protected void onError(Exception exc) {
                            managers.recordings_v3.invalidateSchedules();
                            hideLoadingFragment();

                            // A quota error opens the quota screen with both loading listeners.
                            // Other errors show the recording-start error.
                            if (exc instanceof InsufficientQuotaException) {
                                InsufficientQuotaFragment.showQuotaFragment((SingleActivity) getActivity(), mQuotaRequestListener, mQuotaResponseListener, mSelectedMovie, recParams);
                            } else {
                                showError(R.string.error_recording_start);
                            }
                        }
                    });

            // The loader is shown after the subscription is registered; each callback hides it or
            // refreshes.
            showLoadingFragment();
        }
    }

    private void showError(int message) {
        showError(message, null);
    }

    private void showError(int message, ErrorFragment.Callbacks callbacks) {
        // Errors appear only when hosted by SingleActivity and are silently dropped otherwise.
        if (getActivity() instanceof SingleActivity) {
            ((SingleActivity) getActivity()).showErrorFragmentInContainer(message, true, callbacks);
        }
    }

    private void recordSeriesSourceSettings() {
        final ArrayList<ChoiceDefinition> choices = new ArrayList<>();
        // The leftIcon string is set only on the option matching the current setting, so the list
        // marks the active choice.
        choices.add(new ChoiceDefinition(RECORD_SERIES_SOURCE_CURRENT_CHANNEL).title(getActivity().getString(R.string.record_from_current_channel, recordingInfoBundleObject.getChannelCallsign(managers.epg))).
                leftIcon(recordingInfoBundleObject.getRecordParameters().shouldRecordFromCurrentChannel() ? "\ue97f" : null));
        choices.add(new ChoiceDefinition(R.string.record_from_all_channels).
                leftIcon(recordingInfoBundleObject.getRecordParameters().shouldRecordFromCurrentChannel() ? null : "\ue97f"));

        displayChoicesListFragment(R.string.options_menu_title_series_recordings, R.string.empty_message,
                RECORD_SERIES_SOURCE, new ChoicesListFragment.ChoicesProvider() {
                    @Override
                    public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> selectedChoices) {
                        return choices;
                    }
                }, new OnChoiceConfirmationListener() {
                    @Override
                    public void onSuccess(ChoiceDefinition selectedChoice) {
                        switch (selectedChoice.getChoiceId()) {
                            case RECORD_SERIES_SOURCE_CURRENT_CHANNEL:
                                // Recording from the current channel copies the bundle's matching
                                // channel id; all channels sets it to 0.
                                recordingInfoBundleObject.getRecordParameters().matchingChannelId = recordingInfoBundleObject.getMatchingChannelId();
                                closeChildFragment();
                                break;
                            case R.string.record_from_all_channels:
                                recordingInfoBundleObject.getRecordParameters().matchingChannelId = 0;
                                closeChildFragment();
                                break;
                            default:
                                closeChildFragment();
                                break;
                        }
                    }

                    @Override
                    public void onError(ChoiceDefinition error) {
                        closeChildFragment();
                    }
                });
    }

    private boolean canProtectUnprotect(CommonInfo selectedMovie, RecordingInfoBundleObject bundleObject) {
        // Protection applies to recordings themselves, or to TV assets whose bundle holds a
        // recorded asset.
        return selectedMovie instanceof TvRecording ||
                (selectedMovie instanceof TvAsset && bundleObject != null &&
                        bundleObject.getRecordingAsset() != null);
    }

    private boolean getIsProtected(CommonInfo selectedMovie, RecordingInfoBundleObject bundleObject) {
        // Anything else counts as unprotected.
        if (selectedMovie instanceof TvRecording) {
            return ((TvRecording) selectedMovie).isProtected();
        } else if (selectedMovie instanceof TvAsset && bundleObject != null && bundleObject.getRecordingAsset() != null) {
            return bundleObject.getRecordingAsset().isProtected;
        }
        return false;
    }

    private boolean openUnprotectRecordingDialog(final ChoiceDefinition msg) {
        boolean isProtected = getIsProtected(mSelectedMovie, recordingInfoBundleObject);

        // Only a delete of a protected recording needs the unprotect prompt; every other choice
        // goes straight to openDiscardRecordingDialog.
        if (msg.getChoiceId() == R.string.delete_recording) {
            if (isProtected) {
                displayChoicesListFragment(R.string.options_menu_title_unprotect_recording,
                        getString(R.string.confirm_msg_protected_from_deletion,
                                recordingInfoBundleObject.getSingleRecordingDisplayTitle(getContext())),
                        new ChoicesListFragment.ChoicesProvider() {
                            @Override
                            public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> selectedChoices) {
                                ArrayList<ChoiceDefinition> choices = new ArrayList<>();
                                choices.add(new ChoiceDefinition(R.string.unprotect));
                                choices.add(ChoiceDefinition.CANCEL);
                                return choices;
                            }
                        }, new OnChoiceConfirmationListener() {
                            @Override
                            public void onSuccess(ChoiceDefinition selectedChoice) {
                                switch (selectedChoice.getChoiceId()) {
                                    case R.string.generic_btn_cancel:
                                        closeChildFragment();
                                        break;
                                    case R.string.unprotect:
                                        // Unprotect starts the protection request, closes this
                                        // prompt and opens the delete confirmation right away,
                                        // without waiting for the request to finish.
                                        confirmProtection();
                                        closeChildFragment();
                                        openDiscardRecordingDialog(msg);
                                        break;
                                }
                            }

                            @Override
                            public void onError(ChoiceDefinition error) {
                                closeChildFragment();
                            }
                        });
                return true;
            }
        } else {
            return openDiscardRecordingDialog(msg);
        }

        // A delete of an unprotected item also goes on to the delete confirmation.
        return openDiscardRecordingDialog(msg);
    }

    /**
     * Discard recording might leed to deleting or canceling a specific recording
     * @param msg - ChoiceDefinition
     * @return true if a confirmation dialog was shown for the choice
     */
    private boolean openDiscardRecordingDialog(final ChoiceDefinition msg) {
        boolean hasProtectedEpisodes = false;
        boolean isDeleteRecording = false;
        boolean isSingleRecording = false;
        String msgText;
        // Default title for the delete confirmations. The cancel and stop cases below switch to
        // the empty-message title.
        int title = R.string.options_menu_title_confirm_delete;

        // Choices that are not discard operations return false, and confirmRecord then handles
        // them itself.
        switch (msg.getChoiceId()) {
            case R.string.delete_series_recording:
                // isSingleRecording is set for the series and season choices and is passed as the
                // series argument of the delete or cancel call.
                isSingleRecording = true;
                isDeleteRecording = true;

                // With protected episodes the message warns about them, and the dialog offers only
                // "delete all unprotected" and Cancel.
                if (recordingInfoBundleObject.seriesHasProtectedEpisodes()) {
                    hasProtectedEpisodes = true;
                    msgText = getString(R.string.confirm_msg_deletion_protected_series,
                            recordingInfoBundleObject.addBoldHTMLtags(mSelectedMovie.getTitle()));
                } else {
                    msgText = getString(R.string.confirm_msg_delete_all_seasons_rec,
                            recordingInfoBundleObject.addBoldHTMLtags(mSelectedMovie.getTitle()));
                }
                break;
            case R.string.delete_season_recording:
                isSingleRecording = true;
                isDeleteRecording = true;

                if (recordingInfoBundleObject.seasonHasProtectedEpisodes()) {
                    hasProtectedEpisodes = true;
                    msgText = getString(R.string.confirm_msg_deletion_protected_season,
                            recordingInfoBundleObject.addBoldHTMLtags(managers.sessionData.getInfoProvider().getSeasonString(mSelectedMovie)),
                            recordingInfoBundleObject.addBoldHTMLtags(recordingInfoBundleObject.getSeasonTitle()));
                } else {
                    msgText = getString(R.string.confirm_msg_delete_season_rec,
                            recordingInfoBundleObject.addBoldHTMLtags(managers.sessionData.getInfoProvider().getSeasonStringLowerCase(mSelectedMovie)),
                            recordingInfoBundleObject.addBoldHTMLtags(recordingInfoBundleObject.getSeasonTitle()));
                }
                break;
            /*Episode cases*/
            case DISABLE_EPISODE_RECORDING:
            case R.string.cancel_episode_recording:
            case R.string.cancel_single_recording: {
                String recordingTitle = recordingInfoBundleObject.getSingleRecordingDisplayTitle(getContext());

                msgText = getString(R.string.confirm_msg_cancel_single_rec, recordingTitle);
                title = R.string.empty_message;
                break;
            }
            case R.string.cancel_series_recording:
                isSingleRecording = true;
                msgText = getString(R.string.confirm_msg_cancel_series_rec, recordingInfoBundleObject.addBoldHTMLtags(mSelectedMovie.getTitle()));
                title = R.string.empty_message;
                break;
            case R.string.delete_recording:
                isDeleteRecording = true;
                msgText = getString(R.string.confirm_msg_delete_single_rec, recordingInfoBundleObject.getSingleRecordingDisplayTitle(getContext()));
                break;
            case R.string.stop_recording:
                isDeleteRecording = true;

                String recordingTitle = recordingInfoBundleObject.getSingleRecordingDisplayTitle(getContext());
                // When the display title is the generic "episode" string, the message uses the
                // "episode of" wording instead.
                msgText = getString(R.string.confirm_msg_stop_single_rec, recordingTitle.equals(getString(R.string.episode)) ? getString(R.string.episode_of) : recordingTitle);
                title = R.string.empty_message;
                break;
            default:
                return false;
        }

        final boolean finalHasProtectedEpisodes = hasProtectedEpisodes;
        final boolean finalIsDeleteRecording = isDeleteRecording;
        final boolean finalIsSingleRecording = isSingleRecording;

        displayChoicesListFragment(title, msgText, new ChoicesListFragment.ChoicesProvider() {
            @Override
            public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> selectedChoices) {
                // Without protected episodes the dialog uses the shared yes/no choice list.
                if (finalHasProtectedEpisodes) {
                    ArrayList<ChoiceDefinition> choices = new ArrayList<>();
                    choices.add(new ChoiceDefinition(R.string.delete_all_unprotected));
                    choices.add(ChoiceDefinition.CANCEL);
                    return choices;
                } else {
                    return ChoicesListFragment.CHOICES_MESSAGE_YES_NO;
                }
            }
        }, new OnChoiceConfirmationListener() {
            @Override
            public void onSuccess(ChoiceDefinition selectedChoice) {
                switch (selectedChoice.getChoiceId()) {
                    case R.string.generic_btn_yes:
                    case R.string.delete_all_unprotected:
                        // A confirmed choice either deletes or cancels, depending on the case
                        // above, and then every child dialog is closed.
                        if (finalIsDeleteRecording) {
                            deleteRecordingConfirmed(finalIsSingleRecording, msg);
                        } else {
                            cancelRecordConfirmed(finalIsSingleRecording, msg);
                        }
                        closeAllChildFragments();
                        break;
                    case R.string.generic_btn_no:
                    case R.string.generic_btn_cancel:
                        closeAllChildFragments();
                        break;
                }
            }

            @Override
            public void onError(ChoiceDefinition error) {
                // An error from the list closes only the top dialog level.
                closeChildFragment();
            }
        });

        return true;
    }

    private void recordSeriesEpisodesTypeSettings() {
        final ArrayList<ChoiceDefinition> choices = new ArrayList<>();
        // The current "new episodes only" flag decides which option carries the leftIcon mark.
        choices.add(new ChoiceDefinition(R.string.record_new_episodes_only).leftIcon(recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly ? "\ue97f" : null));
        choices.add(new ChoiceDefinition(R.string.record_all_available_episodes).leftIcon(recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly ? null : "\ue97f"));

        displayChoicesListFragment(R.string.options_menu_title_series_recordings, R.string.empty_message,
                RECORD_SERIES_EPISODES_TYPE, new ChoicesListFragment.ChoicesProvider() {
                    @Override
                    public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> selectedChoices) {
                        return choices;
                    }
                }, new OnChoiceConfirmationListener() {
                    @Override
                    public void onSuccess(ChoiceDefinition chosen) {
                        switch (chosen.getChoiceId()) {
                            case R.string.record_new_episodes_only:
                                // The settings list only edits the shared record parameters;
                                // confirmRecord sends them when the user records.
                                recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly = true;
                                break;
                            case R.string.record_all_available_episodes:
                                recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly = false;
                                break;
                        }
                        closeChildFragment();
                    }

                    @Override
                    public void onError(ChoiceDefinition error) {
                        closeChildFragment();
                    }
                });
    }
    private void recordSeriesKeepSettings() {
        final ArrayList<ChoiceDefinition> choices = new ArrayList<>();
        // Episode counts of 5, 10 and -1 (keep all) are the three options; a count matching none
        // leaves all three unmarked.
        choices.add(new ChoiceDefinition(R.string.record_keep_5_episodes).leftIcon(recordingInfoBundleObject.getRecordParameters().episodesCount == 5 ? "\ue97f" : null));
        choices.add(new ChoiceDefinition(R.string.record_keep_10_episodes).leftIcon(recordingInfoBundleObject.getRecordParameters().episodesCount == 10 ? "\ue97f" : null));
        choices.add(new ChoiceDefinition(R.string.record_keep_all_episodes).leftIcon(recordingInfoBundleObject.getRecordParameters().episodesCount == -1 ? "\ue97f" : null));

        // This list is also opened with RECORD_SERIES_EPISODES_TYPE as its parent choice id.
        displayChoicesListFragment(R.string.options_menu_title_series_recordings, R.string.empty_message,
                RECORD_SERIES_EPISODES_TYPE, new ChoicesListFragment.ChoicesProvider() {
                    @Override
                    public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> selectedChoices) {
                        return choices;
                    }
                }, new OnChoiceConfirmationListener() {
                    @Override
                    public void onSuccess(ChoiceDefinition chosen) {
                        switch (chosen.getChoiceId()) {
                            case R.string.record_keep_all_episodes:
                                recordingInfoBundleObject.getRecordParameters().episodesCount = -1;
                                break;
                            case R.string.record_keep_10_episodes:
                                recordingInfoBundleObject.getRecordParameters().episodesCount = 10;
                                break;
                            case R.string.record_keep_5_episodes:
                                recordingInfoBundleObject.getRecordParameters().episodesCount = 5;
                                break;
                        }
                        closeChildFragment();
                    }

                    @Override
                    public void onError(ChoiceDefinition error) {
                        closeChildFragment();
                    }
                });
    }

    private void cancelRecordConfirmed(final boolean series, final ChoiceDefinition choice) {
        if (managers.recordings_v3 != null) {
            // The manager may return null, in which case nothing is sent and no loader is shown.
            Promise<String> promise = managers.recordings_v3.cancelRecordConfirmed(choice, recordingInfoBundleObject, series);

            if (promise == null) {
                return;
            }

            hope(promise).subscribe(new Promise.UICallback<String>(getActivity()) {
                @Override
                protected void onArrival(String rec_id) {
                    Toast.makeText(getContext(), getToastMsg(choice), Toast.LENGTH_SHORT).show();
                    managers.recordings_v3.invalidateSchedules();
                    // Items opened from schedule browsing or as a series object close the screen
                    // after a cancel; other items refresh in place.
                    if ((mInitialContent instanceof ScheduleBrowse) || (mInitialContent instanceof ItvSeriesObject)) {
                        closeDetailsFragment();

                        return;
                    }

                    refresh();
                }

                @Override
                protected void onError(Exception exc) {
                    managers.recordings_v3.invalidateSchedules();
                    hideLoadingFragment();
                    showError(R.string.error_recording_cancel);
                }
            });

            showLoadingFragment();
        }
    }

    private void deleteRecordingConfirmed(final boolean series, final ChoiceDefinition choice) {
        if (managers.recordings_v3 != null) {

            // A stop keeps the screen open even when no episode is left; only real deletions close
            // it.
            final boolean isStopEpisodeRecordingOp = choice.getChoiceId() == R.string.stop_recording;

            Promise<String> promise = managers.recordings_v3.deleteRecordingConfirmed(choice, recordingInfoBundleObject, series);

            if (promise == null) {
                return;
            }

            hope(promise).subscribe(new Promise.UICallback<String>(getActivity()) {
                @Override
                protected void onArrival(String rec_id) {
                    Toast.makeText(getContext(), getToastMsg(choice), Toast.LENGTH_SHORT).show();
                    // The cache is invalidated on both success and failure, so the next fetch
                    // reloads the recordings.
                    managers.recordings_v3.invalidateCache();

                    SeasonRecording currentSeasonRecording = null;
                    // The season recording that holds the selected episode is looked up in the
                    // bundle.
                    if (mSelectedMovie instanceof Episodic) {
                        Episodic episodeRecording = (Episodic) mSelectedMovie;
                        currentSeasonRecording = RecordingInfoBundleObject.getSeasonRecording(episodeRecording, recordingInfoBundleObject.getSeasonRecordings());
                    }

                    if (currentSeasonRecording != null) {
                        // A series delete uses an empty list, so it goes straight to the
                        // close-or-refresh branch. Otherwise the deleted episode is removed from
                        // the season's own list.
                        List<SingleRecording> episodes = series ? Collections.emptyList() : currentSeasonRecording.getRecordings();

                        for (Iterator<SingleRecording> it = episodes.iterator(); it.hasNext(); ) {
                            SingleRecording episode = it.next();
                            // The deleted episode is removed from the list. If episodes remain,
                            // the first one is selected.
                            if (mSelectedMovie instanceof SingleRecording
                                    && episode.getId().equals(((SingleRecording) mSelectedMovie).getId())) {
                                it.remove();
                                break;
                            }
                        }

                        // With no episode left, an episode screen opened from a RecAsset closes
                        // unless this was a stop; other screens refresh. For example, deleting E2
                        // from [E1, E2, E3] leaves [E1, E3], and E1 is shown next.
                        if (episodes.size() == 0) {
                            if (mInitialContent instanceof RecAsset && !isStopEpisodeRecordingOp) {
                                closeDetailsFragment(); //finishes Episode detail pages
                            } else {
                                refresh();
                            }
                        } else {
                            selectRecording(episodes.get(0));
                        }
                    } else if (mInitialContent instanceof SingleRecording && !isStopEpisodeRecordingOp) {
                        closeDetailsFragment();
                    } else {
                        refresh();
                    }
                }

                @Override
                protected void onError(Exception exc) {
                    managers.recordings_v3.invalidateCache();
                    hideLoadingFragment();
                    showError(R.string.error_recording_delete);
                }
            });

            showLoadingFragment();
        }
    }

    @Override
    protected void onSetRowStatus(RowPresenter rowPresenter, RowPresenter.ViewHolder viewHolder, int adapterPosition,
                                  int selectedPosition, int selectedSubPosition) {
        // Only logs the row status after the base class handles it.
        super.onSetRowStatus(rowPresenter, viewHolder, adapterPosition, selectedPosition, selectedSubPosition);
        ItvLog.d(TAG, String.format(Locale.ROOT,
                "onSetRowStatus() (presenter: %s) (viewHolder: %s) (adapterPosition: %d) (selectedPosition: %d) (selectedSubPosition: %d)",
                rowPresenter,
                viewHolder,
                adapterPosition,
                selectedPosition,
                selectedSubPosition));

    }

    @Override
    protected void onSetDetailsOverviewRowStatus(FullWidthDetailsOverviewRowPresenter rowPresenter,
                                                 FullWidthDetailsOverviewRowPresenter.ViewHolder viewHolder,
                                                 int adapterPosition, int selectedPosition, int selectedSubPosition) {
        super.onSetDetailsOverviewRowStatus(rowPresenter, viewHolder, adapterPosition, selectedPosition, selectedSubPosition);
        ViewGroup actionsRow = viewHolder.getActionsRow();

        if (actionsRow instanceof HorizontalGridView) {
            // Keeps the actions row for processRecordingKeyEvent, which moves its selection to the
            // record button.
            actionsRowView = (HorizontalGridView) actionsRow;
        }

        if (detailsDescriptionPresenter != null) {
            // The error message shows in any state other than 0 (STATE_HALF in
            // FullWidthDetailsOverviewRowPresenter), and only after the buttons are ready.
            if (buttonInitialisationComplete) {
                detailsDescriptionPresenter.setErrorMessageVisibility(mSelectedMovie, viewHolder.getState() != 0);
            }
        }

        if (detailsDescriptionPresenter != null) {
            // State 1 (STATE_FULL) uses the leanback description top margin; other states use the
            // safe-zone margin.
            boolean expanded = viewHolder.getState() == 1 ? true : false;
            int dimensionSize = expanded ? R.dimen.lb_details_v2_description_margin_top : R.dimen.safe_zone_vertical;
            detailsDescriptionPresenter.updateContentTopSpace(actionsRow.getResources().getDimensionPixelSize(dimensionSize));
        }
    }

    private void startPurchase(final int resumePosition) {
        // With a PIN requirement the dialog asks for the PIN; otherwise it shows a yes/no prompt.
        // Both report to the same listener.
        boolean isPinRequired = managers.sessionData.isPinRequired();
        ChainedNavigationFragment purchaseFragment;
        int guidanceTitleStringResId = 0;
        final GuidanceContainerFragment ourGuidanceContainer = new GuidanceContainerFragment();

        OnChoiceConfirmationListener purchaseChoiceListener = new OnChoiceConfirmationListener() {
            @Override
            public void onSuccess(ChoiceDefinition chosen) {
                switch (chosen.getChoiceId()) {
                    // Yes records the purchase for analytics, closes the dialog and starts
                    // playback marked as purchased, from the saved position.
                    case R.string.generic_btn_yes:
                        ((SingleActivity) getActivity()).getAnalyticsListener().onVodPurchase(((Playable) mSelectedMovie));
                        closeChildFragment();
                        startPlayback(mSelectedMovie, resumePosition, PlayMode.getDefault(mSelectedMovie), true);
                        break;
                    case R.string.generic_btn_no:
                        closeChildFragment();
                        break;
                }
            }

            @Override
            public void onError(ChoiceDefinition firstError) {
                switch (firstError.getChoiceId()) {
                    case R.string.generic_btn_cancel:
                        closeChildFragment();
                        break;
                    // Errors other than Cancel keep the dialog open and show the error title as
                    // its breadcrumb.
                    default:
                        ourGuidanceContainer.setGuidanceBreadcrumb(firstError.getTitle(getActivity()));
                        break;
                }
            }
        };

        if (isPinRequired) {
            guidanceTitleStringResId = R.string.purchase_confirmation_title;
            purchaseFragment = PurchasePinFragment.newInstance(managers, purchaseChoiceListener);
        } else {
            guidanceTitleStringResId = R.string.purchase_prompt_message;
            purchaseFragment = ChoicesListFragment.newInstance(managers,
                    new ChoicesListFragment.ChoicesProvider() {
                        @Override
                        public ArrayList<ChoiceDefinition> provideChoices
                                (ArrayList<ChoiceDefinition> selectedChoices) {
                            return ChoicesListFragment.CHOICES_MESSAGE_YES_NO;
                        }
                    }, purchaseChoiceListener);
        }

        ourGuidanceContainer.setGuidanceTitleString(guidanceTitleStringResId);
        openChainedNavigationFragment(ourGuidanceContainer, purchaseFragment);
    }

    private void startPlayback(CommonInfo mSelectedMovie) {
        // Defaults to position 0, the item's default play mode and not purchased.
        startPlayback(mSelectedMovie, 0, PlayMode.getDefault(mSelectedMovie), false);
    }

    private void startPlayback(CommonInfo mSelectedMovie, int startPosition, PlayMode playMode) {
        startPlayback(mSelectedMovie, startPosition, playMode, false);
    }

    private void startPlayback(CommonInfo mSelectedMovie, int startPosition, PlayMode playMode, boolean isPurchased) {
        startPlayback(getActivity(), mSelectedMovie, startPosition, playMode, isPurchased, createStartPlaybackParams());
    }

    private ExtraStartPlaybackParams createStartPlaybackParams() {
        // Every playback started from this screen carries request source 1.
        return new ExtraStartPlaybackParams().setPlaybackRequestSource(1);
    }

    public static void startPlayback(Activity activity, CommonInfo mSelectedMovie, int startPosition,
                                     PlayMode playMode, boolean isPurchased, ExtraStartPlaybackParams params) {
        Intent intent = activity.getIntent();
        // NO_NOTIFICATION is written into the activity intent first, so checkAutoplay will not
        // fire again when the user returns. Reading the extra back therefore always passes
        // NO_NOTIFICATION.
        intent.putExtra(EXTRA_NOTIFICATION_ID, NO_NOTIFICATION);

        activity.setIntent(intent);

        SingleActivity.startPlayback(activity, mSelectedMovie, startPosition, playMode, isPurchased,
                intent.getIntExtra(EXTRA_NOTIFICATION_ID, NO_NOTIFICATION), false, params);
    }

    @Override
    public <T, P extends Promise<T>> P hope(P p) {
        // Registers the promise with the holder that onDestroyView drops.
        return hopes.hold(p);
    }

    @Override
    public void onDestroyView() {
        // Saved so onViewCreated can restore the placeholder's visibility after the view is
        // rebuilt.
        guidanceFragmentPlaceholderVisibility = guidanceFragmentPlaceholder.getVisibility();
        hideLoadingFragment();
        // Removes every pending message and callback on the shared handler, including the loader
        // timeout, before this instance unregisters.
        HANDLER.removeCallbacksAndMessages(null);
        HANDLER.setNullFragmentConditionally(this);
        // Dropping the held promises stops their callbacks from touching the destroyed view.
        hopes.drop();
        moreIndicatorHelper.onDestroyView();
        super.onDestroyView();
    }

    private void selectRecording(SingleRecording item) {
        // Only the first season recording in the bundle is searched, and items match by identity.
        // A recording not found there changes nothing.
        if (recordingInfoBundleObject.getSeasonRecordings().size() > 0) {
            SeasonRecording seasonRecording = recordingInfoBundleObject.getSeasonRecordings().get(0);
            List<SingleRecording> recordings = seasonRecording.getRecordings();

            for (int i = 0; i < recordings.size(); ++i) {
                if (recordings.get(i) == item) {
                    seasonRecording.setSuggestedEpisodeIdx(i);
                    // The season becomes the initial content, with the clicked episode as its
                    // suggested index. The refresh then shows that episode, and the list scrolls
                    // back to the top row.
                    mInitialContent = seasonRecording;
                    Log.d(TAG, "Item: " + item.toString());
                    refresh();
                    setSelectedPosition(0);
                    break;
                }
            }
        }
    }

    private void switchSourcePromise(CommonInfo item) {
        // The resolved source goes to the normal display callback. mInitialContent is unchanged,
        // so the next refresh shows the original item again.
        getRowsSupportFragment().getVerticalGridView().scrollToPosition(0);
        hope(managers.edge.createPresentInfoPromise(item)).subscribe(getDisplayAssetCallback);
    }

    private void confirmProtection() {
        // Set before any early return, so the next refresh keeps the recording bundle.
        isConfirmProtection = true;

        if (managers.recordings_v3 == null) {
            return;
        }

        RecordingsDataManager_v3.RecordChunk chunk = recordingInfoBundleObject.getRecordingAsset();

        // The request flips the current state, and the toast text is chosen before the request is
        // sent.
        boolean protect = !getIsProtected(mSelectedMovie, recordingInfoBundleObject);
        int text = protect ? R.string.recording_is_protected : R.string.recording_is_unprotected;
        final String toastMsg = getString(text);

        hope(managers.recordings_v3.promiseProtectRecording(protect, chunk))
                .subscribe(new Promise.UICallback<Void>(this) {
                    @Override
                    protected void onArrival(Void value) {
                        Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
                        if (managers.recordings_v3 != null) {
                            managers.recordings_v3.invalidateRecordedAssets();
                        }

                        int selectedRecodingSeason = -1;

                        // The season number comes from the recording, or else from the TV asset.
                        if (mSelectedMovie instanceof TvRecording) {
                            selectedRecodingSeason = ((TvRecording) mSelectedMovie).getSeasonNumber();
                        } else {
                            selectedRecodingSeason = ((ItvTvAssetObject) mSelectedMovie).getSeasonNumber();
                        }

                        SeasonRecording season = null;

                        for (SeasonRecording sr : recordingInfoBundleObject.getSeasonRecordings()) {
                            if (selectedRecodingSeason == sr.getSeasonNumber()) {
                                season = sr;

                                break;
                            }
                        }

                        // The matching season's cached details are dropped so the refreshed screen
                        // loads the new protection state.
                        if (season != null) {
                            season.getDetailsPromise(managers).forgetResult(Promise.Amnesia.FULL);
                        }

                        hideLoadingFragment();
                        refresh();
                    }

                    @Override
                    protected void onError(Exception exc) {
                        if (managers.recordings_v3 != null) {
                            managers.recordings_v3.invalidateRecordedAssets();
                        }
                        hideLoadingFragment();
                        showError(R.string.error_recording_protection);
                    }
                });

        showLoadingFragment();
    }

    private void confirmRecord() {
        if (managers.recordings_v3 == null) {
            return;
        }

        // The bundle builds the options list first; getAtvChoice then returns it.
        recordingInfoBundleObject.generateRecordingOptions(managers.epg, 0, getContext());
        final ArrayList<ChoiceDefinition> choices = recordingInfoBundleObject.getAtvChoice();

        displayChoicesListFragment(R.string.options_menu_title_recordings, R.string.empty_message,
                new ChoicesListFragment.ChoicesProvider() {
                    @Override
                    public ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> selectedChoices) {
                        // Dynamic choices are retitled from the current record parameters every
                        // time the provider is called. Settings changed in the sub-lists thus show
                        // in the parent list.
                        for (ChoiceDefinition choiceDefinition : choices) {
                            switch (choiceDefinition.getChoiceId()) {
                                case RECORD_SERIES_SOURCE:
                                    if (recordingInfoBundleObject.getRecordParameters()
                                            .shouldRecordFromCurrentChannel()) {
                                        choiceDefinition.title(getActivity().getString(
                                                R.string.record_from_current_channel,
                                                recordingInfoBundleObject.getChannelCallsign(managers.epg)));
                                    } else {
                                        choiceDefinition.titleId(R.string.record_from_all_channels);
                                    }
                                    break;
                                case RECORD_SERIES_EPISODES_TYPE:
                                    if (recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly) {
                                        choiceDefinition.titleId(R.string.record_new_episodes_only);
                                    } else {
                                        choiceDefinition.titleId(R.string.record_all_available_episodes);
                                    }
                                    break;
                                case RECORD_SERIES_KEEP_TYPE:
                                    switch (recordingInfoBundleObject.getRecordParameters().episodesCount) {
                                        case 10:
                                            choiceDefinition.titleId(R.string.record_keep_10_episodes);
                                            break;
                                        case 5:
                                            choiceDefinition.titleId(R.string.record_keep_5_episodes);
                                            break;
                                        case -1:
                                            choiceDefinition.titleId(R.string.record_keep_all_episodes);
                                            break;
                                    }
                                    break;
                            }
                        }
                        return choices;
                    }
                }, new OnChoiceConfirmationListener() {
                    @Override
                    public void onSuccess(ChoiceDefinition chosen) {
                        // Delete, cancel and stop choices open their own confirmation and end
                        // here.
                        if (openUnprotectRecordingDialog(chosen)) {

                            return;
                        }

                        switch (chosen.getChoiceId()) {
                            case R.string.edit_series_recording:
                            case R.string.record_series:
                                // Series choices set isSeries before sending and episode choices
                                // clear it. Both close the options list after starting the
                                // request.
                                recordingInfoBundleObject.getRecordParameters().isSeries = true;

                                recordConfirmed(chosen);

                                closeChildFragment();
                                break;
                            case ENABLE_EPISODE_RECORDING:
                            case R.string.record_episode:
                            case R.string.record:
                                recordingInfoBundleObject.getRecordParameters().isSeries = false;
                                recordConfirmed(chosen);
                                closeChildFragment();
                                break;
                            // The three settings choices open their sub-lists on top without
                            // closing this one.
                            case RECORD_SERIES_SOURCE:
                                recordSeriesSourceSettings();
                                break;
                            case RECORD_SERIES_EPISODES_TYPE:
                                recordSeriesEpisodesTypeSettings();
                                break;
                            case RECORD_SERIES_KEEP_TYPE:
                                recordSeriesKeepSettings();
                                break;
                            default:
                                closeChildFragment();
                                break;
                        }
                    }

                    @Override
                    public void onError(ChoiceDefinition error) {
                        // Only Cancel closes the list; other errors leave it open.
                        if (error.getChoiceId() == R.string.generic_btn_cancel) {
                            closeChildFragment();
                        }
                    }
                });
    }

    private boolean isShowingLiveTvSeries() {
        if (recordingInfoBundleObject == null) {
            // Without a bundle, a live series is a TvAsset that is not a recording, has a series
            // id, and was not reached through schedule browsing. For example, a program with
            // series id "S1" opened from the guide counts as a live series.
            return (
                    !(mSelectedMovie instanceof TvAsset) ||
                            mSelectedMovie instanceof TvRecording ||
                            !isSeries() ||
                            mInitialContent instanceof ScheduleBrowse
            ) ? false : true;
        } else {
            // With a bundle, an existing recording schedule also hides the live-series Episodes
            // button.
            return recordingInfoBundleObject.getRecordingSchedule() != null ||
                    !(mSelectedMovie instanceof TvAsset) ||
                    mSelectedMovie instanceof TvRecording ||
                    !isSeries() ? false : true;
        }
    }

    private boolean isShowingVodSeries() {
        return mSelectedMovie instanceof ItvVodAssetObject && ((ItvVodAssetObject) mSelectedMovie).getSeason() != null;
    }

    private boolean isSeries() {
        // An item counts as a series when the recordings manager finds a non-empty series id for
        // it.
        return !TextUtils.isEmpty(RecordingsDataManager_v3.getSeriesId(mSelectedMovie));
    }

    private int getSingleRecordTitle() {
        // Chooses the quick-record choice for the record key: record_episode for series items,
        // record otherwise.
        int text = isSeries() ? R.string.record_episode : R.string.record;

        return text;
    }

    private boolean isRecordingWatched(Playable playable) {
        // Watched once the position passes the padded length minus the slack. Duration 1800, padin
        // 60 and padout 120 give 1980 - 60 = 1920, so position 1950 counts as watched and 1900
        // does not.
        return ((playable.getDuration() + playable.getPadin() +
                playable.getPadout() - WATCHED_RECORDING_INTERVAL) < playable.getPosition());
    }

    private void hideLoadingFragment() {
        // Cancels the timeout before removing the loader, so it cannot fire later against a newer
        // loader.
        HANDLER.removeCallbacks(mHideLoadingRunnable);

        FragmentManager manager = getFragmentManager();
        Fragment f = manager.findFragmentByTag("LoadingFragment");

        if (f != null) {
            // Removes the fragment and pops the back-stack entry that showLoadingFragment added,
            // so back does not land on an empty entry.
            manager.beginTransaction().remove(f).commit();
            manager.popBackStack();
        }
    }

    private void showLoadingFragment() {
        FragmentManager manager = getFragmentManager();

        // The loader is added only once; repeated calls reuse it.
        if (manager.findFragmentByTag("LoadingFragment") == null) {
            manager.beginTransaction().replace(R.id.details_fragment_root,
                    LoadingFragment.newInstance(false), "LoadingFragment").
                    addToBackStack("LoadingFragment").commit();
        }

        // Each call posts the timeout again; hideLoadingFragment removes every pending copy at
        // once.
        HANDLER.postDelayed(mHideLoadingRunnable, LoadingFragment.LOADING_TIMEOUT);
    }

    public boolean isDisplayingSameContent(CommonInfo info) {
        // Matches by content id against either the initial item or the last resolved item. A null
        // info never matches.
        if ((mInitialContent != null) && (info != null) && mInitialContent.getContentId().equals(info.getContentId())) {
            return true;
        }
        if ((mDetailsContent != null) && (info != null) && mDetailsContent.getContentId().equals(info.getContentId())) {
            return true;
        }
        return false;
    }

    public String getToastMsg(final ChoiceDefinition choice) {
        boolean scheduled = false;

        // Only a TV asset whose start time is still in the future counts as scheduled; a program
        // starting in ten minutes gets the "scheduled" wording.
        if (mSelectedMovie instanceof ItvTvAssetObject) {
            if ((System.currentTimeMillis() < ((ItvTvAssetObject) mSelectedMovie).getStartDateTime())) {
                scheduled = true;
            }
        }

        String text = "";

        // The switch uses the choice's title id, not its choice id. Any title not listed falls
        // back to the choice's own title text.
        switch (choice.getTitleId()) {
            case R.string.stop_recording:
                text = getResources().getString(R.string.recording_stopped);
                break;
            case R.string.cancel_single_recording:
                text = getResources().getString(R.string.recording_cancelled);
                break;
            case DISABLE_EPISODE_RECORDING:
            case R.string.cancel_episode_recording:
                text = getResources().getString(R.string.cancel_episode);
                break;
            case R.string.cancel_series_recording:
                text = getResources().getString(R.string.cancel_series);
                break;
            case R.string.delete_season_recording:
                text = getResources().getString(R.string.recorded_season_deleted);
                break;
            case R.string.record:
                text = scheduled ?
                        getResources().getString(R.string.program_scheduled_for_recording)
                        : getResources().getString(R.string.recording_started);
                break;
            case R.string.delete_series_recording:
                text = getResources().getString(R.string.delete_recorded_series);
                break;
            case R.string.delete_recording:
                text = getResources().getString(R.string.recording_deleted);
                break;
            case R.string.delete_episode:
                text = getResources().getString(R.string.episode_deleted);
                break;
            case R.string.edit_series_recording:
                text = getResources().getString(R.string.update_series_recording_option);
                break;
            case R.string.stop_episode_recording:
                text = getResources().getString(R.string.stop_recording_episode);
                break;
            case R.string.record_series:
                text = getResources().getString(R.string.schedule_series_recording);
                break;
            case R.string.record_episode:
                text = scheduled ?
                        getResources().getString(R.string.schedule_record_episode)
                        : getResources().getString(R.string.start_record_episode);
                break;
            default:
                text = choice.getTitle(getActivity());
                break;
        }
        return text;
    }

    public boolean customKeyEventHandle(int keyCode, KeyEvent event) {
        // The record key is consumed for both key down and key up, so leanback never sees it. Only
        // a key down in a non-anonymous session triggers the debounced work.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !managers.sessionData.isAnonymousLogin()) {
                recordingKeyDebounce.acton(this::processRecordingKeyEvent);
            }

            return true;
        }

        return false;
    }

    private void processRecordingKeyEvent() {
        // With a dialog already open, the record key closes one level of it.
        if (getActiveChoicesFragment() != null) {
            closeChildFragment();
        } else {
            Action action = getAction(ACTION_RECORD);
            int position = getActionPosition(ACTION_RECORD);

            if (action != null && position >= 0) {
                // Series items always open the recording options.
                if (isSeries()) {
                    onActionClicked(action);
                } else {
                    Context context = getContext();

                    // When the button still reads Record, a single item is recorded at once with
                    // fresh default parameters. The label is compared as a string, so a "manage
                    // recording" label opens the options instead.
                    if (context != null && context.getString(R.string.record).equals("" + action.getLabel1())) {
                        recordingInfoBundleObject.setRecordParameters(new RecordingsDataManager_v3.RecordParameters());
                        recordConfirmed(new ChoiceDefinition(getSingleRecordTitle()));
                    } else {
                        onActionClicked(action);
                    }
                }

                // The button selection moves to the record button, so the focus shows what the key
                // triggered.
                if (actionsRowView != null) {
                    actionsRowView.setSelectedPosition(position);
                }
            }
        }
    }

    private void startPresentRecordingPromise(final SparseArrayObjectAdapter actionButtonsAdapter) {
        if (managers != null && managers.recordings_v3 != null) {
            // Items opened from schedule browsing request the bundle for the ScheduleBrowse entry
            // itself.
            CommonInfo bundle = !(mInitialContent instanceof ScheduleBrowse) ? mSelectedMovie : mInitialContent;

            managers.recordings_v3.createPresentRecordingPromise(bundle).subscribe(new Promise.UICallback<RecordingInfoBundleObject>(this) {
                @Override
                protected void onArrival(RecordingInfoBundleObject bundleObject) {
                    recordingInfoBundleObject = bundleObject;

                    // For a recording, the chunk resource whose playback URL matches the
                    // recording's default resource supplies its analytics sub-object id.
                    if (mSelectedMovie instanceof SingleRecording) {
                        RecordingsDataManager_v3.RecordChunk chunk = recordingInfoBundleObject.getRecordingAsset();
                        if (chunk != null) {
                            ArrayList<PlayableResource> urls = chunk.playableUnit.getMultiplePlayableResources();
                            String url = ((SingleRecording) mSelectedMovie).getDefaultPlayableResource().getPlaybackUrl();
                            for (PlayableResource resource : urls) {
                                if (resource.getPlaybackUrl().equals(url)) {
                                    ((SingleRecording) mSelectedMovie).setAnalyticsSubobjectId(
                                            resource.getAnalyticsSubObjectId());
                                    break;
                                }
                            }
                        }
                    }

                    addRSButtons(actionButtonsAdapter);
                }

                @Override
                protected void onError(Exception exception) {
                    // Buttons are still presented after an error; with the bundle cleared by
                    // refresh, the protect button is removed.
                    addRSButtons(actionButtonsAdapter);
                }
            });
        } else {
            // Without a recordings manager the buttons are presented right away with whatever
            // bundle is held.
            addRSButtons(actionButtonsAdapter);
        }
    }
}
