/*
 * Base class for EPG cache providers. It holds a fixed channel lineup array, the edge manager and
 * a weak reference to the owning EPG data manager. Subclasses share helpers that map channels to
 * lineup positions, by equality or by id, and that read positions with a bounds check. Other
 * helpers swap a program in a list for the one with the same URI and assign a channel to every
 * program in a list.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

import java.lang.ref.WeakReference;

abstract class AbsEpgCacheProvider implements EpgCacheProvider {
    private static final String TAG = "AbsEpgCacheProvider";
    final TvChannel[] channelLineup;
    final ItvEdgeManager edgeManager;
    /**
     * Held weakly so this provider does not keep the data manager alive; getDataManager can return
     * null once it has been collected.
     */
    private final WeakReference<EpgDataManager> managerRef;

    AbsEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager manager, TvChannel[] channels) {
        this.edgeManager = edgeManager;
        managerRef = new WeakReference<>(manager);
        channelLineup = channels;
    }

    /**
     * Finds the channel in the lineup that equals the given one
     * @param tvChannel channel to look for, may be null
     * @return index of Channel Position or -1 if not found
     */
    final int findChannel(final TvChannel tvChannel) {
        // Starting at -1 covers a null channel. When the loop runs off the end, i equals the
        // lineup length and is reset to -1. The warning is logged both for null and for a channel
        // that is not found.
        int i = -1;
        if (tvChannel != null) {
            for (i = 0; i < channelLineup.length; i++) {
                if (channelLineup[i].equals(tvChannel)) {
                    break;
                }
            }
            if (i == channelLineup.length) {
                i = -1;
            }
        }
        if (i == -1) {
            ItvLog.w(TAG, String.format("channel not found (channel: %s) (lineup: %s)", tvChannel, ListUtils.toString(channelLineup)));
        }
        return i;
    }

    final int findChannelWithId(int channelId) {
        int i;
        for (i = 0; i < channelLineup.length; i++) {
            if (channelLineup[i].getChannelId() == channelId) {
                break;
            }
        }
        // First match wins when ids repeat. With a lineup of 3 and no match, i ends at 3 and the
        // method returns -1.
        return i != channelLineup.length ? i : -1;
    }

    final TvChannel getChannel(int i) {
        // Out-of-range indexes, such as the -1 from the find methods, give null instead of
        // throwing.
        return (i < 0 || i >= channelLineup.length) ? null : channelLineup[i];
    }

    /**
     * Replaces only the first entry whose URI equals the new program's URI, in place. The list is
     * left unchanged and false is returned when nothing matches.
     */
    final boolean setSchedule(ItvList<TvProgram> itvList, TvProgram tvProgram) {
        for (int i = 0; i < itvList.size(); i++) {
            TvProgram tvProgram2 = itvList.get(i);
            if (tvProgram2.getUri().equals(tvProgram.getUri())) {
                ItvLog.d(TAG, "found " + tvProgram.getTitle());
                itvList.set(i, tvProgram);
                return true;
            }
        }
        return false;
    }

    final EpgDataManager getDataManager() {
        return managerRef.get();
    }

    /**
     * Mutates each program in place; nothing is copied.
     */
    final void setChannelForProgram(ItvList<? extends TvProgram> programs, TvChannel tvChannel) {
        for (TvProgram program : programs) {
            program.setChannel(tvChannel);
        }
    }
}
