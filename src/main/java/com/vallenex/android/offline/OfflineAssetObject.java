/*
 * Wraps a VOD asset with the extra state needed to download it and play it offline. The
 * constructors trim the copied asset: they drop provider, credits and season, rebuild the series
 * with an emptied seasons list, and record a creation time. Keys, PRM and rent statuses are each
 * stored, but their getters return the stored value only for explicit states such as Failed,
 * InProgress or Pending. Otherwise they derive Ok or Expired from the clock, the purchase state
 * and download completion. getDownloadStatusCombined checks keys, then PRM, then rent, then the
 * download itself, and returns the first status that is not Ok. setPrmKeys stamps the license
 * durations and expiration times that isExpiredPrm and isExpiredPlayerKeys later compare with the
 * current time.
 */
package com.vallenex.android.offline;

import com.vallenex.android.PRMManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.playback.DownloadContentInfo;

/**
 * Item supported for offline download and offline playback
 *
 * Handles its common state (download/prm status, player keys, etc)
 * Also is the main interface between offline and playback, meaning its fields (direct or indirect)
 * are interrogated by it for playback purposes
 */

public class OfflineAssetObject extends ItvVodAssetObject implements DownloadContentInfo {

    /**
     * Stores userDownloadPath as the path handed to the player and trims members the offline copy
     * does not keep. The creation timestamp set at the end is what getDownloadOrderTs returns for
     * ordering downloads.
     */
    public OfflineAssetObject(ItvVodAssetObject originalAsset, String userDownloadPath) {
        super(originalAsset);

        this.downloadSavePathPlayer = userDownloadPath;

        // remove members we don't necessarily need already resolved
        setTvnProviderUnit(null);
        setCreditsUnit(null);
        // drop the parent season; keep a copy of the parent series without its seasons list
        setSeason(null);
        // A null series stays null, and the null check below keeps the seasons-list clearing from
        // running on it.
        setSeries(originalAsset.getSeries() != null ? new ItvVodSeriesObject(originalAsset.getSeries()) : null);
        if (getSeries() != null && getSeries().getSeasonsList() != null) {
            getSeries().getSeasonsList().clear();
        }

        this.downloadCreateTs = System.currentTimeMillis();
    }

    // copy constructor
    public OfflineAssetObject(OfflineAssetObject source) {
        // Copies the raw status fields rather than the getter results, so derived Ok or Expired
        // values are recomputed later, not frozen. The array and PlayableResource fields are
        // assigned by reference, so both objects share the same preferred-language arrays and
        // resource instance.
        super(source);
        this.downloadStatus = source.downloadStatus;
        this.rentStatus = source.rentStatus;
        this.prmStatus = source.prmStatus;
        this.keysStatus = source.keysStatus;
        this.downloadProgress = source.downloadProgress;
        this.downloadSavePathPlayer = source.downloadSavePathPlayer;
        this.downloadedFilePath = source.downloadedFilePath;
        this.offlineOptionsInitialized = source.offlineOptionsInitialized;
        this.lastPrmResponseTs = source.lastPrmResponseTs;
        this.downloadPlayableResource = source.downloadPlayableResource;
        this.downloadPreferredBitrate = source.downloadPreferredBitrate;
        this.downloadCreateTs = source.downloadCreateTs;
        this.downloadFinishTs = source.downloadFinishTs;
        this.prmDownloadKeyDurationSec = source.prmDownloadKeyDurationSec;
        this.prmDownloadKeyExpirationTs = source.prmDownloadKeyExpirationTs;
        this.prmPlaybackDurationSec = source.prmPlaybackDurationSec;
        this.prmPlaybackExpirationTs = source.prmPlaybackExpirationTs;
        this.downloadActualSizeBytes = source.downloadActualSizeBytes;
        this.downloadPreferredAudioLanguages = source.downloadPreferredAudioLanguages;
        this.downloadPreferredSubtitleLanguages = source.downloadPreferredSubtitleLanguages;
        this.downloadIsManualPaused = source.downloadIsManualPaused;
        this.syncBookmarkToServer = source.syncBookmarkToServer;

        // reset our references with deep copies; this prevents various copy() operations on these
        // from leading to unexpected results
        setSeason(null);
        // Same trimming as the other constructor: the copy holds no season and a series whose
        // seasons list is emptied.
        setSeries(source.getSeries() != null ? new ItvVodSeriesObject(source.getSeries()) : null);
        if (getSeries() != null && getSeries().getSeasonsList() != null) {
            getSeries().getSeasonsList().clear();
        }
    }

