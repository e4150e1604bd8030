/*
 * Checks how PlayerEventDispatcher delivers events. Listeners registered for an event's class or a
 * superclass are called, Kotlin-function listeners before Java ones, and once-listeners only for
 * the first event; off removes a listener for one class or for all. Emits on the main thread run
 * listeners straight away, emits from another thread wait for the main looper, and a DefaultSource
 * forwards its events to the dispatcher only while active.
 */
package com.bitmovin.player.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.bitmovin.player.api.event.EventListener;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.event.SourceEvent;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;
import com.bitmovin.player.core.DefaultSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventDispatchTest {

    /**
     * The handler is on the main looper, which is the test thread, so emits made there call
     * listeners at once without idling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerEventDispatcher dispatcher = new PlayerEventDispatcher(handler);
    private final List<String> seen = new ArrayList<>();

    @Test
    public void listenersGetTheirClassAndSubclassesEngineOnesFirstOnceOnlyOnce() {
        EventListener<PlayerEvent> all = e -> seen.add("all " + e.getClass().getSimpleName());
        dispatcher.on(PlayerEvent.class, all);
        dispatcher.once(PlayerEvent.Paused.class, e -> seen.add("once " + e.getTime()));
        // A Kotlin-class listener returning Unit; it is called first although it was registered
        // last.
        dispatcher.on(JvmClassMappingKt.getKotlinClass(PlayerEvent.Paused.class), e -> {
            seen.add("engine " + e.getTime());
            return kotlin.Unit.INSTANCE;
        });

        dispatcher.emit(new PlayerEvent.Paused(1));
        dispatcher.emit(new PlayerEvent.Paused(2));
        dispatcher.emit(new PlayerEvent.Ready());

        // Paused(1) reaches the engine, all and once listeners; Paused(2) misses the spent once
        // listener; Ready matches only the PlayerEvent listener.
        assertEquals(List.of("engine 1.0", "all Paused", "once 1.0", "engine 2.0", "all Paused", "all Ready"), seen);
    }

    @Test
    public void offRemovesTheListenerEverywhereOrForOneClass() {
        EventListener<PlayerEvent> listener = e -> seen.add(e.getClass().getSimpleName());
        dispatcher.on(PlayerEvent.Paused.class, listener);
        dispatcher.on(PlayerEvent.Ready.class, listener);
        // Registered twice for Ready, so the first Ready emit adds two entries; off(listener) then
        // removes both, and the last emit adds none.
        dispatcher.on(PlayerEvent.Ready.class, listener);

        dispatcher.off(PlayerEvent.Paused.class, listener);
        dispatcher.emit(new PlayerEvent.Paused(0));
        dispatcher.emit(new PlayerEvent.Ready());
        dispatcher.off(listener);
        dispatcher.emit(new PlayerEvent.Ready());

        assertEquals(List.of("Ready", "Ready"), seen);
    }

    @Test
    public void eventsFromAnotherThreadArriveOnTheMainThread() throws InterruptedException {
        dispatcher.on(PlayerEvent.Ready.class, e -> seen.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "other"));
        Thread thread = new Thread(() -> dispatcher.emit(new PlayerEvent.Ready()));
        thread.start();
        thread.join();
        // The emit from the other thread was posted to the main looper, so nothing has run yet
        // after join.
        assertEquals(List.of(), seen);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("main"), seen);
    }

    @Test
    public void aSourceForwardsItsEventsToThePlayerOnlyWhileActive() {
        DefaultSource source = new DefaultSource(new SourceConfig("http://127.0.0.1:9/a.m3u8", SourceType.Hls), handler, dispatcher);
        dispatcher.on(SourceEvent.Loaded.class, e -> seen.add("player"));

        // Not yet active, so this Loaded stays with the source and the player listener sees only
        // the second one.
        source.emit(new SourceEvent.Loaded(source));
        source.setActive(true);
        source.emit(new SourceEvent.Loaded(source));

        assertEquals(List.of("player"), seen);
    }
}
