package com.vallenex.android.utils.async;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class which governs execution of units of work which are described in form of {@link Task} objects.
 * Has facility of prioritizing tasks in form of {@link PriorityBlockingQueue}.
 */
public class Pipeline {

    private final String name;

    private ThreadPoolExecutor executionService;
    private BlockingQueue<Runnable> inputQueue;

    private String TAG;

    /**
     * Starts at 0, so all tasks submitted before the first barrier share generation 0. A barrier
     * adds 2, keeping plain tasks on even numbers and barriers on odd ones.
     */
    private final AtomicInteger currentGeneration = new AtomicInteger();
    public static final Comparator<Task> taskPrioritizer = new TaskPrioritizer();
    // Small hack to reuse prioritizing comparator for runnables by cast
    private static final Comparator<Runnable> runnablePrioritizer = new RunnablePrioritizer();
    private ThreadFactory threadFactory;

    private static class TaskPrioritizer implements Comparator<Task> {
        @Override
        public int compare(Task lhs, Task rhs) {
            // Lower generation sorts first, so everything submitted before a barrier runs before
            // it, and the barrier runs before anything submitted after it.
            int generationDiff = lhs.getGenerationNumber() - rhs.getGenerationNumber();
            if (generationDiff != 0) {
                return generationDiff;
            }
            // Enum order decides here: CRITICAL has the lowest ordinal and is taken from the queue
            // first, OFFLINE last.
            int priorityDiff = lhs.getPriority().compareTo(rhs.getPriority());
            if (priorityDiff != 0) {
                return priorityDiff;
            }
            // Reversed on purpose: a later timestamp sorts first, so equal tasks are served
            // newest-first. The cast to int can wrap when timestamps differ by more than
            // Integer.MAX_VALUE milliseconds.
            return (int) (rhs.getTimestamp() - lhs.getTimestamp());
        }
    }

