/*
 * Hosts full-screen playback with a PlaybackFragment for the player and its controls and a
 * FullScreenPlaybackInfo fragment for channel and schedule info, linked in onCreate. Keys go to
 * the controls overlay while it is visible, and each key restarts a 10 second hide timer.
 * Otherwise D-pad up and down switch channels, left shows schedule info, and back hides that info
 * or stops playback. Gamepad buttons and triggers drive the media transport controls. Parental
 * rechecks from PlaybackHandler are forwarded to the info fragment.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;

public class PlaybackOverlayActivity extends BaseTvActivity implements PlaybackHandler.ParentalChecker {
    private static final String TAG = PlaybackOverlayActivity.class.getSimpleName();
    public static final int SELECTION_FRAGMENT_CONTAINER_ID = android.R.id.content;
    public static final String EXTRA_PLAYBACK_MODE = "playback_mode";
    /**
     * The on and off thresholds differ, so a trigger hovering near 0.5 doesn't fire repeatedly.
     * Both triggers must drop below 0.45 before another press counts.
     */
    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;
    private boolean gamepadTriggerPressed = false;

    private PlaybackFragment fragment;
    private FullScreenPlaybackInfo fullScreenInfoFragment;

    // Controls overlay is hidden after this much inactivity
    private static final int CONST_EXECUTE_AFTER = 10 * 1000; // 10 sec
    private Runnable mInactiveEventRunnable;

    public static final String EXTRA_MOVIE_PLAY = "movie_play";
    public static final String EXTRA_MOVIE_POSITION = "movie_position";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        fragment = (PlaybackFragment) getSupportFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        fullScreenInfoFragment = (FullScreenPlaybackInfo) getSupportFragmentManager().findFragmentById(R.id.playback_info_fragment);
        // Both fragments are looked up from the layout, so activity_playback must contain both
        // IDs. The info fragment gets the playback fragment as its playable listener.
        fullScreenInfoFragment.setPlayableListener(fragment);
    }

    public PlaybackFragment getPlaybackFragment() {
        return fragment;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ItvLog.d(TAG, "NEW KEY EVENT : " + event);
        // While the overlay is visible, every key removes the pending hide and posts it again, so
        // the overlay hides 10 seconds after the last key.
        if (fragment.isControlsOverlayVisible()) { // if controls are visible
            if (mInactiveEventRunnable != null) {
                resetInactiveEventRunnable();
            } else {
                startInactiveEventRunnable();
            }
        }

        if (fragment.isControlsOverlayVisible()) { // fragment has control priority
            // Guidance selection screens get the key first; if they don't take it, default
            // dispatch sends it to the controls.
            if (GuidanceContainerFragment.handleKeyEventsOnSelectionVisible(this, event)) {
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // The first check consumes the key-up of up, down and left, so the channel and schedule
        // checks effectively act on key-down, once per press. Back is checked on every action.
        if (handleActionUpOnKeyUpAndDownDPad(action, keyCode)
                || isHidingScheduleInfo(keyCode)
                || isShowScheduleInfoAction(keyCode)
                || isSwitchingChannel(keyCode)) {
            return true;
        } else {
            // Any unconsumed key other than back hides the schedule info and is still dispatched
            // normally.
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                hideScheduleInfo();
            }
            // On back key-down, a shown schedule info panel is closed first. Otherwise playback
            // stops before default handling reaches onBackPressed.
            if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                if (hideScheduleInfo()) {
                    return true;
                }
                fragment.stopPlayback();
            } return super.dispatchKeyEvent(event);
        }
    }

    private void startInactiveEventRunnable() {
        if (mInactiveEventRunnable == null) {
            initInactiveEventRunnable();
        }

        // Posted on the fragment's view, so the fragment must have a view. onPause removes the
        // callback.
        fragment.getView().postDelayed(mInactiveEventRunnable, CONST_EXECUTE_AFTER);
    }

    private void stopInactiveEventRunnable() {
        fragment.getView().removeCallbacks(mInactiveEventRunnable);
    }

    private void resetInactiveEventRunnable() {
        stopInactiveEventRunnable();
        startInactiveEventRunnable();
    }

    private void initInactiveEventRunnable() {
        mInactiveEventRunnable = new Runnable() {
            @Override
            public void run() {
                fragment.hideControlsOverlay(true);
            }
        };
    }

    private boolean isShowScheduleInfoAction(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Receives the current playback position, and consumes the key only if the info
            // fragment reports it showed something.
            return fullScreenInfoFragment.showScheduleInfoIfPresented(fragment.getCurrentPosition());
        }
        return false;
    }

    private boolean isHidingScheduleInfo(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return hideScheduleInfo();
        }
        return false;
    }

    private boolean isSwitchingChannel(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up plays the next channel and down the previous one. If no switch happens, the key
            // falls through to default handling.
            return fullScreenInfoFragment.playNextChannel(fragment.getCurrentPlayback());
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return fullScreenInfoFragment.playPrevChannel(fragment.getCurrentPlayback());
        }
        return false;

    }

    private boolean hideScheduleInfo() {
        return fullScreenInfoFragment.hideScheduleInfoIfPresented();

    }

    /**
     * Consumes the ACTION_UP of KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN and KEYCODE_DPAD_LEFT,
     * so these keys act only once per press.
     */
    private boolean handleActionUpOnKeyUpAndDownDPad(int action, int keyCode) {
        return action == KeyEvent.ACTION_UP &&
                (
                        keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                        keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                        keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The new intent replaces the old one first, so the info fragment reads the new content
        // when it updates.
        fullScreenInfoFragment.updatePlayable(true);
    }

    @Override
    public void onVisibleBehindCanceled() {
        // When the system cancels visible-behind playback, playback is paused through the media
        // controller.
        getMediaController().getTransportControls().pause();
        super.onVisibleBehindCanceled();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // R1 and L1 are consumed after skipping. L2 and R2 act, then still reach the default
            // handler.
            case KeyEvent.KEYCODE_BUTTON_R1:
                getMediaController().getTransportControls().skipToNext();
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                getMediaController().getTransportControls().skipToPrevious();
                return true;
            case KeyEvent.KEYCODE_BUTTON_L2:
                getMediaController().getTransportControls().rewind();
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                getMediaController().getTransportControls().fastForward();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Fires once per press: rewind or fast-forward only while no trigger is latched, then
        // latches until both triggers fall below the off threshold.
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().rewind();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().fastForward();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) < GAMEPAD_TRIGGER_INTENSITY_OFF && event.getAxisValue(MotionEvent.AXIS_RTRIGGER) < GAMEPAD_TRIGGER_INTENSITY_OFF)
            gamepadTriggerPressed = false;
        return super.onGenericMotionEvent(event);
    }

    public FullScreenPlaybackInfo getFullScreenInfoFragment() {
        return fullScreenInfoFragment;
    }

    @Override
    public void onBackPressed() {
        // Back first removes a guidance container if one is present, and only otherwise falls back
        // to the default behaviour.
        if (GuidanceContainerFragment.removeInstance(this))
            return;
        super.onBackPressed();
    }

    @Override
    public void onParentalCheck(CommonInfo info) {
        getFullScreenInfoFragment().recheckParental(info, true);
    }

    @Override
    protected void onPause() {
        // Stops the hide timer so it doesn't run after the activity leaves the foreground.
        stopInactiveEventRunnable();
        super.onPause();
    }
}
