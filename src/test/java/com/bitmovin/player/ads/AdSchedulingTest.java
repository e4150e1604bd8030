/*
 * Tests how ad sessions are ordered and played. AdPositionComparator sorts sessions by their
 * offset into the content. AdScheduler2 plays dispatched sessions one at a time in dispatch order,
 * holding back while the head of the queue still loads and destroying sessions that fail or end.
 * The scheduler test puts a licence key into the app's manifest metadata so that players can be
 * created, sends events through a dispatcher on the main looper, and idles that looper to run the
 * posted work.
 */
package com.bitmovin.player.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.PlayerConfig;
import com.bitmovin.player.api.advertising.AdItem;
import com.bitmovin.player.api.advertising.AdSource;
import com.bitmovin.player.api.advertising.AdSourceType;
import com.bitmovin.player.api.advertising.AdTag;
import com.bitmovin.player.api.advertising.AdTagType;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.core.AdPlayer;
import com.bitmovin.player.core.DefaultPlayer;
import com.bitmovin.player.events.PlayerEventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdSchedulingTest {

    /**
     * Builds a session at a position over a progressive media file, with an error listener that
     * does nothing.
     */
    private static AdSession session(String position, String url) {
        AdSession session = new AdSession(new AdItem(position, new AdSource(AdSourceType.Progressive, url)), (code, message) -> { });
        // as the ad's loader does
        session.setAdConfig(new SourceAdBreak(url, 0, position, new AdTag(url, AdTagType.Vast)));
        return session;
    }

    @Test
    public void sessionsSortByTheirOffsetInTheContentWithNullsFirst() {
        AdSession post = session("post", "a.mp4");
        AdSession half = session("50%", "b.mp4");
        AdSession pre = session("pre", "c.mp4");
        AdSession tenSeconds = session("0:10", "d.mp4");
        // The null is mixed in to show that null sessions sort before all others.
        List<AdSession> sessions = new ArrayList<>(Arrays.asList(post, half, null, pre, tenSeconds));

        // With 100 s of content, pre is 0, 0:10 is 10, 50% is 50 and post is 100, which gives the
        // asserted order.
        sessions.sort(new AdPositionComparator(100));
        assertEquals(Arrays.asList(null, pre, tenSeconds, half, post), sessions);

        // a percentage follows the content duration the comparator is set to
        AdPositionComparator comparator = new AdPositionComparator(10);
        // Here 50% of 10 s is 5 s, which comes ahead of 0:10.
        assertTrue(comparator.compare(half, tenSeconds) < 0);
    }

    @Test
    public void adsPlayInTheOrderTheyWereScheduledAndReleaseTheContentWhenDone() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("BITMOVIN_PLAYER_LICENSE_KEY", "test-only");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Player.create succeeds only once the key is in the metadata; the cast reaches the store
        // whose playback state is checked at the end.
        DefaultPlayer content = (DefaultPlayer) Player.create(app, new PlayerConfig());
        AdPlayer adPlayer = new AdPlayer(Player.create(app, new PlayerConfig()));
        Handler handler = new Handler(Looper.getMainLooper());
        PlayerEventDispatcher events = new PlayerEventDispatcher(handler);
        List<String> started = new ArrayList<>();
        events.on(PlayerEvent.AdStarted.class, e -> started.add(e.getAd().getMediaFileUrl()));
        AdScheduler2 scheduler = new AdScheduler2(adPlayer, handler, content.getStore(), content, content,
                new AdEventProcessor(events), events, new DefaultScheduledAdItemManager());

        // All three are prerolls at the same position, so only dispatch order and load state
        // decide what plays.
        AdSession first = session("pre", "http://127.0.0.1:9/ads/first.mp4");
        first.setAdState(AdItemStatus.LOADING);
        AdSession second = session("pre", "http://127.0.0.1:9/ads/second.mp4");
        second.setAdState(AdItemStatus.LOADED);
        AdSession failed = session("pre", "http://127.0.0.1:9/ads/failed.mp4");
        failed.setAdState(AdItemStatus.ERROR);
        scheduler.dispatchAdItem(first);
        scheduler.dispatchAdItem(second);
        scheduler.dispatchAdItem(failed);
        shadowOf(Looper.getMainLooper()).idle();

        // the loaded second ad waits behind the first, which is still loading
        assertTrue(started.isEmpty());
        assertFalse(scheduler.isAd());

        // The head fails, so it is destroyed and the loaded second ad starts; the third stays in
        // error and never starts.
        first.setAdState(AdItemStatus.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdItemStatus.DESTROYED, first.getAdState());
        assertEquals(Arrays.asList("http://127.0.0.1:9/ads/second.mp4"), started);
        assertTrue(scheduler.isAd());

        // Skipping ends the only playable ad, so no ad is left and the content is released.
        scheduler.skip();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scheduler.isAd());
        assertEquals(AdItemStatus.DESTROYED, second.getAdState());
        assertFalse(content.getStore().getPlaybackState().isMainContentBlocked().getValue());
        assertEquals(1, started.size());
    }
}
