/*
 * Tests Promise and Pipeline. Promises run their work on a pipeline's worker threads and chain
 * with then and also. Errors travel to the end of a chain unless a fallback replaces them, and a
 * promise can forget its result or be cancelled so that the work runs again. PromiseGroup combines
 * several futures through a reducer, and Present and HopelessFuture are already finished futures
 * holding a value or an error. await wraps a promise in a SyncAdapter and blocks for up to five
 * seconds.
 */
package com.vallenex.android.utils.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.vallenex.android.utils.Functions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Promises on pipelines: chaining, errors and fallbacks, forgetting, cancelling, groups, priorities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromisePipelineTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own two-worker pipeline, which
     * shutdown closes afterwards.
     */
    private final Pipeline network = new Pipeline("test", new Pipeline.Options().setWorkers(2));

    @After
    public void shutdown() {
        // Waits at most a second for the workers, so a blocked task cannot hold up the teardown
        // for long.
        network.shutdown(1, TimeUnit.SECONDS);
    }

    private static <T> T await(Promise<T> promise) throws Exception {
        // The timeout turns a hung promise into a TimeoutException instead of blocking forever; a
        // failed promise surfaces as ExecutionException.
        return new SyncAdapter<>(promise).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void chainsValuesThroughThenAndAlso() throws Exception {
        // then turns 2 into 6, and also passes 6 to a function that returns another promise, whose
        // 7 becomes the chain's value.
        Promise<Integer> chain = network.makePromise(() -> Promise.forValue(2))
                .then(x -> x * 3)
                .also(y -> network.makePromise(() -> Promise.forValue(y + 1)));
        assertEquals(Integer.valueOf(7), await(chain));
        // a finished promise keeps its value: asking again gives it at once
        assertEquals(Integer.valueOf(7), await(chain));
    }

    @Test
    public void errorsPassDownTheChainUntilAFallbackTakesThem() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom");
        Promise<Integer> failing = network.makePromise(() -> {
            throw boom;
        });
        try {
            // The then step never runs because its input failed, and the very same exception
            // object reaches the caller inside an ExecutionException.
            await(failing.then(x -> x + 1));
            fail("the error must reach the end of the chain");
        } catch (ExecutionException e) {
            assertSame(boom, Promise.unwrap(e));
        }

        // The recovery function receives the error and returns a promise that replaces the failed
        // result.
        Functions.F1<Promise<Integer>, Exception> recover = e -> Promise.forValue(-1);
        assertEquals(Integer.valueOf(-1), await(failing.then(x -> x + 1, recover)));
        // With a fixed fallback promise instead of a function, the identity transformer passes
        // values through and the error is replaced by 42.
        assertEquals(Integer.valueOf(42), await(failing.<Integer>then(Promise.IDENTITY_TRANSFORMER, Promise.forValue(42))));
        // The source fails, so the result is the second promise's 5, not the first's 0.
        assertEquals(Integer.valueOf(5), await(Promise.<Integer>forError(boom).also(Promise.forValue(0), Promise.forValue(5))));
    }

    @Test
    public void forgettingFailuresRetriesOnlyThem() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Promise<Integer> flaky = network.makePromise(() -> {
            // Only the first run throws, so any later run returns its run number.
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("first run fails");
            }
            return Promise.forValue(runs.get());
        });
        try {
            await(flaky);
            fail();
        } catch (ExecutionException expected) {
            // the first run fails
        }
        // FAILURES_ONLY clears a stored error, so the next await runs the work again and gets 2.
        flaky.forgetResult(Promise.Amnesia.FAILURES_ONLY);
        assertEquals(Integer.valueOf(2), await(flaky));
        // A stored value survives FAILURES_ONLY, so the work is not repeated.
        flaky.forgetResult(Promise.Amnesia.FAILURES_ONLY);
        assertEquals("a value is kept", Integer.valueOf(2), await(flaky));
        // FULL drops the value as well, giving a third run that returns 3.
        flaky.forgetResult(Promise.Amnesia.FULL);
        assertEquals("a full forget does the work again", Integer.valueOf(3), await(flaky));
    }

    @Test
    public void cancellingDropsTheSubscribersAndALaterRequestStartsAgain() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        // The outer promise takes a supplier of the inner pipeline promise; the latch holds the
        // work until the test releases it.
        Promise<String> slow = new Promise<>(() -> network.makePromise(() -> {
            runs.incrementAndGet();
            release.await(5, TimeUnit.SECONDS);
            return Promise.forValue("done");
        }));
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        slow.subscribe(new Promise.AbstractCallback<String>() {
            @Override
            protected void onArrival(String value) {
                heard.add(value);
            }

            @Override
            protected void onError(Exception error) {
                heard.add("error");
            }
        });
        // Cancelling while the work is blocked drops the subscriber, so releasing the latch lets
        // the first run end with nobody told.
        slow.cancel();
        release.countDown();
        // The sleep gives the released work time to finish, so an empty list means no notice was
        // sent, not one still on its way.
        Thread.sleep(200);
        assertTrue("a cancelled promise tells no one", heard.isEmpty());
        // Awaiting after cancel calls the supplier again; the latch is already open, so the second
        // run ends at once and runs becomes 2.
        assertEquals("done", await(slow));
        assertEquals("the work ran again", 2, runs.get());
    }

    @Test
    public void aGroupReducesItsChildrenOnceAllAreDone() throws Exception {
        Promise<Integer> a = network.makePromise(() -> Promise.forValue(20));
        Promise<Integer> b = network.makePromise(() -> Promise.forValue(22));
        // The reducer gets the children's futures only once all are done, so get() returns at
        // once; any failure is returned as a HopelessFuture.
        Promise<Integer> sum = new PromiseGroup<>(new Functions.FN<Future<Integer>, Future<Integer>>() {
            @Override
            public Future<Integer> apply(Future<Integer>... futures) {
                try {
                    return new Present<>(futures[0].get() + futures[1].get());
                } catch (Exception e) {
                    return new HopelessFuture<>(e);
                }
            }
        }, a, b);
        assertEquals(Integer.valueOf(42), await(sum));
    }

    @Test
    public void aPrioritizedPipelineRunsUrgentTasksFirst() throws Exception {
        // A single worker with priorities on, so the order of the later tasks depends only on the
        // queue.
        Pipeline serial = new Pipeline("serial", new Pipeline.Options().setWorkers(1).setPrioritized(true));
        try {
            CountDownLatch blocker = new CountDownLatch(1);
            List<String> order = Collections.synchronizedList(new ArrayList<>());
            CountDownLatch allDone = new CountDownLatch(3);
            // Holds the only worker until blocker opens; the sleep lets it start before the others
            // are queued, so its HIGH priority plays no part.
            serial.submit(new Pipeline.Task<>(() -> {
                blocker.await(5, TimeUnit.SECONDS);
                allDone.countDown();
                return null;
            }, Pipeline.Priority.HIGH));
            Thread.sleep(100);
            serial.submit(new Pipeline.Task<>(() -> {
                order.add("low");
                allDone.countDown();
                return null;
            }, Pipeline.Priority.LOW));
            // CRITICAL is submitted after LOW, yet it runs first once the worker is free, as the
            // recorded order shows.
            serial.submit(new Pipeline.Task<>(() -> {
                order.add("critical");
                allDone.countDown();
                return null;
            }, Pipeline.Priority.CRITICAL));
            blocker.countDown();
            // allDone counts all three tasks, so the order is read only after every task has run.
            assertTrue(allDone.await(5, TimeUnit.SECONDS));
            assertEquals(List.of("critical", "low"), order);
        } finally {
            serial.shutdown(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void presentsAndHopelessFuturesHoldTheirOutcome() throws Exception {
        // A Present is done from the moment it is created and returns its value from get.
        assertEquals("v", new Present<>("v").get());
        assertTrue(new Present<>("v").isDone());
        try {
            // get on a HopelessFuture throws an ExecutionException whose cause is the stored
            // exception.
            new HopelessFuture<String>(new IllegalArgumentException("x")).get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
        // A finished future cannot be cancelled, so cancel returns false.
        assertFalse(new Present<>("v").cancel(true));
    }
}
