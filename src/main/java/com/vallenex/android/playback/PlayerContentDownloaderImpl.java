/*
 * Manages offline downloads through one Bitmovin OfflineContentManager per download id and turns
 * the manager's listener events into PlayerContentDownloaderCallbacks. add builds a wrapper, which
 * registers this object as the listener, and asks for the track options. onOptionsAvailable stores
 * those options, and download then marks the chosen video, audio and text entries and starts
 * processing. onProgress and onCompleted store progress and options and derive a
 * DownloadInfoStatus from the entry states. downloadList and callbacks are shared by all of these
 * paths; listener events are matched to a wrapper by SourceConfig identity, and calls from outside
 * are matched by download id.
 */
package com.vallenex.android.playback;

import android.content.Context;

import androidx.core.util.Pair;

import com.bitmovin.player.api.deficiency.ErrorEvent;
import com.bitmovin.player.api.deficiency.exception.DrmLicenseKeyExpiredException;
import com.bitmovin.player.api.deficiency.exception.DrmSessionException;
import com.bitmovin.player.api.deficiency.exception.IllegalOperationException;
import com.bitmovin.player.api.deficiency.exception.NoConnectionException;
import com.bitmovin.player.api.deficiency.exception.UnsupportedDrmException;
import com.bitmovin.player.api.offline.DrmLicenseInformation;
import com.bitmovin.player.api.offline.OfflineConfig;
import com.bitmovin.player.api.offline.OfflineContentManager;
import com.bitmovin.player.api.offline.OfflineContentManagerListener;
import com.bitmovin.player.api.offline.OfflineSourceConfig;
import com.bitmovin.player.api.offline.OfflineTweaksConfig;
import com.bitmovin.player.api.offline.options.AudioOfflineOptionEntry;
import com.bitmovin.player.api.offline.options.OfflineContentOptions;
import com.bitmovin.player.api.offline.options.OfflineOptionEntry;
import com.bitmovin.player.api.offline.options.OfflineOptionEntryAction;
import com.bitmovin.player.api.offline.options.OfflineOptionEntryState;
import com.bitmovin.player.api.offline.options.TextOfflineOptionEntry;
import com.bitmovin.player.api.offline.options.ThumbnailOfflineOptionEntry;
import com.bitmovin.player.api.offline.options.VideoOfflineOptionEntry;
import com.bitmovin.player.api.source.SourceConfig;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.offline.DownloadInfoStatus;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implements both the caller-facing downloader interface and the offline manager's listener
 * interface, so every manager created here reports back to this instance.
 */
public class PlayerContentDownloaderImpl implements OfflineContentManagerListener, PlayerContentDownloader {

    private static final String TAG = "PlayerContentDownloaderImpl";

    /**
     * Holds the per-download state: the caller's info, the SourceConfig instance used as the
     * lookup key for listener events, the manager, the options once known, and the timestamps the
     * paused-status filter reads.
     */
    private static class DownloadContentInfoWrapper {
        private DownloadContentInfo downloadContentInfo;
        private OfflineContentManager offlineContentManager;
        private SourceConfig sourceConfig;
        /**
         * Stays null until onOptionsAvailable runs; download returns early and
         * notifyCallbacksStatusUpdate reports Unknown while it is null.
         */
        private OfflineContentOptions offlineContentOptions;
        /**
         * Last progress value from onProgress, reset to 0 on completion and on error; only a
         * change in its whole-number part triggers a status update.
         */
        private float progress;
        /**
         * Set by suspend; compared with downloadStartTs to decide whether a Suspended state should
         * be reported as Paused.
         */
        private long suspendTs;
        private long downloadStartTs;

        public DownloadContentInfoWrapper(DownloadContentInfo downloadContentInfo,
                SourceConfig sourceConfig, OfflineContentManager offlineContentManager) {
            this.downloadContentInfo = downloadContentInfo;
            this.sourceConfig = sourceConfig;
            this.offlineContentManager = offlineContentManager;
        }

        public DownloadContentInfo getDownloadContentInfo() {
            return downloadContentInfo;
        }

        public SourceConfig getSourceConfig() {
            return sourceConfig;
        }

        public OfflineContentManager getOfflineContentManager() {
            return offlineContentManager;
        }

        public OfflineContentOptions getOfflineContentOptions() {
            return offlineContentOptions;
        }

        public void setOfflineContentOptions(OfflineContentOptions offlineContentOptions) {
            this.offlineContentOptions = offlineContentOptions;
        }

        public float getProgress() {
            return progress;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public long getDownloadStartTs() {
            return downloadStartTs;
        }

        public void setDownloadStartTs(long downloadStartTs) {
            this.downloadStartTs = downloadStartTs;
        }

        public long getSuspendTs() {
            return suspendTs;
        }

        public void setSuspendTs(long suspendTs) {
            this.suspendTs = suspendTs;
        }
    }

