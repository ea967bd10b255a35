/*
 * Tests the Promises helpers: fromCallable, any and anyTypeless, which take the first fulfilled
 * input, and all and allTypeless, which gather every value in input order. It checks the outcome
 * for fulfilled, failed and empty inputs, and each case waits on a ChainRecorder.
 */
package com.vallenex.littlepromise;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class PromisesTest {

    /**
     * Shared so that assertSame can compare by identity.
     */
    private final Exception boom = new Exception("boom");

    @Test
    public void fromCallableFulfilsWithValueOrFailsWithException() throws Exception {
        ChainRecorder<String> value = new ChainRecorder<>();
        Promises.fromCallable(() -> "called", DefaultExecutors.io()).finishChain(value);
        assertEquals("called", value.await().result);

        ChainRecorder<String> failure = new ChainRecorder<>();
        // A callable that throws fails the promise with that same exception.
        Promises.<String>fromCallable(() -> { throw boom; }, DefaultExecutors.io()).finishChain(failure);
        assertSame(boom, failure.await().exception);
    }

    @Test
    public void anyTakesFirstFulfilledOrFailsWhenAllFail() throws Exception {
        Promisor<String> first = Promisor.create();
        Promisor<String> second = Promisor.create();
        ChainRecorder<String> recorder = new ChainRecorder<>();
        Promises.any(first.promise(), second.promise()).finishChain(recorder);
        // One input failing does not fail any while another is still pending; the later fulfilment
        // of "second" wins.
        first.failPromise(boom);
        second.fulfillPromise("second");
        assertEquals("second", recorder.await().result);

        ChainRecorder<String> failed = new ChainRecorder<>();
        // When every input fails, some exception is delivered; its identity is not checked.
        Promises.any(Promises.<String>createFailed(boom), Promises.<String>createFailed(boom)).finishChain(failed);
        assertNotNull(failed.await().exception);

        ChainRecorder<String> none = new ChainRecorder<>();
        // An empty list counts as all failed and fails with this exact message.
        Promises.any(new ArrayList<Promise<String>>()).finishChain(none);
        assertEquals("All promises have been failed.", none.await().exception.getMessage());
    }

    @Test
    public void anyTypelessGivesIndexAndValue() throws Exception {
        ChainRecorder<Promises.IndexedValueHolder> recorder = new ChainRecorder<>();
        // The first input never settles, so the result is the second input, with index 1 and value
        // 7.
        Promises.anyTypeless(Promisor.<String>create().promise(), Promises.createFulfilled(7)).finishChain(recorder);
        assertEquals(1, recorder.await().result.getIndex());
        assertEquals(Integer.valueOf(7), recorder.result.<Integer>getValue());
    }

    @Test
    public void allKeepsInputOrderOrFailsWithCause() throws Exception {
        Promisor<String> first = Promisor.create();
        Promisor<String> second = Promisor.create();
        ChainRecorder<List<String>> recorder = new ChainRecorder<>();
        Promises.all(first.promise(), second.promise()).finishChain(recorder);
        // The second input settles first, yet the list still follows input order: ["a", "b"].
        second.fulfillPromise("b");
        first.fulfillPromise("a");
        assertEquals(Arrays.asList("a", "b"), recorder.await().result);

        ChainRecorder<List<Integer>> failed = new ChainRecorder<>();
        Promises.all(Promises.createFulfilled(1), Promises.<Integer>createFailed(boom)).finishChain(failed);
        // The failure is wrapped: the delivered exception is not boom itself but has boom as its
        // cause.
        assertSame(boom, failed.await().exception.getCause());

        ChainRecorder<List<Integer>> none = new ChainRecorder<>();
        Promises.all(new ArrayList<Promise<Integer>>()).finishChain(none);
        // An empty input list fulfils with an empty list rather than failing.
        assertEquals(Collections.emptyList(), none.await().result);
    }

    @Test
    public void allTypelessKeepsMixedTypes() throws Exception {
        ChainRecorder<List<Promises.ValueHolder>> recorder = new ChainRecorder<>();
        // Values of different types share one list through ValueHolder, and each is read back with
        // an explicit type argument.
        Promises.allTypeless(Promises.createFulfilled("text"), Promises.createFulfilled(3)).finishChain(recorder);
        List<Promises.ValueHolder> values = recorder.await().result;
        assertEquals("text", values.get(0).<String>getValue());
        assertEquals(Integer.valueOf(3), values.get(1).<Integer>getValue());
    }
}
