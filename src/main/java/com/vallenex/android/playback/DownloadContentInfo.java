/*
 * Describes one content to the player's downloader: its id, its title, where to save it, the
 * playable resource to fetch, and the bitrate and track-language preferences used to choose what
 * to download. Implementations are passed to PlayerContentDownloader and come back in its
 * callbacks.
 */
package com.vallenex.android.playback;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayableResource;

/** What the player's downloader needs to know of a content to download and play it offline. */
public interface DownloadContentInfo {

    /** the id of the download of that content (its content id) */
    static String getDownloadIfFor(CommonInfo content) {
        // Because the download id is just the content id, the download of a content can be found
        // again from the content alone.
        return content.getContentId();
    }

    String getDownloadId();

    String getDownloadTitle();

    /** the folder the player saves the download in */
    String getDownloadSavePathPlayer();

    /** the downloaded file, null until the download ends */
    String getDownloadedFilePath();

    PlayableResource getDownloadPlayableResource();

    /** bit/s; 0 for the best */
    long getDownloadPreferredBitrate();

    String[] getDownloadPreferredAudioLanguages();

    String[] getDownloadPreferredSubtitleLanguages();

    boolean isEncrypted();

    String getResourceUrlsForLog();
}
