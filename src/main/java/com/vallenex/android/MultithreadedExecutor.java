/*
 * Funnels the data managers' background work into one static pool of four threads shared by every
 * subclass. Each Runnable is wrapped in a Job carrying its request time, priority and creation
 * sequence, and the shared queue hands out the newest request first. cancelPendingTasks empties
 * that queue for all subclasses at once.
 */
package com.vallenex.android;

import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs background work of the data managers on one shared pool. Work queued later runs first
 * (the newest request is what the screen shows), and among work of the same request the higher
 * priority runs first.
 */
public abstract class MultithreadedExecutor implements Singleton {

    private static final String TAG = "MultithreadedExecutor";
    private static final int WORKERS = 4;
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * The comparator casts to Job, so only work wrapped by execute may reach this queue.
     */
    private static final PriorityBlockingQueue<Runnable> QUEUE = new PriorityBlockingQueue<>(64,
            (a, b) -> ((Job) a).compareTo((Job) b));

    /**
     * Core and maximum are both four, so no extra threads appear; the ordering only matters once
     * all four are busy, since until then ThreadPoolExecutor gives a new task straight to a new
     * worker.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(WORKERS, WORKERS,
            30, TimeUnit.SECONDS, QUEUE, new Pipeline.BackgroundThreadFactory("data"));

    private static final class Job implements Runnable, Comparable<Job> {
        final Runnable work;
        final long requestTime;
        final long priority;
        final long sequence = SEQUENCE.incrementAndGet();

        Job(Runnable work, long requestTime, long priority) {
            this.work = work;
            this.requestTime = requestTime;
            this.priority = priority;
        }

        @Override
        public void run() {
            try {
                work.run();
            } catch (RuntimeException e) {
                // A failing task is logged and swallowed, so the worker goes on to the next queued
                // job.
                ItvLog.w(TAG, "Task failed", e);
            }
        }

        @Override
        public int compareTo(Job o) {
            // Jobs requested at 1000 and 2000 run 2000 first; with equal times priority 5 beats 0;
            // with both equal the job created earlier runs first.
            if (requestTime != o.requestTime) {
                return requestTime > o.requestTime ? -1 : 1;
            }
            if (priority != o.priority) {
                return priority > o.priority ? -1 : 1;
            }
            // Unique sequences keep two distinct jobs from ever comparing equal.
            return Long.compare(sequence, o.sequence);
        }
    }

    protected MultithreadedExecutor() {
    }

    /** Queues the work now, with no priority. */
    protected void execute(Runnable runnable) {
        execute(runnable, System.currentTimeMillis(), 0);
    }

    /**
     * Queues the work.
     *
     * @param requestTime when the work was asked for; newer requests go first
     * @param priority    order among work of the same request, higher first
     */
    protected void execute(Runnable runnable, long requestTime, long priority) {
        EXECUTOR.execute(new Job(runnable, requestTime, priority));
    }

    /** Drops all work that has not started yet. */
    public static void cancelPendingTasks() {
        QUEUE.clear();
    }
}