    //
    // Download info
    //

    @Override
    public String getDownloadId() {
        // The id is computed by the interface's static helper from this object's own data.
        return DownloadContentInfo.getDownloadIfFor(this);
    }

    @Override
    public String getDownloadTitle() {
        return getTitle();
    }

    @Override
    public String getDownloadSavePathPlayer() {
        return downloadSavePathPlayer;
    }

    /**
     * Assigned only by the constructors; no setter exists, so it stays fixed for the life of the
     * object.
     */
    private String downloadSavePathPlayer;  // this gets passed to player

    // falls back to the save path plus the content id when the downloaded file path is not known
    public String getDownloadedFilePathFallback() {
        // Example: downloadedFilePath null, save path "/dl" and content id "42" give "/dl/42";
        // once setDownloadedFilePath has stored a path, that path is returned unchanged.
        return getDownloadedFilePath() != null ? getDownloadedFilePath()
                : (getDownloadSavePathPlayer() + "/" + getContentId());
    }

    @Override
    public String getDownloadedFilePath() {
        return downloadedFilePath;
    }

    public void setDownloadedFilePath(String downloadedFilePath) {
        this.downloadedFilePath = downloadedFilePath;
    }

    private String downloadedFilePath;  // full path where the downloaded file was saved

    @Override
    public PlayableResource getDownloadPlayableResource() {
        return downloadPlayableResource;
    }

    public void setDownloadPlayableResource(PlayableResource downloadPlayableResource) {
        this.downloadPlayableResource = downloadPlayableResource;
    }

    private PlayableResource downloadPlayableResource;

    @Override
    public long getDownloadPreferredBitrate() {
        return downloadPreferredBitrate;
    }

    public void setDownloadPreferredBitrate(long downloadPreferredBitrate) {
        this.downloadPreferredBitrate = downloadPreferredBitrate;
    }

    private long downloadPreferredBitrate;

    //
    // Download/parent status determined fields
    //

    public DownloadInfoStatus getDownloadStatus() {
        // A null value can arrive through setDownloadStatus(null) or the copy constructor. It is
        // replaced by Unknown and stored, so this getter never returns null.
        if (downloadStatus == null) {
            downloadStatus = DownloadInfoStatus.Unknown;
        }
        return downloadStatus;
    }

    public DownloadInfoStatus getDownloadStatusCombined() {
        // overall status is downloadStatus, except first non-functional check
        DownloadInfoStatus status = getKeysStatus();
        if (status != DownloadInfoStatus.Ok) {
            return status;
        }
        status = getPrmStatus();
        if (status != DownloadInfoStatus.Ok) {
            return status;
        }
        status = getRentStatus();
        if (status != DownloadInfoStatus.Ok) {
            return status;
        }
        return getDownloadStatus();
    }

    public void setDownloadStatus(DownloadInfoStatus status) {
        this.downloadStatus = status;
    }

    private DownloadInfoStatus downloadStatus = DownloadInfoStatus.Pending;

    public DownloadInfoStatus getRentStatus() {
        // Only Failed, InProgress and Pending are returned as stored. Any other stored value,
        // including Expired or Ok, is ignored and recomputed from isPurchased().
        if (rentStatus == DownloadInfoStatus.Failed
                || rentStatus == DownloadInfoStatus.InProgress
                || rentStatus == DownloadInfoStatus.Pending) {
            return rentStatus;
        }
        return !isPurchased() ? DownloadInfoStatus.Expired : DownloadInfoStatus.Ok;
    }

    public void setRentStatus(DownloadInfoStatus status) {
        this.rentStatus = status;
    }

    private DownloadInfoStatus rentStatus = DownloadInfoStatus.Pending;

    // unless failed, in progress or pending, the prm status is determined by the expiration
    // of the download/playback keys

    public DownloadInfoStatus getPrmStatus() {
        // A stored Expired or Ok is not kept; it is recomputed from the key expiration timestamps
        // through isExpiredPrm().
        if (prmStatus == DownloadInfoStatus.Failed
                || prmStatus == DownloadInfoStatus.InProgress
                || prmStatus == DownloadInfoStatus.Pending
                ) {
            return prmStatus;
        }
        return isExpiredPrm() ? DownloadInfoStatus.Expired : DownloadInfoStatus.Ok;
    }

