/*
 * Runs one job per queued item on a single daemon thread, in the order the items were added. The
 * queue holds both items and a private wake marker, so unlock() can make a blocked take() return
 * without running the job. The volatile running flag ends the loop. stopRunning() also interrupts
 * the thread and discards pending items.
 */
package com.vallenex.android.utils;

import android.os.Looper;

import com.vallenex.android.throwables.CalledFromWrongThreadException;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker thread that runs a job for each item added, in order. unlock() lets it go on after the
 * owner paused (it wakes a waiting worker); stopRunning() ends it.
 */
public class QueuedThread<T> {

    private static final String TAG = "QueuedThread";

    /** The job run for each item. */
    public interface Runnable<T> {
        void run(T item);
    }

    private final Runnable<T> job;
    /**
     * Typed as Object so that the wake marker can share the queue with the items.
     */
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private final Object wake = new Object();
    /**
     * Volatile so the worker sees the write made by stopRunning without taking the instance lock.
     */
    private volatile boolean running;
    private Thread thread;

    public QueuedThread(Runnable<T> job) {
        this.job = job;
    }

    /** Starts the worker; the owner starts and stops it from the main thread. */
    public synchronized void start() throws CalledFromWrongThreadException {
        // Checked before the already-started test, so even a repeated call made off the main
        // thread throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new CalledFromWrongThreadException(TAG + ".start() must be called from main thread");
        }
        // A second start while the worker exists is ignored.
        if (thread != null) {
            return;
        }
        // Set before the thread starts, so the loop's first check already sees it.
        running = true;
        thread = new Thread(this::loop, TAG);
        // As a daemon, the worker doesn't keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    @SuppressWarnings("unchecked")
    private void loop() {
        while (running) {
            try {
                Object item = queue.take();
                // The marker, and any item taken after stopping, are skipped rather than run.
                if (item == wake || !running) {
                    continue;
                }
                job.run((T) item);
            } catch (InterruptedException e) {
                // The interrupt sent by stopRunning ends the worker at once.
                return;
            } catch (RuntimeException e) {
                // A failing job is logged, and the worker goes on with the next item.
                ItvLog.w(TAG, "Job failed", e);
            }
        }
    }

    public void add(T item) {
        // Null items are dropped, so a null never reaches the job.
        if (item != null) {
            queue.offer(item);
        }
    }

    /** Wakes the worker. */
    public void unlock() {
        // The marker queues behind any pending items; it is then taken and discarded.
        queue.offer(wake);
    }

    public synchronized void stopRunning() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        // Pending items are discarded and never run.
        queue.clear();
    }
}
