/*
 * Stands for work that has already failed. It is always done, never cancelled and cannot be
 * cancelled. Both get variants throw at once an ExecutionException wrapping the stored cause,
 * which Promise.unwrap later peels off again.
 */
package com.vallenex.android.utils.async;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that failed from the start: get() throws an ExecutionException carrying the cause.
 */
public class HopelessFuture<T> implements Future<T> {

    private final Throwable cause;

    public HopelessFuture(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() throws ExecutionException {
        // A new ExecutionException is made on each call.
        throw new ExecutionException(cause);
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException {
        // Nothing is waited for, so the timeout is ignored.
        throw new ExecutionException(cause);
    }

    @Override
    public String toString() {
        return "HopelessFuture[" + cause + "]";
    }
}
