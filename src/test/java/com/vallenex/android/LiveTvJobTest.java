/*
 * Exercises live TV after a login: each test gets a ManagerHolder from backend.home(), awaits the
 * channel lists, and then reads the guide, asks the PRM manager for playback, or queries the PPV
 * controller. The schedule helper returns the programmes of a channel, picked by index, over a
 * span given in seconds. promiseChannelLists has to complete before getChannelLineup,
 * findChannelById or schedule are used, so every test awaits it first. The assertions match the
 * fixed lineup, schedule and package rules that backend.server supplies.
 */
package com.vallenex.android;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.throwables.EdgeCommException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.vallenex.android.BackendLogin.await;
import static com.vallenex.android.BackendLogin.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Channels and schedules, the playback rights that playback needs, and the PPV window, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvJobTest {

    /**
     * JUnit makes a new instance of the class for each test method, so each test gets its own
     * BackendLogin and its own paid flag on backend.server.
     */
    @Rule
    public final BackendLogin backend = new BackendLogin();

    @Test
    public void channelsAndASchedulePage() throws Exception {
        ManagerHolder home = backend.home();
        await(home.epg.promiseChannelLists());
        TvChannel[] lineup = home.epg.getChannelLineup();
        assertEquals(6, lineup.length);
        assertEquals("101", lineup[0].getChannelNumber());
        assertEquals("Vallen News", lineup[0].getTitle());

        // the guide's span: three hours from the current half hour
        long slot = TimeUnit.MINUTES.toMillis(30);
        // Integer division floors the current time to a half-hour boundary counted from the epoch:
        // with a slot of 1,800,000 ms, a time of 5,400,123 ms gives 5,400,000.
        long start = System.currentTimeMillis() / slot * slot;
        // The second argument is a channel index, 0 being channel 101 here, and the span is 10,800
        // seconds.
        List<TvProgram> news = schedule(home.epg, 0, start, 3 * 3600);
        List<String> titles = Arrays.asList("Morning News", "World Report", "Business Today", "Weather Hour");
        // The schedule must reach from at or before start to at least three hours after it; gaps
        // between programmes are not checked.
        assertTrue(news.get(0).getStartDateTime() <= start);
        assertTrue(news.get(news.size() - 1).getEndDateTime() >= start + TimeUnit.HOURS.toMillis(3));
        for (TvProgram program : news) {
            assertEquals(101, program.getChannelId());
            // The title is the assertion message, so a failure names the unexpected title.
            assertTrue(program.getTitle(), titles.contains(program.getTitle()));
        }
    }

    @Test
    public void playbackRightsForASubscribedChannelOnly() throws Exception {
        ManagerHolder home = backend.home();
        await(home.epg.promiseChannelLists());
        // The playback URL must begin with the server's address, which shows the resource was
        // built from that server's reply.
        PlayableResource resource = await(home.prmManager.requestPlayback(
                (Playable) home.epg.findChannelById(101), ItvFusionApp.getInstance().getPlayerType()));
        assertTrue(resource.getPlaybackUrl(), resource.getPlaybackUrl().startsWith(backend.server.getAddress()));

        // Channel 105 must be refused with an EdgeCommException; any other exception type escapes
        // the catch and fails the test.
        try {
            await(home.prmManager.requestPlayback(
                    (Playable) home.epg.findChannelById(105), ItvFusionApp.getInstance().getPlayerType()));
            fail("the premium channel isn't in the customer's packages");
        } catch (EdgeCommException e) {
            // The response code must be exactly 463.
            assertEquals(463, e.getResponseCode());
        }
    }

    @Test
    public void ppvWindowOfTheRunningEventAndPurchaseOfTheNext() throws Exception {
        ManagerHolder home = backend.home();
        await(home.epg.promiseChannelLists());
        Ppv ppv = home.ppvController;
        long now = System.currentTimeMillis();
        // findChannel turns channel 106 into the index schedule expects, and the span starts now,
        // so events[0] is the programme running now and events[1] the next one.
        List<TvProgram> events = schedule(home.epg, home.epg.findChannel(home.epg.findChannelById(106)), now, 4 * 3600);
        TvProgram running = events.get(0);
        TvProgram next = events.get(1);

        // impulse purchase closes 15 minutes into the event (the channel's ASQ record)
        assertEquals(15 * 60, ppv.getImpulseDuration(106));
        // The expected value depends on how long the running event has been on: started 20 minutes
        // ago gives true, 5 minutes ago gives false. The impulse duration is in seconds (900),
        // while this comparison is in milliseconds (900,000).
        assertEquals(now - running.getStartDateTime() >= TimeUnit.MINUTES.toMillis(15), ppv.isPpvItemOutOfPurchaseWindow(running));
        assertFalse(ppv.isPpvItemOutOfPurchaseWindow(next));
        assertEquals(Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE, ppv.getPpvItemStatus(next));

        // Unpaid, the purchase resolves to UNKNOWN_ERROR instead of failing the promise; after
        // setPaid(true) the same call succeeds and the event shows as purchased.
        assertEquals(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR, await(ppv.purchaseSinglePpv(next)));
        backend.server.setPaid(true);
        assertEquals(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_SUCCESS, await(ppv.purchaseSinglePpv(next)));
        assertEquals(Ppv.PpvItemStatus.PPV_ITEM_PURCHASED, ppv.getPpvItemStatus(next));
    }
}