    public void setPrmStatus(DownloadInfoStatus status) {
        this.prmStatus = status;
    }

    private DownloadInfoStatus prmStatus = DownloadInfoStatus.Pending;

    public DownloadInfoStatus getKeysStatus() {
        // Unlike rent and PRM, a stored Expired is kept here, so an explicit key expiry sticks
        // until setKeysStatus changes it. The field starts as Ok, so a fresh object goes straight
        // to the derived check.
        if (keysStatus == DownloadInfoStatus.Failed
                || keysStatus == DownloadInfoStatus.InProgress
                || keysStatus == DownloadInfoStatus.Expired
                || keysStatus == DownloadInfoStatus.Pending
                ) {
            return keysStatus;
        }
        return isExpiredPlayerKeys() ? DownloadInfoStatus.Expired : DownloadInfoStatus.Ok;
    }

    public void setKeysStatus(DownloadInfoStatus status) {
        this.keysStatus = status;
    }

    private DownloadInfoStatus keysStatus = DownloadInfoStatus.Ok;

    public boolean isRentOrPrmOrKeysInProgress() {
        // Uses the derived getters, so only states returned as InProgress count; a stored value
        // that a getter recomputes does not.
        return getRentStatus() == DownloadInfoStatus.InProgress
                || getPrmStatus() == DownloadInfoStatus.InProgress
                || getKeysStatus() == DownloadInfoStatus.InProgress;
    }

    public float getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    private float downloadProgress = 0f;

    //
    // Expiry etc members
    //

    public long getDownloadCreateTs() {
        return downloadCreateTs;
    }

    public void setDownloadCreateTs(long downloadCreateTs) {
        this.downloadCreateTs = downloadCreateTs;
    }

    private long downloadCreateTs;

    public long getDownloadFinishTs() {
        return downloadFinishTs;
    }

    public void setDownloadFinishTs(long downloadFinishTs) {
        this.downloadFinishTs = downloadFinishTs;
    }

    private long downloadFinishTs;

    @Override
    public String[] getDownloadPreferredAudioLanguages() {
        return downloadPreferredAudioLanguages;
    }

    public void setDownloadPreferredAudioLanguages(String[] langs) {
        this.downloadPreferredAudioLanguages = langs;
    }

    private String[] downloadPreferredAudioLanguages;

    @Override
    public String[] getDownloadPreferredSubtitleLanguages() {
        return downloadPreferredSubtitleLanguages;
    }

    public void setDownloadPreferredSubtitleLanguages(String[] langs) {
        this.downloadPreferredSubtitleLanguages = langs;
    }

    private String[] downloadPreferredSubtitleLanguages;

    public boolean isDownloadIsManualPaused() {
        return downloadIsManualPaused;
    }

    public void setDownloadIsManualPaused(boolean downloadIsManualPaused) {
        this.downloadIsManualPaused = downloadIsManualPaused;
    }

    private boolean downloadIsManualPaused;

    //
    // Keys durations (all in seconds) / expiration times
    //

    /**
     * Duration (in seconds) of the download keys.
     */
    public long getPrmDownloadKeyDurationSec() {
        return prmDownloadKeyDurationSec;
    }

    public void setPrmDownloadKeyDurationSec(long downloadKeyDurationSec) {
        this.prmDownloadKeyDurationSec = downloadKeyDurationSec;
    }

    /**
     * Exact date (in millis) for the expiration of the download keys; they are set relative to
     * the time they are received.
     */
    public long getPrmDownloadKeyExpirationTs() {
        return prmDownloadKeyExpirationTs;
    }

    public void setPrmDownloadKeyExpirationTs(long exp) {
        this.prmDownloadKeyExpirationTs = exp;
    }

    /**
     * The argument is in milliseconds. Zero or a negative value leaves the previous expiration
     * untouched. Example: 3600000 sets the expiry one hour from now.
     */
    public void setPrmDownloadKeyExpirationTsFromNow(long downloadKeyExpirationDuration) {
        if (downloadKeyExpirationDuration > 0) {
            setPrmDownloadKeyExpirationTs(System.currentTimeMillis() + downloadKeyExpirationDuration);
        }
    }