    private static class RunnablePrioritizer implements Comparator<Runnable> {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            // The cast holds only while every runnable in the queue is a Task; submit() is the
            // only enqueue path that keeps it so.
            return taskPrioritizer.compare((Task) lhs, (Task) rhs);
        }
    }

    /**
     * The submit overloads are blocked because the base executor would wrap the runnable in a
     * fresh FutureTask. That wrapper is not a Task, so the prioritizing comparator's cast would
     * fail; only execute(Task) keeps the queue homogeneous.
     */
    private static class InputExecutor extends ThreadPoolExecutor {
        InputExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                      BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        @Override
        public Future<?> submit(Runnable task) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> Future<T> submit(Runnable task, T result) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            throw new UnsupportedOperationException();
        }
    }

    public static class BackgroundThreadFactory implements ThreadFactory {

        private static final AtomicInteger poolNumber = new AtomicInteger(1);

        private final ThreadGroup group;
        private final String namePrefix;
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public BackgroundThreadFactory(final String threadPoolName) {
            final SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            // poolNumber is shared by all factories, so each pipeline gets a distinct prefix, e.g.
            // "net-background-pool-3-thread-".
            namePrefix = threadPoolName + "-background-pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        public Thread newThread(final Runnable r) {
            final Runnable wrappedRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread itself, so the lowest Android priority applies to
                    // that thread. Thread.setPriority below sets only the Java-level priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    // This reads the shared counter at run time, not the number this factory took
                    // at construction. Threads of different factories can therefore share one tag.
                    TrafficStats.setThreadStatsTag(poolNumber.get());
                    r.run();
                }
            };
            Thread result = new Thread(group, wrappedRunnable,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);

            // New threads take daemon status and priority from the creating thread; these resets
            // keep workers independent of who triggered their creation.
            if (result.isDaemon()) {
                result.setDaemon(false);
            }

            if (result.getPriority() != Thread.NORM_PRIORITY) {
                result.setPriority(Thread.NORM_PRIORITY);
            }

            return result;
        }
    }

    /**
     * Defines priority values in which tasks will be managed and prioritized in {@link Pipeline}
     */
    public enum Priority {
        CRITICAL,
        HIGH,
        MEDIUM,
        LOW,
        OFFLINE
    }

    /**
     * Container class for {@link Pipeline} configuration options. See methods for details.
     */
    public static class Options {

        /**
         * Off by default: tasks use an unbounded FIFO queue and barriers do not reorder anything.
         */
        private boolean prioritized = false;

        /**
         * This only sizes the priority queue at start; the queue grows past it and is never
         * bounded by it.
         */
        private int initialCapacity = 20;

        /**
         * Used for both core and max pool size. With an unbounded queue the pool never grows
         * beyond the core size anyway.
         */
        private int workers = 1;

        private long keepAliveTime = 30;

        private TimeUnit timeUnit = TimeUnit.SECONDS;

        /**
         * @return prioritized mode
         * @see #setPrioritized
         */
        public boolean getPrioritized() {
            return prioritized;
        }

        /**
         * Turns on prioritized mode of this Pipeline. In prioritized mode, tasks entering pipeline are prioritized
         * by the following rule:
         * 1. All tasks entering before the task with barrier flag on have more priority then the task containing barrier
         * 2. All tazsk emtering after that task have lower priority. In case if tasks with equal generation number compared,
         * [HIGH->LOW] priority of tasks decides precedence; if the prioroties are equal, last task to enter the queue
         * is the one who has more priority. Beware that this can lead to the first task (or set of tasks with same priority)
         * being served last.
         * In non-prioritized mode, FIFO order is used.
         *
         * @param prioritized true to enable
         */
        public Options setPrioritized(boolean prioritized) {
            this.prioritized = prioritized;
            return this;
        }

        /**
         * @return currently set initial capacity
         * @see #setInitialCapacity
         */
        public int getInititialCapacity() {
            return initialCapacity;
        }

        /**
         * Defines capacity of an internal {@link PriorityBlockingQueue}. Defaults to 20.
         *
         * @param capacity initial capacity of the queue
         */
        public Options setInitialCapacity(int capacity) {
            this.initialCapacity = capacity;
            return this;
        }

        /**
         * @return number of worker threads
         * @see #setWorkers
         */
        public int getWorkers() {
            return workers;
        }

        /**
         * Defines numbers of worker threads. Defaults to 1. Barrier tasks can only be submitted
         * to a pipeline with a single worker.
         *
         * @param workers number of independent workers
         */
        public Options setWorkers(int workers) {
            this.workers = workers;
            return this;
        }

        /**
         * @return keep alive time of idle threads, see {@link ThreadPoolExecutor#setKeepAliveTime(long, TimeUnit)}
         */
        public long getKeepAliveTime() {
            return keepAliveTime;
        }

        /**
         * @param time  see {@link ThreadPoolExecutor#setKeepAliveTime(long, TimeUnit)}
         */
        public Options setKeepAliveTime(long time) {
            this.keepAliveTime = time;
            return  this;
        }

        /**
         * @return unit of keep alive time, see {@link ThreadPoolExecutor#setKeepAliveTime(long, TimeUnit)}
         */
        public TimeUnit getTimeUnit() {
            return timeUnit;
        }

        /**
         * @param unit  see {@link ThreadPoolExecutor#setKeepAliveTime(long, TimeUnit)}
         */
        public Options setTimeUnit(TimeUnit unit) {
            this.timeUnit = unit;
            return  this;
        }
    }

    /**
     * Just a simple 2-in-1 wrapper for a Future and a Callable which allows Pipeline performing its task
     * in a different thread. When the pipeline executes the task (that is, when this object is processed by a
     * ThreadPoolExecutor assigned to the Pipeline), the task executes underlying Callable and stores its result
     * as underlying Future's result.
     */
    public static class Task<T> extends FutureTask<T> implements RunnableFuture<T> {

        private final static String TAG = "Pipeline.Task";

        private final long timestamp;

        private final Priority priority;

        private final Callable<T> callable;

        private final boolean barrier;

        private Promise.Callback<T> callback;

        private volatile int generationNumber;

        private String tag;

        public Task(Callable<T> callable, Promise.Callback<T> callback, Priority priority) {
            // uptimeMillis does not advance during deep sleep, so tie-break order follows time the
            // device was awake.
            this(callable, callback, priority, SystemClock.uptimeMillis());
        }

        public Task(Callable<T> callable, Promise.Callback<T> callback, Priority priority, boolean barrier) {
            this(callable, callback, priority, barrier, SystemClock.uptimeMillis());
        }

        public Task(Callable<T> callable, Promise.Callback<T> callback, Priority priority, long timestamp) {
            this(callable, callback, priority, false, timestamp);
        }

        public Task(Callable<T> callable, Promise.Callback<T> callback, Priority priority, boolean barrier, long timestamp) {
            super(callable);
            this.callable = callable;
            this.callback = callback;
            this.priority = priority;
            this.barrier = barrier;
            this.timestamp = timestamp;
        }

        public Task(Callable<T> callable, Priority priority) {
            this(callable, priority, false);
        }

        public Task(Callable<T> callable, Priority priority, boolean barrier) {
            this(callable, null, priority, barrier);
        }

        void setTag(String tag) {
            this.tag = tag;
        }

        /**
         * Volatile: written by the submitting thread before execute() and read by comparator calls
         * on other threads.
         */
        void setGenerationNumber(int generationNumber) {
            this.generationNumber = generationNumber;
        }

        public int getGenerationNumber() {
            return generationNumber;
        }

        /**
         * Calls registered callback and passes itself (basically, the task with futures fulfilled)
         */
        @Override
        public void done() {
            // A cancelled task never reports; cancel() also drops the callback.
            if (callback != null && !isCancelled()) {
                callback.onFinish(this);
            }
            super.done();
        }

        public synchronized Promise.Callback<T> getCallback() {
            return callback;
        }

        public Priority getPriority() {
            return priority;
        }

        public boolean isBarrier() {
            return barrier;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Prevents future from calling its callback and removes reference to the callback.
         * @see #callback
         */
        @Override
        public synchronized boolean cancel(boolean interrupt) {
            // Clears the callback only when cancellation actually happened; a task already
            // finished keeps its callback.
            if (super.cancel(interrupt)) {
                callback = null;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public Pipeline(String name, Options options) {
        this.name = name;
        this.TAG = "Pipeline(" + name + "): ";
        ItvLog.d(TAG, "Initializing...");
        if (options.prioritized) {
            // In prioritized mode every queued runnable must be a Task, because the comparator
            // casts each one.
            this.inputQueue = new PriorityBlockingQueue<Runnable>(options.initialCapacity, runnablePrioritizer);
        } else {
            this.inputQueue = new LinkedBlockingQueue<Runnable>();
        }
        this.threadFactory = new BackgroundThreadFactory(name);
        // Core and max are equal: a fixed-size pool. Keep-alive affects idle core threads only if
        // core thread timeout is enabled, which is never done here.
        this.executionService = new InputExecutor(options.workers, options.workers, options.keepAliveTime, options.timeUnit, inputQueue, threadFactory);
    }

    public int getWorkers() {
        return executionService.getCorePoolSize();
    }

    /**
     * On a live pool, raising the core size above the current max throws on some JDKs; lowering
     * max below core also throws, so max is first raised to at least the new size, then core and
     * max are set.
     */
    public void setWorkers(int workers) {
        executionService.setMaximumPoolSize(Math.max(workers, executionService.getMaximumPoolSize()));
        executionService.setCorePoolSize(workers);
        executionService.setMaximumPoolSize(workers);
    }

    /**
     * @return number of pending tasks
     */
    public int getTasksCount() {
        // Counts queued tasks only; tasks already running on a worker are excluded.
        return inputQueue.size();
    }

    /**
     * Creates a PipelinePromise for this pipeline
     * @see com.vallenex.android.utils.async.PipelinePromise
     * @param artifice Callable which returns a Promise and will be passed to any PipelinePromise
     *                 created by this method
     * @return created PipelinePromise
     */
    public <T> Promise<T> makePromise(Callable<Promise<T>> artifice) {
        return new PipelinePromise<T>(this, artifice);
    }

    /**
     * Submits given task into this pipeline.
     * A task with the barrier flag on starts a new generation: in prioritized mode it is served after all
     * tasks submitted before it and before all tasks submitted after it.
     * @param task task to execute
     */
    public void submit(Task task) {
        int gen;
        if (task.isBarrier()) {
            // With more than one worker, tasks of the next generation could run in parallel with
            // the barrier, so ordering cannot be kept.
            if (Pipeline.this.getWorkers() > 1) {
                throw new IllegalArgumentException("Can't satisfy a barrier task in a non-serial pipeline");
            }
            // odd numbers are generation-break barriers, even ones stands for normal generations
            gen = currentGeneration.addAndGet(2) - 1;
        } else {
            // Not atomic with the barrier branch: a plain task racing a barrier may read the
            // generation from before or after it.
            gen = currentGeneration.get();
        }
        task.setGenerationNumber(gen);
        executionService.execute(task);
    }

    /**
     * Sends signal to this Pipeline's executor to stop accepting new tasks. Then waits the given
     * time for the tasks to finish. If tasks didn't finish in the given time,
     * {@link ThreadPoolExecutor#shutdownNow()} is called.
     * @param time maximum time to wait
     * @param unit unit of the time argument
     */
    public void shutdown(long time, TimeUnit unit) {
        executionService.shutdown();
        try {
            // Tasks still queued keep running until the timeout; shutdownNow then interrupts
            // workers and drops queued tasks.
            if (executionService.awaitTermination(time, unit)) {
                ItvLog.i(TAG, "ExecutionService terminated gracefully.");
            } else {
                ItvLog.w(TAG, "ExecutionService does not terminate gracefully in time, forcing termination.");
                executionService.shutdownNow();
            }
        } catch (InterruptedException e) {
            ItvLog.e(TAG, "Shutdown interrupted", e);
        }
        ItvLog.i(TAG, "Shut down.");
    }

    private String dumpState() {
        StringBuilder sb = new StringBuilder();
        sb.append(TAG).append("*** STATE ***\n");
        Runnable[] copy = inputQueue.toArray(new Runnable[0]);
        if (inputQueue instanceof PriorityBlockingQueue) {
            // The priority queue's own toArray is in heap order, not service order; sorting gives
            // the actual order.
            Arrays.sort(copy, runnablePrioritizer);
        }
        dumpQueue("INPUT", copy, sb);
        return sb.toString();
    }

    private static void dumpQueue(String name, Object[] elements, StringBuilder toStringBuilder) {
        toStringBuilder.append(name).append(" queue contents:\n");
        for (int i = 0; i < elements.length; i++) {
            toStringBuilder.append(String.format(Locale.US, "%2d. ", i)).append(elements[i]).append("\n\n");
        }
    }

}
