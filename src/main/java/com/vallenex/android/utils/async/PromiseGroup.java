package com.vallenex.android.utils.async;

import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Groups given several promises into a single one, which can be used to
 * 1. merge several chained Promises into one and "forget" about the implementation
 * 2. process a group of promises that need to be satisfied at once
 *
 * <p>
 *
 * forgetResult() call also forgets the results of all the children.
 */
public class PromiseGroup<O,I> extends Promise<O> {

    private static final String TAG = "PromiseGroup";

    private final Promise<I>[] children;
    private final AtomicInteger countdown;
    private final Future<I>[] results;
    private final Functions.FN<Future<O>, Future<I>> reducer;

    /**
     * Merged multiple promises into one.
     * When all the promises are finished, the reducer combines their results into the result of the group
     * @param reducer function which reduces array of futures into a single future
     * @param children promises to merge into group
     */
    @SafeVarargs
    public PromiseGroup(Functions.FN<Future<O>, Future<I>> reducer, Promise<I>... children) {
        super(null);
        this.reducer = reducer;
        this.children = children;
        // One slot per child; a null slot marks a child that has not reported yet.
        this.results = new Future[children.length];
        // With no children the count starts at 0 and doRequest applies the reducer at once.
        this.countdown = new AtomicInteger(children.length);
    }

    public PromiseGroup(Functions.FN<Future<O>, Future<I>> reducer, List<? extends Promise<? extends I>> children) {
        this(reducer, children.toArray(new Promise[0]));
    }

    /**
     * Overrides default behavior by updating all chidlren with the urgency that was requested
     * on this promise
     *
     * @param urgency requested urgency
     */
    @Override
    protected void request(Pipeline.Priority urgency) {
        super.request(urgency);
        boolean sendToChildren;
        synchronized (this) {
            // Only while this group is running; pokes before or after would be lost or useless.
            sendToChildren = allowPokeChildrenOnRequest();
        }
        if (sendToChildren) {
            for (Promise<I> child : children) {
                child.poke(urgency, false);
            }
        }
    }

    protected boolean allowPokeChildrenOnRequest() {
        return status == Promise.Status.RUNNING;
    }

    @Override
    protected void doRequest(Pipeline.Priority urgency) {
        // All children already reported (for example results kept from an earlier run), so reduce
        // without resubscribing.
        if (countdown.get() == 0) {
            applyReducer();
        } else {
            for (int i = 0; i < children.length; i++) {
                // Only children without a result are subscribed again, so each slot counts down
                // once.
                if (results[i] == null) {
                    children[i].subscribe(new ChildCallback(i), urgency);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void applyReducer() {
        Future<O> result;
        try {
            result = reducer.apply(results);
        } catch (Exception e) {
            ItvLog.w(TAG, this + ": Error applying reducer: ", e);
            // Reducer failures become the group's failed result instead of propagating to the
            // child callback thread.
            result = new HopelessFuture<>(unwrap(e));
        }
        internalCallback.onFinish(result);
    }

    /**
     * Also recursively forgets result of all children promises
     *
     * @param mode Amnesia mode
     */
    @Override
    public synchronized void forgetResult(final Amnesia mode) {
        // Reset only when idle; clearing slots mid-run would make countdown never reach zero.
        if (status != Status.RUNNING) {
            int initiaized = 0;
            for (int i = 0; i < children.length; i++) {
                children[i].forgetResult(mode);
                results[i] = null;
                initiaized++;
            }
            // Restores the full count, equal to children.length.
            countdown.set(initiaized);
        }
        super.forgetResult(mode);
    }

    @Override
    protected void doCancel() {
        ItvLog.d(TAG, "doCancel()");
        for (Promise<I> child : children) {
            child.cancel();
        }
    }

    private class ChildCallback implements Promise.Callback<I> {

        private int index;

        ChildCallback(int index) {
            this.index = index;
        }

        @Override
        public void onFinish(Future<I> result) {
            results[index] = result;
            // Whichever child finishes last runs the reducer on its own thread.
            if (countdown.decrementAndGet() == 0) {
                applyReducer();
            }
        }
    }
}
