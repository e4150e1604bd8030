/*
 * Checks that PlaybackSourceTracker keeps the store's active source id in step with the media item
 * on the ExoPlayerWrapper, and emits a PlaylistTransition only when onSourceChanged reports a move
 * between sources. Media item changes alone update the id, even to one no source has, without any
 * transition. After dispose the store no longer follows the player.
 */
package com.bitmovin.player.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;

import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;
import com.bitmovin.player.core.DefaultSource;
import com.bitmovin.player.core.InternalSource;
import com.bitmovin.player.core.SourceProvider;
import com.bitmovin.player.events.PlayerEventDispatcher;
import com.bitmovin.player.exoplayer.ExoPlayerWrapper;
import com.bitmovin.player.store.PlayerStore;
import com.google.android.exoplayer2.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaybackSourceTrackerTest {

    @Test
    public void theStoreFollowsTheActiveSourceAndOnlyKnownChangesEmitATransition() {
        Handler handler = new Handler(Looper.getMainLooper());
        PlayerEventDispatcher events = new PlayerEventDispatcher(handler);
        DefaultSource a = new DefaultSource(new SourceConfig("http://127.0.0.1:9/a.mpd", SourceType.Dash), handler, events);
        DefaultSource b = new DefaultSource(new SourceConfig("http://127.0.0.1:9/b.mpd", SourceType.Dash), handler, events);
        // Resolves ids to a or b and to null otherwise; no source is reported as current.
        SourceProvider provider = new SourceProvider() {
            @Override
            public List<InternalSource> getSources() {
                return List.of(a, b);
            }

            @Override
            public InternalSource getCurrentSource() {
                return null;
            }

            @Override
            public InternalSource getSource(String id) {
                return id.equals(a.getId()) ? a : id.equals(b.getId()) ? b : null;
            }
        };
        PlayerStore store = new PlayerStore();
        ExoPlayerWrapper exoPlayer = new ExoPlayerWrapper();
        PlaybackSourceTracker tracker = new PlaybackSourceTracker(store, exoPlayer, events, provider);
        List<PlayerEvent.PlaylistTransition> transitions = new ArrayList<>();
        events.on(PlayerEvent.PlaylistTransition.class, transitions::add);

        // Setting a's item updates the store but counts as no transition.
        exoPlayer.setMediaItem(new MediaItem.Builder().setMediaId(a.getId()).build());
        assertEquals(a.getId(), store.getPlaybackState().getActiveSourceId().getValue());
        assertEquals(0, transitions.size());

        // An explicit change from a to b both moves the store and emits one transition carrying
        // the same two source objects.
        tracker.onSourceChanged(a, b);
        assertEquals(b.getId(), store.getPlaybackState().getActiveSourceId().getValue());
        assertEquals(1, transitions.size());
        assertSame(a, transitions.get(0).getFrom());
        assertSame(b, transitions.get(0).getTo());

        // None of these three item changes emits a transition; the store ends on the unknown id
        // exactly as given.
        exoPlayer.setMediaItem(new MediaItem.Builder().setMediaId(b.getId()).build());
        exoPlayer.setMediaItem(null);
        exoPlayer.setMediaItem(new MediaItem.Builder().setMediaId("unknown").build());
        assertEquals("unknown", store.getPlaybackState().getActiveSourceId().getValue());
        assertEquals(1, transitions.size());

        tracker.dispose();
        // Disposed, so this change no longer reaches the store, which keeps the unknown id.
        exoPlayer.setMediaItem(new MediaItem.Builder().setMediaId(a.getId()).build());
        assertEquals("unknown", store.getPlaybackState().getActiveSourceId().getValue());
    }
}
