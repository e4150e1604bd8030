/*
 * Player-driven downloads follow a fixed order. add a content to learn its options, which
 * onInitialized reports, then download, suspend, resume or delete it. Progress, completion and
 * licence events go to the callbacks given to setCallbacks.
 */
package com.vallenex.android.playback;

/** Downloads contents with the player, for offline playback. */
public interface PlayerContentDownloader {

    /** Starts following a content (its options, then its download). */
    void add(DownloadContentInfo content);

    /** Stops following it; what was downloaded stays. */
    void remove(DownloadContentInfo content);

    /** Deletes what was downloaded of it. */
    void delete(DownloadContentInfo content);

    void download(DownloadContentInfo content);

    void suspend(DownloadContentInfo content);

    void resume(DownloadContentInfo content);

    /** Renews the licence of a downloaded content. */
    void renewKeys(DownloadContentInfo content);

    void setCallbacks(PlayerContentDownloaderCallbacks callbacks);

    void release();

    /** whether the downloads' playback time is counted (their licence allows so long a play) */
    boolean tracksPlaybackDuration();
}