    /**
     * May be null before setCallbacks and after release, so every notification checks it first.
     */
    private PlayerContentDownloaderCallbacks callbacks;
    /**
     * Tracked downloads; add keeps one wrapper per download id, and lookups scan it linearly by id
     * or by SourceConfig identity.
     */
    private final List<DownloadContentInfoWrapper> downloadList = new ArrayList<>();
    /**
     * One config instance per downloader; createDownloadContentInfoWrapper installs it globally
     * only when the global config is not this exact object.
     */
    private final OfflineConfig offlineConfig;
    private final Context context;

    public PlayerContentDownloaderImpl(Context context) {
        // create offline config
        this.context = context;
        // Requirements.NETWORK is the ExoPlayer requirement flag that makes downloads wait for
        // network connectivity.
        offlineConfig = new OfflineConfig(3, 3, new Requirements(Requirements.NETWORK),
                new OfflineTweaksConfig(false));
    }

    @Override
    public void add(DownloadContentInfo downloadContentInfo) {
        ItvLog.d(TAG, "add downloadContentInfo=" + downloadContentInfo);
        // A download id that is already tracked gets no new manager; onInitialized fires at once
        // instead, even if the options for that entry have not arrived yet.
        DownloadContentInfoWrapper downloadContentInfoWrapper = getDownloadListItemWithContentInfo(downloadContentInfo);
        if (downloadContentInfoWrapper == null) {
            downloadContentInfoWrapper = createDownloadContentInfoWrapper(downloadContentInfo);
            downloadList.add(downloadContentInfoWrapper);
            // The options come back asynchronously through onOptionsAvailable, which then reports
            // onInitialized.
            requestOfflineContentOptions(downloadContentInfoWrapper);
        } else {
            if (callbacks != null) {
                callbacks.onInitialized(downloadContentInfoWrapper.getDownloadContentInfo());
            }
        }
    }

    @Override
    public void remove(DownloadContentInfo downloadContentInfo) {
        ItvLog.d(TAG, "remove() - " + downloadContentInfo);
        DownloadContentInfoWrapper downloadContentInfoWrapper = getDownloadListItemWithContentInfo(downloadContentInfo);
        if (downloadContentInfoWrapper != null) {
            // Releases the manager and stops tracking the id; unlike delete, nothing is removed
            // from storage.
            releaseSingle(downloadContentInfoWrapper);
            downloadList.remove(downloadContentInfoWrapper);
        }
    }

    @Override
    public void delete(DownloadContentInfo downloadContentInfo) {
        ItvLog.d(TAG, "delete() - " + downloadContentInfo);
        // delete also works for ids that are not tracked by building a temporary manager for the
        // same save path and id.
        DownloadContentInfoWrapper downloadContentInfoWrapper =
                getDownloadListItemWithContentInfo(downloadContentInfo);
        if (downloadContentInfoWrapper == null) {
            ItvLog.d(TAG, "delete() create new OfflineContentManager to delete item");
            downloadContentInfoWrapper = createDownloadContentInfoWrapper(downloadContentInfo);
        }
        if (downloadContentInfoWrapper != null) {
            // deleteAll runs before release, since the manager cannot be used once released.
            downloadContentInfoWrapper.getOfflineContentManager().deleteAll();
            downloadContentInfoWrapper.getOfflineContentManager().release();
            // If the wrapper was built only for this call it was never in the list, and remove
            // leaves the list unchanged.
            downloadList.remove(downloadContentInfoWrapper);
        }
    }

    public OfflineSourceConfig findSourceItemWithExceptionFor(CommonInfo commonInfo) throws DrmLicenseKeyExpiredException {
        // Maps the CommonInfo to a download id through DownloadContentInfo.getDownloadIfFor, then
        // resolves it to a playable offline source.
        return findSourceItemWithExceptionFor(DownloadContentInfo.getDownloadIfFor(commonInfo));
    }

