/*
 * Schedules a delayed PARENTAL_RECHECK message for the moment the parental decision on the current
 * content may change. When the message arrives, it calls back a ParentalChecker held through a
 * weak reference. For a live TV schedule item, the time is the permission expiry, or a short
 * polling time while a running, restart-enabled program has no playback URL yet. For a channel, it
 * is the next program's start. Scheduling first removes any pending recheck, so at most one is
 * queued.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class PlaybackHandler extends Handler {
    private static final String TAG = "PlaybackHandler";

    /**
     * Held weakly so a queued message doesn't keep the checker alive. Once the checker is
     * collected, rechecks are dropped.
     */
    private WeakReference<ParentalChecker> checker;

    public static final int PARENTAL_RECHECK = 9;

    public interface ParentalChecker {
        void onParentalCheck(CommonInfo info);
    }

    public PlaybackHandler(ParentalChecker checker) {
        this.checker = new WeakReference<>(checker);
    }

    public void startParentalRecheck(CommonInfo info, PlayMode playMode) {
        ItvSession itvSession = ItvSession.getInstance();
        if (itvSession.getParental() == null || itvSession.getEpg() == null || info == null)
            return;

        // Stays 0 for any other type or play mode, which makes the delay negative and cancels any
        // pending recheck.
        long expiresAt = 0;
        if (info.getType() == ItvObjectType.TV_SCHEDULE && playMode == PlayMode.LIVE) {
            expiresAt = itvSession.getParental().getPermissions(info).getExpireTime();

            if (info instanceof TvProgram) {
                TvProgram tvProgram = (TvProgram) info;
                final boolean playbackUrlProvided = tvProgram.isCurrentlyRunning() && tvProgram.isRestartEnabled();
                if (playbackUrlProvided && tvProgram instanceof ItvTvAssetObject) {
                    ItvTvAssetObject assetObject = (ItvTvAssetObject) tvProgram;
                    // Without a playback URL, the permission expiry is replaced by a polling time
                    // from getRefreshInterval.
                    if (assetObject.getDefaultPlayableResource() == null || TextUtils.isEmpty(assetObject.getDefaultPlayableResource().getPlaybackUrl()))
                        //There is no current playback URL for the content yet
                        expiresAt = getRefreshInterval(tvProgram);
                }
            }
        } else if (info.getType() == ItvObjectType.TV_CHANNEL) {
            EpgDataManager epg = itvSession.getEpg();
            TvChannel channel = epg.getChannelByUri(info.getUri());
            if (channel == null)
                return;

            long nextProgramStartTime = epg.getNextProgramStartTime(channel);
            final long currentTime = System.currentTimeMillis();
            // If the next start is unknown and collectEpg returns true, the check is retried 10
            // seconds later. If collectEpg returns false, the value stays at or below 0 and the
            // recheck is cancelled.
            if (nextProgramStartTime <= 0 && epg.collectEpg(channel, currentTime))
                // No next program known yet, check again in 10 seconds.
                nextProgramStartTime = currentTime + TimeUnit.SECONDS.toMillis(10);

            expiresAt = nextProgramStartTime;
        }

        long now = System.currentTimeMillis();

        // expiresAt is an absolute time, so the delay is its distance from now. For example,
        // expiresAt 90,000 ms ahead gives a 90 second delay.
        long ms = expiresAt - now;
        if (ms > 0)
            scheduleParentalRecheck(ms, info);
        else {
            cancelParentalCheck();
        }
    }

    /**
     * Avoid spamming servers when determining if a mid-program content has a playable URL.
     */
    private long getRefreshInterval(TvProgram tvProgram) {
        // Returns an absolute time, not an interval. Before the start it returns the start time;
        // under 1 minute in, now + 10 s; under 5 minutes in, now + 30 s; after that, the program's
        // end. For example, 2 minutes in gives now + 30 s.
        long now = System.currentTimeMillis();
        long timeSinceStart = now - tvProgram.getStartDateTime();
        if (timeSinceStart < 0) {
            return tvProgram.getStartDateTime();
        }

        long interval;
        if (timeSinceStart < TimeUnit.MINUTES.toMillis(1)) {
            interval = TimeUnit.SECONDS.toMillis(10);
        } else if (timeSinceStart < TimeUnit.MINUTES.toMillis(5)) {
            interval = TimeUnit.SECONDS.toMillis(30);
        } else {
            return tvProgram.getEndDateTime();
        }
        return now + interval;
    }

    private void scheduleParentalRecheck(long ms, CommonInfo info) {
        cancelParentalCheck();
        ItvLog.i(TAG, "Scheduling parental recheck after " + ms / 1000 + " seconds.");

        // The content travels as the message object, so handleMessage can hand the same info back
        // to the checker.
        sendMessageDelayed(PlaybackHandler.this.obtainMessage(PARENTAL_RECHECK, info), ms);
    }

    public void cancelParentalCheck() {
        ItvLog.i(TAG, "cancelParentalCheck()");
        removeMessages(PlaybackHandler.PARENTAL_RECHECK);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case PARENTAL_RECHECK:
                // If the checker has been garbage-collected, the message is dropped silently.
                ParentalChecker checker = this.checker.get();
                if (checker != null) {
                    checker.onParentalCheck((CommonInfo) msg.obj);
                }
        }
    }

}
