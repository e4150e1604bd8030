/*
 * Lifecycle states of one part of a download, from unknown or pending through to ok, failed or
 * expired.
 */
package com.vallenex.android.offline;

/** The state of one side of a download (the file, the rent, the PRM rights, the player keys). */
public enum DownloadInfoStatus {
    Unknown,
    Pending,
    InProgress,
    Paused,
    Ok,
    Failed,
    Expired
}