    /**
     * Returns null when the id is null, not tracked, or the source config read fails with
     * IOException. An expired license is reported through onDrmLicenseExpired and then rethrown so
     * the caller can stop playback setup.
     */
    private OfflineSourceConfig findSourceItemWithExceptionFor(String offlineDownloadId) throws DrmLicenseKeyExpiredException {
        OfflineSourceConfig currentSource = null;
        if (offlineDownloadId != null) {
            DownloadContentInfoWrapper downloadContentInfoWrapper = null;
            try {
                downloadContentInfoWrapper = getDownloadListItemWithDownloadId(offlineDownloadId);
                if (downloadContentInfoWrapper != null) {
                    printRemainingLicense(downloadContentInfoWrapper.getOfflineContentManager());
                    // getOfflineSourceConfig is the call that can throw
                    // DrmLicenseKeyExpiredException; the license durations are logged just before
                    // it.
                    currentSource = downloadContentInfoWrapper.getOfflineContentManager().getOfflineSourceConfig();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (DrmLicenseKeyExpiredException e) {
                // downloadContentInfoWrapper is set before any call that can throw, but the null
                // check keeps the callback safe if the lookup itself found nothing.
                if (callbacks != null && downloadContentInfoWrapper != null) {
                    callbacks.onDrmLicenseExpired(downloadContentInfoWrapper.getDownloadContentInfo());
                }
                throw e;
            }
        }
        return currentSource;
    }

    /**
     * Runs the same source config read as findSourceItemWithExceptionFor only for its expiry
     * check, and discards the result. Expiry is only printed here, with no callback and no
     * rethrow.
     */
    public void checkExpiration(CommonInfo commonInfo) {
        try {
            DownloadContentInfoWrapper downloadContentInfoWrapper = null;
            String offlineDownloadId = DownloadContentInfo.getDownloadIfFor(commonInfo);
            if (offlineDownloadId != null) {
                downloadContentInfoWrapper = getDownloadListItemWithDownloadId(offlineDownloadId);
                if (downloadContentInfoWrapper != null) {
                    downloadContentInfoWrapper.getOfflineContentManager().getOfflineSourceConfig();
                }
            }
            if (downloadContentInfoWrapper != null) {
                // Reached only when the source config read did not throw, so the remaining
                // durations are logged only for a license that is still valid.
                printRemainingLicense(downloadContentInfoWrapper.getOfflineContentManager());
            }
        } catch (IOException ignored) {
        } catch (DrmLicenseKeyExpiredException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the remaining playback and license durations for diagnostics; failures are logged as
     * warnings and never reach the caller.
     */
    private void printRemainingLicense(OfflineContentManager offlineContentManager) {
        try {
            DrmLicenseInformation remainingOfflineLicenseDuration = offlineContentManager.getRemainingOfflineLicenseDuration();
            ItvLog.d(TAG, "remainingOfflineLicenseDuration.getPlaybackDuration()=" + remainingOfflineLicenseDuration.getPlaybackDuration());
            ItvLog.d(TAG, "remainingOfflineLicenseDuration.getLicenseDuration()=" + remainingOfflineLicenseDuration.getLicenseDuration());
        } catch (IOException | UnsupportedDrmException | DrmSessionException e) {
            ItvLog.w(TAG, "printRemainingLicense() failed", e);
        }
    }

    @Override
    public void release() {
        // Every manager is released, but the wrappers stay in downloadList.
        for (DownloadContentInfoWrapper downloadContentInfoWrapper : downloadList) {
            releaseSingle(downloadContentInfoWrapper);
        }
        // Clearing callbacks stops any listener event that arrives later from being forwarded.
        callbacks = null;
    }

    private void releaseSingle(DownloadContentInfoWrapper downloadContentInfoWrapper) {
        ItvLog.d(TAG, "releaseSingle downloadContentInfoWrapper=" + downloadContentInfoWrapper);
        downloadContentInfoWrapper.getOfflineContentManager().release();
    }

    @Override
    public void setCallbacks(PlayerContentDownloaderCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void suspend(DownloadContentInfo downloadContentInfo) {
        ItvLog.d(TAG, "suspend() suspend - " + downloadContentInfo);
        DownloadContentInfoWrapper downloadContentInfoWrapper = getDownloadListItemWithContentInfo(downloadContentInfo);
        if (downloadContentInfoWrapper != null) {
            // The timestamp lets notifyCallbacksStatusUpdate tell a user-requested pause apart
            // from a Suspended state seen right after a fresh download start.
            downloadContentInfoWrapper.setSuspendTs(System.currentTimeMillis());
            downloadContentInfoWrapper.getOfflineContentManager().suspend();
        }
    }

    @Override
    public void resume(DownloadContentInfo downloadContentInfo) {
        ItvLog.d(TAG, "resume() resume - " + downloadContentInfo);
        DownloadContentInfoWrapper downloadContentInfoWrapper = getDownloadListItemWithContentInfo(downloadContentInfo);
        if (downloadContentInfoWrapper != null) {
            // The timestamps are left as they are; the Paused status is reported from the next
            // status update.
            downloadContentInfoWrapper.getOfflineContentManager().resume();
        }
    }

    @Override
    public void download(DownloadContentInfo downloadContentInfo) {
        ItvLog.d(TAG, "download() - will try downloading - " + downloadContentInfo);
        DownloadContentInfoWrapper downloadContentInfoWrapper = getDownloadListItemWithContentInfo(downloadContentInfo);
        // Requires that add ran and that onOptionsAvailable has stored options; otherwise nothing
        // happens.
        if (downloadContentInfoWrapper != null) {
            OfflineContentManager offlineContentManager = downloadContentInfoWrapper.getOfflineContentManager();
            OfflineContentOptions offlineContentOptions = downloadContentInfoWrapper.getOfflineContentOptions();
            if (offlineContentManager == null || offlineContentOptions == null) {
                ItvLog.d(TAG, "download() - Returning because either 'offlineContentManager' or 'offlineContentManager' is null!");
                return;
            }
            try {
                // Video, audio and text entries are marked for download before process is called,
                // since process acts on the actions already set on the options.
                selectOfflineVideoOptions(offlineContentOptions, downloadContentInfo.getDownloadPreferredBitrate());
                selectOfflineAudioOptions(offlineContentOptions, downloadContentInfo.getDownloadPreferredAudioLanguages());
                selectOfflineTextOptions(offlineContentOptions, downloadContentInfo.getDownloadPreferredSubtitleLanguages());
                // Recorded before process so that a Suspended state reported within one second of
                // this start is not passed on as Paused.
                downloadContentInfoWrapper.setDownloadStartTs(System.currentTimeMillis());
                offlineContentManager.process(offlineContentOptions);
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void renewKeys(DownloadContentInfo downloadContentInfo) {
        ItvLog.d(TAG, "renewKeys() - will try renewKes - " + downloadContentInfo);
        DownloadContentInfoWrapper downloadContentInfoWrapper = getDownloadListItemWithContentInfo(downloadContentInfo);
        if (downloadContentInfoWrapper != null) {
            // Content counts as DRM protected only when its SourceConfig has a DRM config; any
            // exception while reading it leaves this false, and the content is then treated as
            // unprotected.
            boolean usesDrm = false;
            try {
                SourceConfig sourceConfig = downloadContentInfoWrapper.getSourceConfig();
                if (sourceConfig.getDrmConfig() != null) {
                    usesDrm = true;
                }
            } catch (Exception ex) {
                ItvLog.w(TAG, "renewKeys(): unable to get DRM Config", ex);
            }
            if (usesDrm) {
                OfflineContentManager offlineContentManager = downloadContentInfoWrapper.getOfflineContentManager();
                try {
                    // The result of the renewal arrives later through the listener's
                    // onDrmLicenseUpdated, which forwards to the same callback.
                    offlineContentManager.renewOfflineLicense();
                } catch (NoConnectionException e) {
                    if (callbacks != null) {
                        callbacks.onError(downloadContentInfo, e);
                    }
                    ItvLog.w(TAG, "renewKeys(): unable to renew offline license", e);
                }
            } else {
                if (callbacks != null) {
                    // Content without DRM has no license to renew, so the update is reported at
                    // once without any network call.
                    callbacks.onDrmLicenseUpdated(downloadContentInfo);
                }
            }
        }
    }

    /**
     * Marks exactly one video entry for download: the usable entry whose bitrate is closest to
     * preferredBitrate without going over it.
     */
    private void selectOfflineVideoOptions(OfflineContentOptions offlineContentOptions, long preferredBitrate) {
        List<VideoOfflineOptionEntry> videoOptions = offlineContentOptions.getVideoOptions();
        if (videoOptions == null || videoOptions.isEmpty()) {
            return;
        }

        int preferredOptionIndex = 0;
        List<Pair<Integer, Integer>> list = new ArrayList<>();
        for (int id = 0; id < videoOptions.size(); id++) {
            VideoOfflineOptionEntry videoOfflineOptionEntry = videoOptions.get(id);
            // Concatenating with an empty string turns a null codec into the text "null", so
            // entries without a codec string are kept instead of causing a NullPointerException.
            boolean isHEVC = ("" + videoOfflineOptionEntry.getCodecs()).startsWith("hev");
            boolean addOption = !isHEVC;
            ItvLog.d(TAG, String.format("selectOfflineVideoOptions videoOptions[%s] = %s, coded=%s - %s",
                    id, videoOfflineOptionEntry.getBitrate(), videoOfflineOptionEntry.getCodecs(), (addOption ? "ADD" : "SKIP")));

            if (addOption) {
                // Each pair stores the entry's index in videoOptions, so the selection can be
                // mapped back after sorting.
                Pair<Integer, Integer> pair = new Pair<>(id, videoOfflineOptionEntry.getBitrate());
                list.add(pair);
            }
        }

        // Collections.sort is stable, so entries with equal bitrates keep their original order and
        // the later one wins when both are at or below the preference.
        Collections.sort(list, (o1, o2) -> Integer.compare(o1.second, o2.second));

        for (Pair<Integer, Integer> pair : list) {
            ItvLog.d(TAG, "SORTED videoOptions [" + pair.first + "]=" + pair.second);
        }

        // Keep the original index of the highest bitrate that is at or below preferredBitrate.
        // Example: bitrates [800, 3000, 1500] and a preference of 2000 sort to 800, 1500, 3000.
        // The loop picks 1500, which is original index 2. If every entry is above the preference,
        // the lowest usable entry is used. If the list is empty, index 0 of videoOptions is used.
        if (!list.isEmpty()) {
            // Seeds the choice with the lowest bitrate, which stays chosen when even that entry is
            // above the preference.
            preferredOptionIndex = list.get(0).first;
        }
        for (Pair<Integer, Integer> pair : list) {
            if (pair.second > preferredBitrate) {
                break;
            }
            preferredOptionIndex = pair.first;
        }

        // When every entry was skipped for its codec, the index stays 0 and the first entry in the
        // original list is downloaded regardless of codec.
        VideoOfflineOptionEntry videoOfflineOptionEntry = videoOptions.get(preferredOptionIndex);

        ItvLog.d(TAG, String.format("selectOfflineVideoOptions preferredBitrate=%s, option selected index[%s] - bitrate=%s",
                preferredBitrate, preferredOptionIndex, videoOfflineOptionEntry.getBitrate()));

        try {
            // Only Download is set here; entries not chosen keep whatever action the manager gave
            // them.
            videoOfflineOptionEntry.setAction(OfflineOptionEntryAction.Download);
        } catch (IllegalOperationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks one or more audio entries for download based on the language match from
     * ContentDownloaderUtils.findPreferredLanguageOptions; each pair's first value is an index
     * into audioOptions.
     */
    public void selectOfflineAudioOptions(OfflineContentOptions offlineContentOptions, String[] preferredLanguages) {
        List<AudioOfflineOptionEntry> audioOptions = offlineContentOptions.getAudioOptions();
        if (audioOptions == null || audioOptions.isEmpty()) {
            return;
        }
        List<Pair<Integer, String>> optionsList = new ArrayList<>(audioOptions.size());
        for (int id = 0; id < audioOptions.size(); id++) {
            ItvLog.d(TAG, String.format("selectOfflineAudioOptions audioOption[%s] = %s", id, audioOptions.get(id).getLanguage()));
            optionsList.add(new Pair<>(id, audioOptions.get(id).getLanguage()));
        }
        List<Pair<Integer, String>> preferredOptions = ContentDownloaderUtils.findPreferredLanguageOptions(optionsList, preferredLanguages);

        // default option is 0, remaining options per preferences
        int[] preferredOptionIndexes = new int[] { 0 };
        // When the helper matched any languages, its indexes replace the default entirely, so
        // entry 0 is downloaded only if it was matched itself or nothing matched.
        if (preferredOptions.size() > 0) {
            preferredOptionIndexes = new int[preferredOptions.size()];
            for (int i = 0; i < preferredOptions.size(); i++) {
                preferredOptionIndexes[i] = preferredOptions.get(i).first;
            }
        }

        // Each selected index is marked separately, so several audio tracks can be downloaded
        // together.
        for (int index = 0; index < preferredOptionIndexes.length; index++) {
            int preferredOptionIndex = preferredOptionIndexes[index];
            AudioOfflineOptionEntry audioOfflineOptionEntry = audioOptions.get(preferredOptionIndex);

            ItvLog.d(TAG, String.format("selectOfflineAudioOptions preferredLanguages=%s, option selected index[%s] - language=%s",
                    Arrays.toString(preferredLanguages),
                    preferredOptionIndex, audioOfflineOptionEntry.getLanguage()));

            try {
                // A failure to set the action on one entry is printed and the loop goes on with
                // the rest.
                audioOfflineOptionEntry.setAction(OfflineOptionEntryAction.Download);
            } catch (IllegalOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same selection as the audio method, applied to subtitle entries: the matched indexes, or
     * entry 0 when nothing matched.
     */
    private void selectOfflineTextOptions(OfflineContentOptions offlineContentOptions, String[] preferredLanguages) {
        List<TextOfflineOptionEntry> textOptions = offlineContentOptions.getTextOptions();
        if (textOptions == null || textOptions.isEmpty()) {
            return;
        }
        List<Pair<Integer, String>> optionsList = new ArrayList<>(textOptions.size());
        for (int id = 0; id < textOptions.size(); id++) {
            ItvLog.d(TAG, String.format("selectOfflineTextOptions textOption[%s] = %s", id, textOptions.get(id).getLanguage()));
            optionsList.add(new Pair<>(id, textOptions.get(id).getLanguage()));
        }
        List<Pair<Integer, String>> preferredOptions = ContentDownloaderUtils.findPreferredLanguageOptions(optionsList, preferredLanguages);

        // default option is 0, remaining options per preferences
        int[] preferredOptionIndexes = new int[] { 0 };
        // When the helper matched any languages, its indexes replace the default index 0.
        if (preferredOptions.size() > 0) {
            preferredOptionIndexes = new int[preferredOptions.size()];
            for (int i = 0; i < preferredOptions.size(); i++) {
                preferredOptionIndexes[i] = preferredOptions.get(i).first;
            }
        }

        for (int index = 0; index < preferredOptionIndexes.length; index++) {
            int preferredOptionIndex = preferredOptionIndexes[index];
            TextOfflineOptionEntry textOfflineOptionEntry = textOptions.get(preferredOptionIndex);

            ItvLog.d(TAG, String.format("selectOfflineTextOptions preferredLanguages=%s, option selected index[%s] - language=%s",
                    Arrays.toString(preferredLanguages),
                    preferredOptionIndex, textOfflineOptionEntry.getLanguage()));

            try {
                // A failure to set the action is printed and the remaining text entries are still
                // marked.
                textOfflineOptionEntry.setAction(OfflineOptionEntryAction.Download);
            } catch (IllegalOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getOptions does not return the options; the manager hands them to onOptionsAvailable, which
     * stores them on the wrapper.
     */
    private void requestOfflineContentOptions(DownloadContentInfoWrapper downloadContentInfoWrapper) {
        downloadContentInfoWrapper.getOfflineContentManager().getOptions();
    }

    /**
     * Requests options for each wrapper in the given list; every answer comes back through
     * onOptionsAvailable.
     */
    private void requestOfflineContentOptions(List<DownloadContentInfoWrapper> list) {
        for (DownloadContentInfoWrapper downloadContentInfoWrapper : list) {
            downloadContentInfoWrapper.getOfflineContentManager().getOptions();
        }
    }

    /**
     * Builds a wrapper, and so a manager, for each info without adding any of them to
     * downloadList.
     */
    private List<DownloadContentInfoWrapper> createDownloadList(List<? extends DownloadContentInfo> downloadContentInfoList) {
        List<DownloadContentInfoWrapper> downloadContentInfoWrapperList = new ArrayList<>(downloadContentInfoList.size());
        for (DownloadContentInfo downloadContentInfo : downloadContentInfoList) {
            downloadContentInfoWrapperList.add(createDownloadContentInfoWrapper(downloadContentInfo));
        }
        return downloadContentInfoWrapperList;
    }

    /**
     * The SourceConfig built here is passed to the manager and stored in the wrapper, and that
     * same instance is what listener events are later matched against.
     */
    private DownloadContentInfoWrapper createDownloadContentInfoWrapper(DownloadContentInfo downloadContentInfo) {
        ItvLog.d(TAG, "createDownloadContentInfoWrapper downloadContentInfo=" + downloadContentInfo);
        // create source item
        SourceConfig sourceItem = MinervaPlayerImpl.makeSource(
                downloadContentInfo.getDownloadPlayableResource(),
                null);

        // The download title is set on the source before the manager is created from it.
        sourceItem.setTitle(downloadContentInfo.getDownloadTitle());

        // get offline config
        OfflineConfig currentOfflineConfig = OfflineContentManager.getOfflineConfig();
        // Compared by reference, so the global config is replaced only when it is not this
        // instance's config, for example before the first download or after another downloader
        // installed its own.
        if (currentOfflineConfig != offlineConfig) {
            OfflineContentManager.setOfflineConfig(context, offlineConfig);
        }

        // create offline content manager
        OfflineContentManager offlineContentManager =
                OfflineContentManager.getOfflineContentManager(
                        sourceItem,
                        downloadContentInfo.getDownloadSavePathPlayer(),
                        downloadContentInfo.getDownloadId(),
                        this,
                        context
                );

        // The wrapper starts with no options, zero progress and zero timestamps.
        return new DownloadContentInfoWrapper(downloadContentInfo, sourceItem, offlineContentManager);
    }

    /**
     * Returns the first wrapper whose download id equals the given one, or null; the stored id is
     * the receiver of equals, so a null argument simply matches nothing.
     */
    private DownloadContentInfoWrapper getDownloadListItemWithDownloadId(String downloadId) {
        for (DownloadContentInfoWrapper downloadContentInfoWrapper : downloadList) {
            if (downloadContentInfoWrapper.getDownloadContentInfo().getDownloadId().equals(downloadId)) {
                return downloadContentInfoWrapper;
            }
        }
        return null;
    }

    private DownloadContentInfoWrapper getDownloadListItemWithContentInfo(DownloadContentInfo
            downloadContentInfo) {
        // Download ids identify wrappers for all calls made from outside this class.
        return getDownloadListItemWithDownloadId(downloadContentInfo.getDownloadId());
    }

    /**
     * Used by every listener method to find the download an event belongs to.
     */
    private DownloadContentInfoWrapper getDownloadListItemWithSourceItem(SourceConfig sourceItem) {
        return getDownloadListItemWithSourceItem(downloadList, sourceItem);
    }

    private DownloadContentInfoWrapper getDownloadListItemWithSourceItem(List<DownloadContentInfoWrapper>
                                                                                 downloadContentInfoWrapperList, SourceConfig sourceItem) {
        for (DownloadContentInfoWrapper downloadContentInfoWrapper : downloadContentInfoWrapperList) {
            // Matches by reference: only the exact SourceConfig instance given to the manager
            // finds the wrapper, and an equal but distinct object finds nothing, so the event is
            // dropped.
            if (downloadContentInfoWrapper.getSourceConfig() == sourceItem) {
                return downloadContentInfoWrapper;
            }
        }
        return null;
    }

    /**
     * Flattens the options into one list in the order video, audio, text and then the thumbnail
     * entry when one exists.
     */
    private static List<OfflineOptionEntry> getAsOneList(OfflineContentOptions
                                                                 offlineContentOptions) {
        List<OfflineOptionEntry> entryList = new ArrayList<>(offlineContentOptions.getVideoOptions());
        entryList.addAll(offlineContentOptions.getAudioOptions());
        entryList.addAll(offlineContentOptions.getTextOptions());
        ThumbnailOfflineOptionEntry thumbnailOfflineOptionEntry = offlineContentOptions.getThumbnailOption();
        if (thumbnailOfflineOptionEntry != null) {
            entryList.add(thumbnailOfflineOptionEntry);
        }
        return entryList;
    }

    /**
     * True as soon as any single entry, of any kind, is in the given state.
     */
    private boolean checkForState(OfflineContentOptions offlineContentOptions,
                                  OfflineOptionEntryState offlineOptionEntryState) {
        List<OfflineOptionEntry> entryList = getAsOneList(offlineContentOptions);
        for (OfflineOptionEntry optionEntry : entryList) {
            if (optionEntry.getState() == offlineOptionEntryState) {
                return true;
            }
        }
        return false;
    }

    private void notifyForStatus(DownloadContentInfo downloadContentInfo, DownloadInfoStatus status, float percentage) {
        if (callbacks != null) {
            callbacks.onStatusUpdate(downloadContentInfo, status, percentage);
        }
    }

    /**
     * Reports one status from the entry states, checked in this order: Downloading, then
     * Suspended, then Failed, then Downloaded, otherwise Pending; Unknown when no options are
     * stored yet. Only InProgress and Paused carry the stored progress; the others send 0.
     */
    private void notifyCallbacksStatusUpdate(DownloadContentInfoWrapper
                                                     downloadContentInfoWrapper) {
        OfflineContentOptions offlineContentOptions = downloadContentInfoWrapper.getOfflineContentOptions();
        if (offlineContentOptions != null) {
            if (checkForState(offlineContentOptions, OfflineOptionEntryState.Downloading)) {
                notifyForStatus(downloadContentInfoWrapper.getDownloadContentInfo(),
                        DownloadInfoStatus.InProgress, downloadContentInfoWrapper.getProgress());
            } else if (checkForState(offlineContentOptions, OfflineOptionEntryState.Suspended)) {
                ItvLog.d(TAG, "notifyCallbacksStatusUpdate Paused");
                // Skips Paused when the download started after the last suspend and less than 1000
                // ms ago. Example: suspendTs 0 and a start at time T; a Suspended state seen at
                // T+400 is skipped, while one seen at T+1500 is reported as Paused.
                if (downloadContentInfoWrapper.getDownloadStartTs() > downloadContentInfoWrapper.getSuspendTs() &&
                        System.currentTimeMillis() - downloadContentInfoWrapper.getDownloadStartTs() < 1000) {
                    ItvLog.d(TAG, "notifyCallbacksStatusUpdate Paused SKIP notify listener");
                } else {
                    notifyForStatus(downloadContentInfoWrapper.getDownloadContentInfo(),
                            DownloadInfoStatus.Paused, downloadContentInfoWrapper.getProgress());
                }
            } else if (checkForState(offlineContentOptions, OfflineOptionEntryState.Failed)) {
                notifyForStatus(downloadContentInfoWrapper.getDownloadContentInfo(),
                        DownloadInfoStatus.Failed, 0);
            } else if (checkForState(offlineContentOptions, OfflineOptionEntryState.Downloaded)) {
                notifyForStatus(downloadContentInfoWrapper.getDownloadContentInfo(),
                        DownloadInfoStatus.Ok, 0);
            } else {
                notifyForStatus(downloadContentInfoWrapper.getDownloadContentInfo(),
                        DownloadInfoStatus.Pending, 0);
            }
        } else {
            notifyForStatus(downloadContentInfoWrapper.getDownloadContentInfo(),
                    DownloadInfoStatus.Unknown, 0);
        }
    }

    @Override
    public void onCompleted(SourceConfig sourceConfig, OfflineContentOptions offlineContentOptions) {
        ItvLog.v(TAG, "onCompleted, sourceConfig=" + sourceConfig);
        DownloadContentInfoWrapper downloadContentInfoWrapper = getDownloadListItemWithSourceItem(sourceConfig);
        if (downloadContentInfoWrapper != null) {
            try {
                // The license is fetched only when something has been written to storage, so a
                // completion with no stored data makes no license request.
                if (downloadContentInfoWrapper.getOfflineContentManager().getUsedStorage() > 0) {
                    ItvLog.v(TAG, "onCompleted, call downloadLicense()!!!!!!!!!!!!!!!");
                    downloadContentInfoWrapper.getOfflineContentManager().downloadLicense();
                }
            } catch (NoConnectionException e) {
                // A failed license request is only printed; the completion is still processed
                // below.
                e.printStackTrace();
            }
            // The options in the event replace the stored ones, so the status below comes from the
            // final entry states.
            downloadContentInfoWrapper.setOfflineContentOptions(offlineContentOptions);
            downloadContentInfoWrapper.setProgress(0);
            notifyCallbacksStatusUpdate(downloadContentInfoWrapper);
            // onDownloaded fires when at least one entry is Downloaded, with the manager's used
            // storage and null as its third argument.
            if (callbacks != null && checkForState(offlineContentOptions,
                    OfflineOptionEntryState.Downloaded)) {
                long usedStorage = downloadContentInfoWrapper.getOfflineContentManager().getUsedStorage();
                callbacks.onDownloaded(downloadContentInfoWrapper.getDownloadContentInfo(),
                        usedStorage, null);
            }
        }
    }

    @Override
    public void onError(SourceConfig sourceConfig, ErrorEvent errorEvent) {
        ItvLog.v(TAG, "onError, sourceConfig=" + sourceConfig + ", errorEvent=" + errorEvent.getMessage() + ", data=" + errorEvent.getData());
        DownloadContentInfoWrapper downloadContentInfoWrapper = getDownloadListItemWithSourceItem(sourceConfig);
        if (downloadContentInfoWrapper != null) {
            // Progress is reset so the next progress event after a retry compares against 0.
            downloadContentInfoWrapper.setProgress(0);
            if (callbacks != null) {
                // Only the event message is passed on, wrapped in a RuntimeException; the event
                // data is only logged.
                RuntimeException error = new RuntimeException(errorEvent.getMessage());
                callbacks.onError(downloadContentInfoWrapper.getDownloadContentInfo(), error);
            }
        }
    }

    @Override
    public void onProgress(SourceConfig sourceConfig, float v) {
        ItvLog.v(TAG, "onProgress, sourceConfig=" + sourceConfig + ", progress=" + v);
        DownloadContentInfoWrapper downloadContentInfoWrapper =
                getDownloadListItemWithSourceItem(sourceConfig);
        if (downloadContentInfoWrapper != null) {
            float currentProgress = downloadContentInfoWrapper.getProgress();
            downloadContentInfoWrapper.setProgress(v);
            // Only a change in the whole-number part triggers an update. Example: 12.3 to 12.9
            // stays silent, while 12.9 to 13.1 sends a status update; the value is stored either
            // way.
            if ((int) currentProgress != (int) (v)) {
                notifyCallbacksStatusUpdate(downloadContentInfoWrapper);
            }
        }
    }

    @Override
    public void onOptionsAvailable(SourceConfig sourceConfig,
                                   OfflineContentOptions offlineContentOptions) {
        ItvLog.v(TAG, "onOptionsAvailable, sourceConfig=" + sourceConfig);
        DownloadContentInfoWrapper downloadContentInfoWrapper =
                getDownloadListItemWithSourceItem(sourceConfig);
        if (downloadContentInfoWrapper != null) {
            // Storing the options is what allows download to proceed for this entry.
            downloadContentInfoWrapper.setOfflineContentOptions(offlineContentOptions);
            // The status update is sent before onInitialized, so callers see the current state of
            // the entries first.
            notifyCallbacksStatusUpdate(downloadContentInfoWrapper);
            if (callbacks != null) {
                callbacks.onInitialized(downloadContentInfoWrapper.getDownloadContentInfo());
            }
        }
    }

    @Override
    public void onDrmLicenseUpdated(SourceConfig sourceConfig) {
        ItvLog.v(TAG, "onDrmLicenseUpdated, sourceConfig=" + sourceConfig);
        DownloadContentInfoWrapper downloadContentInfoWrapper =
                getDownloadListItemWithSourceItem(sourceConfig);
        if (downloadContentInfoWrapper != null) {
            if (callbacks != null) {
                // Forwards the result of the renewal started in renewKeys to the caller.
                callbacks.onDrmLicenseUpdated(downloadContentInfoWrapper.getDownloadContentInfo());
            }
        }
    }

    @Override
    public void onSuspended(SourceConfig sourceConfig) {
        // Suspend and resume are only logged; Paused and InProgress reach callers only when a
        // status update runs from the options, progress or completion handlers.
        ItvLog.v(TAG, "onSuspended, sourceConfig=" + sourceConfig);
    }

    @Override
    public void onResumed(SourceConfig sourceConfig) {
        ItvLog.v(TAG, "onResumed, sourceConfig=" + sourceConfig);
    }

    @Override
    public boolean tracksPlaybackDuration() {
        // Answers the manager's query with true.
        return true;
    }
}
