package com.vallenex.itvfusion.tv.yourtv;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ProvisionCredentialsResult;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.login.NoInternetErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.UsernameFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.recommendation.RecommendationService;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.DeviceSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.about.AboutPageFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightsEndUserOptPrompt;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import java.util.List;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener, ConnectionListener, OnResyncCommandReceivedListener, SearchFragment.Callbacks, GridView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {

    private FullscreenOverlayInfoView overlayInfoView;

	private boolean saveEachPassword;

	private boolean isLoginWithMacForOtt;

	private List<UserAccountObject> users = null;	

	private PlaybackFragment playbackFragment;

	private boolean isAnonymousLogin = false;
	private boolean skipAnonymousLogin = false;
	private boolean enableAssistedLogin = false;
	private String asnonymousToken;

	private ItvSession session;
	private ManagerHolder managers;

	/**
	 * Both promises are static, so they outlive an activity restart; a pending login or account
	 * selection survives recreation and the getters create them lazily.
	 */
	private static Promise<ItvSession.LoginData> mLoginPromise;
	private static Promise<UserAccountObject> mSelectAccountPromise;

	private AboutPageFragment aboutPageFragment;
	private boolean mAccountSelected;
	private boolean mManagedDevices;

	private RecentlyWatchedChannelsFragment recentlyWatchedFragment;
	private String loginRestrictedUpdateUrl;

	private Promise<ThinkStuffSettings> thinkStuffConfigurationPromise;

	/**
	 * closeTopFragments runs even when the error screen is already visible, so overlays and guided
	 * steps are dismissed either way.
	 */
	public void showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase noInternetCase, String... messagList) {
		ItvLog.d("SingleActivity", "showNoInternetErrorFragment(): " + noInternetCase, new Exception());
		closeTopFragments();
		Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag("NoInternetErrorFragment");
		if (fragmentByTag != null && fragmentByTag.isVisible()) {
			return;
		}
		beginTransaction(NoInternetErrorFragment.newInstance(noInternetCase, messagList), "NoInternetErrorFragment", false).commit();
	}

	private boolean hasNoInternetErrorFragment() {
		return getSupportFragmentManager().findFragmentByTag("NoInternetErrorFragment") != null;
	}

	public void onAttachingNoInternetErrorFragment() {
		ItvLog.d("SingleActivity", "onAttachingNoInternetErrorFragment");
		if (overlayInfoView != null) {
			overlayInfoView.hide(false);
		}
	}

	public void login(ItvSession.LoginData result) {
		login(result, null, false, false);
	}

	public void login(ItvSession.LoginData result, String accountId, boolean mainContentOnTop, boolean clearAndShutdown) {
		login(result, accountId, mainContentOnTop, clearAndShutdown, null);
	}

	public void login(ItvSession.LoginData result, String accountId, boolean mainContentOnTop, boolean clearAndShutdown, ProvisionCredentialsResult provisionCredentials) {

		if (clearAndShutdown) {
			logout(true, false, false);
		}

		String lastLoggedAccountId = accountId;

		// Login proceeds only while the lifecycle is INITIALIZED through RESUMED; a destroyed
		// activity returns here without touching fragments or promises.
		switch (getLifecycle().getCurrentState()) {
			case INITIALIZED:
			case CREATED:
			case STARTED:
			case RESUMED:
				break;
			default:
				return;
		}

		// While the smart highlights opt-in prompt is in progress the login is dropped, not
		// queued; a caller must call login again once the prompt is done.
		SmartHighlightsEndUserOptPrompt promptFragment = (SmartHighlightsEndUserOptPrompt)  getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt");
		if (promptFragment != null) {
			if (true == promptFragment.isShUserOptInProgress()) {
				ItvLog.d("SingleActivity", "Smart highlight prompt is in on display.Log in deferred...");
				return;
			}
		}

		ItvLog.d("SingleActivity", "starting login...");

		// Login shows its loading screen in the main container by default; only a re-login of the
		// same account by account id with mainContentOnTop set uses the top container, so content
		// underneath stays visible.
		int fragmentContainerId = R.id.main;
		if (!TextUtils.isEmpty(lastLoggedAccountId)) {
			// The intent is cleared so a stored launch request is not acted on again after this
			// login.
			setIntent(new Intent());
			boolean stopPlayback = true;
			// Playback keeps running only when the same account logs in again by account id; any
			// other account, or a different username type, stops it first.
			if (result.type == SessionDataManager.UsernameType.ACCOUNT_ID && lastLoggedAccountId.equals(result.username)) {
				stopPlayback = false;
				if (mainContentOnTop) {
					fragmentContainerId = R.id.top_fragment_container;
				}
			}
			if (stopPlayback) {
				stopPlayback();
			}
		}

		closeTopFragments();
		if (getSupportFragmentManager().findFragmentByTag("LoadingFragment") == null) {
			beginTransaction(fragmentContainerId, LoadingFragment.newInstance(true), "LoadingFragment", false).commit();
		}
		// Provisioned credentials are stored together with the login data before the session
		// receives that data.
		if (provisionCredentials != null) {
			session.setProvisionCredentials(provisionCredentials);
			session.saveLoginData(result);
		}

		// Order matters: the cached home is forgotten and waitHome re-subscribes before the login
		// promise resolves, so the login callback sees the new home and not the old one.
		ItvSession.LoginData userInfo = result;
		session.forgetHome(Promise.Amnesia.FULL);
		waitHome();
		getLoginPromise().resolve(Promise.forValue(userInfo));

	}

	/**
	 * Managed login uses the stored server URL with empty username and password; without a stored
	 * URL the server input screen is shown instead.
	 */
	public void managedLogin() {
		Bundle prevState = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
		String serverUrl = prevState.getString("server_url");
		if (TextUtils.isEmpty(serverUrl)) {
			serverInputFragment(isLoginWithMacForOtt);
		} else {
			login(generateLoginData(serverUrl, "", "", isLoginWithMacForOtt));
		}
	}

	/**
	 * Sets the anonymous flag before logging in so the rest of the flow treats this session as
	 * anonymous.
	 */
	public void anonymousLogin() {
		Bundle prevState = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
		String serverUrl = prevState.getString("server_url");
		isAnonymousLogin = true;
		if (TextUtils.isEmpty(serverUrl)) {
			serverInputFragment(false);
		} else {
			login(generateLoginData(serverUrl , "", ""));
		}
	}

	/**
	 * Relies on saved login data from the anonymous login; login is started before the selection
	 * promise resolves with the account.
	 */
	public void logAnonymousAccount(UserAccountObject account) {
		setAccountSelected(true);
		login(generateLoginData(ItvEdgeManager.makeAddress(session.getSavedLoginData().address, session.getSavedLoginData().port, session.getSavedLoginData().https), account.getAccountId(), ""));
		getSelectAccountPromise().resolve(Promise.forValue(account));
	}

	public void logout(boolean forgetCredentials, boolean forgetLastLogin) {
		logout(forgetCredentials, forgetLastLogin, true);
	}

	/**
	 * Shutting down the session comes before clearing credentials and before initiateLogin, so the
	 * next login starts from an empty session.
	 */
	public void logout(boolean forgetCredentials, boolean forgetLastLogin, boolean showGuidedStep) {
		AndroidTvApp.getInstance().clear();
		getAnalyticsListener().onLogout();

		RecommendationService.cleanUpRecommendations(this);

		final ItvSession session = ItvSession.getInstance();
		session.getImageManager().clearHardCache();
		final EpgDataManager epg = session.getEpg();
		if (epg != null) {
			epg.getRecentlyWatchedChannelManager().logout();
		}
		session.shutdown();
		// forgetLastLogin matters only together with forgetCredentials; on its own it changes
		// nothing.
		if (forgetCredentials) {
			session.clearProvisionCredentials();
			clearCredentials(true);
			if (forgetLastLogin) {
				session.clearLastLoggedCredentials();
			}
		}
		// The last account id and the logged-in flag are reset on every logout, whatever the
		// flags.
		LoginUtils.setLastLoggedAccountId(getLoginPreferences(), null);
		LoginUtils.setLoggedIn(getLoginPreferences(), false);
		PushNotifications.logout();
		AndroidTvApp.cancelLockParentalCheck();

		removeIntentPlayeble();

		initiateLogin(showGuidedStep);
	}

	private void afterReturningFromAccountsListOnTop() {
		refreshHome();
		if (hasPlayback()) {
			onParentalCheck(getCurrentPlayback());
		}
	}

	public void backFromAccountsListOnTop(boolean goToTvMenu) {
		closeTopFragments();
		if (goToTvMenu) {
			selectHome();
		}
		afterReturningFromAccountsListOnTop();
	}

	/**
	 * Assumes overlayInfoView is set; unlike onAttachingNoInternetErrorFragment there is no null
	 * check here.
	 */
	public void closeTopFragments() {
		finishGuidedStepFragments();
		removeAccountChooserOnTop();
		overlayInfoView.hide(false);
	}

	public AccountListFragment findAccountsListFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("AccountListFragment");
		return fragment instanceof AccountListFragment ? (AccountListFragment) fragment : null;
	}
	public void onUserAccountDeleted(String accountId) {
		final AccountListFragment accountListFragment = findAccountsListFragment();
		if (accountListFragment != null) {
			accountListFragment.onUserAccountDeleted(accountId);
		}
	}

	/**
	 * An existing chooser is reused: it deletes the given user when an id is passed and refreshes
	 * otherwise, so a second instance never goes on the stack.
	 */
	public void showAccountChooserOnTop(String userIdToBeDeleted) {
		AccountListFragment accountListFragment = (AccountListFragment) getSupportFragmentManager().findFragmentByTag("AccountListFragment");
		if (accountListFragment != null) {
			ItvLog.d("SingleActivity", "showAccountChooserOnTop - there is already AccountListFragment added");
			if (!TextUtils.isEmpty(userIdToBeDeleted)) {
				accountListFragment.deleteUser(userIdToBeDeleted);
			} else {
				accountListFragment.tryRefreshAccounts();
			}
			return;
		}
		Bundle bundle = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
		bundle.putString("initialLoggedUserAccountId", session.getSessionData().getAccountId());
		// The chooser on top must not log in automatically, since a user is already logged in.
		bundle.putBoolean("skipAutologinOnStart", true);
		bundle.putString("userIdToBeDeleted", userIdToBeDeleted);
		accountListFragment = new AccountListFragment();
		accountListFragment.setArguments(bundle);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.top_fragment_container, accountListFragment, "AccountListFragment");
		transaction.addToBackStack("accountsListOnTop").commit();
	}

	public void removeAccountChooserOnTop() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Popping after state is saved would throw, so the chooser is left in place then.
		if (fragmentManager != null && !fragmentManager.isStateSaved()) {
			fragmentManager.popBackStackImmediate("accountsListOnTop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public void showAboutPage() {
		aboutPageFragment = new AboutPageFragment();
		aboutPageFragment.setManagers(managers);
		FragmentTransaction ft;
		ft = getSupportFragmentManager().beginTransaction();

		ft.replace(R.id.activity_main_view, aboutPageFragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Unsubscribes push notifications and re-arms the home wait before any login screen is shown.
	 * skipAnonymousLogin makes the next anonymous path show its screen instead of logging in
	 * automatically.
	 */
	public void initiateLogin(boolean showGuidedStep) {
		PushNotifications.unsubscribe();
		waitHome();
		skipAnonymousLogin = true;
		if (showGuidedStep) {
			selectLoginFragment(0, null);
		} else {
			// no account is selected while on the login screen
			setAccountSelected(false);
			if (playbackFragment != null) {
				playbackFragment.stopPlayback();
			}
			// mSelectAccountPromise could be unresolved since we may logout before account selection
			// next login will get selected account from this stored promise
			getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
			popAnonymousFragments();
		}
	}

	public void openDeviceSettings() {

		addGuidedStepFragmentInContainer(new DeviceSettingsFragment());
	}

	/**
	 * Pops back stack entries until the root container is empty; if the fragment there is not on
	 * the back stack, each pop does nothing while the check keeps finding it.
	 */
	private void removeFragmentsInRootContainer() {
		FragmentManager fm = getSupportFragmentManager();
		while (fm.findFragmentById(R.id.activity_main_view) != null) {
			fm.popBackStackImmediate();
		}
	}

	public void addGuidedStepFragmentInContainer(GuidedStepSupportFragment fragment) {
		GuidedStepSupportFragment.add(getSupportFragmentManager(), fragment, R.id.activity_main_view);
	}

	public void showErrorFragmentInContainer(int titleResourceId, int descriptionResourceId, int iconResourceId, boolean isAutoClose, ErrorFragment.Callbacks callbacks) {
		// A title id of 0 means no title; the description id is always resolved.
		String title = (titleResourceId != 0) ? ErrorStringHelper.getString(this, titleResourceId) : null;
		String description = ErrorStringHelper.getString(this, descriptionResourceId);
		String botonText = getString(R.string.generic_btn_ok);
		ErrorFragment errorFragment = ErrorFragment.newInstance(title, description, null, false, iconResourceId, botonText, isAutoClose);
		errorFragment.setCallbacks(callbacks);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Any previous error screen is popped first so only one stays on the back stack.
		fragmentManager.popBackStack("ErrorFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager.beginTransaction().add(R.id.activity_main_view, errorFragment, "ErrorFragment").addToBackStack("ErrorFragment").commit();
	}

	public void showErrorFragmentInContainer(int descriptionResourceId, boolean isAutoClose, ErrorFragment.Callbacks callbacks) {
		showErrorFragmentInContainer(0, descriptionResourceId, 0, isAutoClose, callbacks);
	}

	public void showErrorFragmentInContainer(int containerId, String message) {
		ErrorFragment errorFragment = ErrorFragment.newInstance(null, message, null, false, 0, null, true, true);
		getSupportFragmentManager().beginTransaction().replace(containerId, errorFragment).addToBackStack("ErrorFragment").commit();
	}

	/**
	 * Lazily creates the shared login promise; the session waits on it through promiseLoginData,
	 * and login resolves it.
	 */
	private Promise<ItvSession.LoginData> getLoginPromise(){
		if (mLoginPromise == null) {
			mLoginPromise = Promise.forLater();
			mLoginPromise.setTag("SingleActivity.mLoginPromise");
		}
		return mLoginPromise;
	}

	@Override
	public Promise<ItvSession.LoginData> promiseLoginData(ItvSession session) {
		return getLoginPromise();
	}

	@Override
	public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData result, List<UserAccountObject> userAccountObjects) {
		// An empty or null account list leaves the login result in place and returns the pending
		// selection promise; with accounts present the login result is dropped so a later login
		// resolves it again.
		if (userAccountObjects != null && userAccountObjects.size() > 0) {
			getLoginPromise().forgetResult(Promise.Amnesia.FULL);
			// The account chooser is opened only when no account has been picked yet, so an
			// anonymous or preselected account is not asked for twice.
			if (!mAccountSelected) {
				popAnonymousFragments();
				selectLoginFragment(0, null, true, false);
			}
		}

		return getSelectAccountPromise();
	}

	/**
	 * Created on demand; logAnonymousAccount resolves it, and initiateLogin and
	 * selectLoginFragment clear it before a new selection.
	 */
	public Promise<UserAccountObject> getSelectAccountPromise() {
		if (mSelectAccountPromise == null) {
			mSelectAccountPromise = Promise.forLater();
			mSelectAccountPromise.setTag("SingleActivity.mSelectAccountPromise");
		}
		return mSelectAccountPromise;
	}

	private void finishGuidedStepFragments() {
		GuidedStepSupportFragment guidedStepSupportFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
		if (guidedStepSupportFragment != null) {
			guidedStepSupportFragment.finishGuidedStepSupportFragments();
		}
	}

	public void selectLoginFragment(int errDescriptionId, String errorMessage) {
		selectLoginFragment(errDescriptionId, errorMessage, false, isShowSwitchUsersScreenOnResumeEnabled());
	}

	/**
	 * Order of checks: a login or chooser screen already in main is reused; an existing home
	 * restarts the activity; otherwise saved accounts and a saved address lead to the chooser,
	 * then offline, error, managed, anonymous, assisted, Cognito and finally the username screen.
	 */
	private void selectLoginFragment(int errDescriptionId, String errorMessage, boolean showAccountsList, boolean additionalShowAccountList){
		final Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
		ItvLog.d("SingleActivity", "mainFragment is: " + mainFragment);
		if (mainFragment instanceof UsernameFragment) {
			ItvLog.d("SingleActivity", "showLoginFragment() already shown");
			return;
		}
		if (mainFragment instanceof AccountListFragment) {
			ItvLog.d("SingleActivity", "showChooserAuthFragment() already shown");
			((AccountListFragment) mainFragment).refresh();
			return;
		}
		if (getHomeFragment() != null) {
			restartActivity(errDescriptionId);
			return;
		}

		if (playbackFragment != null) {
			playbackFragment.stopPlayback();
		}
		ItvLog.d("SingleActivity", "selectLoginFragment, isLoginWithMacForOtt=" + isLoginWithMacForOtt);
		boolean isDisplayMessage = (errDescriptionId != 0);
		getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
		List<UserAccountObject> accounts = session.getUsers().getAccounts();
		final SessionDataManager.UsernameType loginType = ItvSession.getInstance().getLoginType();
		// A saved account list only counts with a saved, non-empty server address; otherwise the
		// chooser could not reconnect.
		if (accounts != null && accounts.size() > 0 
				&& session.getSavedLoginData() != null && !TextUtils.isEmpty(session.getSavedLoginData().address)) {
			if (session.getSessionData() != null && session.getSessionData().isAnonymousLogin()) {
				// An anonymous session always logs straight into the first account, with no
				// chooser.
				logAnonymousAccount(accounts.get(0));
			} else {
				showChooserAuthFragment(showAccountsList, additionalShowAccountList);
				// An error id of 0 means no message; any other id is shown as a toast over the
				// chooser.
				if (isDisplayMessage) {
					Toast.makeText(this, errDescriptionId, Toast.LENGTH_LONG).show();
				}
			}
		} else if (!SharedUtils.isConnectedToInternet(this)) {
			showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.PROFILE_SELECTION, loginType.value);
		} else if (isDisplayMessage && (mManagedDevices || loginType == SessionDataManager.UsernameType.COGNITO || isLoginWithMacForOtt && !session.isLoginWithMacForOttFailed())) {
			ItvLog.d("SingleActivity", "selectLoginFragment() showErrorFragment()");
			showErrorFragment(errDescriptionId, errorMessage, loginType);
		} else if (mManagedDevices || (isLoginWithMacForOtt && !session.isLoginWithMacForOttFailed())) {
			ItvLog.d("SingleActivity", "selectLoginFragment() managedLogin()");
			managedLogin();
		} else if (!TextUtils.isEmpty(asnonymousToken)) {
			if (skipAnonymousLogin) {
				showAnonymousLoginFragment(R.id.main);
			} else {
				anonymousLogin();
			}
		} else if(enableAssistedLogin) {
			showAssistedLoginLaunchFragment(errorMessage, R.id.main);
		} else if (loginType == SessionDataManager.UsernameType.COGNITO) {
			showCognitoFragment();
		} else {
			ItvLog.d("SingleActivity", "selectLoginFragment() showLoginFragment()");
			showLoginFragment(errDescriptionId, errorMessage);
		}
	}

	/**
	 * Clears any previous login result and moves loginCallback to the current home promise;
	 * unsubscribing first keeps the callback from being attached twice.
	 */
	private void waitHome() {
		getLoginPromise().forgetResult(Promise.Amnesia.FULL);
		session.home().unsubscribe(loginCallback);
		// The recently watched fragment is removed only when no home fragment exists, since it has
		// nothing to sit on then.
		if (getHomeFragment() == null && recentlyWatchedFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(recentlyWatchedFragment).commit();
			recentlyWatchedFragment = null;
		}
		hope(session.home()).subscribe(loginCallback);
	}

	public void showUpdateScreen(Exception exp) {
		loginRestrictedUpdateUrl = EdgeCommError.getAdditionalInfo(exp);
		if (isFireTV()) {
			showUpdateFragment(getString(R.string.update_needed),
					getString(R.string.update_application_visit_store_msg),
				null);
		} else {
			showUpdateFragment(loginRestrictedUpdateUrl);
		}
	}

	/**
	 * Passing true for the last flag lets the login screen show the account list again after the
	 * update screen closes.
	 */
	public void closeUpdateScreen() {
		removeFragmentByTag("UpdateFragment");
		selectLoginFragment(0, null, false, true);
	}

	private void removeFragmentByTag(String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			fragmentManager.beginTransaction().remove(fragment).commit();
		}
	}

	private void hideLoadingFragment() {
		removeFragmentByTag("LoadingFragment");
	}

	private boolean isFireTV() {
		PackageManager pm = getPackageManager();
		return pm.hasSystemFeature("amazon.hardware.fire_tv");
	}

	/**
	 * Detaches the callback from the previous configuration promise so an old result cannot arrive
	 * after a new request.
	 */
	private void unsubscribeOldThinkStuffConfigurationPromise() {
		if (thinkStuffConfigurationPromise != null) {
			thinkStuffConfigurationPromise.unsubscribe(thinkStuffConfigurationPromiseCallback);
		}
	}
}
