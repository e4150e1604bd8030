/*
 * Maps player positions and durations onto a progress scale padded with time before and after the
 * program, and maps positions on that scale back for seeking. Pad values come from the program
 * schedule and from the playable resource, in milliseconds, with -1 meaning unset; reset clears
 * them and init fills them. Padding is added only for live play when the item supports restart or
 * network pause; otherwise positions pass through unchanged.
 */
package com.vallenex.itvfusion.tv.yourtv.utils;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.utils.PlaybackUtils;

public class PlayerAdapterFakeProgress {

    private long schedulePadinMs; // schedule
    private long schedulePadoutMs; // schedule
    private long prmPadinMs; // PlayableResource
    private long prmPadoutMs; // PlayableResource
    private boolean hasRestartTv;
    private boolean hasNPLT;

    private PlayMode playMode;

    public PlayerAdapterFakeProgress() {
        reset();
    }

    /**
     * Pads arrive in seconds and are stored as milliseconds, so a padin of 60 becomes 60,000; a
     * null resource leaves its pads as they were.
     */
    public void init(CommonInfo commonInfo, PlayableResource playableResource, PlayMode playMode) {
        setCommonInfo(commonInfo);

        if (playableResource != null) {
            prmPadinMs = playableResource.getPadin() * 1000; // secs -> MS
            prmPadoutMs = playableResource.getPadout() * 1000; // secs -> MS
        }
        this.playMode = playMode;
    }

    public void setCommonInfo(final CommonInfo commonInfo) {
        // Items that are not Playable keep their previous schedule pads, but the two flags are
        // recomputed for every item.
        if (commonInfo instanceof Playable) {
            Playable playable = (Playable)commonInfo;
            schedulePadinMs = playable.getPadin() * 1000; // secs -> MS
            schedulePadoutMs = playable.getPadout() * 1000; // secs -> MS
        }
        this.hasRestartTv = PlaybackUtils.hasRestartTv(commonInfo);
        this.hasNPLT = PlaybackUtils.hasNetworkPauseLiveTv(commonInfo);
    }

    /**
     * Unlike init, these values are stored as given, with no conversion from seconds to
     * milliseconds.
     */
    public void setScheduledPadinPadout(final long schedulePadin, final long schedulePadout) {
        schedulePadinMs = schedulePadin;
        schedulePadoutMs = schedulePadout;
    }

    public long getSchedulePadinMs() {
        return schedulePadinMs;
    }

    public long getSchedulePadoutMs() {
        return schedulePadoutMs;
    }

    public void reset() {
        schedulePadinMs = -1L;
        schedulePadoutMs = -1L;
        prmPadinMs = -1L;
        prmPadoutMs = -1L;
        playMode = PlayMode.UNKNOWN;
    }

    /**
     * When padding is shown, only the schedule pad counts; otherwise the resource pad is
     * preferred, then the schedule pad, and 0 is returned when neither is set.
     */
    public long getPadin() {
        if (canShowFakePadinPadout()) {
            if (schedulePadinMs != -1L) {
                return schedulePadinMs;
            }
        } else {
            if (prmPadinMs != -1L) {
                return prmPadinMs;
            }
            if (schedulePadinMs != -1L) {
                return schedulePadinMs;
            }
        }
        return 0L;
    }

    public long getPadout() {
        if (canShowFakePadinPadout()) {
            if (schedulePadoutMs != -1L) {
                return schedulePadoutMs;
            }
        } else {
            if (prmPadoutMs != -1L) {
                return prmPadoutMs;
            }
            if (schedulePadoutMs != -1L) {
                return schedulePadoutMs;
            }
        }
        return 0L;
    }

    /**
     * With a padin of 60,000 ms and a padout of 120,000 ms, a real duration of 1,800,000 becomes
     * 1,980,000.
     */
    public long getFakeProgressDuration(long realDuration) {
        if (canShowFakePadinPadout()) {
            return realDuration + getPadin() + getPadout();
        }
        return realDuration;
    }

    public long getFakeProgressPosition(long realPosition) {
        if (canShowFakePadinPadout()) {
            return realPosition + getPadin();
        }
        return realPosition;
    }

    /**
     * Reverses getFakeProgressPosition: a fake position of 90,000 with a padin of 60,000 seeks to
     * 30,000.
     */
    public long getRealSeekPosition(long fakeProgressPosition) {
        if (canShowFakePadinPadout()) {
            return fakeProgressPosition - getPadin();
        }
        return fakeProgressPosition;
    }

    /**
     * Padding applies only in LIVE mode, and only when restart TV or network pause live TV is
     * available.
     */
    private boolean canShowFakePadinPadout() {
        if (playMode == PlayMode.LIVE) {
            return hasRestartTv || hasNPLT;
        }
        return false;
    }
}
