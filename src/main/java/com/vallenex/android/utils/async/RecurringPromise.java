/*
 * Combines an init promise and a refresh promise into one result: both report through callbacks
 * into sendResult, which runs the transformer and fulfills this promise, while refresh outcomes
 * are also forwarded to refreshView. errorCount is shared by both callbacks, so the first failure
 * from either source is held back and only a second one is delivered. In CONCURRENT mode doRequest
 * subscribes to both at once; in AFTER_INIT mode initCallback subscribes to refresh. Every
 * callback and refresh() lock this object, so results arrive one at a time.
 */
package com.vallenex.android.utils.async;

import com.vallenex.android.utils.Functions;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

// recurring promise is a promise that loads data with an init promise and reloads it on demand (refresh call).
// in AFTER_INIT mode refresh is subscribed only after init finished
public class RecurringPromise<T> extends Promise<T> {

    public enum Refresh {
        CONCURRENT,
        AFTER_INIT
    }

    /**
     * Counts failures from init and refresh together. Example: init fails (count 1, nothing sent)
     * and refresh then succeeds, so the refresh value is delivered; if refresh also fails (count
     * 2), its error is delivered. forgetResult resets it to zero.
     */
    private AtomicInteger errorCount;

    /**
     * Its doRequest does nothing, so subscribing to it starts no work; it completes only when
     * refreshCallback forwards a refresh outcome.
     */
    private Promise<T> refreshView;
    private Promise<Object> init;
    private Promise<Object> refresh;

    private Refresh refreshMode;
    /**
     * Starts at OFFLINE, the last Priority value; initCallback reads it in AFTER_INIT mode to pick
     * the refresh urgency.
     */
    private Pipeline.Priority lastRefreshUrgency;

    private Callback<Object> initCallback;
    private Callback<Object> refreshCallback;

    private Functions.F2<T,Object,Boolean> transformer;

    public <S> RecurringPromise(Promise<S> init, Promise<S> refresh) {
        this(init, refresh, Refresh.CONCURRENT);
    }

    public <S> RecurringPromise(Promise<S> init, Promise<S> refresh, Refresh refreshMode) {
        this(init, refresh, refreshMode, new Functions.F2<T,S,Boolean>() {

            @Override
            public T apply(S value, Boolean isRefresh) {
                // Unchecked cast: the default transformer returns the value unchanged and ignores
                // isRefresh.
                return (T) value;
            }
        });
    }

    public <S> RecurringPromise(Promise<S> init, Promise<S> refresh, Functions.F2<T,S,Boolean> transformer) {
        this(init, refresh, Refresh.CONCURRENT, transformer);
    }

    public <S> RecurringPromise(Promise<S> init, Promise<S> refresh, Refresh refreshMode, Functions.F2<T,S,Boolean> transformer) {
        super(null);
        this.init = Promise.upcast(init);
        this.refresh = Promise.upcast(refresh);
        this.refreshMode = refreshMode;
        this.transformer = (Functions.F2<T, Object, Boolean>) transformer;
        refreshView = new Promise<T>(null) {
            @Override
            protected void doRequest(Pipeline.Priority urgency) { }
        };
        errorCount = new AtomicInteger();
        lastRefreshUrgency = Pipeline.Priority.OFFLINE;
        initCallback = new Promise.Callback<Object>() {

            @Override
            public void onFinish(Future<Object> result) {
                synchronized (RecurringPromise.this) {
                    // A result delivered earlier, for example by a concurrent refresh, wins; the
                    // return also skips the AFTER_INIT refresh subscription below.
                    if (isFullfilled()) {
                        return; // already fulfilled
                    }
                    try {
                        result.get();
                        sendResult(result, false);
                    } catch (Exception e) {
                        // A first failure is swallowed so that a successful refresh can still
                        // fulfill this promise.
                        if (RecurringPromise.this.errorCount.incrementAndGet() > 1) {
                            sendResult(result, false);
                        }
                    }
                    if (RecurringPromise.this.refreshMode == Refresh.AFTER_INIT) { // subscribing for refresh mode (if necessary)
                        RecurringPromise.this.subscribeForRefresh(lastRefreshUrgency);
                    }

                }
            }
        };
        refreshCallback = new Promise.Callback<Object>() {

            @Override
            public void onFinish(Future<Object> result) {
                synchronized (RecurringPromise.this) {
                    try {
                        result.get();
                        sendResult(result, true);
                    } catch (Exception e) {
                        if (RecurringPromise.this.errorCount.incrementAndGet() > 1) {
                            // keep an already delivered result instead of the error
                            if (!isFullfilled()) {
                                sendResult(result, true);
                            }
                        }
                    }
                    // redirect refresh completion to refresh view
                    refreshView.internalCallback.onFinish(result);
                }
            }
        };
    }

    /**
     * Triggers refresh. Refresh result will be delivered to returned promise
     * and if it succeeds, to "main" promise as well
     * @param urgency urgency of the refresh
     * @return promise receiving the refresh result
     */
    public Promise<T> refresh(Pipeline.Priority urgency) {
        synchronized (RecurringPromise.this) {
            // While a refresh is running, only the urgency is recorded and the running view is
            // returned; no new request is made.
            if (refresh.getStatus() == Status.RUNNING) {
                // refresh is already running
                lastRefreshUrgency = urgency;
                return refreshView;
            }
            // Clearing both results lets the same refresh promise run again and lets refreshView
            // receive the new outcome.
            refresh.forgetResult(Amnesia.FULL);
            refreshView.forgetResult(Amnesia.FULL);
            if (refreshMode == Refresh.CONCURRENT) {
                subscribeForRefresh(urgency);
            } else {
                switch (init.getStatus()) {
                    case FINISHED:
                        subscribeForRefresh(urgency);
                        break;
                    case PENDING:
                        // subscription will be done by initCallback
                        poke(urgency);
                        break;
                    default:
                        // init is running, initCallback will subscribe for refresh
                        break;
                }
            }
            lastRefreshUrgency = urgency;
        }
        return refreshView;
    }

    @Override
    protected void doRequest(Pipeline.Priority urgency) {
        // Init is always requested; the urgency is also stored for a refresh subscribed later by
        // initCallback.
        init.subscribe(initCallback, urgency);
        if (refreshMode == Refresh.CONCURRENT) {
            subscribeForRefresh(urgency);
        }
        lastRefreshUrgency = urgency;
    }

    @Override
    public synchronized void forgetResult(Amnesia mode) {
        // Results are left untouched while running, so a result in flight is not lost; errorCount
        // keeps its value too.
        if (status == Status.RUNNING) {
            return;
        }
        errorCount.set(0);
        init.forgetResult(mode);
        refresh.forgetResult(mode);
        super.forgetResult(mode);
    }

    private void subscribeForRefresh(Pipeline.Priority urgency) {
        refresh.subscribe(refreshCallback, urgency);
    }

    private synchronized void sendResult(Future<Object> result, final boolean isRefresh) {
        Future<T> out;
        try {
            // result.get() throws for a failed source and the transformer may throw; either way
            // the exception is delivered as a HopelessFuture.
            out = new Present<T>(transformer.apply(result.get(), isRefresh));
        } catch (Exception e) {
            out = new HopelessFuture<T>(e);
        }
        internalCallback.onFinish(Promise.upcast(out));
    }

}
