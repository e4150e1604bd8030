/*
 * Builds the device settings screen as a list of guided actions and applies each change as the
 * user clicks. onCreateActions adds rows in a fixed order, and each row is added only when its own
 * feature check passes. Every row's id is a string resource id or a PreferenceSetting title, so
 * the click handlers can dispatch on it. Plain and toggle rows are handled in
 * onGuidedActionClicked, while the radio-style sub-lists for in-app PiP, video sizing and decoder
 * type are handled in onSubGuidedActionClicked. Changes are stored through PreferenceSetting,
 * shared preferences, ItvSession or the analytics store, and an optional Callbacks listener is
 * told about the ones the host must react to.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.models.VideoSizingOption;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedActionsStylist;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsFragment extends CustomGuidedStepFragment {

    private static final String TAG = "DeviceSettingsFragment";

    /**
     * Kept so that a sub-action click can rewrite this parent row's description; it is set only
     * when video sizing is supported, which is also the only case in which its sub-actions exist.
     */
    private CustomGuidedAction videoSizingMainAction;
    /**
     * Same role as videoSizingMainAction for the in-app PiP row; it is set only when the app
     * enables in-app PiP, the only case in which its sub-actions exist.
     */
    private CustomGuidedAction inappPipMainAction;
    /**
     * Taken from the session when the fragment is constructed; it is used both to read and to
     * write the analytics button flag.
     */
    private PlayerAnalyticsSettingsStore playerAnalyticsSettings;
    /**
     * The saved sizing id, captured in onCreate; onDestroy compares it with the stored id to
     * decide whether to notify the listener.
     */
    private int initialVideoSizingId;

    private static boolean isDecoderSettingEnabled() {
        return PreferenceSetting.PLAYER_DECODER_TYPE.isEnabled;
    }

    private static boolean isLaunchOnBootSettingEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.enable_launch_on_boot_preference);
    }

    /**
     * Optional listener set through setCallbacks; every notification checks it for null first, so
     * changes are still saved when no listener is set.
     */
    private Callbacks callbacks;

    public DeviceSettingsFragment() {
        super();
        playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialVideoSizingId = VideoSizingOption.getSavedVideoSizingId(getContext());
        AnalyticsEventListenerImpl.screenPresented("DeviceSettings");
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new CustomGuidedActionsStylist(true);
    }

    @Nullable
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.device_settings), null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);

        // The order of these calls sets the order of the rows on screen; each helper decides for
        // itself whether to add anything.
        FragmentActivity activity = getActivity();
        addWiFiSettings(activity, actions);
        addLaunchOnBootOption(activity, actions);
        addDecoderOption(activity, actions);
        addVideoSizingOptions(activity, actions);
        addInappPipOptions(activity, actions);
        addPreferAC3(activity, actions);
        addAutotuneLiveOption(activity, actions);
        addPlayerAnalyticsOptions(activity, actions);
        if (ItvFusionApp.getInstance().getPlayerType().equals(PlayerType.Bitmovin) &&
                getResources().getBoolean(R.bool.enable_target_latency)) {
            addTargetLatencyOption(activity, actions);
        }
    }

    private void addWiFiSettings(Context context, @NonNull List<GuidedAction> actions) {
        if (TvUtils.canOpenWiFiSettings(context)) {
            actions.add(
                    new CustomGuidedAction.Builder(context)
                            .id(R.string.wifi_settings)
                            .title(R.string.wifi_settings).titleHint(R.string.wifi_settings)
                            .description(R.string.wifi_settings_description)
                            .build()
            );
        }
    }

    private void addLaunchOnBootOption(Context context, @NonNull List<GuidedAction> actions) {
        // Requires the resource flag, a device that is not managed and an API level below Q (29);
        // from Q on, the row is never shown.
        if (isLaunchOnBootSettingEnabled(context) && !ItvSession.getInstance().isMangedDevice()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Reads the same PREF_LAUNCH_ON_BOOT key that onGuidedActionClicked writes, and falls
            // back to the launch_on_boot resource when nothing is stored yet.
            boolean isChecked = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("PREF_LAUNCH_ON_BOOT", context
                            .getResources().getBoolean(R.bool.launch_on_boot));
            actions.add(
                    new CustomGuidedAction.Builder(context)
                            .id(R.string.launch_on_boot).title(R.string.launch_on_boot)
                            .titleHint(R.string.launch_on_boot).setIsToggleButton(true)
                            .description(R.string.launch_on_boot_description)
                            .multilineDescription(true).checked(isChecked)
                            .build()
            );
        }
    }

    private void addDecoderOption(Context context, @NonNull List<GuidedAction> actions) {
        if (!isDecoderSettingEnabled()) return;
        int title = PreferenceSetting.PLAYER_DECODER_TYPE.title;
        // The parent row's id is the setting title, but its two sub-actions are matched by their
        // own string ids in onSubGuidedActionClicked.
        actions.add(
                new CustomGuidedAction.Builder(context)
                        .id(title).title(title).titleHint(title)
                        .description(PreferenceSetting.PLAYER_DECODER_TYPE.defaultDescription)
                        .multilineDescription(true)
                        .subActions(addDecoderSuboptions(context))
                        .build()
        );
    }

    private List<GuidedAction> addDecoderSuboptions(
            Context context) {
        List<GuidedAction> subActions = new ArrayList<>();
        subActions.clear();
        // Hardware is checked only when the stored value equals "decoder_type_hardware"; any other
        // value checks the software row, so exactly one of the two starts checked.
        boolean isChecked = PreferenceSetting.PLAYER_DECODER_TYPE.getValue(context)
                .equals("decoder_type_hardware");
        subActions.add(
                new CustomGuidedAction.Builder(context)
                        .id(R.string.decoder_type_software).title(R.string.decoder_type_software)
                        .titleHint(R.string.decoder_type_software)
                        .checkSetId(PreferenceSetting.PLAYER_DECODER_TYPE.title)
                        .multilineDescription(true)
                        .checked(!isChecked)
                        .build()
        );
        subActions.add(
                new CustomGuidedAction.Builder(context)
                        .id(R.string.decoder_type_hardware).title(R.string.decoder_type_hardware)
                        .titleHint(R.string.decoder_type_hardware)
                        .checkSetId(PreferenceSetting.PLAYER_DECODER_TYPE.title)
                        .multilineDescription(true)
                        .checked(isChecked)
                        .build()
        );
        return subActions;
    }

    private void addVideoSizingOptions(Context context, @NonNull List<GuidedAction> actions) {
        if (context == null) return;

        if (VideoSizingOption.isVideoSizingSupported(context)) {
            List<GuidedAction> subActions = new ArrayList<>();
            // All sizing sub-rows share the VIDEO_SIZING_TYPE check set, and the row whose id
            // equals the saved id starts checked; the parent description shows that option's
            // title.
            int selectedVideoSizingId = VideoSizingOption.getSavedVideoSizingId(context);
            List<VideoSizingOption> availableOptions = VideoSizingOption.getAvailableOptions(context);
            for (VideoSizingOption option : availableOptions) {
                addVideoSizingOption(context, subActions, option,
                        selectedVideoSizingId);
            }
            videoSizingMainAction = new CustomGuidedAction.Builder(context)
                    .id(PreferenceSetting.VIDEO_SIZING_TYPE.title)
                    .title(PreferenceSetting.VIDEO_SIZING_TYPE.title)
                    .description(getSelectedVideoSizingName(availableOptions,
                            selectedVideoSizingId))
                    .subActions(subActions)
                    .build();
            actions.add(videoSizingMainAction);
        }

    }

    /**
     * Returns the title of the first option whose id matches, or null when the list is null or no
     * id matches; for example, ids 1, 2 and 3 with 2 selected give option 2's title, while 7
     * selected gives null.
     */
    private String getSelectedVideoSizingName(@Nullable List<VideoSizingOption> availableOptions,
                                              int selectedVideoSizingId) {
        if (availableOptions != null) {
            String name = null;
            for (VideoSizingOption sizingOption : availableOptions) {
                if (sizingOption.getId() == selectedVideoSizingId) {
                    name = sizingOption.getTitle();
                    break;
                }
            }
            return name;
        }
        return null;
    }

    /**
     * Adds one radio-style sub-row for an option; the option id is also the action id, which
     * onSubGuidedActionClicked casts back to int and saves.
     */
    protected void addVideoSizingOption(Context context, List<GuidedAction> actions,
                                        VideoSizingOption option, int selectedOptionId) {
        actions.add(
                new CustomGuidedAction.Builder(context)
                        .id(option.getId())
                        .title(option.getTitle())
                        .checkSetId(PreferenceSetting.VIDEO_SIZING_TYPE.title)
                        .checked(selectedOptionId == option.getId())
                        .editable(false)
                        .multilineDescription(false)
                        .build()
        );
    }

    private void addInappPipOptions(Context context, @NonNull List<GuidedAction> actions) {
        if (!InappPipHelper.inappPipEnableForApp()){
            return;
        }
        // This one stored boolean sets both the parent description and which of the two sub-rows
        // starts checked.
        boolean inappPipActivationIsEnabled = PreferenceSetting.INAPP_PIP_ACTIVATE.getValueAsBoolean(context);
        inappPipMainAction = new CustomGuidedAction.Builder(context)
                .id(PreferenceSetting.INAPP_PIP_ACTIVATE.title)
                .title(PreferenceSetting.INAPP_PIP_ACTIVATE.title)
                .description(getSelectedInappPipOptionName(inappPipActivationIsEnabled))
                .subActions(addInappPipChoices(context, inappPipActivationIsEnabled))
                .build();
        actions.add(inappPipMainAction);
    }
    private void addTargetLatencyOption(Context context, @NonNull List<GuidedAction> actions) {
        actions.add(
                new GuidedAction.Builder(context)
                        .id(R.string.target_latency)
                        .title(R.string.target_latency)
                        .description(R.string.target_latency_description)
                        .build()
        );
    }

    private CharSequence getSelectedInappPipOptionName(boolean selectedActivationOption) {
        String name;
        if (selectedActivationOption) {
            name = getString(R.string.inapp_pip_activate);
        } else {
            name = getString(R.string.inapp_pip_deactivate);
        }
        return name;
    }

    /**
     * Deactivate and activate share one check set keyed by the INAPP_PIP_ACTIVATE title, which is
     * how onSubGuidedActionClicked recognises these rows.
     */
    private List<GuidedAction> addInappPipChoices(Context context, boolean isInappPipActivatedByUserSettings) {
        List<GuidedAction> subActions = new ArrayList<>();
        subActions.clear();

        subActions.add(
                new CustomGuidedAction.Builder(context)
                        .id(R.string.inapp_pip_deactivate)
                        .title(R.string.inapp_pip_deactivate)
                        .checkSetId(PreferenceSetting.INAPP_PIP_ACTIVATE.title)
                        .checked(!isInappPipActivatedByUserSettings)
                        .build()
        );
        subActions.add(
                new CustomGuidedAction.Builder(context)
                        .id(R.string.inapp_pip_activate)
                        .title(R.string.inapp_pip_activate)
                        .checkSetId(PreferenceSetting.INAPP_PIP_ACTIVATE.title)
                        .checked(isInappPipActivatedByUserSettings)
                        .build()
        );
        return subActions;
    }

    private void addPreferAC3(Context context, @NonNull List<GuidedAction> actions) {
        // disabled
    }

    private void addAutotuneLiveOption(Context context, @NonNull List<GuidedAction> actions) {
        if (context == null) return;
        // Read as a boolean here; clicks write it back as "1" or "0".
        boolean isEnabled = PreferenceSetting.AUTOTUNE_TO_LIVE.getValueAsBoolean(context);
        int title = PreferenceSetting.AUTOTUNE_TO_LIVE.title;
        actions.add(
                new CustomGuidedAction.Builder(context)
                        .id(title).title(title).titleHint(title)
                        .setIsToggleButton(true).multilineDescription(true)
                        .checked(isEnabled)
                        .build()
        );
    }

    private void addPlayerAnalyticsOptions(Context context, @NonNull List<GuidedAction> actions) {
        if (context != null &&
                PlayerAnalyticsSettingsStore.arePlayerAnalyticsSupported(context)) {
            // Reads the current flag from the store captured in the constructor, the same store
            // the click handler writes to.
            boolean isPlayerAnalyticsButtonVisible = playerAnalyticsSettings.isShowPlayerAnalyticsButton();
            actions.add(
                    new CustomGuidedAction.Builder(context)
                            .id(PreferenceSetting.ENABLE_PLAYER_ANALYTICS_BUTTON.title)
                            .title(PreferenceSetting.ENABLE_PLAYER_ANALYTICS_BUTTON.title)
                            .setIsToggleButton(true).description(PreferenceSetting.ENABLE_PLAYER_ANALYTICS_BUTTON.defaultDescription)
                            .multilineDescription(true)
                            .checked(isPlayerAnalyticsButtonVisible)
                            .build()
            );
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        // Dispatches on the row id; each toggle stores the row's checked state as it stands when
        // the click arrives, and the autotune change is also passed to the listener.
        if (action.getId() == PreferenceSetting.ENABLE_PLAYER_ANALYTICS_BUTTON.title) {
            playerAnalyticsSettings.setShowPlayerAnalyticsButton(action.isChecked());
        } else if (action.getId() == R.string.launch_on_boot) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putBoolean("PREF_LAUNCH_ON_BOOT", action.isChecked())
                    .apply();
        } else if (action.getId() == R.string.wifi_settings) {
            TvUtils.openWiFiSettings(getActivity());
        } else if (action.getId() == R.string.target_latency) {
            // Target latency opens its own screen on the activity's fragment manager instead of
            // changing a value here.
            add(getActivity().getSupportFragmentManager(), new TargetLatencyFragment());
        } else if (action.getId() == PreferenceSetting.AUTOTUNE_TO_LIVE.title) {
            PreferenceSetting.AUTOTUNE_TO_LIVE.setValue(getContext(),
                    action.isChecked() ? "1" : "0");
            if (callbacks != null) {
                callbacks.onAutotuneLiveChanged(action.isChecked());
            }
        } else if (action.getId() == PreferenceSetting.PREFER_AC3.title) {
            PreferenceSetting.PREFER_AC3.setValue(getContext(),
                    action.isChecked() ? "1" : "0");
            if (callbacks != null) {
                callbacks.onAC3PreferredChanged(action.isChecked());
            }
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // The check-set tests come first because the PiP and sizing rows are matched by check set
        // and the decoder rows by id; returning true collapses the sub-list, while the decoder
        // branches return false.
        if (action.getCheckSetId() == PreferenceSetting.INAPP_PIP_ACTIVATE.title){
            Boolean newSetting;
            if (action.getId() == R.string.inapp_pip_activate){
                newSetting = true;
            } else {
                newSetting = false;
            }
            // Stored as "1" or "0"; then the parent row's description is rewritten and its
            // position refreshed, so the list shows the new choice.
            PreferenceSetting.INAPP_PIP_ACTIVATE.setValue(getContext(), newSetting ? "1" : "0");
            inappPipMainAction.setDescription(getSelectedInappPipOptionName(newSetting));
            notifyActionChanged(findActionPositionById(inappPipMainAction.getId()));
            if (callbacks != null){
                callbacks.onInappPipActivated(newSetting);
            }
            return true;
        } else if (action.getCheckSetId() == PreferenceSetting.VIDEO_SIZING_TYPE.title) {
            // Saves the clicked id at once; the listener hears about it only in onDestroy, and
            // only if it differs from the id saved in onCreate.
            VideoSizingOption.savedVideoSizingId(getActivity(), (int) action.getId());
            videoSizingMainAction.setDescription(
                    getSelectedVideoSizingName(VideoSizingOption.getAvailableOptions(getContext()),
                            (int) action.getId()));
            notifyActionChanged(findActionPositionById(videoSizingMainAction.getId()));
            return true;
        } else if (action.getId() == R.string.decoder_type_software) {
            setSoftwareDecoderEnabled(true);
            return false;
        } else if (action.getId() == R.string.decoder_type_hardware) {
            setSoftwareDecoderEnabled(false);
            return false;
        }
        return super.onSubGuidedActionClicked(action);
    }

    private void setSoftwareDecoderEnabled(boolean enabled) {
        // After the session stores the choice, the restart warning screen is started from the
        // fragment, so its result comes back to onActivityResult below.
        ItvSession.getInstance().setSoftwareDecoderEnabled(enabled, true);
        // request code for the restart warning screen
        startActivityForResult(ErrorActivity.makeIntentForRestartWarning(getActivity()),
                342);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code triggers the restart; the host is cast to SingleActivity, so this
        // fragment must run inside one.
        if (requestCode == 342) {
            ((SingleActivity) getActivity()).restartActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reads the stored id after super.onDestroy; for example, an initial 1 and a stored 3 send
        // onVideoSizingChanged(3), while equal ids send nothing.
        int newVideoSizingId = VideoSizingOption.getSavedVideoSizingId(getActivity());

        if (callbacks != null && initialVideoSizingId != newVideoSizingId) {
            callbacks.onVideoSizingChanged(newVideoSizingId);
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Hooks for changes that take effect outside this screen; video sizing is reported once, on
     * destroy, and the others on each click.
     */
    public interface Callbacks {

        void onAutotuneLiveChanged(boolean enabled);

        void onAC3PreferredChanged(boolean enabled);

        void onVideoSizingChanged(int option);

        void onInappPipActivated(boolean isActivated);
    }

}
