package com.vallenex.android.utils.async;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implementation of a {@link Future} that adapts {@link Promise} execution from async to sync. Basically the
 * caller can block and wait until promise execution is finished.
 *
 */
public class SyncAdapter<V> implements Future<V>{
    /**
     * Default synchronous execution timeout in seconds.
     */
    private static final long DEFAULT_TIMEOUT_SECONDS = 20;

    private Promise<V> promise;

    private volatile Future<V> value;

    /**
     * Blocks the calling thread for at most the default 20 seconds and rethrows whatever the
     * promise's future throws.
     */
    public static <V> V valueForPromise(Promise<V> promise) throws InterruptedException, ExecutionException, TimeoutException {
        return new SyncAdapter<V>(promise).getWithDefaultTimeout();
    }

    /**
     * Constructor used to initiate the synchronous mode of the promise.
     *
     * @param promise Promise to adapt to the {@link Future} interface.
     */
    public SyncAdapter(Promise<V> promise) {
        this.promise = promise;
    }

    /**
     * Waits forever or until the value is ready.
     */
    @Override
    public V get() throws InterruptedException, ExecutionException {
        try {
            // A timeout of 0 means Object.wait(0), which waits until notified with no time limit.
            return get(0, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new IllegalStateException("WTF infinite wait timed out! That's impossible", e);
        }
    }

    /**
     * Waits for awhile or until the value is ready.
     */
    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return get(timeout, unit, Pipeline.Priority.CRITICAL);
    }

    public V get(long timeout, TimeUnit unit, Pipeline.Priority priority) throws InterruptedException, ExecutionException, TimeoutException {
        // Cleared so a result left from an earlier call is not taken as this call's result.
        value = null;

        final Object sync = this;
        Promise.Callback<V> callback = new Promise.Callback<V>() {
            @Override
            public void onFinish(Future<V> future) {
                // The value is set before notify, so a waiter woken by it always sees a non-null
                // value.
                value = future;
                synchronized (sync) {
                    sync.notify();
                }
            }
        };

        // The callback may run during subscribe itself, so value is checked before waiting to
        // avoid waiting for a notify that already happened.
        promise.subscribe(callback, priority);
        synchronized (this) {
            if (value == null) {
                // A single wait returns on notify, on timeout, or on a spurious wakeup, and the
                // latter two both end in a TimeoutException.
                wait(unit.toMillis(timeout));
            }
        }

        if (value == null) {
            throw new TimeoutException("Timeout expired for " + promise);
        }

        // Rethrows the promise's failure as the ExecutionException thrown by that future's get.
        return value.get();
    }

    /**
     * Waits for the default amount of time.
     * @return Result from underlying promise, ready to consume.
     * @throws InterruptedException After call to {@link Thread#interrupt()}.
     * @throws ExecutionException Something bad happened.
     * @throws TimeoutException Execution timed out.
     */
    public V getWithDefaultTimeout() throws InterruptedException, ExecutionException, TimeoutException {
        return get(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public boolean isDone() {
        // True only once a callback from some get call has delivered a result.
        return value != null;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancellation isn't supported
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
