/*
 * The events a PlayerContentDownloader reports for each DownloadContentInfo: readiness, progress
 * with a DownloadInfoStatus, completion with the storage used, failure, and changes in licence
 * validity.
 */
package com.vallenex.android.playback;

import com.vallenex.android.offline.DownloadInfoStatus;

/** Told how the downloads of contents go. */
public interface PlayerContentDownloaderCallbacks {

    /** the download's options are known (it can start) */
    void onInitialized(DownloadContentInfo content);

    /** @param progress 0–100 */
    void onStatusUpdate(DownloadContentInfo content, DownloadInfoStatus status, float progress);

    /**
     * @param usedStorage bytes the download takes
     * @param warning what went wrong on the way without stopping it, null when nothing
     */
    void onDownloaded(DownloadContentInfo content, long usedStorage, Exception warning);

    /**
     * The download stopped; error tells why.
     */
    void onError(DownloadContentInfo content, Exception error);

    /** the download's licence is valid (again) */
    void onDrmLicenseUpdated(DownloadContentInfo content);

    /** the download's licence ran out: it can't play until renewed */
    void onDrmLicenseExpired(DownloadContentInfo content);
}
