/*
 * Defines the base for fetching seek thumbnails and records, in a shared volatile state, whether a
 * fetch is running. Subclasses start, cancel and steer the fetch. As a listener, the class falls
 * back to IDLE whenever any request ends, whether or not it succeeded.
 */
package com.vallenex.android.playback;

/** Fetches the seek thumbnails of the content playing, one request at a time. */
public abstract class ThumbnailRequester implements ThumbnailRequestResultListener {

    public enum State {
        IDLE,
        REQUESTING,
        FINISHED
    }

    protected final MinervaPlayer mMinervaPlayer;
    protected final SeekData mSeekData;
    /**
     * Volatile, so a state set on one thread is seen by readers on any other. This class itself
     * only sets IDLE, and REQUESTING and FINISHED come through setState.
     */
    private volatile State state = State.IDLE;

    protected ThumbnailRequester(MinervaPlayer player, SeekData seekData) {
        mMinervaPlayer = player;
        mSeekData = seekData;
    }

    public State getState() {
        return state;
    }

    protected void setState(State state) {
        this.state = state;
    }

    /** Starts fetching; false while it cannot yet (the duration is unknown). */
    public abstract boolean request();

    public abstract void cancel();

    /** the largest distance (ms) at which a neighbouring thumbnail may stand in for a position */
    public abstract long getSearchRange();

    /** The viewer seeks there: the thumbnails around it come next. */
    public abstract void onProgressChanged(long position);

    @Override
    public void onThumbnailRequestResultUpdated(int index, byte[] data) {
    }

    @Override
    public void onThumbnailRequestResultFinished(boolean success, long position) {
        // Set whatever success reports, so a failed request also leaves the requester free to
        // request again.
        setState(State.IDLE);
    }
}