    private long prmDownloadKeyDurationSec;
    private long prmDownloadKeyExpirationTs;

    /**
     * Duration (in seconds) of the playback keys.
     */
    public long getPrmPlaybackDurationSec() {
        return prmPlaybackDurationSec;
    }

    public void setPrmPlaybackDurationSec(long sec) {
        this.prmPlaybackDurationSec = sec;
    }

    /**
     * Date (in millis) when the playback keys expire; 0 when not known.
     */
    public long getPrmPlaybackExpirationTs() {
        return prmPlaybackExpirationTs;
    }

    public void setPrmPlaybackExpirationTs(long prmKeysPlaybackExpirationTs) {
        this.prmPlaybackExpirationTs = prmKeysPlaybackExpirationTs;
    }

    /**
     * The argument is in milliseconds, like the download-key variant; a non-positive duration
     * keeps the previous timestamp.
     */
    public void setPrmPlaybackExpirationTsFromNow(long durationMs) {
        if (durationMs > 0) {
            setPrmPlaybackExpirationTs(System.currentTimeMillis() + durationMs);
        }
    }

    private long prmPlaybackDurationSec;
    private long prmPlaybackExpirationTs;

    public boolean isSyncBookmarkToServer() {
        return syncBookmarkToServer;
    }

    public void setSyncBookmarkToServer(boolean syncBookmarkToServer) {
        this.syncBookmarkToServer = syncBookmarkToServer;
    }

    private boolean syncBookmarkToServer;

    //
    // Derived properties, others
    //

    public boolean isExpired() {
        return isExpiredPrm() || isExpiredRent() || isExpiredPlayerKeys();
    }

    private boolean isExpiredDownloadKey() {
        // A timestamp of 0 means no expiry is known and never counts as expired; otherwise it must
        // lie strictly before the current time.
        return (prmDownloadKeyExpirationTs > 0) && (prmDownloadKeyExpirationTs < System.currentTimeMillis());
    }

    private boolean isExpiredPlaybackDuration() {
        return (prmPlaybackExpirationTs > 0) && (prmPlaybackExpirationTs < System.currentTimeMillis());
    }

    public boolean isExpiredPrm() {
        // While PRM is Pending or InProgress nothing counts as expired, even with past timestamps.
        // Download-key expiry always applies once PRM has settled. Playback expiry is ignored for
        // content that is part of a subscription.
        return prmStatus != DownloadInfoStatus.InProgress && prmStatus != DownloadInfoStatus.Pending
                && (isExpiredDownloadKey() || (isExpiredPlaybackDuration() && !isSubscriptionPart()));
    }

    public boolean isExpiredPlayerKeys() {
        // Keys can expire only for encrypted, fully downloaded content. For such content, either a
        // stored Expired keys status or a PRM expiry makes them expired.
        return canPlayerKeysExpire() && (keysStatus == DownloadInfoStatus.Expired || isExpiredPrm());
    }

    public boolean isExpiredPrmOrKeys() {
        return isExpiredPrm() || isExpiredPlayerKeys();
    }

    public boolean canPlayerKeysExpire() {
        // Both conditions need set-up state: a non-null download resource reporting encryption and
        // a finish timestamp above 0.
        return isEncrypted() && isDownloaded();
    }

    @Override
    public boolean isEncrypted() {
        return getDownloadPlayableResource() != null ? getDownloadPlayableResource().isEncrypted() : false;
    }

    public boolean isDownloaded() {
        return getDownloadFinishTs() > 0;
    }

    /** Download estimated size, based on content duration vs. download quality (bps) */
    public long getDownloadEstimatedSize() {
        // Divides the bitrate by 8 to get bytes per unit of duration; integer division drops the
        // remainder, so bitrates below 8 estimate 0. Example: bitrate 8000000 and duration 3600
        // give 1000000 * 3600 = 3600000000.
        return getDuration() * (getDownloadPreferredBitrate() / 8);
    }

    /** Actual download size (in bytes) */
    public long getDownloadActualSizeBytes() {
        return downloadActualSizeBytes;
    }

    public void setDownloadActualSizeBytes(long downloadActualSizeBytes) {
        this.downloadActualSizeBytes = downloadActualSizeBytes;
    }

