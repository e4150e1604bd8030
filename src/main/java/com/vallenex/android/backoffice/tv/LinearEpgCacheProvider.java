/*
 * Keeps per-channel arrays indexed by the channel's position: a programme list sorted by start,
 * fetched windows, requested windows and an end flag. The expected call order is: check
 * isEpgCollected and isEpgBeingRequestedFor, mark with setEpgBeingRequestedFor, then run the
 * browse runnable. That runnable fetches the aligned window, stores the programmes, records the
 * window as fetched, notifies the data manager and unmarks the request. A lock on epg[i] guards
 * the programme list, fetched[i] and endReached[i]. requested[i] has its own lock, so marking a
 * request never waits for a store.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Collects the guide window by window, as the screen asks for it: each request fetches its
 * windows (aligned to 30-minute slots) and adds the programmes to the channel's list.
 */
class LinearEpgCacheProvider extends AbsEpgCacheProvider {

    private static final String TAG = "LinearEpgCacheProvider";

    /**
     * One slot is 1,800,000 ms. All windows are whole multiples of it.
     */
    static final long SLOT = TimeUnit.MINUTES.toMillis(30);

    /** per channel: the programmes by start time, the fetched and the requested windows */
    private final ItvList<TvProgram>[] epg;
    /**
     * Each entry is a [start, end) pair in ms. Entries may overlap or repeat. Fetched windows are
     * only ever added, while requested ones are removed when their fetch finishes.
     */
    private final List<long[]>[] fetched;
    private final List<long[]>[] requested;
    /**
     * Set once a future window comes back empty, and never cleared.
     */
    private final boolean[] endReached;

