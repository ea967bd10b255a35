/*
 * Tests single promise chains: settling through a Promisor, value, void and promise continuations,
 * and how failures skip later steps. The tests also cover the executor each step and the final
 * callback run on, cancellation, and the rule that a promise takes only one then or finishChain.
 * They also cover the rule that a result can be set only once, and null argument checks. Most
 * tests finish the chain with a ChainRecorder and wait on it.
 */
package com.vallenex.littlepromise;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;

public class PromiseTest {

    /**
     * One shared instance so that assertSame can check that the exact exception reaches the
     * callback.
     */
    private final Exception boom = new Exception("boom");

    @Test
    public void promisorFulfilledLaterCompletesChain() throws Exception {
        Promisor<String> promisor = Promisor.create();
        ChainRecorder<String> recorder = new ChainRecorder<>();
        PromiseChain chain = promisor.promise().finishChain(recorder);
        // The chain stays pending while the Promisor has no value yet.
        assertTrue(chain.isPending());

        promisor.fulfillPromise("done");

        assertEquals("done", recorder.await().result);
        assertTrue(chain.isCompleted());
    }

    @Test
    public void promisorFailedFailsChain() throws Exception {
        Promisor<String> promisor = Promisor.create();
        ChainRecorder<String> recorder = new ChainRecorder<>();
        PromiseChain chain = promisor.promise().finishChain(recorder);

        promisor.failPromise(boom);

        assertSame(boom, recorder.await().exception);
        assertTrue(chain.isFailed());
    }

    @Test
    public void valueContinuationTransformsResult() throws Exception {
        ChainRecorder<Integer> recorder = new ChainRecorder<>();
        // Fulfilled with 2, the step returns 2 * 3 = 6.
        Promises.createFulfilled(2).then((Integer x) -> x * 3).finishChain(recorder);
        assertEquals(Integer.valueOf(6), recorder.await().result);
    }

    @Test
    public void exceptionInContinuationFailsChainAndSkipsLaterSteps() throws Exception {
        AtomicBoolean laterRan = new AtomicBoolean();
        ChainRecorder<Void> recorder = new ChainRecorder<>();
        // The first step throws boom, so the second step never runs and the final callback
        // receives boom.
        PromiseChain chain = Promises.createFulfilled(1)
                .then((ValueContinuation<Integer, Integer>) x -> { throw boom; })
                .then((Integer x) -> laterRan.set(true))
                .finishChain(recorder);

        assertSame(boom, recorder.await().exception);
        assertFalse(laterRan.get());
        assertTrue(chain.isFailed());
    }

    @Test
    public void voidContinuationRunsAndNextGetsVoid() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        ChainRecorder<Void> recorder = new ChainRecorder<>();
        // A continuation that returns nothing yields a Promise<Void>.
        Promise<Void> next = Promises.createFulfilled("a").then((String s) -> seen.set(s));
        next.finishChain(recorder);

