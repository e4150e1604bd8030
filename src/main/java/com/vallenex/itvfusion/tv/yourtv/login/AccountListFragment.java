/*
 * Shows the account-selection screen of a TV login flow. The accounts known to the session appear
 * as one leanback row, with an "add user" placeholder appended while there is room, and clicks
 * become login, PIN check, edit or account-creation flows. Account data comes from the session's
 * user cache, falling back to JSON in the fragment arguments. It is refreshed through
 * sessionAndRequestAccountsFor, whose callback rebuilds the list, subscribes to set-top-box resync
 * commands and runs an optional follow-up action. A normal start may auto-login or wait up to 30
 * seconds for a network, while an overlay mode, entered with an initial logged account id, uses
 * back-key and back-stack handling to restore that account's session. currentUser is the account
 * that login, getLoginData and the PIN and edit wizards all act on, so it must be set before any
 * of them runs.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.BackNavigation;
import com.vallenex.itvfusion.tv.yourtv.CheckLoginPINFragment;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.login.user.AddUserErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.LoginCheckMasterPINFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnAccountSelectedListener;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnWizardFinishListener;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives PIN confirmation, wizard completion, account clicks and marks, resync commands,
 * connectivity changes and the back key, so every one of these flows ends up reading or changing
 * the same currentUser and mAccounts state.
 */
