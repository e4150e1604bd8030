/*
 * Checks how the Ppv controller classifies a pay-per-view event by the time since it started, its
 * price and its channel, then buys and cancels the running event. event() builds an
 * ItvProgramObject from JSON with times relative to now and attaches its channel, because the
 * status depends on that channel's preview and impulse durations. logIn waits until channel 106
 * reports a nonzero impulse duration, so the channel settings are loaded before any test reads
 * them.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.ppv.Ppv.PpvItemStatus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Pay-per-view on the stand-in's PPV channel 106 (free preview 5 min, impulse purchase 15 min):
 * the status of an event by the time since it started, and buying one.
 */
@RunWith(RobolectricTestRunner.class)
public class PpvTest {
    /**
     * One minute in milliseconds, for converting the minute offsets in event().
     */
    private static final long MIN = 60_000L;

    @Rule
    public BackendLogin backend = new BackendLogin();
    /**
     * Both fields are set again in logIn before each test.
     */
    private ManagerHolder managers;
    private Ppv ppv;

    @Before
    public void logIn() throws Exception {
        managers = backend.home();
        ppv = managers.ppvController;
        BackendLogin.waitFor(() -> ppv.getImpulseDuration(106) != 0);
    }

    /** An event of the channel that started minutesAgo (negative: starts later). */
    private ItvProgramObject event(int channelNumber, long minutesAgo, int minutes, double price) throws Exception {
        TvChannel channel = managers.epg.findChannelByNumber(channelNumber);
        // minutesAgo 10 puts the start 600,000 ms before now; -60 puts it an hour ahead.
        long start = System.currentTimeMillis() - minutesAgo * MIN;
        // The ids come from minutesAgo, so two events with the same offset share an id.
        ItvProgramObject event = ItvJSONParser.parse(new JSONObject()
                .put("contentType", "TV_SCHEDULE").put("contentId", "ev" + minutesAgo).put("programId", "ev" + minutesAgo)
                .put("title", "Event").put("channelId", channel.getChannelId()).put("startDateTime", start)
                .put("endDateTime", start + minutes * MIN).put("duration", minutes * 60).put("price", price));
        // The JSON carries only channelId, so the channel object is attached here.
        event.getTvProgramUnit().setChannel(channel);
        return event;
    }

    @Test
    public void statusFollowsPreviewAndPurchaseWindow() throws Exception {
        assertTrue(ppv.isPpvEnabled());
        assertEquals(5 * 60, ppv.getFreePreviewDuration(106));
        assertEquals(15 * 60, ppv.getImpulseDuration(106));

        // Two minutes in is inside the 5-minute free preview, and the purchase window is open.
        assertEquals(PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW, ppv.getPpvItemStatus(event(106, 2, 60, 9.99)));
        assertFalse(ppv.isPpvItemOutOfPurchaseWindow(event(106, 2, 60, 9.99)));

        // Ten minutes in is past the 5-minute preview but inside the 15-minute impulse window, so
        // a purchase is needed and still possible.
        ItvProgramObject pastPreview = event(106, 10, 60, 9.99);
        assertEquals(PpvItemStatus.PPV_ITEM_NEED_PURCHASE, ppv.getPpvItemStatus(pastPreview));
        assertFalse(ppv.isPpvItemOutOfPurchaseWindow(pastPreview));

        // Twenty minutes in is past the 15-minute window, so the window is closed while the status
        // still says a purchase is needed.
        ItvProgramObject late = event(106, 20, 60, 9.99);
        assertEquals(PpvItemStatus.PPV_ITEM_NEED_PURCHASE, ppv.getPpvItemStatus(late));
        assertTrue(ppv.isPpvItemOutOfPurchaseWindow(late));

        // An event that starts in an hour needs a purchase, and its window is open.
        ItvProgramObject later = event(106, -60, 60, 9.99);
        assertEquals(PpvItemStatus.PPV_ITEM_NEED_PURCHASE, ppv.getPpvItemStatus(later));
        assertFalse(ppv.isPpvItemOutOfPurchaseWindow(later));

        // Started 120 minutes ago and 60 minutes long, the event ended an hour ago, so no purchase
        // is allowed.
        assertEquals(PpvItemStatus.PPV_ITEM_NO_PURCHASE_ALLOWED, ppv.getPpvItemStatus(event(106, 120, 60, 9.99)));
        // A price of 0 makes the event free, whatever its timing.
        assertEquals(PpvItemStatus.PPV_ITEM_FREE_TO_WATCH, ppv.getPpvItemStatus(event(106, 10, 60, 0)));
        // Channel 101 isn't a PPV channel, so its events are not PPV items and are never out of
        // the window.
        assertEquals(PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM, ppv.getPpvItemStatus(event(101, 10, 60, 9.99)));
        assertFalse(ppv.isPpvItemOutOfPurchaseWindow(event(101, 20, 60, 9.99)));
    }

    @Test
    public void buyingTheRunningEventNeedsBillingThenShowsItPurchased() throws Exception {
        // The status depends on when the test runs: inside the first 5 minutes of the running
        // event it is the free preview, and later it needs a purchase.
        TvProgram running = BackendLogin.programAt(managers.epg, 106, System.currentTimeMillis());
        PpvItemStatus before = ppv.getPpvItemStatus(running);
        assertTrue(String.valueOf(before), before == PpvItemStatus.PPV_ITEM_NEED_PURCHASE
                || before == PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW);

        // Unpaid, the purchase resolves to UNKNOWN_ERROR and the status stays as it was.
        assertEquals(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR,
                BackendLogin.await(ppv.purchaseSinglePpv(running)));
        assertEquals(before, ppv.getPpvItemStatus(running));

        backend.server.setPaid(true);
        assertEquals(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_SUCCESS,
                BackendLogin.await(ppv.purchaseSinglePpv(running)));
        assertEquals(PpvItemStatus.PPV_ITEM_PURCHASED, ppv.getPpvItemStatus(running));

        // Cancelling resolves to true. Afterwards the status is anything but purchased: preview or
        // purchase-needed, depending on the time.
        assertTrue(BackendLogin.await(ppv.cancelSinglePpvPurchase(running)));
        assertTrue(ppv.getPpvItemStatus(running) != PpvItemStatus.PPV_ITEM_PURCHASED);
    }
}