    @SuppressWarnings("unchecked")
    LinearEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager manager, TvChannel[] channels) {
        super(edgeManager, manager, channels);
        // Java cannot create generic arrays, hence the raw arrays and the unchecked warning
        // suppressed above.
        epg = new ItvList[channels.length];
        fetched = new List[channels.length];
        requested = new List[channels.length];
        endReached = new boolean[channels.length];
        for (int i = 0; i < channels.length; i++) {
            epg[i] = new ItvList<>();
            fetched[i] = new ArrayList<>();
            requested[i] = new ArrayList<>();
        }
    }

    /** The window fetched for a request: the slots asked for, from the slot the start is in. */
    long[] alignedWindow(long startTime, int timeSlotsPerChannel) {
        // floorMod keeps the alignment correct for negative times as well. For example, startTime
        // 4,000,000 with 2 slots gives start 3,600,000 and end 7,200,000. A slot count of 0 or
        // less is raised to 1.
        long start = startTime - Math.floorMod(startTime, SLOT);
        return new long[]{start, start + Math.max(1, timeSlotsPerChannel) * SLOT};
    }

    /**
     * Moves position to the end of any range that contains it, making repeated passes until a pass
     * makes no progress, so the ranges may be in any order. For example, [10,20) and [0,10) cover
     * 5 to 20. With [0,10) and [12,20), the walk stops at 10 and the result is false. An empty
     * list covers only when from >= to.
     */
    private static boolean covers(List<long[]> ranges, long from, long to) {
        long position = from;
        boolean progressed = true;
        while (position < to && progressed) {
            progressed = false;
            for (long[] range : ranges) {
                if (range[0] <= position && range[1] > position) {
                    position = range[1];
                    progressed = true;
                }
            }
        }
        return position >= to;
    }

    private boolean valid(int channelIndex) {
        return channelIndex >= 0 && channelIndex < epg.length;
    }

    @Override
    public Runnable getChannelBrowseRunnable(final TvChannel channel, final long startTime, final int timeSlotsPerChannel,
                                             final Class<? extends TvProgram> scheduleBrowseClass) {
        return () -> {
            // An unknown channel returns before the try block, so nothing is fetched and no
            // request entry is removed.
            int index = findChannel(channel);
            if (index < 0) {
                return;
            }
            // Uses the same alignment as setEpgBeingRequestedFor, so the finally block can remove
            // exactly the pair that was added.
            long[] window = alignedWindow(startTime, timeSlotsPerChannel);
            try {
                JSONArray array = edgeManager.getTimeFrame(window[0], window[1], channel);
                ItvList<TvProgram> programs = new ItvList<TvProgram>().parseFromJSONArray(array, scheduleBrowseClass);
                setChannelForProgram(programs, channel);
                // Stored before notifying, so a listener that reads the cache sees the new
                // programmes.
                store(index, window, programs);
                EpgDataManager manager = getDataManager();
                if (manager != null) {
                    manager.notifyForUpdate(channel);
                }
            } catch (Exception e) {
                ItvLog.w(TAG, "Can't collect the guide of " + channel.getCallSign(), e);
            } finally {
                // Runs whether the fetch succeeded or failed, and removes every pair equal to this
                // window.
                synchronized (requested[index]) {
                    requested[index].removeIf(r -> r[0] == window[0] && r[1] == window[1]);
                }
            }
        };
    }

    /**
     * Keeps the list sorted by start. When the inherited setSchedule returns false, the program
     * goes before the first entry whose start is not earlier. It replaces that entry if the starts
     * are equal. For example, with starts [100, 300], a program starting at 200 is inserted at
     * index 1, and one starting at 300 replaces index 1.
     */
    private void store(int index, long[] window, ItvList<TvProgram> programs) {
        synchronized (epg[index]) {
            for (TvProgram program : programs) {
                boolean replaced = setSchedule(epg[index], program);
                if (!replaced) {
                    int at = 0;
                    while (at < epg[index].size() && epg[index].get(at).getStartDateTime() < program.getStartDateTime()) {
                        at++;
                    }
                    if (at < epg[index].size() && epg[index].get(at).getStartDateTime() == program.getStartDateTime()) {
                        epg[index].set(at, program);
                    } else {
                        epg[index].add(at, program);
                    }
                }
            }
            // The window counts as fetched even when it returned no programmes.
            fetched[index].add(window);
            // Only an empty window that starts after now marks the end. An empty window in the
            // past leaves the flag unchanged.
            if (programs.isEmpty() && window[0] > System.currentTimeMillis()) {
                endReached[index] = true;
            }
        }
    }

    @Override
    public ItvList<TvProgram> getChannelEpg(int channelIndex) {
        if (!valid(channelIndex)) {
            return new ItvList<>();
        }
        synchronized (epg[channelIndex]) {
            // Copies the list under the lock so the caller can iterate without holding it.
            return new ItvList<>(epg[channelIndex]);
        }
    }

    @Override
    public List<TvProgram> getCollectedEpg(int channelIndex, long startTime, int timeSlotsPerChannel) {
        // null means the window is not yet collected, which differs from an empty list for a
        // collected window with no programmes.
        return isEpgCollected(channelIndex, startTime, timeSlotsPerChannel)
                ? getTimeSpan(channelIndex, startTime, timeSlotsPerChannel) : null;
    }

    @Override
    public ItvList<TvProgram> getTimeSpan(int channelIndex, long startTime, int timeSlotsPerChannel) {
        ItvList<TvProgram> span = new ItvList<>();
        if (!valid(channelIndex)) {
            return span;
        }
        // Unlike isEpgCollected, this uses the unaligned start. A programme is included when it
        // overlaps [startTime, end). For example, one ending exactly at startTime is left out.
        long end = startTime + Math.max(1, timeSlotsPerChannel) * SLOT;
        synchronized (epg[channelIndex]) {
            for (TvProgram program : epg[channelIndex]) {
                if (program.getEndDateTime() > startTime && program.getStartDateTime() < end) {
                    span.add(program);
                }
            }
        }
        return span;
    }

    @Override
    public boolean isEpgCollected(int channelIndex, long startTime, int timeSlotsPerChannel) {
        if (!valid(channelIndex)) {
            return false;
        }
        long[] window = alignedWindow(startTime, timeSlotsPerChannel);
        synchronized (epg[channelIndex]) {
            // fetched is read under the epg lock because store adds to it under that same lock.
            return covers(fetched[channelIndex], window[0], window[1]);
        }
    }

    @Override
    public boolean isEpgBeingRequestedFor(int channelIndex, long startTime, int timeSlotsPerChannel) {
        if (!valid(channelIndex)) {
            return false;
        }
        long[] window = alignedWindow(startTime, timeSlotsPerChannel);
        synchronized (requested[channelIndex]) {
            return covers(requested[channelIndex], window[0], window[1]);
        }
    }

    @Override
    public void setEpgBeingRequestedFor(int channelIndex, long startTime, int timeSlotsPerChannel) {
        if (valid(channelIndex)) {
            synchronized (requested[channelIndex]) {
                // Duplicates are allowed. The runnable's finally block removes all equal pairs
                // once the fetch ends.
                requested[channelIndex].add(alignedWindow(startTime, timeSlotsPerChannel));
            }
        }
    }

    @Override
    public boolean setSchedule(TvProgram program) {
        // Finds the channel by id rather than by index. A channel that is not present gives false.
        int index = findChannelWithId(program.getChannelId());
        if (index < 0) {
            return false;
        }
        synchronized (epg[index]) {
            return setSchedule(epg[index], program);
        }
    }

    @Override
    public long getNextProgramStartTime(TvChannel channel) {
        int index = findChannel(channel);
        if (index < 0) {
            return 0;
        }
        long now = System.currentTimeMillis();
        synchronized (epg[index]) {
            for (TvProgram program : epg[index]) {
                // Because the list is sorted by start, the first future start is the next one. The
                // result is 0 when there is none or the channel is unknown.
                if (program.getStartDateTime() > now) {
                    return program.getStartDateTime();
                }
            }
        }
        return 0;
    }

    @Override
    public long getLastProgramStartTime(int channelIndex) {
        if (!valid(channelIndex)) {
            return 0;
        }
        synchronized (epg[channelIndex]) {
            // The last element has the latest start because store keeps the list sorted.
            return epg[channelIndex].isEmpty() ? 0 : epg[channelIndex].get(epg[channelIndex].size() - 1).getStartDateTime();
        }
    }

    @Override
    public boolean isEndOfEpgReached(int channelIndex) {
        // Reads the flag without taking the epg lock that store uses to write it.
        return valid(channelIndex) && endReached[channelIndex];
    }

    @Override
    public long getNextEpgUpdateTime(long now) {
        // Finds the earliest end after now across all channels. For example, with now 1,000 and
        // ends at 500, 3,000 and 2,000, the result is 2,000. With no such programme the result is
        // now + SLOT.
        long next = Long.MAX_VALUE;
        for (ItvList<TvProgram> programs : epg) {
            synchronized (programs) {
                for (TvProgram program : programs) {
                    if (program.getEndDateTime() > now && program.getEndDateTime() < next) {
                        next = program.getEndDateTime();
                    }
                }
            }
        }
        return next == Long.MAX_VALUE ? now + SLOT : next;
    }
}
