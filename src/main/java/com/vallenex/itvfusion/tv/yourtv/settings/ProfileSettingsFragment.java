/*
 * Settings screen for one user profile: it loads the account's full info, builds a list of guided
 * actions from it, and opens sub-screens or toggles account flags when actions are clicked. Flag
 * toggles change the loaded info first, then send it to the server and roll back on failure. The
 * user, master PIN and account list are set by newInstance. Edits in the loaded info are copied
 * back to the user object when the screen pauses, and onDestroy notifies the registered callbacks.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.AvatarSelectionFragment;

import java.util.ArrayList;
import java.util.List;

public class ProfileSettingsFragment extends CustomGuidedStepFragment {

    private static final String TAG = "ProfileSettingsFragment";

    /**
     * Distinct ids matched in onGuidedActionClicked; each identifies one row built in
     * getActionsList.
     */
    private static final long ACTION_ID_USERNAME = 2131952449L;
    private static final long ACTION_ID_AVATAR = 2131952442L;
    private static final long ACTION_ID_LANGUAGE = 2131952446L;
    private static final long ACTION_ID_CHANGE_PIN = 2131951755L;
    private static final long ACTION_ID_REQUIRES_PIN_ON_LOGIN = 2131952447L;
    private static final long ACTION_ID_REQUIRES_PIN_ON_PURCHASE = 2131952448L;
    private static final long ACTION_ID_PARENTAL_CONTROLS = 2131952268L;
    private static final long ACTION_ID_DELETE_ACCOUNT = 2131952443L;
    private static final long ACTION_ID_ENABLE_SMART_HIGHLIGHTS = 2131952458L;
    /**
     * Action code passed to the master PIN check and matched again in its callback, so only a
     * successful delete check closes this screen.
     */
    private static final int MASTER_PIN_DELETE_ACC = 4;

    private UserAccountObject currentUser;
    private String masterPin;
    private List<UserAccountObject> accountsList;
    /**
     * Null until the account info fetch arrives; the action list and every click handler read it,
     * so no rows are built before then.
     */
    private UserAccountFullInfo mUserInfo;
    private Callbacks callbacks;
    /**
     * Non-null while the fetch is in flight; onViewCreated uses this to decide whether to show the
     * progress bar.
     */
    private Promise<UserAccountFullInfo> initialPromise;
    private ItvSession session;
    private boolean disableRequiresPinOnLogin;

    public static ProfileSettingsFragment newInstance(UserAccountObject currentUser, String masterPin, List<UserAccountObject> accountsList) {
        ProfileSettingsFragment settingsFragment = new ProfileSettingsFragment();
        settingsFragment.currentUser = currentUser;
        settingsFragment.masterPin = masterPin;
        settingsFragment.accountsList = accountsList;
        settingsFragment.session = ItvSession.getInstance();
        // Read once when the fragment is made; when true, the PIN-on-login toggle is left out of
        // the list.
        settingsFragment.disableRequiresPinOnLogin = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.disable_requires_pin_on_sub_account_selection);
        return settingsFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<GuidedAction> actions = getActions();
        // Rebuilds only an already filled list, such as when returning from a sub-screen so a
        // changed name shows. An empty list means the fetch has not arrived, and buildActions will
        // fill it then.
        if (actions != null && !actions.isEmpty()) {
            actions.clear();
            actions.addAll(getActionsList());
            notifyActionsChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pushes any edits into the shared user object each time the screen leaves the foreground.
        updateUser();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callbacks!=null) {
            callbacks.onClose();
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.profile_settings), null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        // The list stays empty until this fetch arrives; on failure an error is shown and this
        // screen is popped.
        initialPromise = session.getUsers().getAccountInfo(currentUser);
        initialPromise.subscribe(new Promise.UICallback<UserAccountFullInfo>(getActivity()) {
            @Override
            protected void onArrival(UserAccountFullInfo userAccountFullInfo) {
                initialPromise = null;
                progressBarManager.hide();
                mUserInfo = userAccountFullInfo;
                buildActions(actions);
            }

            @Override
            protected void onError(Exception t) {
                initialPromise = null;
                progressBarManager.hide();
                ItvLog.d(TAG, "Can't get current account info!", t);
                ErrorActivity.showError(ProfileSettingsFragment.this.getActivity(), R.string.generic_msg_er_no_internet_msgtext);
                ProfileSettingsFragment.this.getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the fetch has already finished, initialPromise is null and no progress bar appears.
        if (initialPromise != null) {
            progressBarManager.show();
        }
        AnalyticsEventListenerImpl.screenPresented("Account");
    }

    private void buildActions(@NonNull List<GuidedAction> actions) {
        actions.clear();
        actions.addAll(getActionsList());
        notifyActionsChanged();
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        super.onGuidedActionClicked(action);
        CustomGuidedStepFragment fragment = null;
        if (action.getId() == ACTION_ID_USERNAME) {
            fragment = ChangeUsernameFragment.newInstance(mUserInfo, accountsList);
        } else if (action.getId() == ACTION_ID_AVATAR) {
            showAvatarSelectionFragment();
        } else if (action.getId() == ACTION_ID_LANGUAGE) {
            fragment = SettingsLanguageFragment.newInstance(mUserInfo);
        } else if (action.getId() == ACTION_ID_CHANGE_PIN) {
            // A primary account sets a new PIN directly; other profiles first go through the old
            // PIN check, which is given the master PIN.
            if (currentUser.isPrimaryAcc()) {
                fragment = EnterNewPINFragment.newInstance(mUserInfo);
            } else {
                fragment = CheckOldPINFragment.newInstance(mUserInfo, masterPin);
            }
        } else if (action.getId() == ACTION_ID_REQUIRES_PIN_ON_LOGIN) {
            // The toggle's checked state is taken as the requested new value.
            boolean state = action.isChecked();
            toggleFlag(newState -> mUserInfo.setLoginRequired(newState), state);
        } else if (action.getId() == ACTION_ID_REQUIRES_PIN_ON_PURCHASE) {
            boolean state = action.isChecked();
            toggleFlag(newState -> mUserInfo.setRequiresPin(newState), state);
        } else if (action.getId() == ACTION_ID_PARENTAL_CONTROLS) {
            fragment = ParentalControlsFragment.newInstance(currentUser, mUserInfo, masterPin);
        } else if (action.getId() == ACTION_ID_DELETE_ACCOUNT) {
            CheckMasterPinFragment checkMasterPinFragment = CheckMasterPinFragment.newInstance(masterPin, MASTER_PIN_DELETE_ACC, mUserInfo);
            checkMasterPinFragment.setCallbacks(masterPinFragmentCallbacks);
            fragment = checkMasterPinFragment;
        } else if (action.getId() == ACTION_ID_ENABLE_SMART_HIGHLIGHTS) {
            // The session setting and its timestamp change here, with -1 stored when turning it
            // off. toggleFlag gets an empty setter, so it only saves the account info and manages
            // the spinner.
            session.toggleSmartHighlight(action.isChecked());
            session.setSmartHighlightEnabledTimestamp(action.isChecked() ? System.currentTimeMillis() : -1);
            toggleFlag(newState -> {
            }, action.isChecked());
        }
        // Avatar selection opens itself and leaves fragment null; every other sub-screen is added
        // through the base class helper.
        if (fragment != null) {
            add(getActivity().getSupportFragmentManager(), fragment);
        }
    }

    /**
     * After a successful delete check the back stack is popped once more, leaving this screen.
     */
    private CheckMasterPinFragment.Callbacks masterPinFragmentCallbacks = (actionCode, success) -> {
        if (actionCode == MASTER_PIN_DELETE_ACC && success && getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Order is fixed: name, avatar, smart highlights, language, change PIN, PIN on login, PIN on
     * purchase, parental controls, delete. For example, a primary account without smart highlights
     * and with the login toggle enabled gets seven rows; a secondary one gets an eighth, delete.
     */
    @NonNull
    private List<GuidedAction> getActionsList() {
        List<GuidedAction> actionsList = new ArrayList<>();
        actionsList.add(new CustomGuidedAction.Builder(getActivity())
                .id(ACTION_ID_USERNAME)
                .title(R.string.settings_user_name)
                .description(mUserInfo.getName())
                .build());
        actionsList.add(new CustomGuidedAction.Builder(getActivity())
                .id(ACTION_ID_AVATAR)
                .title(R.string.settings_avatar)
                .build());
        // Shown only when the feature flag resource is on and the session reports smart
        // highlights.
        if (AndroidTvApp.getInstance().getResources().getBoolean(R.bool.enable_smart_highlights_feature)
                && ItvSession.getInstance().getSessionData().hasSmartHighlights()) {
            actionsList.add(new CustomGuidedAction.Builder(getActivity())
                    .id(ACTION_ID_ENABLE_SMART_HIGHLIGHTS)
                    .title(R.string.smart_highlight_profile_enable)
                    .setIsToggleButton(true)
                    .checked(session.isSmartHighlightEnabled())
                    .build());
        }
        actionsList.add(new CustomGuidedAction.Builder(getActivity())
                .id(ACTION_ID_LANGUAGE)
                .title(R.string.settings_language)
                .build());
        actionsList.add(new CustomGuidedAction.Builder(getActivity())
                .id(ACTION_ID_CHANGE_PIN)
                .title(R.string.change_pin)
                .build());
        if (!disableRequiresPinOnLogin) {
            actionsList.add(new CustomGuidedAction.Builder(getActivity())
                    .id(ACTION_ID_REQUIRES_PIN_ON_LOGIN)
                    .title(R.string.settings_pin_on_login)
                    .setIsToggleButton(true)
                    .checked(mUserInfo.isLoginRequired())
                    .build());
        }
        actionsList.add(new CustomGuidedAction.Builder(getActivity())
                .id(ACTION_ID_REQUIRES_PIN_ON_PURCHASE)
                .title(R.string.settings_pin_on_purchase)
                .setIsToggleButton(true)
                .checked(mUserInfo.requiresPin())
                .build());
        actionsList.add(new CustomGuidedAction.Builder(getActivity())
                .id(ACTION_ID_PARENTAL_CONTROLS)
                .title(R.string.parental_controls)
                .build());
        // Only non-primary profiles can be deleted from here.
        if (!currentUser.isPrimaryAcc()) {
            actionsList.add(new CustomGuidedAction.Builder(getActivity())
                    .id(ACTION_ID_DELETE_ACCOUNT)
                    .title(R.string.settings_delete_account)
                    .build());
        }
        return actionsList;
    }

    /**
     * The setter applies the new value to mUserInfo before the save. On error it applies the
     * opposite value and rebuilds the rows so the toggles show the restored state.
     */
    private void toggleFlag(Functions.Consumer<Boolean> setter, boolean newValue) {
        progressBarManager.show();
        setter.accept(newValue);
        // The whole account info is sent, so the save also carries any other pending changes in
        // mUserInfo.
        session.getUsers().updateAccount(session.getSessionData(), mUserInfo, true)
                .subscribe(new Promise.UICallback<UserAccountFullInfo>(getActivity()) {
                    @Override
                    protected void onArrival(UserAccountFullInfo info) {
                        progressBarManager.hide();
                    }

                    @Override
                    protected void onError(Exception t) {
                        progressBarManager.hide();
                        setter.accept(!newValue);
                        buildActions(getActions());
                        ErrorActivity.showError(ProfileSettingsFragment.this.getActivity(), R.string.error_account_info_update);
                    }
                });
    }

    private void showAvatarSelectionFragment() {
        // Replaces the whole content and is added to the back stack, so back returns to this
        // screen, which then refreshes in onResume.
        AvatarSelectionFragment avatarSelectionFragment = AvatarSelectionFragment.newInstance(null, mUserInfo);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, avatarSelectionFragment)
                .addToBackStack("AvatarSelectionFragment")
                .commit();
    }

    private void updateUser() {
        // Skipped until the account info has arrived, as before that there is nothing to copy.
        if (mUserInfo != null) {
            currentUser.setName(mUserInfo.getName());
            currentUser.setLoginRequired(mUserInfo.isLoginRequired());
            currentUser.setPIN(mUserInfo.getPIN());
            currentUser.setUrlUserAvatar(mUserInfo.getUrlUserAvatar());
        }
    }

    public interface Callbacks {
        /**
         * Called when this fragment is destroyed
         */
        void onClose();
    }
}
