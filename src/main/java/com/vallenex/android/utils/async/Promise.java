/*
 * Implements a lazily started, cached asynchronous result with subscribers, urgencies and
 * chaining. A request moves the status from PENDING to RUNNING and calls doRequest once. The work
 * reports through internalCallback, which follows any promise found as a value by subscribing to
 * it. Finally deliver stores the future, marks the promise FINISHED and hands the result to a
 * snapshot of the subscribers outside the lock. Later subscribers get the stored future at once.
 * cancel and forgetResult go back to PENDING, so the next request does the work again. then, also
 * and catch_ build new promises through chain, which subscribes to this one only when they are
 * requested themselves.
 */
package com.vallenex.android.utils.async;

import android.app.Activity;
import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A result that arrives later. A promise does its work once, when it is first requested (by a
 * subscribe or a poke), keeps the result and hands it to every subscriber, also to those that
 * subscribe afterwards, until the result is forgotten.
 * <p>
 * The work is described by a producer: a Callable that returns another promise, whose result
 * becomes this promise's result. Subclasses may instead override {@link #doRequest} and report
 * through {@link #internalCallback}. A result that is itself a promise is followed to its own
 * result, so producers and reducers may hand back promises.
 *
 * @param <T> type of the result
 */
public class Promise<T> {

    private static final String TAG = "Promise";

    /** Handler of the main thread; UI callbacks are delivered through it. */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /** The identity function, for {@link #then(Functions.F1, Promise)} and the like. */
    @SuppressWarnings("rawtypes")
    public static final Functions.F1 IDENTITY_TRANSFORMER = identity();

    /**
     * request moves PENDING to RUNNING and deliver moves RUNNING to FINISHED. cancel and
     * forgetResult move back to PENDING.
     */
    public enum Status {
        /** nothing requested yet, or the result was forgotten */
        PENDING,
        /** requested, the result has not arrived */
        RUNNING,
        /** the result (value or failure) is here */
        FINISHED
    }

    /**
     * Used by forgetResult.
     */
    public enum Amnesia {
        /** forget whatever result is held */
        FULL,
        /** forget the result only if it is a failure */
        FAILURES_ONLY
    }

    /**
     * Receives the result of a promise as a future, which is done: get() returns the value or
     * throws an ExecutionException with the failure.
     */
    public interface Callback<T> {
        void onFinish(Future<T> result);
    }

    /**
     * Marks an object (usually a screen) that hands out promises and keeps them while it lives.
     */
    public interface Hopeful {
        <T, P extends Promise<T>> P hope(P promise);
    }

    /** Thrown by transformations to carry a checked exception through; unwrapped on delivery. */
    public static class RuntimeExecutionException extends RuntimeException {
        public RuntimeExecutionException(Throwable cause) {
            super(cause);
        }
    }

    /** A callback split in a value and a failure branch. */
    public abstract static class AbstractCallback<T> implements Callback<T> {
        @Override
        public void onFinish(Future<T> result) {
            T value;
            // The value is read before onArrival is called, so an exception thrown by onArrival is
            // not taken for a failure of the result and sent to onError.
            try {
                value = result.get();
            } catch (Exception e) {
                // unwrap strips the ExecutionException and RuntimeExecutionException layers, so
                // onError sees the original failure.
                onError(unwrap(e));
                return;
            }
            onArrival(value);
        }

        protected abstract void onArrival(T value);

        protected abstract void onError(Exception error);
    }

    /**
     * A callback for the UI: it runs on the main thread, and only while its owner (an activity,
     * fragment, view or {@link Fragile}) is alive.
     */
    public abstract static class UICallback<T> extends AbstractCallback<T> {

        private final Fragile fragile;

        public UICallback(Object owner) {
            this.fragile = Fragile.from(owner);
        }

        public Fragile getFragile() {
            return fragile;
        }

        @Override
        public void onFinish(final Future<T> result) {
            // On the main thread the result is handled in the same turn; from other threads it is
            // posted.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                deliver(result);
            } else {
                HANDLER.post(() -> deliver(result));
            }
        }

        private void deliver(Future<T> result) {
            // Checked when the result arrives, not when subscribing, because the owner may end
            // while the work runs.
            if (fragile.isBroken()) {
                ItvLog.d(TAG, "Dropping result for " + fragile);
                return;
            }
            super.onFinish(result);
        }
    }

    /**
     * The life of an owner: broken once an activity finishes, a fragment leaves its activity or a
     * view leaves its window. Other owners never break.
     */
    public static class Fragile {
        private final Object owner;

        protected Fragile(Object owner) {
            this.owner = owner;
        }

        public static Fragile from(Object owner) {
            // An owner that already is a Fragile is used as it is.
            return owner instanceof Fragile ? (Fragile) owner : new Fragile(owner);
        }

        public Object getOwner() {
            return owner;
        }

        public boolean isBroken() {
            if (owner instanceof Activity) {
                Activity activity = (Activity) owner;
                return activity.isFinishing() || activity.isDestroyed();
            } else if (owner instanceof Fragment) {
                Fragment fragment = (Fragment) owner;
                return !fragment.isAdded() || fragment.getActivity() == null;
            } else if (owner instanceof android.app.Fragment) {
                android.app.Fragment fragment = (android.app.Fragment) owner;
                return !fragment.isAdded() || fragment.getActivity() == null;
            } else if (owner instanceof View) {
                return !((View) owner).isAttachedToWindow();
            } else if (owner instanceof Service) {
                return false;
            }
            // For any other owner type, only a null owner counts as broken.
            return owner == null;
        }

        @Override
        public boolean equals(Object o) {
            // Compares owners by identity, not by equals, so the callbacks made with exactly that
            // owner object match. hashCode agrees through identityHashCode.
            return o instanceof Fragile && ((Fragile) o).owner == owner;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(owner);
        }

        @Override
        public String toString() {
            return "Fragile[" + owner + "]";
        }
    }

    /**
     * Holds the promises a {@link Fragile} owner subscribed to; {@link #drop} takes the owner's UI
     * callbacks off all of them (the promises themselves go on for their other subscribers).
     */
    public static class Holder {
        private final Fragile fragile;
        private final List<Promise<?>> held = new ArrayList<>();

        public Holder(Fragile fragile) {
            this.fragile = fragile;
        }

        public Fragile getFragile() {
            return fragile;
        }

        public synchronized <T, P extends Promise<T>> P hold(P promise) {
            // Promise does not override equals, so the same promise object is held only once.
            if (promise != null && !held.contains(promise)) {
                held.add(promise);
            }
            return promise;
        }

        public synchronized void remove(Promise<?> promise) {
            if (promise != null) {
                // Only the owner's UI callbacks are removed; the promise goes on for its other
                // subscribers.
                promise.unsubscribe(fragile);
                held.remove(promise);
            }
        }

        public synchronized void drop() {
            for (Promise<?> promise : held) {
                promise.unsubscribe(fragile);
            }
            // After drop the holder is empty and can hold new promises.
            held.clear();
        }
    }

    /**
     * The callback through which the work reports: results, including results that are promises
     * to be followed, and pokes that raise the urgency of the work in flight.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected class InternalCallback implements Callback {

        /** the promise whose result is awaited, if the work handed one back */
        private volatile Promise<?> awaited;

        @Override
        public void onFinish(Future result) {
            onFinish(result, false);
        }

        /**
         * @param recurring true for a further result of a promise that delivers several (as a
         *                  pager does): it is taken even though the promise is not running.
         */
        public void onFinish(Future result, final boolean recurring) {
            Object value = null;
            try {
                // A future that is not done is delivered as it is, with no value. A failing get
                // leaves value null, so failures are always delivered and never followed.
                if (result.isDone()) {
                    value = result.get();
                }
            } catch (Exception e) {
                // a failure; delivered as it is
            }
            if (value instanceof Promise) {
                Promise<Object> next = (Promise<Object>) value;
                // Remembered so that pokes reach the followed promise's work.
                awaited = next;
                // Subscribing at maxPriority requests the followed promise with the urgency this
                // one has reached. Its result comes back through onFinish, so promises inside
                // promises are followed until a plain value or a failure arrives.
                next.subscribe(new Callback<Object>() {
                    @Override
                    public void onFinish(Future<Object> nextResult) {
                        // Cleared only when no newer promise has taken its place meanwhile, so a
                        // poke always reaches the current one.
                        if (awaited == next) {
                            awaited = null;
                        }
                        // recurring is carried along, so a further result of a promise that
                        // delivers several keeps its exemption from the RUNNING check in deliver.
                        InternalCallback.this.onFinish(nextResult, recurring);
                    }
                }, maxPriority);
                return;
            }
            deliver(result, recurring);
        }

        /** Raises the urgency of the work in flight, where that is possible. */
        public void poke(Pipeline.Priority urgency) {
            // The volatile field is read once, since it may be cleared between the check and the
            // call.
            Promise<?> next = awaited;
            if (next != null) {
                // With nothing awaited, as when a subclass does the work in doRequest, a poke only
                // updates maxPriority in request.
                next.poke(urgency);
            }
        }
    }

    private static final class Subscription<T> {
        final Callback<T> callback;
        final boolean recurring;

        Subscription(Callback<T> callback, boolean recurring) {
            this.callback = callback;
            this.recurring = recurring;
        }
    }

    /**
     * null for subclasses and factory promises that do their work in doRequest; the default
     * doRequest then does nothing.
     */
    protected final Callable<Promise<T>> producer;

    @SuppressWarnings("rawtypes")
    protected final InternalCallback internalCallback = new InternalCallback();

    /**
     * Changed under this promise's lock. It is volatile so the unsynchronized getters see the
     * latest value.
     */
    protected volatile Status status = Status.PENDING;

    /** The most urgent priority requested so far; lower ordinals are more urgent. */
    protected Pipeline.Priority maxPriority = Pipeline.Priority.OFFLINE;

    /**
     * Used only by toString: a tag "X" gives "PromiseX".
     */
    protected String tag;

    /** The result, once finished. */
    volatile Future<Object> future;

    /**
     * Guarded by this promise's lock. One-shot entries are removed at delivery; recurring ones
     * stay until they unsubscribe or cancel clears the list.
     */
    private final List<Subscription<T>> subscriptions = new ArrayList<>();

    /**
     * Notified when a value appears, when it is read again and when it is forgotten. Failures are
     * never reported to it.
     */
    private PromiseCache<Object, T> cache;

    /**
     * @param producer makes the promise whose result becomes this one's; null when a subclass does
     *                 the work in {@link #doRequest}.
     */
    public Promise(Callable<Promise<T>> producer) {
        this.producer = producer;
    }

    // ---- factories ----

    /** A promise that already holds the value. */
    public static <T> Promise<T> forValue(T value) {
        return new SurePromise<>(value);
    }

    /** A promise that fails with the error. */
    public static <T> Promise<T> forError(final Throwable error) {
        return new Promise<T>(null) {
            @Override
            protected void doRequest(Pipeline.Priority urgency) {
                // Each request reports the failure again, so a retry after forgetResult fails the
                // same way.
                internalCallback.onFinish(new HopelessFuture<T>(error));
            }
        };
    }

    /** A promise whose result is given later through {@link #resolve}. */
    public static <T> Promise<T> forLater() {
        return new Promise<T>(null) {
            @Override
            protected void doRequest(Pipeline.Priority urgency) {
            }
        };
    }

    /** A promise that gives the result of the other one. */
    public static <T> Promise<T> forPromise(final Promise<T> promise) {
        // The producer just returns the other promise, which internalCallback then subscribes to
        // and follows.
        return new Promise<T>(() -> promise);
    }

    public static <T> Functions.F1<T, T> identity() {
        return value -> value;
    }

    /** The same promise seen with another result type (the caller knows the result fits). */
    @SuppressWarnings("unchecked")
    public static <S, T> Promise<T> upcast(Promise<S> promise) {
        // Only the static type changes. Nothing is checked, so a wrong result type fails later,
        // where a value is read.
        return (Promise<T>) (Promise<?>) promise;
    }

    @SuppressWarnings("unchecked")
    public static <S, T> Future<T> upcast(Future<S> future) {
        return (Future<T>) (Future<?>) future;
    }

    @SuppressWarnings("unchecked")
    public static <S, T> Callable<T> upcast(Callable<S> callable) {
        return (Callable<T>) (Callable<?>) callable;
    }

    /** The failure behind the wrappers that futures and transformations put around it. */
    public static Exception unwrap(Throwable error) {
        Throwable e = error;
        // Peels nested wrappers: ExecutionException(RuntimeExecutionException(IOException)) gives
        // the IOException. A wrapper with no cause is kept as it is.
        while ((e instanceof ExecutionException || e instanceof RuntimeExecutionException)
                && e.getCause() != null) {
            e = e.getCause();
        }
        // An Error or another throwable that is not an Exception is wrapped in an
        // ExecutionException, so callers always get an Exception.
        return e instanceof Exception ? (Exception) e : new ExecutionException(e);
    }

    // ---- requesting ----

    public void subscribe(Callback<? super T> callback) {
        subscribe(callback, Pipeline.Priority.HIGH);
    }

    public void subscribe(Callback<? super T> callback, Pipeline.Priority urgency) {
        subscribe(callback, urgency, false);
    }

    /** Like subscribe, but the callback also gets every later result, until it unsubscribes. */
    public void subscribeRecurring(Callback<? super T> callback) {
        subscribeRecurring(callback, Pipeline.Priority.HIGH);
    }

    public void subscribeRecurring(Callback<? super T> callback, Pipeline.Priority urgency) {
        subscribe(callback, urgency, true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void subscribe(Callback<? super T> callback, Pipeline.Priority urgency, boolean recurring) {
        Future<T> result = null;
        synchronized (this) {
            // A finished result is handed over at once. A one-shot callback is then not stored,
            // while a recurring one is stored so it also gets later results.
            if (status == Status.FINISHED && future != null) {
                result = (Future<T>) (Future<?>) future;
            }
            if (result == null || recurring) {
                subscriptions.add(new Subscription<>((Callback<T>) (Callback) callback, recurring));
            }
        }
        // The callback runs outside the lock, so other threads are not held up while it runs.
        if (result != null) {
            PromiseCache<Object, T> c = cache;
            // Only a value, not a failure, counts as an access for the cache.
            if (c != null && isFullfilled()) {
                c.resultAccessed(this);
            }
            ((Callback<T>) (Callback) callback).onFinish(result);
        } else {
            // Not finished yet: the callback waits in the list, and request either starts the work
            // or only raises its urgency.
            request(urgency);
        }
    }

    public synchronized void unsubscribe(Callback<? super T> callback) {
        for (Iterator<Subscription<T>> i = subscriptions.iterator(); i.hasNext(); ) {
            // Compared by identity. Every subscription of that callback is removed, one-shot or
            // recurring.
            if (i.next().callback == (Object) callback) {
                i.remove();
            }
        }
    }

    /** Takes off the UI callbacks that the owner (an activity, fragment, view…) subscribed. */
    public void unsubscribe(Object owner) {
        unsubscribe(Fragile.from(owner));
    }

    /** Takes off the UI callbacks of the owner. */
    synchronized void unsubscribe(Fragile fragile) {
        for (Iterator<Subscription<T>> i = subscriptions.iterator(); i.hasNext(); ) {
            Callback<T> callback = i.next().callback;
            // Only UICallbacks carry an owner; plain callbacks are left in place.
            if (callback instanceof UICallback && ((UICallback<T>) callback).getFragile().equals(fragile)) {
                i.remove();
            }
        }
    }

    /** Starts the work, if not started, without subscribing. */
    public void poke() {
        poke(Pipeline.Priority.HIGH);
    }

    public void poke(Pipeline.Priority urgency) {
        request(urgency);
    }

    /**
     * @param forceInitial true to forget a result already held and do the work again
     */
    public void poke(Pipeline.Priority urgency, boolean forceInitial) {
        // Forgetting first puts the status back to PENDING, so the request below starts the work
        // again. A RUNNING promise is left as it is and only gets the urgency.
        if (forceInitial && status == Status.FINISHED) {
            forgetResult(Amnesia.FULL);
        }
        request(urgency);
    }

    /**
     * Requests the result with the given urgency: starts the work the first time; later requests
     * only raise the urgency.
     */
    protected void request(Pipeline.Priority urgency) {
        boolean start = false;
        synchronized (this) {
            // A lower ordinal is more urgent, so maxPriority only ever moves toward more urgent
            // until cancel or forgetResult resets it to OFFLINE.
            if (urgency.compareTo(maxPriority) < 0) {
                maxPriority = urgency;
            }
            // The check and the change happen under the lock, so of two concurrent requests only
            // one calls doRequest.
            if (status == Status.PENDING) {
                status = Status.RUNNING;
                start = true;
            }
        }
        // doRequest runs outside the lock. It may report at once, and deliver then calls the
        // subscribers.
        if (start) {
            try {
                doRequest(urgency);
            } catch (Exception e) {
                ItvLog.w(TAG, this + ": request failed", e);
                // A doRequest that throws becomes a delivered failure, so subscribers are not left
                // waiting.
                internalCallback.onFinish(new HopelessFuture<T>(e));
            }
        } else {
            // Already RUNNING or FINISHED: the urgency is only passed on to a followed promise.
            internalCallback.poke(urgency);
        }
    }

    /**
     * Does the work: by default runs the producer here and follows the promise it returns.
     * Reports through {@link #internalCallback}.
     */
    protected void doRequest(Pipeline.Priority urgency) {
        if (producer == null) {
            return;
        }
        Promise<T> next;
        try {
            // The producer runs on the calling thread, and an exception it throws becomes the
            // failure.
            next = producer.call();
        } catch (Exception e) {
            internalCallback.onFinish(new HopelessFuture<T>(e));
            return;
        }
        // The returned promise is wrapped as a value so internalCallback subscribes to it. A null
        // return is delivered as a null value.
        internalCallback.onFinish(new Present<Object>(next));
    }

    /**
     * Gives this promise the result of the other one; for promises made by {@link #forLater} and
     * for subclasses that do their work in doRequest.
     */
    public void resolve(Promise<? extends T> promise) {
        synchronized (this) {
            // Set to RUNNING so deliver takes the result even if nobody requested this promise. A
            // FINISHED promise stays FINISHED, and deliver drops the new result.
            if (status == Status.PENDING) {
                status = Status.RUNNING;
            }
        }
        internalCallback.onFinish(new Present<Object>(promise));
    }

    /**
     * Stops waiting for the result: the subscribers are dropped and the work is cancelled where it
     * can be; a later request starts it again.
     */
    public void cancel() {
        synchronized (this) {
            // Only running work is cancelled. A finished result is kept (forgetResult drops it),
            // and a pending promise has nothing to stop.
            if (status != Status.RUNNING) {
                return;
            }
            status = Status.PENDING;
            maxPriority = Pipeline.Priority.OFFLINE;
            // All subscribers, recurring ones too, are dropped without being called.
            subscriptions.clear();
        }
        // Called outside the lock. A result that still arrives is dropped by deliver because the
        // status is no longer RUNNING, unless a new request has made it RUNNING again.
        doCancel();
    }

    protected void doCancel() {
    }

    /** Forgets the result (per mode), so the next request does the work again. */
    public synchronized void forgetResult(Amnesia mode) {
        if (status != Status.FINISHED) {
            return;
        }
        // FAILURES_ONLY keeps a value and forgets only a failure, so a failed load can be retried
        // without reloading good data.
        if (mode == Amnesia.FULL || !isFullfilled()) {
            // Read before the future is cleared; afterwards isFullfilled would always be false.
            boolean hadValue = isFullfilled();
            future = null;
            status = Status.PENDING;
            maxPriority = Pipeline.Priority.OFFLINE;
            reset();
            PromiseCache<Object, T> c = cache;
            if (c != null && hadValue) {
                // The cache hears only of values that disappear, matching resultAppeared, which
                // deliver sends only for values.
                c.resultDisappeared(this);
            }
        }
    }

    /** Called when the result is forgotten. */
    protected void reset() {
    }

    /** Called after each result was handed to the subscribers. */
    protected void onFinish() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Future result, boolean recurring) {
        List<Subscription<T>> targets;
        synchronized (this) {
            // A one-shot result that arrives after cancel or forgetResult is dropped. A recurring
            // result is taken anyway and sets FINISHED.
            if (!recurring && status != Status.RUNNING) {
                return; // cancelled or forgotten meanwhile
            }
            future = (Future<Object>) result;
            status = Status.FINISHED;
            // Callbacks are copied so they run outside the lock. One-shot ones are removed now;
            // recurring ones stay for later results.
            targets = new ArrayList<>(subscriptions);
            for (Iterator<Subscription<T>> i = subscriptions.iterator(); i.hasNext(); ) {
                if (!i.next().recurring) {
                    i.remove();
                }
            }
        }
        PromiseCache<Object, T> c = cache;
        if (c != null && isFullfilled()) {
            c.resultAppeared(this);
        }
        for (Subscription<T> subscription : targets) {
            try {
                // A callback that throws is logged and does not stop the others.
                subscription.callback.onFinish((Future<T>) result);
            } catch (RuntimeException e) {
                ItvLog.e(TAG, this + ": callback failed", e);
            }
        }
        // Runs after all callbacks, for failures as well as values.
        onFinish();
    }

    // ---- state ----

    public Status getStatus() {
        return status;
    }

    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    public boolean isFinished() {
        return status == Status.FINISHED;
    }

    /** True when the result is here and is a value, not a failure. */
    public boolean isFullfilled() {
        // The volatile field is copied once, so the check and get see the same future.
        Future<Object> f = future;
        if (status != Status.FINISHED || f == null) {
            return false;
        }
        try {
            // Only the exception tells a failure from a value; a null value still counts as
            // fulfilled.
            f.get();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The value held, or null when there is none (yet). */
    @SuppressWarnings("unchecked")
    public T getContent() {
        // The status is not checked. A failure and a missing result both give null, the same as a
        // null value.
        Future<Object> f = future;
        if (f == null) {
            return null;
        }
        try {
            return (T) f.get();
        } catch (Exception e) {
            return null;
        }
    }

    void setCache(PromiseCache<Object, T> cache) {
        // Without a cache, the notifications in subscribe, deliver and forgetResult are skipped.
        this.cache = cache;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    // ---- chaining ----

    /** The value transformed by the function. */
    public <R> Promise<R> then(final Functions.F1<R, T> transformer) {
        return then((Pipeline) null, transformer);
    }

    /** The value transformed by the function, which runs on the pipeline. */
    public <R> Promise<R> then(Pipeline pipeline, final Functions.F1<R, T> transformer) {
        // valueOf rethrows the unwrapped failure, which chain turns into the new promise's
        // failure, so the transformer only ever sees values.
        return chain(pipeline, result -> forValue(transformer.apply(valueOf(result))));
    }

    /** The value transformed, or on failure the promise that the error handler gives. */
    public <R> Promise<R> then(final Functions.F1<R, T> transformer, final Functions.F1<Promise<R>, Exception> onError) {
        // No pipeline: the transformer and the error handler run on the thread that delivers this
        // promise's result.
        return chain(null, result -> {
            T value;
            try {
                value = result.get();
            } catch (Exception e) {
                return onError.apply(unwrap(e));
            }
            return forValue(transformer.apply(value));
        });
    }

    /** The value transformed, or on failure the fallback's result. */
    public <R> Promise<R> then(final Functions.F1<R, T> transformer, final Promise<R> fallback) {
        return chain(null, result -> {
            T value;
            try {
                value = result.get();
            } catch (Exception e) {
                // With a null fallback, the original failure is passed on, unwrapped.
                return fallback != null ? fallback : Promise.<R>forError(unwrap(e));
            }
            return forValue(transformer.apply(value));
        });
    }

    /** The result of the promise that the function makes from the value. */
    public <R> Promise<R> also(final Functions.F1<Promise<R>, T> next) {
        return chain(null, result -> next.apply(valueOf(result)));
    }

    /** The result of the promise that the function makes from the value, or on failure the fallback's (null: the failure). */
    public <R> Promise<R> also(final Functions.F1<Promise<R>, T> next, final Promise<? extends R> fallback) {
        return chain(null, result -> {
            T value;
            try {
                value = result.get();
            } catch (Exception e) {
                // The raw upcast is fine because the fallback's result type is a subtype of R.
                return fallback != null ? Promise.<Object, R>upcast((Promise) fallback) : Promise.<R>forError(unwrap(e));
            }
            return next.apply(value);
        });
    }

    public <R> Promise<R> also(Pipeline pipeline, final Functions.F1<Promise<R>, T> next) {
        return chain(pipeline, result -> next.apply(valueOf(result)));
    }

    /**
     * After this promise: next's result when it succeeded, onError's when it failed (or the failure
     * itself when onError is null).
     */
    public <R> Promise<R> also(final Promise<? extends R> next, final Promise<? extends R> onError) {
        return chain(null, result -> {
            try {
                // Only success or failure matters here; the value itself is ignored.
                result.get();
            } catch (Exception e) {
                return onError != null ? Promise.<Object, R>upcast((Promise) onError) : Promise.<R>forError(unwrap(e));
            }
            return Promise.<Object, R>upcast((Promise) next);
        });
    }

    /** The promise the first function makes from the value, or the second from the failure. */
    public <R> Promise<R> also2(final Functions.F1<Promise<R>, T> next, final Functions.F1<Promise<R>, Exception> onError) {
        return chain(null, result -> {
            T value;
            try {
                value = result.get();
            } catch (Exception e) {
                return onError.apply(unwrap(e));
            }
            return next.apply(value);
        });
    }

    /** The value as it is, or on failure the promise that the handler makes of the error. */
    public Promise<T> catch_(final Functions.F1<Promise<T>, Exception> onError) {
        // A value is wrapped again with forValue, so it passes through unchanged.
        return also2(Promise::forValue, onError);
    }

    private static <T> T valueOf(Future<T> result) throws Exception {
        try {
            return result.get();
        } catch (ExecutionException | CancellationException e) {
            // unwrap does not peel a CancellationException, so it is rethrown as it is.
            throw unwrap(e);
        }
    }

    /**
     * A step may throw; chain turns the exception into the failure of the chained promise.
     */
    private interface Step<R, T> {
        Promise<R> next(Future<T> result) throws Exception;
    }

    /** A promise that, once this one finished, follows the promise the step makes of its result. */
    private <R> Promise<R> chain(final Pipeline pipeline, final Step<R, T> step) {
        return new Promise<R>(null) {
            @Override
            protected void doRequest(Pipeline.Priority urgency) {
                // Subscribing here, and not when chain is called, keeps chaining lazy. This
                // promise is requested only once the chained one is, and with the chained one's
                // urgency.
                Promise.this.subscribe(result -> {
                    Callable<Promise<R>> work = () -> step.next(result);
                    // With a pipeline, the step runs inside the promise that makePromise returns,
                    // and that promise is followed like any other.
                    if (pipeline != null) {
                        internalCallback.onFinish(new Present<Object>(pipeline.makePromise(work)));
                        return;
                    }
                    Promise<R> next;
                    try {
                        next = work.call();
                    } catch (Exception e) {
                        // Unwrapped, so a RuntimeExecutionException thrown by a transformer yields
                        // its original cause.
                        internalCallback.onFinish(new HopelessFuture<R>(unwrap(e)));
                        return;
                    }
                    internalCallback.onFinish(new Present<Object>(next));
                }, urgency);
            }

            @Override
            public String toString() {
                return "Promise[then " + Promise.this + "]";
            }
        };
    }

    @Override
    public String toString() {
        // Without a tag, the default Object form (class name and hash) is used.
        return tag != null ? "Promise" + tag : super.toString();
    }
}
