package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.multiscreen.ItvAndroidStationaryDevice;
import com.vallenex.android.multiscreen.ItvAndroidStbDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.pushnotifications.PushNotificationsCache;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodFiltersFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodSeriesFragment;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.NotificationConfig;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.tv.LiveSeasonsFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;

import java.util.ArrayList;
import java.util.List;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener, SessionExpireListener,
        PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate,KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener, ConnectionListener,
        OnResyncCommandReceivedListener, SearchFragment.Callbacks, GridView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {

    /**
     * Read once at class load from the application instance, so the app must be set up before this
     * class is first used.
     */
    private static final boolean APPLICATION_STRIPE_SHOW_ALL_OPENS_APPS = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.applications_stripe_show_all_opens_device_apps);

    private ItvSession session;
    private ManagerHolder managers;
    private List<UserAccountObject> users = null;
    private boolean mAccountSelected;
    private ViewGroup mainContainer;
    private ViewGroup secondaryContainer;
    private boolean saveEachPassword;
    private ItvScreenDevice screenDevice;
    private boolean mManagedDevices;
    private int bgTranslucent;
    private int bgOpaque;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private int fullscreenBackStackEntryCount = 0;
    private boolean goBackToFullscreen;
    private String bingeMovieUri;
    private boolean isAnonymousLogin = false;
    private boolean skipAnonymousLogin = false;
    private boolean mIsPresentingFragment;

    private PlaybackFragment playbackFragment;
    private Promise<PushNotificationPayload> mLatestNotificationPromise;
    private Promise.Holder hopes = null;

    public void showPushNotificationIfNeeded() {
        if (!PushNotifications.isInitialized()) return;

        if (getHomeFragment() == null) return;

        if (AndroidTvApp.getInstance().isPushNotificationActivityConsideredAsShown()) return;

        // At most one load is in flight; the promise field is cleared on both arrival and error so
        // a later call can retry.
        if (mLatestNotificationPromise == null && managers != null) {
            // The cache load runs inside a session promise so the result is delivered through a UI
            // callback bound to this activity.
            mLatestNotificationPromise = managers.itvSession.makePromise("loadLatestNotification", () -> Promise.forValue(PushNotificationsCache.getInstance().loadLatestNotification()));
            mLatestNotificationPromise.subscribe(new Promise.UICallback<PushNotificationPayload>(this) {
                @Override
                protected void onArrival(PushNotificationPayload result) {
                    mLatestNotificationPromise = null;
                    if (result != null) {
                        NotificationConfig.showNotification(SingleActivity.this, result);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    mLatestNotificationPromise = null;
                    ItvLog.w("SingleActivity", "Failed to laod latest push notification", e);
                }
            });
        }
    }

    protected void saveLogin(UserAccountObject selectedAccount, ItvSession.LoginData data) {
        UsersDataManager userManager = session.getUsers();
        LoginUtils.updateLastLoggedUser(getLoginPreferences(), userManager, selectedAccount, data, saveEachPassword);
        // The account list is refreshed only when accounts are available; otherwise the previous
        // list is kept.
        if (userManager.areAccountsAvailable()) {
            users = new ArrayList<>(userManager.getAccounts());
        }
    }

    protected void clearCredentials(boolean clearSavedLogin) {
        users = null;
        LoginUtils.clearLogin(session, clearSavedLogin, getLoginPreferences());
    }

    protected SharedPreferences getLoginPreferences() {
        return getLoginPreferences(this);
    }

    public static SharedPreferences getLoginPreferences(Context context) {
        // One private preferences file named after this class holds login data for every caller,
        // static or not.
        return context.getSharedPreferences(SingleActivity.class.getName(), MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return LoginUtils.getLoggedIn(getLoginPreferences(context));
    }

    public void setAccountSelected(boolean accountSelected) {
        mAccountSelected = accountSelected;
    }

    private ItvScreenDevice getCurrentScreenDevice() {
        // The device object is created once, by the managed-devices flag at first use, and cached
        // afterwards.
        ItvScreenDevice ret = screenDevice;
        if (ret != null) {
            return ret;
        }

        if (mManagedDevices) {
            ret = new ItvAndroidStbDevice();
        } else {
            ret = new ItvAndroidStationaryDevice();
        }

        return (screenDevice = ret);
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    public void showError(int errorCode, String requestId) {
        // Some error codes wipe the saved login too, while the email-required case keeps saved
        // data and clears only the session credentials.
        if (EdgeCommError.isErrorRequiringClearCredentials(errorCode)) {
            clearCredentials(true);
        }
        if (errorCode == R.string.email_login_required) {
            clearCredentials(false);
        }
        String deviceIdError = null;
        if (requestId != null) {
            // The request id is appended to the device id label so the error screen can show it;
            // with no request id the error screens get null.
            deviceIdError = getString(R.string.generic_lbl_device_id) + requestId;
        }
        setAccountSelected(false);
        // Only the first failure of an anonymous login shows the anonymous error screen; after
        // that skipAnonymousLogin is set, so every later error falls through to the regular login
        // fragment.
        if (isAnonymousLogin && !skipAnonymousLogin) {
            isAnonymousLogin = false;
            showAnonymousErrorFragment(deviceIdError);
        } else {
            skipAnonymousLogin = true;
            selectLoginFragment(errorCode, deviceIdError, false, true);
        }
    }

    @Override
    public void presentDetails(CommonInfo model, View collectionView) {
        presentDetails(this, model, -1, false);
    }

    @Override
    public void presentDetails(Stripe stripe, View seeAllView) {

        seeAllClickProcess(stripe);

    }

    public void seeAllClickProcess(Stripe stripe) {
        // targetType values: 3 selects a header page, 5 opens the EPG, 6 launches an app by id;
        // anything else opens a filtered grid or the apps menu.
        switch (stripe.button.targetType) {
            case 3:
                if (!isMainViewToFront()) {
                    closeSecondaryViewsAndShowMain();
                }
                getHomeFragment().selectHeaderByPageId(stripe);
                break;

            case 5: {
                if (!isMainViewToFront()) {
                    closeSecondaryViewsAndShowMain();
                }
                getHomeFragment().selectEPG();
                break;
            }

            case 6: {
                openApp(stripe.button.targetObjectId);
                break;
            }

            default:
                // The resource flag lets an application stripe's "see all" open the device apps
                // menu instead of the in-app grid.
                if (APPLICATION_STRIPE_SHOW_ALL_OPENS_APPS && stripe.contentType == Stripe.ContentType.APPLICATION) {
                    TvUtils.openAppsMenu(this);
                } else {
                    presentGOPFragment(stripe, getDetailsType(stripe.category, false));
                }
                break;
        }
    }

    private void closeSecondaryViewsAndShowMain() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops one entry at a time until the secondary container is empty; each pop is immediate
        // so the check sees the updated state.
        while (fm.findFragmentById(R.id.secondary) != null) {
            fm.popBackStackImmediate();
        }
        showNavigation();
    }

    public static void openApp(Context context, AppLibraryItem item) {
        TvUtils.startApplication(context,
                AppLibraryItem.constructLinkWithParams(item,
                        AppLibraryItem.findEventByAppItem(AppLibraryItem.AppEvents.Source.AppStripe, item)));
    }

    private void openApp(final String id) {

        managers.sessionData.getAppListPromise().subscribe(new Promise.UICallback<List<CommonInfo>>(this) {
            @Override
            protected void onArrival(List<CommonInfo> r) {
                //noinspection unchecked
                List<AppLibraryItem> apps = (List) r;
                // Matching is by id; if no app matches, nothing happens and no error is logged.
                for (AppLibraryItem app : apps) {
                    if (app.getId().equals(id)) {
                        openApp(SingleActivity.this, app);
                        break;
                    }
                }
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.e("SingleActivity", "Can't open app '" + id + "'", e);
            }
        });

    }

    /**
     * Only single recordings carry a parent, their season; every other model gets null.
     */
    private static CommonInfo getParentModel(CommonInfo model) {
        if (model instanceof SingleRecording)
            return ((SingleRecording) model).getParentSeason();
        return null;
    }

    public static void setIntentExtras(Intent intent, CommonInfo model, String detailsType, int notificationId) {
        intent.putExtra("movie_details", model);
        intent.putExtra("SingleActivity.details_type", detailsType);
        intent.putExtra("NotificationId", notificationId);
        // Read from the model, so model must not be null here.
        intent.putExtra("EXTRA_IS_TV_OBJECT", model.getType().isTVObject());
        intent.putExtra("movie_parent", getParentModel(model));
    }

    //region public interface:

    // to present details based on type of object provided

    public static void presentDetails(Activity context, CommonInfo model, int notificationId, boolean isStripeWithEpisodes) {
        presentDetails(context, model, notificationId, getDetailsType(model, isStripeWithEpisodes));
    }

    public boolean isParentallyLocked(CommonInfo model) {
        // A null model asks about the global parental lock state instead of a single item's
        // restriction flag.
        return model != null ?
                model.isRestricted() :
                managers.parental.isLocked();
    }

    public Promise<CommonInfo> unlockParental(CommonInfo model) {
        if (!isParentallyLocked(model))
            return Promise.forValue(model);
        // Only one unlock prompt may exist; a second request while it is shown shares the first
        // fragment's promise, so all waiters resolve together on one PIN entry.
        if (!isFragmentWithTagShown("UnlockParentalFragment")) {
            final ParentalFragment fragment = ParentalFragment.newInstance(model);
            // Posted to the playback view so the fragment transaction runs on a later UI pass
            // rather than inside the caller; this requires playbackFragment and its view to exist
            // already.
            playbackFragment.getView().post(() -> presentFragment(fragment, "UnlockParentalFragment"));
            return fragment.getUnlockPromise();
        } else {
            return ((ParentalFragment) getSupportFragmentManager().findFragmentByTag("UnlockParentalFragment")).getUnlockPromise();
        }
    }

    public static void presentDetails(Activity context, CommonInfo model, int notificationId, String detailsType) {
        if (model == null) return;
        if (detailsType == null) detailsType = getDetailsType(model, false);
        if (context instanceof SingleActivity) {
            SingleActivity singleActivity = (SingleActivity) context;
            final String finalDetailsType = detailsType;
            singleActivity.hope(singleActivity.unlockParental(model)).subscribe(new Promise.UICallback<CommonInfo>(context) {
                @Override
                protected void onArrival(CommonInfo unlocked) {
                    Fragment secondaryFragment = singleActivity.getSupportFragmentManager()
                            .findFragmentById(R.id.secondary);
                    boolean displaysSameContentAlready;
                    // Reuse applies only to the plain details screen; every other details type
                    // always presents a fresh fragment.
                    if ("VideoDetailsFragment".equals(finalDetailsType) && secondaryFragment instanceof VideoDetailsFragment) {
                        VideoDetailsFragment videoDetailsFragment = (VideoDetailsFragment) secondaryFragment;
                        displaysSameContentAlready = videoDetailsFragment.isDisplayingSameContent(model);
                    } else {
                        displaysSameContentAlready = false;
                    }
                    if (displaysSameContentAlready) {
                        singleActivity.showSecondaryView();
                        // When the same details are already in the secondary container, no new
                        // back-stack entry is pushed, so the saved fullscreen back-stack count is
                        // lowered by one to stay in step with the real stack.
                        if (singleActivity.goBackToFullscreen) {
                            singleActivity.setFullscreenBackStackEntryCount(singleActivity.fullscreenBackStackEntryCount - 1);
                        }
                    } else {
                        singleActivity.presentDetailsFragment(model, finalDetailsType);
                    }
                }

                @Override
                protected void onError(Exception e) {

                }
            });
        } else {
            Intent intent = new Intent(context, SingleActivity.class);
            setIntentExtras(intent, model, detailsType, notificationId);
            context.startActivity(intent);
        }
    }
    //endregion

    //region util
    private static String getDetailsType(CommonInfo model, boolean isStripeWithEpisodes) {
        // Series-like content goes to a series screen, except in a stripe that already lists
        // episodes, where the item's own details are shown.
        if (model instanceof ItvVodSeriesObject)
            return isStripeWithEpisodes ? "VideoDetailsFragment" : "VodSeriesFragment";

        if (model instanceof VodAsset) {
            VodAsset vodAsset = (VodAsset) model;
            // A VOD asset with a non-empty series uri counts as a series episode.
            if (!TextUtils.isEmpty(vodAsset.getSeriesUri())) {
                return isStripeWithEpisodes ? "VideoDetailsFragment" : "VodSeriesFragment";
            }
        }
        if (model instanceof ItvTvSeasonItemObject || model instanceof SeasonRecording)
            return  isStripeWithEpisodes ? "VideoDetailsFragment" : "LiveSeasonsFragment";

        if (model instanceof ItvParentObject)
            return "VodFiltersFragment";

        if (model instanceof ItvSmartHighlightObject)
            return "SmartHighlightHome";

        // Fallback for any type not matched above.
        return "VideoDetailsFragment";
    }

    public void presentSearch(String request, String sourceForLogging) {
        presentSearch(request, null, sourceForLogging);
    }

    public void presentSearch(String request, ItvObjectType filterType, String sourceForLogging) {
        Bundle args = new Bundle();
        args.putString("query", request);
        if (filterType != null) args.putString("query_type", filterType.name());
        args.putString("search_filters", sourceForLogging);
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setArguments(args);
        presentFragment(searchFragment, "SearchFragment");
    }

    public Fragment getVisibleFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    private void presentDetailsFragment(CommonInfo model, String detailsType) {
        boolean isTv = model.getType().isTVObject();
        Fragment fragment = null;
        Bundle args = VideoDetailsFragment.makeArguments(model, getParentModel(model), isTv);
        switch (detailsType) {
            case "LiveSeasonsFragment":
                fragment = new LiveSeasonsFragment();
                break;
            case "VodSeriesFragment":
                fragment = new VodSeriesFragment();
                break;
            case "SmartHighlightHome":
                // reuse an already added smart highlight screen if there is one
                fragment = getSupportFragmentManager().findFragmentByTag("SmartHighlightHome");
                if (fragment != null) {
                    fragment.setArguments(args);
                    presentFragmentNoBackstack(fragment, detailsType);
                    return;
                }
                // With none added yet, a dedicated path builds the screen and fragment stays null,
                // so nothing more is presented below.
                showSmartHighlightFragment(model);
                break;
            default:
                fragment = new VideoDetailsFragment();
                break;
        }
        if (fragment != null) {
            fragment.setArguments(args);
            presentFragment(fragment, detailsType);
        }
    }

    private void presentGOPFragment(Stripe stripe, String detailsType) {
        Fragment fragment = VodFiltersFragment.newInstance(stripe);
        presentFragment(fragment, detailsType);
    }

    public void presentFragment(Fragment fragment, String tag) {
        presentFragment(fragment, tag, true);
    }

    public void presentFragmentNoBackstack(Fragment fragment, String tag) {
        presentFragment(fragment, tag, false);
    }

    public void presentFragment(Fragment fragment, String tag, boolean backStack) {
        final FragmentManager fm = getSupportFragmentManager();
        // The flag is set only while the transaction is committed and the secondary view shown;
        // code reacting to those changes can read it to tell a presentation apart from a user
        // action.
        mIsPresentingFragment = true;

        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.secondary, fragment, tag);
        // The tag doubles as the back-stack entry name, which getTopFragmentName reads back.
        if (backStack) transaction.addToBackStack(tag);
        transaction.commit();
        showSecondaryView();
        mIsPresentingFragment = false;
    }
    //endregion

    public void stopPlayback() {
        playbackFragment.stopPlayback();
    }

    /**
     * The binge uri is recorded after startPlayback, because startPlayback resets it to null for
     * SingleActivity contexts.
     */
    public void startPlaybackFromBinge(CommonInfo model, int seekTimeSeconds, PlayMode playMode) {
        ExtraStartPlaybackParams extraParams = null;
        startPlayback(this, model, seekTimeSeconds, playMode, false, -1, false, extraParams);
        bingeMovieUri = model.getUri();
        ItvLog.d("SingleActivity", "startPlaybackFromBinge() uri: " + bingeMovieUri);
    }

    public static void startPlayback(Context context, CommonInfo model, int seekTimeSeconds, PlayMode playMode) {
        ExtraStartPlaybackParams extraParams = null;
        startPlayback(context, model, seekTimeSeconds, playMode, false, -1, false, extraParams);
    }

    public static void startPlayback(Context context, CommonInfo model, int seekTimeSeconds, PlayMode playMode,
                                     boolean isForceStart, int trackStartPosition, boolean isContinuePlay, ExtraStartPlaybackParams extraParams) {
        // Anonymous sessions may not play content; inside this activity the anonymous login screen
        // is shown over the whole content area instead.
        if (ItvSession.getInstance().getSessionData() != null && ItvSession.getInstance().getSessionData().isAnonymousLogin() && context instanceof SingleActivity) {
            ((SingleActivity) context).showAnonymousLoginFragment(android.R.id.content);
            return;
        }
        Intent intent = new Intent(context, SingleActivity.class);
        setPlayback("startPlayback()", intent, model, seekTimeSeconds, playMode.name(), extraParams, isForceStart, trackStartPosition, isContinuePlay);
        if (context instanceof SingleActivity) {
            SingleActivity app = (SingleActivity) context;
            // Clearing the binge uri marks this as a regular start; startPlaybackFromBinge sets it
            // again after this call returns.
            app.bingeMovieUri = null;
            // The current intent's data and flags are copied so that routing the playback intent
            // through onNewIntent keeps the activity's launch state.
            Intent appIntent = app.getIntent();
            if (appIntent != null) {
                intent.setData(appIntent.getData());
                intent.setFlags(appIntent.getFlags());
            }
            app.onNewIntent(intent);
        } else {
            // a non-activity context needs a new task to start the activity
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public void release(boolean restart) {
        resyncSession(false);
        if (restart) restartActivity();
    }

    private void startPlayback(boolean isForceStart, boolean isContinuePlay) {
        ItvLog.d("SingleActivity", "startPlayback()");
        hope(session.home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder holder) {
                // Playback can be disabled for the session; then requests are only logged and
                // dropped.
                if (holder.sessionData.hasPlayback()) {
                    onPlaybackRequested(isContinuePlay);
                    fullScreenInfoFragment.updatePlayable(isForceStart);
                } else {
                    ItvLog.d("SingleActivity","Playback feature disabled! Ignoring playback request!");
                }
            }

            @Override
            protected void onError(Exception e) {

            }
        });
    }

    public boolean hasPlayback() {
        return playbackFragment.isActive();
    }

    public void bringPlaybackToFront() {
        ItvLog.d("SingleActivity", "bringPlaybackToFront() isAutoPlay: " + isAutoPlay());
        if (!isPlaybackToFront()) {
            setDisplayedChild(2);
        }
    }

    public void showNavigation() {
        // Over details info the secondary container is fully transparent; otherwise the main
        // container is dimmed only when playback is running behind it.
        if (isDetailsInfoShown()) {
            secondaryContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mainContainer.setBackgroundColor(hasPlayback() ? bgTranslucent : bgOpaque);
            secondaryContainer.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.common_background_secondary_translucent_playback, null));
        }
        // The navigation child (0) is shown only when the secondary container is empty, else the
        // secondary child (1) stays in front.
        if (getSupportFragmentManager().findFragmentById(R.id.secondary) == null) {
            ItvLog.d("SingleActivity", "showNavigation() hasPlayback(): " + hasPlayback());
            setDisplayedChild(0);
        } else {
            showSecondaryView();
        }
    }

    private void showSecondaryView() {
        ItvLog.d("SingleActivity", "showSecondaryView()");
        setDisplayedChild(1);
    }

    private boolean isDetailsInfoShown() {
        return isFragmentWithTagShown("VideoDetailsFragment");
    }

    private boolean isSmartHighlightShown() {
        return isFragmentWithTagShown("SmartHighlightHome");
    }

    private String getTopFragmentName() {
        FragmentManager fm = getSupportFragmentManager();
        // Returns an empty string rather than null when the stack is empty or the top entry has no
        // name.
        String name = fm.getBackStackEntryCount() > 0 ? fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName() : null;
        return name == null ? "" : name;
    }
}