public class AccountListFragment extends BrandedSupportFragment implements OnPinConfirmationListener,
        OnWizardFinishListener, OnAccountSelectedListener, AccountPresenter.OnAccountMarkedListener,
        OnResyncCommandReceivedListener, ConnectionListener, BackNavigation {

    public static final String TAG = "AccountListFragment";
    /**
     * Argument key. A non-empty value puts the screen into overlay mode for an already logged
     * profile, which turns off autoLogin and turns on the back-key and back-stack restore logic.
     */
    public static final String KEY_INITIAL_LOGGED_ACCOUNT_ID = "initialLoggedUserAccountId";
    /**
     * Argument key read once in onCreate. It lets only the very first onStart reuse cached
     * accounts instead of forcing a server request.
     */
    public static final String KEY_DO_NOT_FORCE_REQUEST_ACCOUNT = "initiallyDoNotForceRequestAccount";
    /**
     * Argument key. When true, onStart skips autoLogin unless the login preferences ask to
     * auto-login the last logged account.
     */
    public static final String KEY_SKIP_AUTOLOGIN_ON_START = "skipAutologinOnStart";
    /**
     * Back-stack entry name that isOnTopOfBackstackWhenOpenedForExistingUser compares with the top
     * entry to tell that this screen is the current overlay.
     */
    public static final String TAG_ON_TOP_BACKSTACK_ENTRY = "accountsListOnTop";
    /**
     * Argument key naming an account to remove on the first onStart in overlay mode, in place of
     * rebuilding the session for the initial account.
     */
    public static final String USER_ID_TO_BE_DELETED = "userIdToBeDeleted";
    /**
     * Tag shared by showLoadingFragment, hideLoadingFragment and isLoadingShowing. Lookups by this
     * tag are how the three methods agree on whether the loading fragment is present.
     */
    private static final String ACCOUNT_LOADING_TAG = "AccountListFragmentLoading";

    /**
     * Limit used by updateAccount: the placeholder is appended only while there are fewer than six
     * real accounts. For example, 5 accounts give 6 items, and 6 accounts also give 6 items but
     * with no placeholder.
     */
    private static final int MAX_USERS_COUNT = 6;
    /**
     * Displayed list: a copy of the session accounts, with index 0 treated as the primary account,
     * optionally followed by a placeholder whose account id is empty.
     */
    private List<UserAccountObject> mAccounts;
    private UserAccountObject currentUser;
    /**
     * Set after an account is created, so that the next login wipes the session's cached accounts
     * once and then clears the flag.
     */
    private boolean wipeAccounts;
    /**
     * Handed to the activity by login and then cleared; also cleared whenever an accounts request
     * arrives or fails.
     */
    private StbManager.ResyncCommand mResyncCommand; // queued resync command
    /**
     * True while the first start waits for connectivity. onConnectionChanged calls autoLogin only
     * while it is set, and login, autoLogin, the 30-second timeout and onStop all clear it.
     */
    private boolean autoLoginOnInternet = false;
    private CustomObjectAdapter mCustomAccountAdapter;
    private boolean subAccountsEnabled;
    private boolean autoProvisionWithAccountId;
    private AccountListRowPresenter accountRowPresenter;
    private boolean disableRequiresPin;
    private TextView deviceId;

    private FrameLayout accountsView;
    private Presenter.ViewHolder viewHolder;
    private boolean mForceRequestAccounts; // force from server, or use caches (reset to false after each request)

    private String initialLoggedUserAccountId;
    /**
     * Cleared at the end of the first onStart. This limits the initial-account session, the
     * pending deletion and the wait-for-internet path to the first display, so they do not repeat
     * after returning from another screen.
     */
    private boolean initialStart = true;
    private SwitchCompat switchDoNotShowThisScreen;
    private boolean initiallyDoNotForceRequestAccount;
    private boolean skipAutologinOnStart;
    private ConstraintLayout parentView;

    /**
     * Pending accounts request. It is kept so that a newer request, or destruction of the view,
     * can unsubscribe from it and cancel it.
     */
    private Promise<Pair<ItvSession.LoginData, List<UserAccountObject>>> requestAccountsPromise;

    /**
     * Avatar of the currently marked item. It is scaled to 0.8 while marked, and its drawable is
     * mirrored in zoomedAvatarView.
     */
    private ImageView markedAvatarView;
    private ImageView zoomedAvatarView;

    private ItvSession session;

    /**
     * Posted with ItvSession.RESYNC_DELAY after a resync command. The two runnables are built in
     * the constructor so the same instances can later be removed from the view's queue.
     */
    private Runnable mAutoLoginForceRequestAccountsRunnable;
    private Runnable cancelWaitInternetRunnable;

    public AccountListFragment() {
        super();

        // Forces a fresh server fetch, then rebuilds the session for the first account returned by
        // getAccounts.
        mAutoLoginForceRequestAccountsRunnable = new Runnable() {
            @Override
            public void run() {
                mForceRequestAccounts = true;
                sessionAndRequestAccountsFor(getAccounts().get(0).getAccountId(), null);
            }
        };

        // Fires 30 seconds after the wait-for-internet loading starts. If the fragment is still
        // attached and still waiting, it stops waiting, removes the loading fragment and, when the
        // device is still offline, shows the activity's no-network screen.
        cancelWaitInternetRunnable = () -> {
            if (isAdded() && autoLoginOnInternet) {
                autoLoginOnInternet = false;
                hideLoadingFragment();
                SingleActivity activity = (SingleActivity) getActivity();
                final boolean isConnectedToInternet = SharedUtils.isConnectedToInternet(activity);
                if (!isConnectedToInternet) {
                    activity.showNoNetworkScreen();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional. With no bundle, each flag defaults to false and the initial
        // account id to null, which selects normal mode.
        initiallyDoNotForceRequestAccount = getArguments() != null
                ? getArguments().getBoolean(KEY_DO_NOT_FORCE_REQUEST_ACCOUNT) : false;
        skipAutologinOnStart = getArguments() != null
                ? getArguments().getBoolean(KEY_SKIP_AUTOLOGIN_ON_START) : false;
        initialLoggedUserAccountId = getArguments() != null
                ? getArguments().getString(KEY_INITIAL_LOGGED_ACCOUNT_ID) : null;

        session = ItvSession.getInstance();
        subAccountsEnabled = getResources().getBoolean(R.bool.support_subaccounts);
        autoProvisionWithAccountId = getResources().getBoolean(R.bool.auto_provision_with_account_id);
        disableRequiresPin = getResources().getBoolean(R.bool.disable_requires_pin_on_sub_account_selection);

        // Builds mAccounts before any view exists so that setupAccountView can bind it.
        // selectFistItemOnDeletion does nothing on this first call because there is no previous
        // list yet.
        updateAccount(getAccounts());
        if (getActivity() != null) {
            // Added in onCreate and removed in onDestroy, so the listener keeps running while this
            // fragment sits beneath other fragments on the back stack.
            getActivity().getSupportFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = (ConstraintLayout) inflater.inflate(R.layout.account_selection_layout, container, false);
        deviceId = parentView.findViewById(R.id.deviceId);
        deviceId.setVisibility(View.VISIBLE);
        switchDoNotShowThisScreen = parentView.findViewById(R.id.switchDoNotShowThisScreen);

        // The title view has to be installed before getTitleView is read, and the installed view
        // must be a BadgeTitleView for the cast below to succeed.
        installTitleView(inflater, parentView, savedInstanceState);
        BadgeTitleView titleView = (BadgeTitleView) getTitleView();
        titleView.showTitle(true);
        setTitle(getString(R.string.account_selection_fragment_title));
        setBadgeDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null));
        setupAccountView();

        Button settingsButton = parentView.findViewById(R.id.button_settings);
        Activity activity = getActivity();
        // The settings button is made visible and given a click handler only when the platform
        // reports that Wi-Fi settings can be opened.
        if (TvUtils.canOpenWiFiSettings(activity)) {
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(v -> TvUtils.openWiFiSettings(activity));
        }

        initShowSwitchUserScreenToggle();

        // Looked up after setupAccountView. The adjustZoomedAvatar call made during setup
        // therefore returns early, because this field is still null at that point.
        zoomedAvatarView = parentView.findViewById(R.id.iv_zoomed_avatar);
        return parentView;
    }

    /**
     * Does nothing while the session has no data or the fragment is detached. It is called after
     * each successful accounts request, once session data exists.
     */
    private void updateDeviceId() {
        final SessionDataManager sessionData = session.getSessionData();
        if (sessionData != null && isAdded()) {
            final String deviceIdString = getString(R.string.generic_lbl_device_id) + " " + sessionData.getDeviceId();
            deviceId.setText(deviceIdString);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In overlay mode the row selection is moved to the previously logged account. In normal
        // mode only currentUser is chosen, and the row is left as it is.
        final boolean isInitialProfileIdLogin = !TextUtils.isEmpty(initialLoggedUserAccountId);
        selectLastLoggedUser(isInitialProfileIdLogin);

        AnalyticsEventListenerImpl.screenPresented("SelectUser");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every start forces a server request, except when the caller asked to reuse the cache for
        // the first start only. That flag is cleared here, so it applies a single time.
        mForceRequestAccounts = true;
        if (initiallyDoNotForceRequestAccount) {
            initiallyDoNotForceRequestAccount = false;
            mForceRequestAccounts = false;
        }
        // Overlay mode: on the first start, either delete the requested account or rebuild the
        // session for the initial account. Later starts do nothing on this branch.
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
            if (initialStart) { // on first opening this screen
                final Bundle arguments = getArguments();
                // arguments cannot be null here, because initialLoggedUserAccountId was read from
                // it.
                final String userIdToBeDeleted = arguments.getString(USER_ID_TO_BE_DELETED);
                boolean deleteUser = !TextUtils.isEmpty(userIdToBeDeleted);
                if (deleteUser) {
                    deleteUser(userIdToBeDeleted);
                } else {
                    sessionAndRequestAccountsFor(initialLoggedUserAccountId, null);
                }
            }
        } else {
            // Normal mode with a network: auto-login, unless skipAutologinOnStart is set. The
            // auto-login-last-account preference overrides that skip flag.
            final boolean isConnectedToInternet = SharedUtils.isConnectedToInternet(AndroidTvApp.getInstance());
            if (isConnectedToInternet) {
                if (!skipAutologinOnStart || LoginUtils.isAutoLoginLastLoggedAccount(SingleActivity.getLoginPreferences(getActivity()))) {
                    autoLogin();
                }
            } else { // show loading, waiting for internet connection
                // Offline on the first start: show loading and arm the 30-second timeout. If the
                // network returns first, onConnectionChanged calls autoLogin, which clears
                // autoLoginOnInternet so the timeout then does nothing.
                if (initialStart) {
                    autoLoginOnInternet = true;
                    showLoadingFragment();
                    View view = getView();
                    view.postDelayed(cancelWaitInternetRunnable, 30 * 1000);
                }
            }
        }

        initialStart = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!parentView.hasFocus()) {
            parentView.requestFocus();
        }

    }

    @Override
    public void onStop() {
        // Ends the connectivity wait and removes both delayed runnables, so neither can fire while
        // the fragment is stopped. The resync listener is dropped here and registered again by the
        // next successful accounts request.
        if (autoLoginOnInternet) {
            hideLoadingFragment();
        }
        autoLoginOnInternet = false;
        getView().removeCallbacks(mAutoLoginForceRequestAccountsRunnable);
        getView().removeCallbacks(cancelWaitInternetRunnable);
        try {
            // The checked InstantiationException from StbManager.getInstance is swallowed, and in
            // that case no listener is removed.
            StbManager.getInstance().removeOnResyncCommandReceivedListener();
        } catch (java.lang.InstantiationException e) {
            //ignore
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps the request's UI callback from touching views and the loading
        // fragment after this view is gone.
        cancelRequestAccountsPromise();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
        }
        super.onDestroy();
    }

    /**
     * Drives the row presenter by hand. It creates one row view holder, binds it to a ListRow over
     * the custom adapter and adds its view to accounts_view. selectAccountIndex later runs
     * selection tasks against this created row view holder.
     */
    private void setupAccountView() {
        accountsView = parentView.findViewById(R.id.accounts_view);
        accountRowPresenter = new AccountListRowPresenter(0, false);
        accountRowPresenter.setShadowEnabled(false);
        accountRowPresenter.setSelectEffectEnabled(true);

        viewHolder = accountRowPresenter.onCreateViewHolder(accountsView);

        mCustomAccountAdapter = new CustomObjectAdapter(new AccountPresenter(getActivity(), this, this));
        final ListRow listRow = new ListRow(null, mCustomAccountAdapter);
        accountRowPresenter.onBindViewHolder(viewHolder, listRow);
        mCustomAccountAdapter.replaceAll(mAccounts);

        accountsView.addView(viewHolder.view);

        adjustAccountLayout();
    }

    /**
     * Finishes the selection. It is skipped once instance state is saved, because it drives the
     * activity's login. It then ends any connectivity wait, performs the pending wipe, hands the
     * login data to the activity, resolves the activity's select-account promise with currentUser,
     * and replays a queued resync command.
     */
    private void login(boolean profileSameAsPrevious) {
        if (isStateSaved()) {
            return;
        }

        autoLoginOnInternet = false;
        hideLoadingFragment();

        // Consumed once: the session's cached accounts are wiped before the activity logs in, and
        // the flag is then cleared.
        if (wipeAccounts) {
            session.getUsers().wipeAccounts();
            wipeAccounts = false;
        }

        if (getActivity() != null) {
            SingleActivity activity = ((SingleActivity) getActivity());
            activity.setAccountSelected(true);
            // In overlay mode the login data is also saved in the session before the activity logs
            // in.
            if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
                session.saveLoginData(getLoginData());
            }
            activity.login(getLoginData(), initialLoggedUserAccountId, profileSameAsPrevious, false);
            // Resolves the promise the activity waits on with the chosen account. The queued
            // resync command is passed on only after this point.
            activity.getSelectAccountPromise().resolve(Promise.forValue(currentUser));
            if (mResyncCommand != null) {
                activity.onResyncCommandReceived(mResyncCommand);
                mResyncCommand = null;
            }
        }
    }

    /**
     * Reads the session cache first. If the cache is null, it parses the "user_accounts" JSON
     * argument instead; a parse failure is logged and null is returned. updateAccount turns a null
     * result into an empty list.
     */
    private List<UserAccountObject> getAccounts() {
        List<UserAccountObject> accounts = session.getUsers().getAccounts();
        if (accounts == null) { // Fallback to bundle if for some reason user data is not cached
            try {
                final Bundle arguments = getArguments();
                final String accountArgs = arguments.getString("user_accounts", null);
                final JSONArray jsonArray = new JSONArray(accountArgs);
                accounts = UserAccountObject.parseFromJSONArray(jsonArray, true);
            } catch (JSONException exc) {
                ItvLog.e(TAG, exc.toString());
            }
        }
        return accounts;
    }

    /**
     * Chooses currentUser in this order: the "lastSuccessfulLogin" argument account when the
     * session has accounts, overridden by an already set currentUser. That candidate is matched by
     * id against mAccounts, with the first item as the fallback. Only with doUiUpdate is the row
     * selection moved as well.
     */
    private void selectLastLoggedUser(boolean doUiUpdate) {
        final String lastSuccessfulLoginAccId = getArguments().getString("lastSuccessfulLogin", null);

        UserAccountObject lastLoggedAccount = null;
        final UsersDataManager users = session.getUsers();

        if (lastSuccessfulLoginAccId != null && users.areAccountsAvailable()) {
            lastLoggedAccount = users.getCurrentAccount(lastSuccessfulLoginAccId);
        }
        if (currentUser != null) {
            lastLoggedAccount = currentUser;
        }

        if (lastLoggedAccount != null && mAccounts != null) {
            for (int i = 0; i < mAccounts.size(); i++) {
                if (mAccounts.get(i).getAccountId().equals(lastLoggedAccount.getAccountId())) {
                    // Caps the index at the adapter's last position. For example, a match at 4
                    // with an adapter holding 3 items selects index 2, and currentUser becomes
                    // mAccounts.get(2).
                    if (i > mCustomAccountAdapter.size() - 1) {
                        i = mCustomAccountAdapter.size() - 1;
                    }
                    if (doUiUpdate) {
                        selectAccountIndex(i);
                    }
                    currentUser = mAccounts.get(i);
                    break;
                }
            }
        }

        // Reached only when nothing matched and currentUser was null beforehand. A non-null
        // currentUser that has no match in mAccounts is kept as it is.
        if (currentUser == null) {
            if (doUiUpdate) {
                selectAccountIndex(0);
            }
            if(mAccounts != null && !mAccounts.isEmpty()) {
                currentUser = mAccounts.get(0);
            }
        }
    }

    /**
     * Combines the fixed login arguments with currentUser's id and password. currentUser must
     * already be set, so this runs only after selectLastLoggedUser or a click has chosen an
     * account.
     */
    private ItvSession.LoginData getLoginData() {
        final Bundle args = getArguments();
        return new ItvSession.LoginData(
                args.getString("server_url"),
                currentUser.getAccountId(),
                currentUser.getPassword(),
                args.getString("device_name"),
                SessionDataManager.UsernameType.ACCOUNT_ID,
                args.getBoolean("remember_me"),
                autoProvisionWithAccountId,
                subAccountsEnabled,
                args.getBoolean("use_mac_login_for_ott")
        );
    }

    /**
     * Both the "auto_login" argument and a chosen account are needed; a missing argument reads as
     * false.
     */
    private boolean shouldAutoLogin(Bundle args) {
        final boolean auto_login = args.getBoolean("auto_login");
        return currentUser != null && auto_login;
    }

    /**
     * Normal mode only. It aligns currentUser with the last logged account when the preference
     * asks for it. It then either hides the view and posts login, or fetches accounts for the
     * first account so the user can choose.
     */
    private void autoLogin() {
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) { // autoLogin no need
            return;
        }
        updateCurrentUserIfNeeded();
        autoLoginOnInternet = false;
        if (currentUser == null) {
            return;
        }
        final Bundle args = getArguments();
        if (shouldAutoLogin(args)) {
            // The view is hidden first. login is posted rather than called, so it runs on a later
            // pass of the main thread, after the current lifecycle callback has returned.
            getView().setVisibility(View.INVISIBLE);
            getView().post(() -> login(false));
        } else {
            sessionAndRequestAccountsFor(getAccounts().get(0).getAccountId(), null);
        }
    }

    /**
     * Detaches subscriptions tied to this fragment, cancels the request and clears the field. A
     * repeated call therefore does nothing.
     */
    private void cancelRequestAccountsPromise() {
        if (requestAccountsPromise != null) {
            requestAccountsPromise.unsubscribe(this);
            requestAccountsPromise.cancel();
            requestAccountsPromise = null;
        }
    }

    /**
     * If the removed account was the overlay's initial account, the saved last-logged user and the
     * logged-in flag are cleared, and login data for the primary account is saved. In every case
     * the list is then rebuilt from getAccounts.
     */
    public void onUserAccountDeleted(String deletedUserAccountId) {
        if (deletedUserAccountId != null && deletedUserAccountId.equals(initialLoggedUserAccountId)) { // the initially logged profile was deleted
            SharedPreferences loginPreferences = SingleActivity.getLoginPreferences(getActivity());
            LoginUtils.clearLastLoggedUser(loginPreferences);
            LoginUtils.setLoggedIn(loginPreferences, false);
            // getPrimaryAccount reads mAccounts before the rebuild below, so it returns the first
            // item of the list as it stood before the deletion.
            currentUser = getPrimaryAccount();
            ItvSession.LoginData loginData = getLoginData();
            session.saveLoginData(loginData);
        }
        updateUserAccountsList(getAccounts());
    }

    /**
     * The removal is sent from a session other than the one being removed. If the session's
     * current account is missing or is the target, a session for the primary account is created
     * first and the removal runs as its success action; otherwise the removal runs at once.
     */
    public void deleteUser(String accountId) {
        final Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                // The primary account's PIN authorises the server call. On success the account is
                // dropped from the session cache, and then the list is rebuilt.
                session.getEdgeManager().removeAccountPromise(accountId, session.getSessionData().getCustomerId(), session.getUsers().getPrimaryAccount().getPIN())
                        .subscribe(new Promise.UICallback<String>(getActivity()) {
                            @Override
                            protected void onArrival(String accountId1) {
                                session.getUsers().removeAccount(accountId1);
                                onUserAccountDeleted(accountId);
                            }

                            @Override
                            protected void onError(Exception ex1) {
                                ErrorActivity.showError(getActivity(), R.string.error_account_delete);
                            }
                        });
            }
        };
        final UserAccountObject currentAccount = session.getSessionData().getCurrentAccount();
        if (currentAccount == null || currentAccount.getAccountId().equals(accountId)) {
            sessionAndRequestAccountsFor(session.getUsers().getPrimaryAccount().getAccountId(), deleteRunnable);
        } else {
            deleteRunnable.run();
        }
    }

    /**
     * Refreshes mAccounts and the adapter together, chooses currentUser again and recomputes the
     * grid layout. The row selection moves only in overlay mode. The list passed in must not be
     * null, because its size is logged.
     */
    private void updateUserAccountsList(List<UserAccountObject> userAccountList) {
        ItvLog.d(TAG, "updateUserAccountsList, userAccountsList=" + userAccountList.size());
        updateAccount(userAccountList);
        mCustomAccountAdapter.replaceAll(mAccounts);
        final boolean doUiUpdate = !TextUtils.isEmpty(initialLoggedUserAccountId);
        selectLastLoggedUser(doUiUpdate);
        adjustAccountLayout();
    }

    /**
     * Only overlay mode refreshes here, by rebuilding the session for the initial account; normal
     * mode does nothing.
     */
    public void tryRefreshAccounts() {
        final boolean isInitialProfileIdLogin = !TextUtils.isEmpty(initialLoggedUserAccountId);
        if (isInitialProfileIdLogin) {
            sessionAndRequestAccountsFor(initialLoggedUserAccountId, null);
        }
    }

    /**
     * Central request path. It copies the current login data with accountId swapped in and the
     * address rebuilt from host, port and https flag. It then shows loading, cancels any earlier
     * request and asks the session for accounts. currentUser must be set, because getLoginData
     * reads its id and password.
     */
    private void sessionAndRequestAccountsFor(String accountId, Runnable onSuccessRunnable) {
        final ItvSession.LoginData loginData1 = new ItvSession.LoginData(ItvEdgeManager.makeAddress(getLoginData().address, getLoginData().port, getLoginData().https),
                accountId,
                getLoginData().password,
                getLoginData().device,
                getLoginData().type,
                getLoginData().remember,
                getLoginData().autoProvision,
                getLoginData().subAccountsEnabled,
                getLoginData().isLoginWithMacForOtt);

        showLoadingFragment();
        cancelRequestAccountsPromise();
        requestAccountsPromise = session.requestAccounts(loginData1, mForceRequestAccounts);
        requestAccountsPromise.subscribe(new Promise.UICallback<Pair<ItvSession.LoginData, List<UserAccountObject>>>(this) {
            @Override
            protected void onArrival(Pair<ItvSession.LoginData, List<UserAccountObject>> val) {
                ItvLog.d(TAG, "sessionAndRequestAccountsFor onArrival");
                // A queued resync command is dropped on both outcomes, so a later login does not
                // replay it.
                mResyncCommand = null;
                hideLoadingFragment();
                updateUserAccountsList(val.second);
                // The resync listener is registered only after a request succeeds, since
                // subscribeForResync needs the session data that the request creates.
                subscribeForResync();
                updateDeviceId();

                // The success action runs last, after the list, currentUser and device id are
                // updated. Examples are deleteUser's removal or a deferred account click.
                if (onSuccessRunnable != null) {
                    onSuccessRunnable.run();
                }

            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "sessionAndRequestAccountsFor onError cause=" + e);
                mResyncCommand = null;
                hideLoadingFragment();
                Activity activity = getActivity();
                if (activity instanceof SingleActivity) {
                    SingleActivity sa = (SingleActivity)activity;

                    // With no cached accounts at all, selection cannot continue: the activity's
                    // promise is rejected and the activity restarts with a load-error message.
                    if (getAccounts() == null || getAccounts().size() == 0) { // no accounts from server
                        sa.getSelectAccountPromise().resolve(Promise.forError(e));
                        sa.restartActivity(R.string.profiles_msg_er_user_load);
                    } else { // server error or no network
                        // When offline, the no-network screen is shown. When online, a
                        // force-update error restarts the activity in overlay mode or shows the
                        // update screen in normal mode, and any other error shows the load-error
                        // fragment.
                        final boolean isConnectedToInternet = SharedUtils.isConnectedToInternet(activity);
                        if (!isConnectedToInternet) {
                            sa.showNoNetworkScreen();
                        } else {
                            if (sa.isForceAppUpdateError(EdgeCommError.getMessageForError(e))) {
                                if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
                                    sa.restartActivityAndForgetHome();
                                } else {
                                    sa.showUpdateScreen(e);
                                }
                            } else {
                                showError(R.string.profiles_msg_er_user_load);
                            }
                        }
                    }
                }

            }
        });

        // Reset right after the request is issued, so the force flag applies only to this call;
        // later calls use caches unless a caller sets it again.
        mForceRequestAccounts = false;
    }

    /**
     * Closes every open guided-step wizard, such as the PIN check, so that login continues from
     * this screen.
     */
    public void finishGuidedStepFragments() {
        GuidedStepSupportFragment stepSupportFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getActivity().getSupportFragmentManager());
        if (stepSupportFragment != null) {
            stepSupportFragment.finishGuidedStepSupportFragments();
        }
    }

    /**
     * PIN confirmed: close the guided steps and log in as currentUser, which was set by the click
     * that opened the check.
     */
    @Override
    public void onSuccess() {
        finishGuidedStepFragments();
        login(false);
    }

    /**
     * Adds a PIN check for currentUser unless a PIN check is already the current guided step, so
     * repeated clicks do not stack PIN screens.
     */
    private void checkPin() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        GuidedStepSupportFragment stepSupportFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragmentManager);
        if (!(stepSupportFragment instanceof CheckLoginPINFragment)) {
            GuidedStepSupportFragment.add(fragmentManager, CheckLoginPINFragment.newInstance(currentUser.getPIN(), this));
        }
    }

    /**
     * Copies the input, so adding the placeholder never changes the session's own list. A null
     * input becomes an empty list, and an empty list gets no placeholder. For example, 3 accounts
     * become 4 items, the last with an empty id.
     */
    private void updateAccount(List<UserAccountObject> updatedAccounts) {
        final List<UserAccountObject> previousAccounts = mAccounts;
        mAccounts = updatedAccounts != null ? new ArrayList<>(updatedAccounts) : new ArrayList<>();
        if (mAccounts.size() < MAX_USERS_COUNT && mAccounts.size() > 0) {
            mAccounts.add(getAddUserButton());
        }

        selectFistItemOnDeletion(previousAccounts, mAccounts);
    }

    /**
     * Moves the selection to the first item when both lists are non-empty and the new one is
     * shorter, which is the case after a deletion.
     */
    private void selectFistItemOnDeletion(List<UserAccountObject> accountsFirst, List<UserAccountObject> accountsSecond) {
        if (accountsFirst != null && accountsSecond != null && accountsFirst.size() > 0 && accountsSecond.size() > 0) {
            if (accountsFirst.size() > accountsSecond.size()) {
                selectAccountIndex(0);
            }
        }
    }

    /**
     * Runs leanback's select-item task directly against the row view holder created in
     * setupAccountView, because this row is not hosted by a rows fragment.
     */
    private void selectAccountIndex(int index) {
        ItvLog.d(TAG, "selectAccountIndex(): " + index);
        ListRowPresenter.SelectItemViewHolderTask selectItemViewHolderTask = new
                ListRowPresenter.SelectItemViewHolderTask(index);
        selectItemViewHolderTask.run(accountRowPresenter.getCreatedRowViewHolder());
    }

    /**
     * The placeholder gets only a display name. Other methods recognise it by an empty account id.
     */
    private UserAccountObject getAddUserButton() {
        UserAccountObject addUserButton = new UserAccountObject();
        addUserButton.setName(getString(R.string.profiles_btn_add_user));
        return addUserButton;
    }

    /**
     * The creation wizard is gated by the primary account's PIN and receives the current list and
     * a default template built from the primary account.
     */
    private void showUserCreationWizard() {
        final FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        UserAccountObject initialDefaultUser = getInitialDefaultUser();
        GuidedStepSupportFragment.add(supportFragmentManager, LoginCheckMasterPINFragment.newInstance(mAccounts.get(0).getPIN(),
                null, this, mAccounts, initialDefaultUser));
    }

    /**
     * Returns a new object built from the first item with the flag set to true, or null when the
     * list is empty.
     */
    private UserAccountObject getInitialDefaultUser() {
        UserAccountObject initialDefaultUser = null;
        if (mAccounts != null && mAccounts.size() > 0) {
            initialDefaultUser = new UserAccountObject(mAccounts.get(0), true);
        }
        return initialDefaultUser;
    }

    /**
     * Wizard finished: the account is created on the server with the primary PIN. On arrival the
     * new account is inserted before the placeholder and selected, the argument JSON and session
     * cache are updated, and wipeAccounts is set for the next login.
     */
    @Override
    public void onFinish(UserAccountObject account) {
        showLoadingFragment();
        session.getEdgeManager().addAccountPromise(account, mAccounts.get(0).getPIN())
                .subscribe(new Promise.UICallback<UserAccountFullInfo>(getActivity()) {
                    @Override
                    protected void onArrival(UserAccountFullInfo userAccount) {
                        addNewAccountToList(userAccount);
                        mCustomAccountAdapter.replaceAll(mAccounts);
                        int newIndex;
                        // The new account sits just before the placeholder when there is one. For
                        // example, 2 accounts plus the new one plus the placeholder make 4 items,
                        // giving index 2. With 6 real accounts there is no placeholder, giving
                        // index 5.
                        if (TextUtils.isEmpty(mAccounts.get(mAccounts.size() - 1).getAccountId())) {
                            newIndex = mAccounts.size() - 2;
                        } else {
                            newIndex = mAccounts.size() - 1;
                        }
                        currentUser = mAccounts.get(newIndex);

                        // The selection is posted so that it runs after the adapter change has
                        // been laid out.
                        accountsView.post(() -> selectAccountIndex(newIndex));
                        wipeAccounts = true;
                        try {
                            // The placeholder is left out of the serialised list, so the
                            // "user_accounts" fallback in getAccounts parses only real accounts.
                            JSONArray arr = TextUtils.isEmpty(mAccounts.get(mAccounts.size() - 1).getAccountId()) ?
                                    ItvList.toJSONArray(mAccounts.subList(0, mAccounts.size() - 1)) :
                                    ItvList.toJSONArray(mAccounts);
                            Bundle args = getArguments();
                            args.putString("user_accounts", arr.toString());
                            setArguments(args);
                        } catch (JSONException exc) {
                            //ignore
                        }

                        session.getUsers().addAccount(userAccount);
                        hideLoadingFragment();

                        adjustAccountLayout();
                    }

                    @Override
                    protected void onError(Exception error) {
                        hideLoadingFragment();
                        showError(R.string.error_account_create);
                    }
                });
    }

    /**
     * Tells the add-user wizard whether to include ratings screens, read from a resource flag.
     */
    @Override
    public boolean shouldShowRatingsScreens() {
        return getResources().getBoolean(R.bool.show_ratings_in_add_user_flow);
    }

    /**
     * Acts only when the session data reports MSCS. It ensures the StbManager exists, routes
     * resync commands to this fragment and EAS commands to the session's EAS controller. If
     * instantiation fails, device commands are not processed.
     */
    private void subscribeForResync() {
        ItvLog.d(TAG, "subscribeForResync");
        ItvSession session = ItvSession.getInstance();
        final SessionDataManager sessionData = session.getSessionData();
        final ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();
        if (sessionData != null && sessionData.hasMSCS()) {
            try {
                SingleActivity.ensureStbManager(getActivity(), sessionData, edgeManager);

                final StbManager stbManager = StbManager.getInstance();
                stbManager.setOnResyncCommandReceivedListener(this);
                stbManager.setOnEASCommandReceivedListener(session.getEasController());
                ItvLog.d(TAG, "subscribeForResync success");
            } catch (java.lang.InstantiationException exc) {
                // we won't process any device commands
            }
        }
    }

    /**
     * Index 0 is taken as the primary account, so this requires a non-empty list.
     */
    private UserAccountObject getPrimaryAccount() { // first account is primary
        return mAccounts.get(0);
    }

    private String getPrimaryAccountId() {
        return mAccounts.get(0).getAccountId();
    }

    private String getLoggedUserAccountId() {
        return session.getSessionData().getAccountId();
    }

    /**
     * Creates a session for the primary account and then runs the given action on success.
     */
    private void processLoginPrimaryUser(Runnable onSucessRunnable) {
        sessionAndRequestAccountsFor(getPrimaryAccountId(), onSucessRunnable);
    }

    /**
     * In normal mode, the add-user item and long presses first rebuild the session as the primary
     * account and run the action once that succeeds. Ordinary selections, and every click in
     * overlay mode, run at once.
     */
    @Override
    public void onAccountClicked(UserAccountObject account, boolean longClick) {
        Runnable runnable = () -> processAccountItemClick(account, longClick);
        final boolean isPlusItemClicked = TextUtils.isEmpty(account.getAccountId());
        final boolean initialUscConstraintMode = !TextUtils.isEmpty(initialLoggedUserAccountId);
        if (!initialUscConstraintMode && (isPlusItemClicked || longClick)) {
            processLoginPrimaryUser(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Dispatches a click. The placeholder opens the creation wizard. A long press edits the
     * account: index 0 opens the main-account editor, and any other index opens the sub-account
     * editor. A plain click selects the profile.
     */
    private void processAccountItemClick(UserAccountObject account, boolean longClick) {
        currentUser = account;

        // Clicked on the last "Add user" item
        if (TextUtils.isEmpty(currentUser.getAccountId())) {
            showUserCreationWizard();
        } else if (longClick) {
            if (mAccounts.indexOf(currentUser) == 0) {
                editMainAccount();
            } else {
                editSubAccount();
            }
        } else { // Select profile mode
            boolean profileSameAsPrevious = false;
            // Overlay mode: clicking the account that is both the initial one and the one logged
            // in now closes the overlay without a new login.
            if (!TextUtils.isEmpty(initialLoggedUserAccountId)) { // opened for an already logged profile
                final boolean clickedAlreadyLoggedUser = currentUser != null && initialLoggedUserAccountId.equals(currentUser.getAccountId());
                profileSameAsPrevious = clickedAlreadyLoggedUser && initialLoggedUserAccountId.equals(getLoggedUserAccountId());
                if (profileSameAsPrevious) { // skip login process, resolve immediately
                    FragmentActivity activity = getActivity();
                    if (activity instanceof SingleActivity) {
                        ((SingleActivity) activity).backFromAccountsListOnTop(true);
                    }
                    return;
                }
            }
            // A PIN is asked for only when the account requires login and the resource flag does
            // not turn that check off.
            if ( currentUser.isLoginRequired() && !disableRequiresPin ){
                checkPin();
            } else {
                login(profileSameAsPrevious);
            }
        }
    }

    /**
     * Drops every item with an empty id (the placeholder), appends the new account, and lets
     * updateAccount add the placeholder back while there are fewer than six accounts.
     */
    private void addNewAccountToList(UserAccountObject account) {
        List<UserAccountObject> accountsWithoutAddButton = new ArrayList<>();
        for (UserAccountObject userAccount : mAccounts) {
            if (!TextUtils.isEmpty(userAccount.getAccountId())) {
                accountsWithoutAddButton.add(userAccount);
            }
        }
        accountsWithoutAddButton.add(account);
        updateAccount(accountsWithoutAddButton);
    }

    /**
     * Uses commitAllowingStateLoss, so hiding still works from onStop and from callbacks that
     * arrive after state is saved.
     */
    private void hideLoadingFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment loadingFragment = fragmentManager.findFragmentByTag(ACCOUNT_LOADING_TAG);
            if (loadingFragment != null) {
                fragmentManager.beginTransaction()
                                .remove(loadingFragment)
                                .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Skipped when a loading fragment is already present. Otherwise it replaces the content of
     * choose_account_view under the shared tag.
     */
    private void showLoadingFragment() {
        if (isLoadingShowing()) return;
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.choose_account_view, LoadingFragment.newInstance(false),
                        ACCOUNT_LOADING_TAG)
                .commitAllowingStateLoss();
    }

    private boolean isLoadingShowing() {
        FragmentActivity activity = getActivity();
        return activity != null && getActivity()
                .getSupportFragmentManager().findFragmentByTag(ACCOUNT_LOADING_TAG) != null;
    }

    /**
     * Replaces choose_account_view with the error fragment using a plain commit, which requires
     * that state has not been saved yet.
     */
    private void showError(int errorStringId) {
        AddUserErrorFragment errorFragment = AddUserErrorFragment.newInstance(errorStringId);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.choose_account_view, errorFragment, "AddUserErrorFragment")
                .commit();
    }

    /**
     * Editing the main account is gated by its own PIN, with the current list and default template
     * passed along.
     */
    private void editMainAccount() {
        UserAccountObject initialDefaultUser = getInitialDefaultUser();
        GuidedStepSupportFragment.add(getActivity().getSupportFragmentManager(),
                LoginCheckMasterPINFragment.newInstance(currentUser.getPIN(), currentUser, null, mAccounts, initialDefaultUser));
    }

    /**
     * PIN-protected sub-accounts go through the master PIN check with the primary account's PIN.
     * Other sub-accounts open profile settings directly, still receiving the primary PIN.
     */
    private void editSubAccount() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (currentUser.isLoginRequired()) {
            UserAccountObject initialDefaultUser = getInitialDefaultUser();
            GuidedStepSupportFragment.add(fm, LoginCheckMasterPINFragment.newInstance(mAccounts.get(0).getPIN(),
                    currentUser, null, mAccounts, initialDefaultUser));
        } else {
            GuidedStepSupportFragment.add(fm, ProfileSettingsFragment.newInstance(currentUser, mAccounts.get(0).getPIN(), mAccounts));
        }
    }

    /**
     * Public entry point that runs autoLogin again; it does nothing in overlay mode.
     */
    public void refresh() {
        autoLogin();
    }

    /**
     * Rebinds the adapter to the current list, for example after a profile edit has changed items
     * in place.
     */
    public void reloadUserDataOnEdit() {
        mCustomAccountAdapter.replaceAll(mAccounts);
    }

    /**
     * GENERAL, DEVICE and ACCOUNT commands are queued and reschedule the delayed forced refresh.
     * Another command inside the delay restarts the timer, so a burst produces one refresh. Other
     * types are ignored, and nothing is scheduled without a view.
     */
    @Override
    public void onResyncCommandReceived(StbManager.ResyncCommand resyncCommand) {
        ItvLog.d(TAG, "Resync command received: " + resyncCommand.toString());
        switch (resyncCommand.getType()) {
            case GENERAL:
            case DEVICE:
            case ACCOUNT:
                mResyncCommand = resyncCommand;
                if (getView() != null) {
                    getView().removeCallbacks(mAutoLoginForceRequestAccountsRunnable);
                    getView().postDelayed(mAutoLoginForceRequestAccountsRunnable, ItvSession.RESYNC_DELAY);
                }
                break;
        }
    }

    /**
     * Acts only while the first start is waiting for connectivity and the fragment is attached.
     */
    @Override
    public void onConnectionChanged(boolean isConnected) {
        if (isAdded() && autoLoginOnInternet && isConnected) {
            autoLogin();
        }
    }

    /**
     * When this fragment becomes the top overlay again in overlay mode and the session belongs to
     * another account, the session for the initial account is created again, provided that account
     * is still in the list.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            final FragmentActivity activity = getActivity();
            if (activity != null && isOnTopOfBackstackWhenOpenedForExistingUser()) { // AccountListFragment is now on top of backstack
                ItvLog.d(TAG, "onBackStackChangedListener TOP fragment is current fragment opened like overlay");
                if (!TextUtils.isEmpty(initialLoggedUserAccountId) && !isSessionWithInitialUser()) {
                    final boolean initialProfileIdAvailable = findUserAccountById(mAccounts, initialLoggedUserAccountId) != null;
                    if (initialProfileIdAvailable) {
                        ItvLog.d(TAG, "onBackStackChangedListener Create session again with 'initialLoggedUserAccountId'=" + initialLoggedUserAccountId);
                        sessionAndRequestAccountsFor(initialLoggedUserAccountId, () -> { // create session again with initialLoggedUserAccountId
                            if (isAdded()) {
                                boolean isSingleActivity = activity instanceof SingleActivity;
                            }
                        });
                    } else {
                        ItvLog.d(TAG, "onBackStackChangedListener USER NOT FOUND(probably deleted) 'initialLoggedUserAccountId'=" + initialLoggedUserAccountId);
                    }
                }
            }
        }
    };

    /**
     * Overlay mode consumes the back key. If the session switched accounts, it logs back in as the
     * initial account when that account still exists, and otherwise ignores the key. If the
     * session did not switch, it closes the overlay. Normal mode returns false.
     */
    @Override
    public boolean handleBackKey() {
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
            final boolean currentUserChanged = !isSessionWithInitialUser();
            ItvLog.d(TAG, "handleBackKey currentUserChanged=" + currentUserChanged + ", currentUser.getAccountId()=" + getLoggedUserAccountId() + ", initialLoggedUserAccountId=" + initialLoggedUserAccountId);
            if (currentUserChanged && mAccounts != null && mAccounts.size() > 0) {
                final UserAccountObject initialLoggedUser = findUserAccountById(mAccounts, initialLoggedUserAccountId);
                if (initialLoggedUser != null) {
                    currentUser = initialLoggedUser;
                    ItvLog.d(TAG, "handleBackKey login() currentUser=" + currentUser.getAccountId());
                    // This is true, because currentUser was just set to the found initial account,
                    // so the activity is told the profile did not change.
                    final boolean sameProfileLogged = initialLoggedUserAccountId.equals(currentUser.getAccountId());
                    login(sameProfileLogged);
                }
                else {
                    ItvLog.d(TAG, "handleBackKey, 'initialLoggedUserAccountId' not found (probably deleted), Disable back key");
                }
            } else { // close AccountListFragment as it is now on top of backstack
                FragmentActivity activity = getActivity();
                if (activity instanceof SingleActivity) {
                    ((SingleActivity) activity).backFromAccountsListOnTop(false);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Linear search by account id. It returns null for a null list, an empty list or no match.
     */
    private static UserAccountObject findUserAccountById(List<UserAccountObject> userAccountList, String accountId) {
        if (userAccountList != null && userAccountList.size() > 0) {
            for (int i = 0; i < userAccountList.size(); ++i) {
                if (userAccountList.get(i).getAccountId().equals(accountId)) {
                    return userAccountList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * True only when the top back-stack entry carries the TAG_ON_TOP_BACKSTACK_ENTRY name.
     */
    public boolean isOnTopOfBackstackWhenOpenedForExistingUser() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            if (backStackEntryCount > 0) {
                FragmentManager.BackStackEntry topBackStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
                if (TAG_ON_TOP_BACKSTACK_ENTRY.equals(topBackStackEntry.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isWithInitialLoggedUser() {
        return !TextUtils.isEmpty(initialLoggedUserAccountId);
    }

    /**
     * True in overlay mode while the session's logged account is still the initial one.
     */
    public boolean isSessionWithInitialUser() {
        return !TextUtils.isEmpty(initialLoggedUserAccountId) && initialLoggedUserAccountId.equals(getLoggedUserAccountId());
    }

    /**
     * The toggle is hidden when the feature is off or when the auto-login-last-account preference
     * is on. Otherwise it shows the "notShowSwitchUserScreenOnResume" preference, defaulting to a
     * resource value, and writes each change back.
     */
    private void initShowSwitchUserScreenToggle() {
        final boolean initialLoginSupport = ItvSession.getInstance().isShowSwitchUsersScreenOnResumeEnabled();
        final boolean isAutoLoginLastLoggedAccount = initialLoginSupport
                && LoginUtils.isAutoLoginLastLoggedAccount(SingleActivity.getLoginPreferences(getActivity()));
        if (!initialLoginSupport || isAutoLoginLastLoggedAccount) {
            switchDoNotShowThisScreen.setVisibility(View.GONE);
        } else {
            if (getActivity() != null) {
                boolean defaultNotShowScreenValue = getActivity().getResources().getBoolean(R.bool.not_switch_user_on_resume);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                switchDoNotShowThisScreen.setChecked(prefs.getBoolean("notShowSwitchUserScreenOnResume", defaultNotShowScreenValue));
                switchDoNotShowThisScreen.setOnCheckedChangeListener((compoundButton, checked) ->
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putBoolean("notShowSwitchUserScreenOnResume", checked)
                                .apply());
                switchDoNotShowThisScreen.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Acts only with the auto-login-last-account preference set. It swaps currentUser for the list
     * item matching the last logged id; with no match, currentUser stays unchanged.
     */
    private void updateCurrentUserIfNeeded() {
        final SharedPreferences loginPreferences = SingleActivity.getLoginPreferences(getActivity());
        final String lastLoggedAccountId = LoginUtils.getLastLoggedAccountId(loginPreferences);

        if (LoginUtils.isAutoLoginLastLoggedAccount(loginPreferences)) {
            if (currentUser != null && !currentUser.getAccountId().equals(lastLoggedAccountId)) {

                for (UserAccountObject userAccountObject : mAccounts) {
                    if (userAccountObject.getAccountId().equals(lastLoggedAccountId)) {
                        currentUser = userAccountObject;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Skipped until the presenter and adapter exist. After that it recomputes the grid and
     * repositions the zoomed avatar.
     */
    private void adjustAccountLayout() {
        ItvLog.d(TAG, "adjustAccountLayout");
        if (accountRowPresenter != null && mCustomAccountAdapter != null) {
            accountRowPresenter.adjustGridLayout();
            adjustZoomedAvatar();
        }
    }

    /**
     * Hides the zoomed copy, then after layout centres it over the marked item's rectangle and
     * copies that item's drawable. For example, with rect left 100, width 200 and a zoomed width
     * of 300, tx = 100 + 100 - 150 = 50.
     */
    private void adjustZoomedAvatar() {
        if (zoomedAvatarView == null) {
            return;
        }
        zoomedAvatarView.setVisibility(View.INVISIBLE);
        parentView.post(() -> {
            if (markedAvatarView != null && markedAvatarView.getDrawable() != null) {
                Rect rect = new Rect();
                accountRowPresenter.getMarkedRect(rect);

                int tx = rect.left + rect.width() / 2 - zoomedAvatarView.getWidth() / 2;
                zoomedAvatarView.setTranslationX(tx);
                int ty = rect.top + rect.height() / 2 - zoomedAvatarView.getHeight() / 2;
                zoomedAvatarView.setTranslationY(ty - 1);

                zoomedAvatarView.setImageDrawable(markedAvatarView.getDrawable());
            }
        });
        zoomedAvatarView.setVisibility(View.VISIBLE);
    }

    /**
     * Shrinks the newly marked avatar to 0.8, returns the previous one to full size, remembers the
     * new one and refreshes the zoomed copy over it.
     */
    @Override
    public void onAccountMarked(ImageView avatarView) {
        if (avatarView != null) {
            avatarView.setScaleX(0.8f);
            avatarView.setScaleY(0.8f);
        }

        if (markedAvatarView != null) {
            markedAvatarView.setScaleX(1.f);
            markedAvatarView.setScaleY(1.f);
        }

        markedAvatarView = avatarView;
        adjustZoomedAvatar();
    }
}
