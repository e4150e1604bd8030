/*
 * Moves the video container between full screen and a small corner window inside the app, and
 * coordinates this with the system picture-in-picture mode. Activation is a user setting, gated by
 * an app resource flag and an isDisabled switch. isInInappPip and isInRealPIP record which mode is
 * current. Enter and exit go through enterInappPip and exitInappPip, which resize videoParent's
 * FrameLayout params and set its Z order. Activity lifecycle events feed in through
 * onUserLeaveHint, onNormalPipModeChanged, onFinishPlayback and onResume. The overlay controls
 * report back through the Callbacks methods this class implements.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.InappPipControlsView;

import java.lang.ref.WeakReference;

public class InappPipHelper implements InappPipControlsView.Callbacks {
    private static final String TAG = "InappPipHelper";

    /**
     * Read from app resources when the class loads, so the application instance must already
     * exist; when false, almost every public entry point returns at once.
     */
    private static final boolean INAPP_PIP_ENABLED_FOR_APP = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.inapp_pip_enabled_for_app);
    private static final boolean ENTER_INAPP_PIP_ON_APP_START = false;

    private final int PREFERRED_MIN_WIDTH_DP = 220;
    /**
     * Z value used while system PiP is active; the other resize calls pass 1 or 0 directly.
     */
    private final int TRANSLATION_Z_TOP = 1;

    private SingleActivity singleActivity;
    private View videoParent;
    private InappPipControlsView inappPipControlsView;
    private Callbacks callbacks;

    private int safeZoneHorizontal;
    private int safeZoneVertical;

    private int inappPipWidth;
    private int inappPipHeight;
    /**
     * The saved preference counts only when the app-wide flag allows in-app PiP.
     */
    private boolean inappPipActivated = PreferenceSetting.INAPP_PIP_ACTIVATE.getValueAsBoolean(AndroidTvApp.getInstance()) && INAPP_PIP_ENABLED_FOR_APP;
    private boolean isInInappPip = false;
    /**
     * Weak so a view that is removed while the controls are open is not kept alive just to restore
     * focus to it.
     */
    private WeakReference<View> focusedViewBeforeInappPipControls = new WeakReference<>(null);
    private boolean enteredInappPipOnAppStart = false;
    private boolean isInRealPIP = false;
    private boolean enableWhenNoPlayback = false;
    private boolean autoTuneChannelEnabled;
    private boolean isDisabled = false;
    private boolean doNotEnterRealPip = false;
    /**
     * Reset to true after every onUserLeaveHint, so a false value applies to the next leave hint
     * only.
     */
    private boolean resizeOnUserLeaveHint = true;

    public InappPipHelper(SingleActivity singleActivity, View videoParent, Callbacks callbacks) {
        this.singleActivity = singleActivity;
        this.videoParent = videoParent;
        this.callbacks = callbacks;
        inappPipControlsView = new InappPipControlsView(singleActivity, this);
        ((ViewGroup) videoParent).addView(inappPipControlsView);

        Resources resources = singleActivity.getResources();
        safeZoneHorizontal = resources.getDimensionPixelSize(R.dimen.safe_zone);
        safeZoneVertical = resources.getDimensionPixelSize(R.dimen.safe_zone_vertical);

        // Screen aspect ratio; the small window keeps the same shape as the display.
        float ratio = (float) resources.getDisplayMetrics().widthPixels / (float) resources.getDisplayMetrics().heightPixels;

        inappPipWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PREFERRED_MIN_WIDTH_DP, resources.getDisplayMetrics());
        // Example: a 1920x1080 display gives a ratio of about 1.778; at density 2.0, 220dp is
        // 440px wide, so the height is 440 / 1.778, truncated to 247px.
        inappPipHeight = (int) (inappPipWidth / ratio);

        int defaultChannel = singleActivity.getResources().getInteger(R.integer.default_channel_number);
        // True for any non-negative default channel and for -2; false for -1 and for values below
        // -2.
        autoTuneChannelEnabled = defaultChannel > -1 || defaultChannel == -2;
    }

    public static boolean canPlayBehindLauncher() {
        return android.os.Build.VERSION.SDK_INT <= 25;
    }

    public static boolean inappPipEnableForApp() {
        return INAPP_PIP_ENABLED_FOR_APP;
    }

    private void setInappPipActivated(boolean activated) {
        if (!INAPP_PIP_ENABLED_FOR_APP) {
            return;
        }

        this.inappPipActivated = activated;

        if (callbacks != null) {
            callbacks.onInappPipActivationChanged(activated);
        }
    }

    public boolean isInappPipActivated() {
        return inappPipActivated;
    }

    public boolean isInInappPip() {
        return isInInappPip;
    }

    public boolean isInPIP() {
        return isInInappPip || isInRealPIP;
    }

    private void resizeInappPip(int translationZ, int width, int height, int gravity, boolean topPip) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoParent.getLayoutParams();

        params.width = width;
        params.height = height;
        params.gravity = gravity;

        // Margins apply only to the small window, so the bottom-end placement stays inside the
        // safe zones; full screen uses no margins.
        int leftMargin = topPip ? safeZoneHorizontal : 0;
        int topMargin = topPip ? safeZoneVertical : 0;
        int rightMargin = topPip ? safeZoneHorizontal : 0;
        int bottomMargin = topPip ? safeZoneVertical : 0;

        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        videoParent.setLayoutParams(params);
        videoParent.setTranslationZ(translationZ);
    }

    private void resizeSmall(int translationZ) {
        resizeInappPip(translationZ, inappPipWidth, inappPipHeight, Gravity.BOTTOM | Gravity.END, true);
    }

    private void resizeLarge(int translationZ) {
        resizeInappPip(translationZ, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY, false);
    }

    private void enterInappPip() {
        // Does nothing unless the feature is activated, allowed for the app and not disabled.
        if (!inappPipActivated || !INAPP_PIP_ENABLED_FOR_APP || isDisabled) {
            return;
        }

        ItvLog.d(TAG, "enterInappPip");

        // Cancels any exit queued by onFinishPlayback, even when already in in-app PiP, so a fresh
        // enter wins over it.
        videoParent.getHandler().removeCallbacks(delayedExitInappPipRunnable);

        if (isInInappPip) {
            return;
        }

        // While the system PiP window is shown, the video stays full size inside it and only the
        // flag is set; onNormalPipModeChanged shrinks it once system PiP ends.
        if (isInRealPIP) {
            resizeLarge(1);
        } else {
            resizeSmall(1);
        }

        isInInappPip = true;
    }

    private void exitInappPip() {
        if (!INAPP_PIP_ENABLED_FOR_APP) {
            return;
        }

        ItvLog.d(TAG, "exitInappPip");

        // Also runs when the playback screen is in front but in-app PiP is not set, which forces
        // full size and Z 0.
        if (isInInappPip || singleActivity.isPlaybackToFront()) {
            resizeLarge(0);
            isInInappPip = false;

            hideInappPipControls();
        }
    }

    public void toggleInappPip() {
        if (!isInInappPip) {
            enterInappPip();
        } else {
            exitInappPip();
        }
    }

    public void refreshInappPipMode(boolean autoTune) {
        if (!INAPP_PIP_ENABLED_FOR_APP) {
            return;
        }

        if (singleActivity.isPlaybackToFront()) {
            exitInappPip();
        } else if (!autoTune || autoTune && (singleActivity.hasPlayback() || enableWhenNoPlayback)) {
            enterInappPip();
        }
    }

    public void tryEnterInappPipOnAppStart() {
    }

    /**
     * Queued by onFinishPlayback. It leaves system PiP through the playback fragment when that
     * mode is active, and otherwise restores the full-size video.
     */
    private Runnable delayedExitInappPipRunnable = new Runnable() {
        @Override
        public void run() {
            if (isInRealPIP) {
                PlaybackFragment playbackFragment = singleActivity.getPlaybackFragment();

                if (playbackFragment != null) {
                    playbackFragment.exitRealPip();
                }
            } else {
                exitInappPip();
            }
        }
    };

    public void onFinishPlayback() {
        if (enableWhenNoPlayback) {
            return;
        }

        // Removing first means repeated calls leave one pending exit, 1000 ms after the most
        // recent call.
        videoParent.removeCallbacks(delayedExitInappPipRunnable);
        videoParent.postDelayed(delayedExitInappPipRunnable, 1000);
    }

    public void onResume() {
        // Clears the block set by onWillShowNotificationActivity once the activity is back in
        // front.
        doNotEnterRealPip = false;
    }

    public void onWillShowNotificationActivity() {
        // Makes inAppPictureInPictureAvailable return false, so leaving the app for the
        // notification activity does not start system PiP.
        doNotEnterRealPip = true;
    }

    public void activateDeactivateInappPip() {
        if (!INAPP_PIP_ENABLED_FOR_APP) {
            return;
        }

        // Flips the stored activation, which notifies callbacks.
        setInappPipActivated(!isInappPipActivated());

        // If PIP gets activated from Playback screen we want to leave it
        if (isInappPipActivated() && singleActivity.isPlaybackToFront()) {
            singleActivity.getPlaybackFragment().hideControlsOverlay(false);

            singleActivity.onBackPressed();
        }
    }

    public boolean canEnterInappPip() {
        // Requires the playback screen not to be in front, and either existing playback or
        // enableWhenNoPlayback.
        return !singleActivity.isPlaybackToFront() && (singleActivity.hasPlayback() || enableWhenNoPlayback);
    }

    public void setActivatedStatusAndApply(boolean activated) {
        if (!INAPP_PIP_ENABLED_FOR_APP) {
            return;
        }

        setInappPipActivated(activated);

        if (activated) {
            if (canEnterInappPip()) {
                enterInappPip();
            }
        } else {
            exitInappPip();
        }
    }

    private boolean enterNormalPip() {
        // Above API 25, with device support, system PiP is requested and true is returned right
        // away. On API 25 or lower, the result of requestVisibleBehind is returned. In every other
        // case the result is false.
        if (!canPlayBehindLauncher() && TvUtils.supportsPictureInPicture(singleActivity)) {
            singleActivity.enterPictureInPictureMode();

            return true;
        }

        if (canPlayBehindLauncher()) {
            return singleActivity.requestVisibleBehind(true);
        }

        return false;
    }

    public boolean tryShowInappPipContorls() {
        // Returns true only when this call made the controls visible: false when not in in-app PiP
        // or when the controls are already showing.
        if (!isInInappPip) {
            return false;
        }

        if (inappPipControlsView.isShowing()) {
            return false;
        }

        inappPipControlsView.changeVisibility(true);

        return true;
    }

    private void hideInappPipControls() {
        if (inappPipControlsView != null) {
            inappPipControlsView.changeVisibility(false);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            View previousFocus = singleActivity.getCurrentFocus();

            // The earlier focus is saved only if the controls actually took focus, so a failed
            // request leaves the stored reference unchanged.
            if (inappPipControlsView.requestFocus()) {
                focusedViewBeforeInappPipControls = new WeakReference<View>(previousFocus);
            }
        } else {
            View view = focusedViewBeforeInappPipControls.get();

            if (view != null) {
                view.requestFocus();
            }

            // Cleared after each restore so a later hide cannot move focus back to a stale view.
            focusedViewBeforeInappPipControls = new WeakReference<>(null);
        }
    }

    @Override
    public void onInappPipControlClicked(View view) {
        // The controls are hidden before any action runs. An id not listed below only hides them.
        inappPipControlsView.changeVisibility(false);

        switch (view.getId()) {
            case R.id.inapp_pip_action_put_background:
                closeInappPip();
                break;
            case R.id.inapp_pip_action_stop:
                stopPlaybackAndClose();
                break;
            case R.id.inapp_pip_action_maximize:
                goToFullscreen();
                break;
        }
    }

    private void closeInappPip() {
        // Deactivating first means callbacks learn of the change before the video returns to full
        // size.
        setInappPipActivated(false);
        exitInappPip();

        singleActivity.updatePlaybackVisibility();
    }

    private void stopPlaybackAndClose() {
        closeInappPip();
        // The window is closed first, then playback is stopped.
        singleActivity.stopPlayback();
    }

    private void goToFullscreen() {
        singleActivity.popBackstackToHome();
        singleActivity.bringPlaybackToFront();
    }

    public void setDisabled(boolean disabled) {
        // Acts only on a real change. Disabling forces full size, and enabling enters again only
        // if canEnterInappPip allows it.
        if (isDisabled != disabled) {
            isDisabled = disabled;

            if (disabled) {
                exitInappPip();
            } else if (canEnterInappPip()) {
                enterInappPip();
            }
        }
    }

    public void setResizeOnUserLeaveHint(boolean resizeOnUserLeaveHint) {
        this.resizeOnUserLeaveHint = resizeOnUserLeaveHint;
    }

    public void onUserLeaveHint() {
        if (inAppPictureInPictureAvailable()) {
            // enterNormalPip always runs here. The video is resized to full size only when that
            // call returns true and the one-shot resize flag is still set.
            if (enterNormalPip() && resizeOnUserLeaveHint) {
                resizeLarge(TRANSLATION_Z_TOP);
            }
        }

        resizeOnUserLeaveHint = true;
    }

    public boolean inAppPictureInPictureAvailable() {
        boolean preventEnterNormalPipInLiveTv = false;

        if (callbacks != null) {
            preventEnterNormalPipInLiveTv = callbacks.preventEnterRealPip();
        }

        // A pending notification activity blocks system PiP, whatever the callback says.
        if (doNotEnterRealPip) {
            preventEnterNormalPipInLiveTv = true;
        }

        // All of these must hold: the app flag, playback or enableWhenNoPlayback, activation, not
        // disabled, and nothing preventing system PiP.
        return INAPP_PIP_ENABLED_FOR_APP && (singleActivity.hasPlayback() || enableWhenNoPlayback) && isInappPipActivated() && !isDisabled && !preventEnterNormalPipInLiveTv;
    }

    public void onNormalPipModeChanged(boolean isInPipMode) {
        if (!INAPP_PIP_ENABLED_FOR_APP) {
            return;
        }

        isInRealPIP = isInPipMode;

        // Entering system PiP shows the video full size on top. Leaving it while in-app PiP is set
        // restores the small window after 800 ms, or exits if there is nothing to play. Otherwise
        // the video stays full size at Z 0.
        if (isInPipMode) {
            resizeLarge(TRANSLATION_Z_TOP);
        } else if (isInInappPip) {
            if (singleActivity.hasPlayback() || enableWhenNoPlayback) {
                videoParent.postDelayed(() -> {
                    // Checked again because in-app PiP may have been exited during the 800 ms
                    // delay.
                    if (isInInappPip) {
                        resizeSmall(1);
                    }
                }, 800);
            } else {
                exitInappPip();
            }
        } else {
            resizeLarge(0);
        }
    }

    /**
     * Implemented by the owner, which is told when activation changes and can veto system PiP.
     */
    public interface Callbacks {

        void onInappPipActivationChanged(boolean enabled);

        boolean preventEnterRealPip();

    }

}