    private long downloadActualSizeBytes;

    /* @return Size (in bytes) occupied by this download; prefer reported actual over est. */
    public long getDownloadSize() {
        // An actual size of 0 is treated as not yet reported, so the bitrate-based estimate is
        // used instead.
        return downloadActualSizeBytes != 0 ? downloadActualSizeBytes : getDownloadEstimatedSize();
    }

    /** Marker timestamp used for display ordering of downloads */
    public long getDownloadOrderTs() {
        // Orders by creation time, not by finish time, so an unfinished download still has a
        // position.
        return downloadCreateTs;
    }

    public boolean isOfflineOptionsInitialized() {
        return offlineOptionsInitialized;
    }

    public void setOfflineOptionsInitialized(boolean initialized) {
        this.offlineOptionsInitialized = initialized;
    }

    /**
     * Being transient, this flag is left out of Java serialization and reads back as false after
     * deserializing.
     */
    private transient boolean offlineOptionsInitialized;

    public long getLastPrmResponseTs() {
        return lastPrmResponseTs;
    }

    public boolean lastPrmResponseOlderThan(long ms) {
        // With lastPrmResponseTs still 0, the difference equals the current epoch time, so any
        // realistic threshold returns true. Example: a response 10000 ms ago with ms = 5000
        // returns true.
        return (System.currentTimeMillis() - lastPrmResponseTs) > ms;
    }

    public void setLastPrmResponseTs(long lastPrmResponseTs) {
        this.lastPrmResponseTs = lastPrmResponseTs;
    }

    private transient long lastPrmResponseTs;

    public void setPrmKeys(PRMManager.PRMContentSource prmContentSource) {
        // Records the response time first, then stores the durations in seconds. The download key
        // expiry is converted to milliseconds, and the cast to long happens before multiplying by
        // 1000. The playback expiry is reset to 0 ("not known"), so playback does not expire until
        // setPrmPlaybackExpirationTsFromNow is called. A non-positive download key duration keeps
        // the earlier download key expiry.
        setLastPrmResponseTs(System.currentTimeMillis());
        setPrmDownloadKeyDurationSec(prmContentSource.downloadKeyDuration);
        setPrmDownloadKeyExpirationTsFromNow(((long) prmContentSource.downloadKeyDuration) * 1000);
        setPrmPlaybackDurationSec(prmContentSource.playbackDuration);
        setPrmPlaybackExpirationTs(0);
    }

    /** Check whether it's the same rented content as another */
    public boolean isPurchasableSame(PurchasableUnit purchasable) {
        // Prefixing "" turns this unit's null values into the text "null", so calling equals on
        // them cannot throw. getPurchasableUnit() must still return a non-null unit. All five
        // fields must match for true.
        PurchasableUnit unit = getPurchasableUnit();
        return ("" + unit.getPlayableId()).equals(purchasable.getPlayableId())
                && ("" + unit.getPurchaseProofToken()).equals(purchasable.getPurchaseProofToken())
                && (unit.getDueDate() == purchasable.getDueDate())
                && (unit.getPrice() == purchasable.getPrice())
                && (unit.getRentTime() == purchasable.getRentTime());
    }

    //
    // Debug & Utility
    //

    @Override
    public String toString() {
        String originalToString = super.toString();
        // The statuses shown are the derived getter values, and getDownloadStatus may store
        // Unknown in place of a null as a side effect.
        return String.format(
                "%s downloadStatus(%s), rentStatus(%s), prmStatus(%s), keysStatus(%s) - (%s)"
                , getTitle(), getDownloadStatus(), getRentStatus(), getPrmStatus(), getKeysStatus(), originalToString
        );
    }

    @Override
    public String getResourceUrlsForLog() {
        PlayableResource res = getDownloadPlayableResource();
        // Without a download resource, both URLs are formatted as "null".
        String url = res != null ? res.getPlaybackUrl() : null;
        String identifierUrl = res!= null ? res.getIdentifierUrl() : null;
        return String.format("downloadUrl(%s), identifierUrl(%s)", url, identifierUrl);
    }

    @Override
    public boolean isSubscribed() {
        // Both overrides only delegate to the superclass, so their behavior is the inherited one.
        return super.isSubscribed();
    }
    @Override
    public boolean isSubscriptionPart() {
        return super.isSubscriptionPart();
    }
}
