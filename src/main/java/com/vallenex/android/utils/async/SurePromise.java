package com.vallenex.android.utils.async;

/**
 * Trivial promise which holds a result from the start
 */
public class SurePromise<T> extends Promise<T> {

    private final T result;

    public SurePromise(T result) {
        super(null);
        this.result = result;
    }

    @Override
    protected void doRequest(Pipeline.Priority urgency) {
        // Completes on the requesting thread as soon as it is requested; it never goes through a
        // pipeline.
        internalCallback.onFinish(new Present<T>(result));
    }

    public T get() {
        return result;
    }
}
