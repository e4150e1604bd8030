/*
 * Wraps an already known value as a completed Future that cannot be cancelled. Promise puts
 * promises inside it as values, and its InternalCallback follows such a value instead of
 * delivering it.
 */
package com.vallenex.android.utils.async;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that holds its value from the start.
 */
public class Present<T> implements Future<T> {

    private final Object value;

    /**
     * @param value the value, or a promise of it: a promise that gets this future as the result of
     *              its work follows that promise to its value
     */
    public Present(Object value) {
        this.value = value;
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
    @SuppressWarnings("unchecked")
    public T get() {
        // The cast is unchecked, so a value of the wrong type fails with ClassCastException where
        // the caller uses it, not here.
        return (T) value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        // There is nothing to wait for, so the timeout is ignored.
        return get();
    }

    @Override
    public String toString() {
        return "Present[" + value + "]";
    }
}
