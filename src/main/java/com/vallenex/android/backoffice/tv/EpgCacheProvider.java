/*
 * Defines the guide cache used by the EPG code: a per-channel store of programmes, keyed by the
 * channel's index in the lineup. Callers ask whether a window is collected or already being
 * requested, mark it as requested, and run the returned Runnable to fetch and store it. After
 * that, the programmes can be read per window or per channel. Single programmes can be replaced by
 * uri, and the ends of collected programmes tell when the guide next changes.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import java.util.List;

/**
 * Holds the programme guide collected so far, per channel of the lineup (by index), and fetches
 * more of it. Time windows are given as a start and a number of 30-minute slots.
 */
interface EpgCacheProvider {

    /** Work that fetches the channel's programmes for the window and stores them. */
    Runnable getChannelBrowseRunnable(TvChannel channel, long startTime, int timeSlotsPerChannel,
                                      Class<? extends TvProgram> scheduleBrowseClass);

    /** All programmes collected for the channel, by start time. */
    ItvList<TvProgram> getChannelEpg(int channelIndex);

    /** The programmes in the window, or null while the window isn't collected. */
    List<TvProgram> getCollectedEpg(int channelIndex, long startTime, int timeSlotsPerChannel);

    /** The collected programmes that overlap the window (possibly none). */
    ItvList<TvProgram> getTimeSpan(int channelIndex, long startTime, int timeSlotsPerChannel);

    /**
     * True when the programmes of this channel window are stored, which is when getCollectedEpg
     * has a list to return.
     */
    boolean isEpgCollected(int channelIndex, long startTime, int timeSlotsPerChannel);

    /**
     * Reports whether the window has been marked by setEpgBeingRequestedFor, for the same channel
     * index, start and slot count.
     */
    boolean isEpgBeingRequestedFor(int channelIndex, long startTime, int timeSlotsPerChannel);

    /**
     * Marks the window as being requested, so a later isEpgBeingRequestedFor for it returns true.
     */
    void setEpgBeingRequestedFor(int channelIndex, long startTime, int timeSlotsPerChannel);

    /** Replaces the collected programme with the same uri; false when there is none. */
    boolean setSchedule(TvProgram program);

    /** Start of the channel's next programme after now, 0 when unknown. */
    long getNextProgramStartTime(TvChannel channel);

    /** Start of the channel's last collected programme, 0 when none. */
    long getLastProgramStartTime(int channelIndex);

    /** True once the backend had no programmes past the collected ones. */
    boolean isEndOfEpgReached(int channelIndex);

    /** The first time after now at which a collected programme ends (the guide changes then). */
    long getNextEpgUpdateTime(long now);
}
