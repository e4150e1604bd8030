package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.utils.ItvLog;

import java.util.ArrayDeque;

/**
 * Queue to display {@link DisplayableMessage}, after a delay
 */
public class DisplayableMessageQueue {

    /**
     * Lazy singleton without synchronisation; meant for use from the main thread only, like its
     * handler.
     */
    private static final String TAG = DisplayableMessageQueue.class.getSimpleName();

    private static DisplayableMessageQueue instance;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ArrayDeque<DisplayableMessage> items = new ArrayDeque<>(5);
    private boolean isEnabled = true;

    private DisplayableMessageQueue() {
    }

    public static DisplayableMessageQueue getInstance() {
        if (instance == null) {
            instance = new DisplayableMessageQueue();
        }
        return instance;
    }

    /**
     * Adds item to queue, if it's not already there
     * @param item message
     */
    public void add(DisplayableMessage item) {
        ItvLog.d(TAG, "add() item =" + item);
        // Duplicates are ignored, so a message sits in the queue at most once.
        if (items.contains(item)) {
            return;
        }
        items.add(item);
        tryDisplayDelayed();
    }

    /**
     * Removes message, if any, from queue
     * @param item message to be removed
     * @return true if removed item
     */
    public boolean remove(DisplayableMessage item) {
        ItvLog.d(TAG, "remove() item=" + items);
        boolean result = items.remove(item);
        tryDisplayDelayed();
        return result;
    }

    /**
     * Tries to display first item, if present, in queue
     */
    private void tryDisplay() {
        ItvLog.d(TAG, "tryDisplay() items.size()=" + items.size());
        DisplayableMessage item = items.peek();
        // Only the head is shown; later messages wait until it is removed.
        if (item == null || item.isDisplaying()) {
            return;
        }
        // While disabled, items stay queued and are shown after enable().
        if (isEnabled) {
            if (!item.display()) {
                // drop the item that failed to display and move on to the next one
                items.remove(item);
                tryDisplayDelayed();
            }
        }
    }

    /**
     * Runs {@link #tryDisplay()} after a specific time
     */
    private void tryDisplayDelayed() {
        // Cancels any pending attempt so bursts of changes cause a single attempt one second after
        // the last one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::tryDisplay, 1000);
    }

    public void enable() {
        isEnabled = true;
        tryDisplayDelayed();
    }

    public void disable() {
        isEnabled = false;
    }
}