        recorder.await();
        assertEquals("a", seen.get());
        assertNull(recorder.exception);
    }

    @Test
    public void promiseContinuationWaitsForReturnedPromise() throws Exception {
        Promisor<String> inner = Promisor.create();
        ChainRecorder<String> recorder = new ChainRecorder<>();
        Promises.createFulfilled(1)
                .then((PromiseContinuation<Integer, String>) x -> inner.promise())
                .finishChain(recorder);
        // The inner promise is still pending, so the final callback has not run yet.
        assertEquals(1, recorder.done.getCount());

        inner.fulfillPromise("later");
        assertEquals("later", recorder.await().result);

        ChainRecorder<String> failed = new ChainRecorder<>();
        // A continuation that returns an already-failed promise fails the whole chain with that
        // promise's exception.
        PromiseChain chain = Promises.createFulfilled(1)
                .then((PromiseContinuation<Integer, String>) x -> Promises.<String>createFailed(boom))
                .finishChain(failed);
        assertSame(boom, failed.await().exception);
        assertTrue(chain.isFailed());
    }

    @Test
    public void continuationsAndFinalCallbackRunOnTheirExecutors() throws Exception {
        ChainRecorder<String> recorder = new ChainRecorder<>();
        // Each step appends the name of the thread it ran on. Starting from "" this gives "first",
        // then "first,second", and the final callback runs on the "final" thread.
        Promises.createFulfilled("")
                .then((String s) -> s + Thread.currentThread().getName(), named("first"))
                .then((String s) -> s + "," + Thread.currentThread().getName(), named("second"))
                .finishChain(recorder, named("final"));

        assertEquals("first,second", recorder.await().result);
        assertEquals("final", recorder.thread.getName());
    }

    @Test
    public void defaultExecutorsRunWorkOffCallerThread() throws Exception {
        // Each default executor must run the step on a thread other than the test thread.
        for (Executor executor : Arrays.asList(DefaultExecutors.io(), DefaultExecutors.computation(),
                DefaultExecutors.newThread())) {
            ChainRecorder<Thread> recorder = new ChainRecorder<>();
            Promises.createFulfilled(0).then((Integer x) -> Thread.currentThread(), executor).finishChain(recorder);
            assertNotSame(Thread.currentThread(), recorder.await().result);
        }
        // idle computation threads must end, or they keep the JVM running
        assertTrue(((ThreadPoolExecutor) DefaultExecutors.computation()).allowsCoreThreadTimeOut());
    }

    @Test
    public void cancelStopsLaterStepsAndFinalCallback() {
        Promisor<Integer> promisor = Promisor.create();
        AtomicBoolean stepRan = new AtomicBoolean();
        ChainRecorder<Void> recorder = new ChainRecorder<>();
        PromiseChain chain = promisor.promise().then((Integer x) -> stepRan.set(true)).finishChain(recorder);

        // Cancelled before the value arrives, so the fulfilment must not reach the step or the
        // final callback.
        chain.cancel();
        promisor.fulfillPromise(1);

        assertFalse(stepRan.get());
        // A count of 1 means neither callback of the recorder was invoked.
        assertEquals(1, recorder.done.getCount());
        assertTrue(chain.isCancelled());
    }

    @Test
    public void thenOrFinishChainAfterThenThrows() {
        Promise<Integer> promise = Promises.createFulfilled(1);
        // The first then uses up the promise, so any further then or finishChain throws
        // IllegalStateException.
        promise.then((Integer x) -> x);
        assertThrows(IllegalStateException.class, () -> promise.then((Integer x) -> x));
        assertThrows(IllegalStateException.class, () -> promise.finishChain(new ChainRecorder<Integer>()));
    }

    @Test
    public void settingResultTwiceThrows() {
        Promisor<Integer> fulfilled = Promisor.create();
        fulfilled.fulfillPromise(1);
        // A second fulfil or a fail after a fulfil both throw, and so does a fulfil after a fail.
        assertThrows(IllegalStateException.class, () -> fulfilled.fulfillPromise(2));
        assertThrows(IllegalStateException.class, () -> fulfilled.failPromise(boom));

        Promisor<Integer> failed = Promisor.create();
        failed.failPromise(boom);
        assertThrows(IllegalStateException.class, () -> failed.fulfillPromise(1));
    }

    @Test
    public void nullContinuationOrExecutorThrows() {
        Promise<Integer> promise = Promises.createFulfilled(1);
        // A null continuation throws NullPointerException, and so does a null executor given with
        // a valid continuation.
        assertThrows(NullPointerException.class, () -> promise.then((PromiseContinuation<Integer, Integer>) null));
        assertThrows(NullPointerException.class,
                () -> promise.then((PromiseContinuation<Integer, Integer>) x -> promise, null));
    }

    private static Executor named(final String name) {
        // Starts a fresh thread with the given name for each command, so tests can tell which
        // executor ran a step.
        return command -> new Thread(command, name).start();
    }
}
