/*
 * Times each call of a subclass's doCall with a Stopwatch named by the tag and stops it in a
 * finally block, so timing ends even when doCall throws. The static wrap method adapts any
 * Callable and forwards its toString.
 */
package com.vallenex.android.utils.debug;

import java.util.concurrent.Callable;

/**
 * Wrapper {@link Callable} that provides simple measurement of method execution time using {@link Stopwatch}.
 */
public abstract class LoggingCallable<V> implements Callable<V> {
    private final String tag;

    public LoggingCallable(String tag) {
        this.tag = tag;
    }
    
    @Override
    public V call() throws Exception {
        final Stopwatch sw = Stopwatch.start(tag);
        try {
            return doCall();
        } finally {
            // stop throws IllegalStateException only on a stopwatch that is not running, and this
            // one was started just above.
            sw.stop();
        }
    }

    protected abstract V doCall() throws Exception;

    public static <V> Callable<V> wrap(final String tag, final Callable<V> callable) {
        return new LoggingCallable<V>(tag) {
            @Override
            protected V doCall() throws Exception {
                return callable.call();
            }

            @Override
            public String toString() {
                return callable.toString();
            }
        };
    }
}
