/*
 * Runs a download through PlayerContentDownloaderImpl under Robolectric. The device is marked
 * online, a movie is found through the logged-in backend's VOD tree, and it is wrapped in an
 * OfflineAssetObject carrying a playback resource from the prm manager. The asset is then added,
 * downloaded and driven by advancing the main looper. The callbacks record event names into told
 * and status values into progress, and the tests assert on those lists. Each test repeats the
 * whole download because JUnit gives every test a fresh instance with empty lists and fields.
 */
package com.vallenex.android.playback;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.vallenex.android.BackendLogin;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.offline.DownloadAssetStore;
import com.vallenex.android.offline.DownloadInfoStatus;
import com.vallenex.android.offline.OfflineAssetObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.vallenex.android.BackendLogin.await;
import static com.vallenex.android.BackendLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An offline download on the player engine's downloader: started, progressing, listed and removed. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

    /**
     * Logs in before each test and supplies home(), the holder of the managers used to browse the
     * catalogue and request playback.
     */
    @Rule
    public final BackendLogin backend = new BackendLogin();

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the downloader told: event names with the content's id. */
    private final List<String> told = new ArrayList<>();
    /**
     * Every status value reported, in arrival order; a final 100 and more than two entries are
     * required, so a single jump to done does not pass.
     */
    private final List<Float> progress = new ArrayList<>();

    /**
     * Each event is stored as its name followed by the download id, so a check such as "downloaded
     * m4" matches this content only. Errors store the exception text instead, which then shows in
     * the assertion messages.
     */
    private final PlayerContentDownloaderCallbacks callbacks = new PlayerContentDownloaderCallbacks() {
        @Override
        public void onInitialized(DownloadContentInfo content) {
            told.add("initialized " + content.getDownloadId());
        }

        @Override
        public void onStatusUpdate(DownloadContentInfo content, DownloadInfoStatus status, float value) {
            progress.add(value);
        }

        @Override
        public void onDownloaded(DownloadContentInfo content, long usedStorage, Exception warning) {
            told.add("downloaded " + content.getDownloadId());
        }

        @Override
        public void onError(DownloadContentInfo content, Exception error) {
            told.add("error " + error);
        }

        @Override
        public void onDrmLicenseUpdated(DownloadContentInfo content) {
            told.add("licensed " + content.getDownloadId());
        }

        @Override
        public void onDrmLicenseExpired(DownloadContentInfo content) {
            told.add("expired " + content.getDownloadId());
        }
    };

    /** The stand-in's DRM-protected movie (Widevine DASH), downloaded through the player's downloader. */
    private OfflineAssetObject download;
    private PlayerContentDownloaderImpl downloader;

    /**
     * Leaves download and downloader set for the caller. It does not fail on its own if the
     * download never finishes, so the caller's assertions on told are what catch a stall.
     */
    private void downloadLaughTrack() throws Exception {
        // the device is online (a validated internet connection, as the downloader requires)
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Both capabilities are set on the active network's entry; the downloader's online check
        // needs the two together.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        ManagerHolder home = backend.home();
        // Only the first VOD category is searched for content id m4; get() throws if m4 is absent,
        // which fails the test at once.
        List<CommonInfo> categories = await(home.edge.getRoot(ItvObjectType.VOD).getPagingPromise());
        CommonInfo item = await(((ItvParentObject) categories.get(0)).getPagingPromise()).stream()
                .filter(i -> "m4".equals(i.getContentId())).findFirst().get();
        // Turns the list item into the full asset object that the download is built from.
        ItvVodAssetObject movie = (ItvVodAssetObject) home.vodCategories.getVideoDetails(item);
        // Files go into the downloads folder under the app's files directory, the same folder the
        // store and the final existence check use.
        download = new OfflineAssetObject(movie, new File(app.getFilesDir(), "downloads").getPath());
        // The playable resource, requested for the app's player type, is attached to the asset
        // before the downloader ever sees it.
        download.setDownloadPlayableResource(await(home.prmManager.requestPlayback(movie, ItvFusionApp.getInstance().getPlayerType())));

        // the player's downloader, as the player makes it
        downloader = (PlayerContentDownloaderImpl) new MinervaPlayerImpl(app).getPlayerContentDownloader();
        // Callbacks are set before add, so the initialized event cannot be missed.
        downloader.setCallbacks(callbacks);
        downloader.add(download);
        // download() is called only after initialization has been reported; waitFor blocks until
        // told shows it.
        waitFor(() -> told.contains("initialized m4"));
        downloader.download(download);
        // the engine steps on the main looper's clock
        for (int i = 0; i < 40 && !told.contains("downloaded m4"); i++) {
            // At most 40 steps of 250 ms, ten seconds of looper time in all, stopping early once
            // the finished event arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    @Test
    public void aDownloadProgressesIsListedAndRemoved() throws Exception {
        downloadLaughTrack();
        // Both the finished download and a DRM license update are required; the message prints
        // both lists to show how far the download got.
        assertTrue(told + " " + progress, told.contains("downloaded m4") && told.contains("licensed m4"));
        assertTrue(progress.toString(), progress.contains(100f));
        assertTrue(progress.toString(), progress.size() > 2);

        File downloads = new File(app.getFilesDir(), "downloads");
        // The store is built over the same downloads folder with the session's serial bus and
        // image manager, and saving then reloading shows that the asset survives the round trip.
        DownloadAssetStore store = new DownloadAssetStore(app, downloads, ItvSession.getInstance().getBus().serial, ItvSession.getInstance().getImageManager());
        store.save(download);
        assertEquals("m4", await(store.loadAsync()).get(0).getContentId());
        // After completion the downloader can still find the asset's source item, and that item
        // carries a DRM configuration.
        assertNotNull(downloader.findSourceItemWithExceptionFor(download).getDrmConfig());

        // The downloader removes the media first and the store then removes its record; afterwards
        // the store loads empty and the m4 folder is gone.
        downloader.delete(download);
        assertTrue(store.delete(download));
        assertTrue(await(store.loadAsync()).isEmpty());
        assertFalse(new File(downloads, "m4").exists());
    }

    @Test
    public void anEncryptedDownloadExpiresWithItsDownloadKey() throws Exception {
        downloadLaughTrack();
        // Both statuses are set to Ok and both expiry times a minute ahead, so between the two
        // checks only the download key expiry changes.
        download.setDownloadFinishTs(System.currentTimeMillis());
        download.setPrmStatus(DownloadInfoStatus.Ok);
        download.setKeysStatus(DownloadInfoStatus.Ok);
        download.setPrmPlaybackExpirationTs(System.currentTimeMillis() + 60_000);
        download.setPrmDownloadKeyExpirationTs(System.currentTimeMillis() + 60_000);
        assertTrue(download.isEncrypted());
        assertFalse(download.isExpired());

        // Moving only the download key expiry one millisecond into the past makes the asset
        // expired, and after that check both statuses read Expired.
        download.setPrmDownloadKeyExpirationTs(System.currentTimeMillis() - 1);
        assertTrue(download.isExpired());
        assertEquals(DownloadInfoStatus.Expired, download.getPrmStatus());
        assertEquals(DownloadInfoStatus.Expired, download.getKeysStatus());
    }
}
