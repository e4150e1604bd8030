/*
 * Connects the tick-driven fast-forward/rewind state machine to the custom player adapter and the
 * player. Each tick comes back through the anonymous callbacks. With thumbnails configured, a tick
 * moves the adapter's user position through onForward/onBackward. Otherwise a tick either mutes
 * the player and raises its playback speed, or performs a stepwise seek. fastForward and rewind
 * are the button entry points: they apply the seek gates, advance the state machine, and then play
 * or pause the adapter to suit the chosen path. stopFastForwardRewind ends the session and
 * restores normal speed and sound. Tick handlers call it whenever an edge is reached.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.utils.ItvLog;

import java.util.concurrent.TimeUnit;

public class FastForwardRewindAdapterHelper {

    private static final String TAG = FastForwardRewindAdapterHelper.class.getSimpleName();
    /**
     * Read once when the class loads; it chooses between the thumbnail path and the default path
     * for every tick and button press.
     */
    private static final boolean CONFIG_USE_THUMBS = ConfigSeekForwardRewind.useThumbnails();

    private final CustomPlayerAdapter adapter;
    private MinervaPlayer player;
    private final CustomPlayerAdapter.CustomPlayerAdapterCallback listener;

    /**
     * These run from the state machine's tick runnable on the main looper. A handler that hits a
     * boundary calls stopFastForwardRewind, which cancels the next tick.
     */
    private FastForwardRewindHelper fastForwardRewindHelper = new FastForwardRewindHelper(new FastForwardRewindHelper.Callbacks() {
        @Override
        public void onSeekForward(long stepSize, int speedMultiplier) {
            if (CONFIG_USE_THUMBS) {
                onSeekForwardWithThumb(stepSize, speedMultiplier);
            } else {
                onSeekForwardDefault(stepSize, speedMultiplier);
            }
            // The listener hears about every forward tick, whichever path handled it.
            listener.onFastForwardRewindTick();
        }

        private void onSeekForwardWithThumb(long stepSize, int speedMultiplier) {
            // The session only moves while the duration is not negative and forward seeking is
            // enabled; otherwise it ends at once.
            if (adapter.getDuration() > -1 && adapter.isSeekEnabled(false)) {
                adapter.onForward();
                // Stops once the user position reaches the adapter duration or, when
                // isRestartOrNPLT holds for the current mode, the player duration.
                if (adapter.getLastUserPosition() >= adapter.getDuration()
                        || (adapter.isRestartOrNPLT(player.getMode()) && adapter.getLastUserPosition() >= player.getPlayerDuration())) {
                    FastForwardRewindAdapterHelper.this.stopFastForwardRewind();
                }
            } else {
                FastForwardRewindAdapterHelper.this.stopFastForwardRewind();
            }
            adapter.getCallback().onPlayStateChanged(adapter);
        }

        private void onSeekForwardDefault(long stepSize, int speedMultiplier) {
            // adding some fudge (4s)
            if (supportsPlaybackSpecificSpeed()) {
                long pos = adapter.getCurrentPosition() + 4000L;
                if (adapter.isRestartOrNPLT(player.getMode()) && pos >= player.getPlayerDuration()) {
                    adapter.seekTo(pos + TimeUnit.MINUTES.toMillis(1));
                    FastForwardRewindAdapterHelper.this.stopFastForwardRewind();
                } else {
                    player.mute();
                    player.setPlaybackSpeed(speedMultiplier);
                }
            } else {
                if (adapter.getDuration() > -1 && adapter.isSeekEnabled(false)) {
                    // Step path: stepSize is multiplier × tick interval, so at 4x with a 3000 ms
                    // tick a position of 50000 becomes 62000.
                    long newCurrentPosition = adapter.getCurrentPosition() + stepSize;
                    if (adapter.isRestartOrNPLT(player.getMode()) && newCurrentPosition >= player.getPlayerDuration()) {
                        adapter.seekTo(newCurrentPosition + TimeUnit.MINUTES.toMillis(1));
                        FastForwardRewindAdapterHelper.this.stopFastForwardRewind();
                    } else {
                        // Clamped so the seek never passes the end. For example, 62000 against a
                        // duration of 60000 seeks to 60000; the equality check below then ends the
                        // session and resumes normal play.
                        if (newCurrentPosition > adapter.getDuration()) {
                            newCurrentPosition = adapter.getDuration();
                        }

                        adapter.seekTo(newCurrentPosition);
                        if (adapter.getCurrentPosition() == adapter.getDuration()) {
                            FastForwardRewindAdapterHelper.this.stopFastForwardRewind();
                            adapter.play();
                        }
                    }
                } else {
                    FastForwardRewindAdapterHelper.this.stopFastForwardRewind();
                }
                // Only the step path reports a play-state change here; the speed path leaves the
                // player's state as set by the button handler.
                adapter.getCallback().onPlayStateChanged(adapter);
            }
        }

        @Override
        public void onSeekBackward(long stepSize, int speedMultiplier) {
            if (CONFIG_USE_THUMBS) {
                onSeekBackwardWithThumb(stepSize, speedMultiplier);
            } else {
                onSeekBackwardDefault(stepSize, speedMultiplier);
            }
            listener.onFastForwardRewindTick();
        }

        private void onSeekBackwardWithThumb(long stepSize, int speedMultiplier) {
            // When rewind seeking is disabled, a backward tick does nothing: no stop and no state
            // callback.
            if (adapter.isSeekEnabled(true)) {
                if (adapter.getDuration() > -1) {
                    adapter.onBackward();
                    if (adapter.getLastUserPosition() <= 0) {
                        FastForwardRewindAdapterHelper.this.stopFastForwardRewind();
                    }
                } else {
                    FastForwardRewindAdapterHelper.this.stopFastForwardRewind();
                }
                adapter.getCallback().onPlayStateChanged(adapter);
            }
        }

        private void onSeekBackwardDefault(long stepSize, int speedMultiplier) {
            if (adapter.isSeekEnabled(true)) {
                if (adapter.getDuration() > -1) {
                    // Example: position 5000 with a 12000 step gives -7000, which is clamped to 0;
                    // reaching 0 stops the session and resumes play.
                    long newCurrentPosition = adapter.getCurrentPosition() - stepSize;
                    if (newCurrentPosition < 0) {
                        newCurrentPosition = 0;
                    }
                    adapter.seekTo(newCurrentPosition);
                    if (adapter.getCurrentPosition() == 0) {
                        FastForwardRewindAdapterHelper.this.stopFastForwardRewind();
                        adapter.play();
                    }
                } else {
                    FastForwardRewindAdapterHelper.this.stopFastForwardRewind();
                }
                adapter.getCallback().onPlayStateChanged(adapter);
            }
        }

        @Override
        public void onFastForwardRewindStateChanged(String infoText, boolean isForward) {
            listener.onFastForwardRewindStateChanged(infoText, isForward);
        }
    });


    /**
     * The adapter and listener are fixed for this object's lifetime; the player can be swapped
     * later through setPlayer.
     */
    public FastForwardRewindAdapterHelper(CustomPlayerAdapter adapter, MinervaPlayer player, CustomPlayerAdapter.CustomPlayerAdapterCallback listener) {
        this.adapter = adapter;
        this.player = player;
        this.listener = listener;
    }

    public void setPlayer(MinervaPlayer player) {
        this.player = player;
    }

    /**
     * Chooses the speed path only when thumbnails are off, a player exists, it supports playback
     * speed, and the current multiplier is below 10 (for example, 8 uses speed and 16 uses
     * stepwise seeks). The check reads the live multiplier, so the path can change as the user
     * presses again.
     */
    private boolean supportsPlaybackSpecificSpeed() {
        if (CONFIG_USE_THUMBS) {
            return false;
        }
        int multiplier = fastForwardRewindHelper.getSpeedMultiplier();
        return player != null
                && player.supportsPlaybackSpeed()
                && multiplier < 10;
    }

    public void fastForward() {
        if (adapter.shouldBlockSeeking(false, adapter.getCurrentPosition())) return;
        if (!adapter.isSeekEnabled(false)) return;

        // In LIVE mode a press cannot start a session; it can only step up one already running.
        if (player != null && player.getMode() == PlayMode.LIVE && !isInFastForwardRewind()) {
            return;
        }

        // The state machine is advanced before the path check so that
        // supportsPlaybackSpecificSpeed sees the new multiplier.
        fastForwardRewindHelper.onFastForwardButton();

        if (!CONFIG_USE_THUMBS) {
            // The speed path needs the player running, while the stepwise seek path pauses it
            // first.
            if (supportsPlaybackSpecificSpeed()) {
                if (!adapter.isPlaying()) {
                    adapter.play();
                }
            } else {
                if (adapter.isPlaying()) {
                    adapter.pause();
                }
            }
        }
    }

    public void rewind() {
        if (adapter.shouldBlockSeeking(true, adapter.getCurrentPosition())) return;
        if (!adapter.isSeekEnabled(true)) return;

        // Rewind always steps by seeking, so the player is returned to normal speed and paused
        // before ticks begin.
        if (!CONFIG_USE_THUMBS) {
            if (adapter.isPlaying()) {
                player.setPlaybackSpeed(1.0f);
                adapter.pause();
            }
        }

        fastForwardRewindHelper.onRewindButton();
    }

    public boolean isInFastForwardRewind() {
        return fastForwardRewindHelper.isEnabled();
    }

    public boolean isDoingFFWPlaybackSpeed() {
        return fastForwardRewindHelper.isDirectionForward() && supportsPlaybackSpecificSpeed();
    }

    /**
     * The state machine is stopped first so that no further tick runs; the speed reset and unmute
     * then undo what the speed path set.
     */
    public void stopFastForwardRewind() {
        ItvLog.d(TAG, "stopFastForwardRewind()");
        fastForwardRewindHelper.stop();

        player.setPlaybackSpeed(1.0f);
        player.unmute();
    }

    /**
     * Forwarded only; the state machine just logs it while a session is active.
     */
    public void onSeekCompleted() {
        fastForwardRewindHelper.onSeekCompleted();
    }
}
