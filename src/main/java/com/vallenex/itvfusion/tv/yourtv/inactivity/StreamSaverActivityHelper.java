/*
 * Each lifecycle call is forwarded to the helper. onCreate adds the two full-screen overlay views,
 * and onThinkStuffSettingsLoaded builds the savers and registers them with AtvServiceLocator.
 * onStart and onStop arm and disarm the saver timers, and onDestroy clears the locator. The helper
 * is the delegate of both savers, so their callbacks show and hide the overlays and stop playback
 * through the activity's PlaybackFragment. The started flag keeps timers from being armed while
 * the activity is stopped, whatever event arrives.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.itvfusion.tv.yourtv.AtvServiceLocator;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStopPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;

/**
 * Runs the stream saver and the screen saver for SingleActivity: both wait for inactivity while
 * the activity is started, every key counts as activity, and the first key while either shows only
 * dismisses it. The settings come from the server (ThinkStuffSettings).
 */
public class StreamSaverActivityHelper implements StreamSaver.StreamSaverDelegate, ScreenSaver.ScreenSaverDelegate {

    private final SingleActivity activity;
    private CountDownView countDownView;
    private ScreenSaverView screenSaverView;
    private StreamSaver streamSaver;
    private ScreenSaver screenSaver;
    private boolean started;

    public StreamSaverActivityHelper(SingleActivity activity) {
        this.activity = activity;
    }

    /**
     * This must run before any saver callback, because the show and hide callbacks use both views
     * without a null check. GONE keeps the overlays out of layout until they are needed.
     */
    public void onCreate() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        countDownView = new CountDownView(activity);
        countDownView.setVisibility(View.GONE);
        content.addView(countDownView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        screenSaverView = new ScreenSaverView(activity);
        screenSaverView.setVisibility(View.GONE);
        content.addView(screenSaverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onThinkStuffSettingsLoaded(ThinkStuffSettings settings) {
        // Old timers are stopped before the savers are replaced, so no countdown or screen saver
        // from the previous settings fires later.
        stopTimers();
        // When the stream saver is disabled, the field and its locator entry stay null, and every
        // use below checks for that. The screen saver is always created.
        streamSaver = null;
        if (settings.isStreamSaverEnabled()) {
            streamSaver = new StreamSaver(settings.getStreamSaverInactivityTimeMs(), settings.getStreamSaverMessageDurationMs());
            streamSaver.setDelegate(this);
        }
        screenSaver = new ScreenSaver(settings.getScreenSaverInactivityTimeMs());
        screenSaver.setDelegate(this);
        AtvServiceLocator.getInstance().setStreamSaver(streamSaver);
        AtvServiceLocator.getInstance().setScreenSaver(screenSaver);
        if (started) {
            startTimers();
        }
    }

    public void onStart() {
        started = true;
        startTimers();
    }

    public void onStop() {
        started = false;
        stopTimers();
    }

    public void onDestroy() {
        stopTimers();
        AtvServiceLocator.getInstance().clear();
    }

    /** Marks user activity; returns true when the key only dismissed a saver. */
    public boolean handleKey(KeyEvent event) {
        // This is read before the timers restart. Restarting the stream saver clears its countdown
        // flag and hides the countdown, which would make its part always false.
        boolean wasShowing = (streamSaver != null && streamSaver.isDisplaying())
                || (screenSaver != null && screenSaver.isDisplaying());
        if (started) {
            startTimers();
        }
        return wasShowing;
    }

    /**
     * Only the stream saver's wait is restarted. The explicit stop also ends a countdown when the
     * activity is stopped, where no restart follows.
     */
    public void onFinishPlayback() {
        if (streamSaver != null) {
            streamSaver.stopInactivityTimer();
            if (started) {
                streamSaver.startInactivityTimer();
            }
        }
    }

    /** An emergency alert is shown: it counts as activity, so neither saver hides it. */
    public void onShowEasPopup() {
        if (started) {
            startTimers();
        }
    }

    private void startTimers() {
        if (streamSaver != null) {
            streamSaver.startInactivityTimer();
        }
        if (screenSaver != null) {
            screenSaver.startInactivityTimer();
        }
    }

    private void stopTimers() {
        if (streamSaver != null) {
            streamSaver.stopInactivityTimer();
        }
        if (screenSaver != null) {
            screenSaver.stopInactivityTimer();
        }
    }

    @Override
    public boolean isStreamPlaying() {
        PlaybackFragment playback = activity.getPlaybackFragment();
        return playback != null && playback.getCurrentPlayback() != null;
    }

    @Override
    public void onShowCountDown(int seconds) {
        // The countdown shows in fullscreen form when playback is in front, and the message queue
        // is blocked while it is up. onHideCountDown reopens the queue, and the stream saver calls
        // it both on cancel and on finish.
        countDownView.setIsFullscreenMode(activity.isPlaybackToFront());
        countDownView.setMaxProgress(seconds);
        countDownView.setVisibility(View.VISIBLE);
        countDownView.bringToFront();
        DisplayableMessageQueue.getInstance().disable();
    }

    @Override
    public void onCountDownTick(int secondsLeft) {
        countDownView.setProgress(secondsLeft);
    }

    @Override
    public void onHideCountDown() {
        countDownView.setVisibility(View.GONE);
        DisplayableMessageQueue.getInstance().enable();
    }

    @Override
    public void onStopStream() {
        // marked as the stream saver's stop, so that live autotune does not start the stream again
        activity.getPlaybackFragment().stopPlayback(false, new ExtraStopPlaybackParams().setPlaybackStopSource(ExtraStopPlaybackParams.PSS_STREAM_SAVER));
    }

    @Override
    public void onShowScreenSaver() {
        // The screen saver covers menus only; a playing stream is the stream saver's business.
        if (isStreamPlaying() && activity.isPlaybackToFront()) {
            // Instead of showing, the screen saver waits a full period again, so a fullscreen
            // stream keeps postponing it.
            screenSaver.startInactivityTimer();
            return;
        }
        screenSaverView.setVisibility(View.VISIBLE);
        screenSaverView.bringToFront();
    }

    @Override
    public void onHideScreenSaver() {
        screenSaverView.setVisibility(View.GONE);
    }
}
