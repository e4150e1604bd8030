/*
 * Keeps one image slot for each seek position in the SeekData and places incoming thumbnails in
 * the slot of the last position at or before their timestamp. getThumbnailIndex does that lookup
 * with a binary search over the sorted positions. Storing a thumbnail and telling listeners are
 * separate steps: addThumbnail only fills the slot, and the onUpdated and
 * onThumbnailRequestFinished calls pass results on to every registered listener. The slot array is
 * handed out live, so anything that displays it sees later writes.
 */
package com.vallenex.android.playback;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the seek thumbnails of the content playing, one slot per seek position, and tells its
 * listeners of each one stored and of each request that ends.
 */
public abstract class ThumbnailHandler {

    protected final Context mContext;
    protected final SeekData mSeekData;
    protected final MinervaPlayer mMinervaPlayer;
    /**
     * One slot per position, fixed when constructed. An entry stays null until a thumbnail for
     * that position is stored.
     */
    private final byte[][] thumbnails;
    /**
     * Iteration works on a snapshot, so listeners can be added from another thread while a
     * dispatch is running. Adding the same listener twice makes it called twice.
     */
    private final List<ThumbnailRequestResultListener> listeners = new CopyOnWriteArrayList<>();

    protected ThumbnailHandler(Context context, SeekData seekData, MinervaPlayer player) {
        mContext = context;
        mSeekData = seekData;
        mMinervaPlayer = player;
        // seekData.positions must be non-null here. Its length fixes the slot count for the life
        // of the handler.
        thumbnails = new byte[seekData.positions.length][];
    }

    /** the index of the last position at or before the time (0 before the first, -1 with none) */
    public static int getThumbnailIndex(long[] positions, long position) {
        if (positions == null || positions.length == 0) {
            return -1;
        }
        int low = 0;
        int high = positions.length - 1;
        while (low < high) {
            // Rounds the midpoint up so that setting low to mid always moves forward. Rounding
            // down would loop forever once high is low + 1. The unsigned shift keeps the mean
            // right even if the sum of the two indices overflows int.
            int mid = (low + high + 1) >>> 1;
            if (positions[mid] <= position) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        // With positions {0, 10000, 20000} and 15000: mid 1 (10000 ≤ 15000) sets low to 1, then
        // mid 2 (20000 > 15000) sets high to 1, so the result is 1. With a time of -5 every probe
        // lowers high, so the result is 0.
        return low;
    }

    /** A thumbnail handed over as the player's own image object; the index stored, -1 when refused. */
    protected abstract int addThumbnail(Object bmp);

    /** Stores the image of the position nearest the timestamp; its index, -1 when out of range. */
    public int addThumbnail(long timestamp, byte[] data) {
        int index = getThumbnailIndex(mSeekData.positions, timestamp);
        if (index < 0 || data == null) {
            return -1;
        }
        // A later thumbnail for the same slot replaces the earlier one. Listeners are not told
        // here.
        thumbnails[index] = data;
        return index;
    }

    /** the slots (null until filled), shared with whoever displays them */
    public byte[][] getThumbnailsData() {
        return thumbnails;
    }

    public void addRequestFinishListener(ThumbnailRequestResultListener listener) {
        listeners.add(listener);
    }

    public void onUpdated(int index, byte[] data) {
        for (ThumbnailRequestResultListener listener : listeners) {
            listener.onThumbnailRequestResultUpdated(index, data);
        }
    }

    public void onThumbnailRequestFinished(boolean success, int timestamp) {
        for (ThumbnailRequestResultListener listener : listeners) {
            listener.onThumbnailRequestResultFinished(success, timestamp);
        }
    }
}
