/*
 * Holds one screen's worth of guide rows: a window of channels and a start time, each row a list
 * of programmes. All row access is synchronized on the page, so one thread can fill rows while
 * another reads them. reset reuses the object for another window. EpgData pairs a page with the
 * screen rectangle it was requested for.
 */
package com.vallenex.android.backoffice.tv;

import android.graphics.Rect;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ListUtils;

/**
 * A page of the programme guide as a screen shows it: the programmes of a run of channels (from
 * startChannel, count of them) from a start time. Rows are addressed by the channel's index in
 * the lineup.
 */
public class EpgPage {

    /**
     * Lineup index of the page's first row; a lineup index minus this value gives the row.
     */
    private int startChannel;
    private int count;
    private long startTime;
    /**
     * One list per row; its length is always the clamped count.
     */
    private ItvList<TvProgram>[] channels;

    public EpgPage(int startChannel, int count, long startTime) {
        reset(startChannel, count, startTime);
    }

    /** Makes the page stand for another window, with empty rows. */
    @SuppressWarnings("unchecked")
    public synchronized void reset(int startChannel, int count, long startTime) {
        this.startChannel = startChannel;
        // A negative count is treated as zero, which gives a page with no rows.
        this.count = Math.max(0, count);
        this.startTime = startTime;
        // Java can't create a generic array, hence the raw array and the unchecked suppression.
        channels = new ItvList[this.count];
        for (int i = 0; i < this.count; i++) {
            channels[i] = new ItvList<>();
        }
    }

    /**
     * Compares the count as clamped by reset, so a page built with a negative count matches only a
     * count of 0.
     */
    public synchronized boolean equalsPage(int startChannel, int count, long startTime) {
        return this.startChannel == startChannel && this.count == count && this.startTime == startTime;
    }

    /** Sets the programmes of the page's i-th row. */
    public synchronized void set(int i, ItvList<TvProgram> programs) {
        // Indexes outside the page are ignored, and a null list is stored as an empty one, so get
        // never returns null.
        if (i >= 0 && i < channels.length) {
            channels[i] = programs == null ? new ItvList<>() : programs;
        }
    }

    /** The programmes of the page's i-th row. */
    public synchronized ItvList<TvProgram> get(int i) {
        // Outside the page a new empty list is returned and not kept, so anything added to it is
        // lost.
        return i >= 0 && i < channels.length ? channels[i] : new ItvList<>();
    }

    public synchronized ItvList<TvProgram>[] getChannels() {
        // The array is copied but the row lists are shared with the page.
        return channels.clone();
    }

    /** The programmes of the lineup's channel at the index (empty when it isn't on the page). */
    public synchronized ItvList<TvProgram> getChannelWithIndex(int channelIndex) {
        // Example: with startChannel 10, lineup index 12 is row 2 and index 9 is off the page,
        // which gives an empty list.
        return get(channelIndex - startChannel);
    }

    /** The programme of the channel whose start time hashes to the value, or null. */
    public synchronized TvProgram getProgramByTimeHash(int channelIndex, int hash) {
        for (TvProgram program : getChannelWithIndex(channelIndex)) {
            // The programme's start is hashed by ListUtils.getLongHash and cast to int before
            // comparing. The first programme in row order whose value matches is returned.
            if ((int) ListUtils.getLongHash(program.getStartDateTime()) == hash) {
                return program;
            }
        }
        return null;
    }

    /**
     * Unlike the other accessors this getter isn't synchronized, so it can see a value from before
     * a reset on another thread.
     */
    public int getStartChannel() {
        return startChannel;
    }

    public long getStartTime() {
        return startTime;
    }

    /** A page delivered to a guide view, with the screen area it was asked for. */
    public static class EpgData {
        private final Rect container;
        private final EpgPage data;

        public EpgData(Rect container, EpgPage data) {
            this.container = container;
            this.data = data;
        }

        public Rect getContainer() {
            return container;
        }

        public EpgPage getData() {
            return data;
        }
    }
}
