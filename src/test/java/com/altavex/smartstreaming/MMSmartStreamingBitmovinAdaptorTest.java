/*
 * Runs a Bitmovin player under Robolectric with the adaptor registered, and checks the report
 * strings that MMSmartStreaming collects. The test plays, pauses, seeks and plays again, advancing
 * the fake main looper between steps. It then checks the registration, session and presentation
 * reports, a chunk request, a position and a seek. It also checks that the player states come in
 * order and that STOPPED is the last report.
 */
package com.altavex.smartstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.PlayerConfig;
import com.bitmovin.player.api.media.video.quality.VideoQuality;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MMSmartStreamingBitmovinAdaptorTest {

    @Test
    public void reportsThePlayersEventsToTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("BITMOVIN_PLAYER_LICENSE_KEY", "test-only");
        // The licence key is put into the package's manifest meta-data in Robolectric, so
        // Player.create finds a key under that name.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Player player = Player.create(app, new PlayerConfig());

        SourceConfig source = new SourceConfig("http://127.0.0.1:9/vod/manifest.mpd", SourceType.Dash);
        // The duration and two video qualities are set by hand, so the presentation report expects
        // duration=20000 in milliseconds and representations=2.
        source.setDuration(20);
        source.getVideoQualities().add(new VideoQuality("low", null, 500_000, "avc1", 640, 360));
        source.getVideoQualities().add(new VideoQuality("high", null, 2_000_000, "avc1", 1280, 720));
        // The asset JSON must be set before registration. Its three values come back in the
        // session report as a1/Film/v1.
        MMSmartStreamingBitmovinAdaptor.JsonFromClient = new MMAVAssetInformation("a1", "Film", "v1").toJSON();
        MMSmartStreamingBitmovinAdaptor.setPlayerRegistrationInformation(
                new MMRegistrationInformation("customer", "tv-player"), player, app);

        player.load(source);
        player.play();
        // idleFor advances the fake main-looper clock by six seconds, which the playbackPosition
        // 6000 report depends on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        player.pause();
        // Seeking to 12 seconds is expected to show up as seekCompleted 12000.
        player.seek(12);
        player.play();
        // Twelve seconds plus ten seconds of idling runs past the 20-second duration, and the test
        // then expects STOPPED as the final report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        List<String> reports = MMSmartStreaming.getInstance().getReports();
        assertEquals("register customer tv-player", reports.get(0));
        assertTrue(reports.toString(), reports.contains("session http://127.0.0.1:9/vod/manifest.mpd live=false a1/Film/v1"));
        assertTrue(reports.contains("presentation live=false duration=20000 representations=2"));
        // Bitrate 2000000 is the "high" quality added above.
        assertTrue(reports.contains("chunkRequest track=1 bitrate=2000000"));
        assertTrue(reports.contains("playbackPosition 6000"));
        assertTrue(reports.contains("seekCompleted 12000"));
        int paused = reports.indexOf("playerState PAUSED");
        // The pause must fall between the first PLAYING report and the last PLAYING report, the
        // one after the seek.
        assertTrue(reports.indexOf("playerState PLAYING") < paused && paused < reports.lastIndexOf("playerState PLAYING"));
        assertEquals("playerState STOPPED", reports.get(reports.size() - 1));
    }
}
