/*
 * Widens every guide request to whole local days. When the superclass asks for a window, it gets
 * back the span from midnight of the start's day to midnight after the day in which the window
 * ends.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;

import java.util.Calendar;

/**
 * Collects the guide a day at a time: a request fetches the whole local days its window falls in,
 * so moving within a day needs no further requests.
 */
class DailyEpgCacheProvider extends LinearEpgCacheProvider {

    DailyEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager manager, TvChannel[] channels) {
        super(edgeManager, manager, channels);
    }

    @Override
    long[] alignedWindow(long startTime, int timeSlotsPerChannel) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dayStart = calendar.getTimeInMillis();
        // A slot count of zero or less is counted as one, so the window still covers its start.
        long end = startTime + Math.max(1, timeSlotsPerChannel) * SLOT;
        // Stepping back one millisecond keeps a window that ends exactly at midnight from pulling
        // in the following day.
        calendar.setTimeInMillis(end - 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding one day turns the last day's midnight into the exclusive end of the window.
        calendar.add(Calendar.DATE, 1);
        return new long[]{dayStart, calendar.getTimeInMillis()};
    }
}
