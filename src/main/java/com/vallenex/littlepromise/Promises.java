package com.vallenex.littlepromise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unused")
public final class Promises {

    private Promises() {

    }

    /**
     * Continuations attached to it fire immediately, on the attaching thread by default.
     */
    public static <ResultType> Promise<ResultType> createFulfilled(ResultType result) {
        return new Promise<>(result);
    }

    public static <ResultType> Promise<ResultType> createFailed(Exception exception) {
        return new Promise<>(exception);
    }

    /**
     * The root is already fulfilled, so the callable is submitted to the executor at once.
     * Anything it throws fails the returned promise.
     */
    public static <ResultType> Promise<ResultType> fromCallable(final Callable<ResultType> callable, Executor executor) {
        return Promises.createFulfilled((Void) null).then(new ValueContinuation<Void, ResultType>() {
            @Override
            public ResultType onSuccess(Void result) throws Exception {
                return callable.call();
            }
        }, executor);
    }

    /**
     * Get any first promise. Promise fulfills when one fulfills.
     *
     * @param promises promises pool which should return result
     * @return new promise with result.
     **/
    @SafeVarargs
    public static <ResultType> Promise<ResultType> any(Promise<ResultType>... promises) {
        return any(Arrays.asList(promises));
    }

    /**
     * Get any first promise. Promise fulfills when one fulfills.
     *
     * @param promises promises pool which should return result
     * @return new promise with result.
     **/
    public static <ResultType> Promise<ResultType> any(final Collection<Promise<ResultType>> promises) {
        // The first fulfilment wins. The result fails only after every input has failed, and then
        // with a generic exception that drops the individual ones.
        final Promisor<ResultType> promisor = Promisor.create();
        final AtomicInteger failedCount = new AtomicInteger();
        final Lock lock = new ReentrantLock();
        final AtomicBoolean fullfilled = new AtomicBoolean();
        final ChainCallback<ResultType> chainCallback = new ChainCallback<ResultType>() {
            @Override
            public void onSuccess(ResultType result) {
                // The flag under the lock ensures only the first success completes the promisor; a
                // second fulfillPromise would throw.
                lock.lock();
                if (!fullfilled.get()) {
                    fullfilled.set(true);
                    lock.unlock();
                    promisor.fulfillPromise(result);
                } else {
                    lock.unlock();
                }
            }

            @Override
            public void onFail(Exception exception) {
                lock.lock();
                // The count can reach the size only if no input fulfilled, so this failPromise
                // never collides with a fulfilment.
                if (failedCount.incrementAndGet() == promises.size()) {
                    lock.unlock();
                    promisor.failPromise(new Exception("All promises have been failed."));
                } else {
                    lock.unlock();
                }
            }
        };
        for (Promise<ResultType> promise : promises) {
            // Uses up each input's one attachment, so an input that already has then attached
            // throws here. Inputs that are already complete fire during this loop.
            promise.finishChain(chainCallback);
        }
        // With no inputs no callback ever runs, so the promise is failed here.
        if (promises.isEmpty()) {
            promisor.failPromise(new Exception("All promises have been failed."));
        }
        return promisor.promise();
    }

    /**
     * Takes all promises with different types and returns a result of any object.
     *
     * Allows to get a required type of value using a method {@code IndexedValueHolder#getValue()}. Also, the promise
     * returns number of index fulfilled promise.
     *
     * @param promises promises that will start and we get result from one
     * @return promise with result - current index and value.
     **/
    public static Promise<IndexedValueHolder> anyTypeless(Promise ... promises) {
        return anyTypeless(Arrays.asList(promises));
    }

    /**
     * Takes all promises with different types and returns a result of any object.
     *
     * Allows to get a required type of value using a method {@code IndexedValueHolder#getValue()}. Also, the promise
     * returns number of index fulfilled promise.
     *
     * @param promises promises that will start and we get result from one
     * @return promise with result - current index and value.
     **/
    public static Promise<IndexedValueHolder> anyTypeless(Collection<Promise> promises) {
        // Each input is wrapped to tag it with its position in iteration order; the third input
        // reports index 2. A failing input fails its wrapper, which any counts.
        List<Promise<IndexedValueHolder>> promiseWrappers = new ArrayList<>();
        int count = 0;
        for (Promise promise : promises) {
            final int index = count;
            final Promisor<IndexedValueHolder> promisor = Promisor.create();
            promiseWrappers.add(promisor.promise());
            promise.finishChain(new ChainCallback() {
                @Override
                public void onSuccess(Object result) {
                    promisor.fulfillPromise(new IndexedValueHolder(result, index));
                }

                @Override
                public void onFail(Exception exception) {
                    promisor.failPromise(exception);
                }
            });
            count++;
        }
        return any(promiseWrappers);
    }

    /**
     * Gets a list of promises and returns a list with results by index of chain initialization promises.
     *
     * <p>The promise is fulfilled when all promises are fulfilled.</p>
     *
     * @param promises promises that will start and we get result from all
     * @return promise with result - list of all values
     **/
    @SafeVarargs
    public static <ResultType> Promise<List<ResultType>> all(Promise<ResultType> ... promises) {
        return all(Arrays.asList(promises));
    }

    /**
     * Gets a list of promises and returns a list with results by index of chain initialization promises.
     *
     * <p>The promise is fulfilled when all promises are fulfilled.</p>
     *
     * @param promises promises that will start and we get result from all
     * @return promise with result - list of all values
     **/
    public static <ResultType> Promise<List<ResultType>> all(List<Promise<ResultType>> promises) {
        // Copied so that the size the callbacks compare against stays fixed even if the caller's
        // list changes.
        promises = new CopyOnWriteArrayList<>(promises);
        final Promisor<List<ResultType>> promisor = Promisor.create();
        final List<ResultType> results = new CopyOnWriteArrayList<>();
        // Pre-filled with nulls so results can be set by position in any completion order. Three
        // inputs finishing in the order 2, 0, 1 still give [r0, r1, r2].
        for (int i = 0; i < promises.size(); i++) {
            results.add(null);
        }
        final AtomicInteger completedCount = new AtomicInteger();
        final AtomicBoolean failed = new AtomicBoolean();
        final Lock lock = new ReentrantLock();
        for (int i = 0; i < promises.size(); i++) {
            final int position = i;
            Promise<ResultType> promise = promises.get(i);
            final List<Promise<ResultType>> finalPromises = promises;
            promise.finishChain(new ChainCallback<ResultType>() {
                @Override
                public void onSuccess(ResultType result) {
                    lock.lock();
                    results.set(position, result);
                    if (completedCount.incrementAndGet() == finalPromises.size()) {
                        lock.unlock();
                        // The same list object that the callbacks filled is handed out.
                        promisor.fulfillPromise(results);
                    } else {
                        lock.unlock();
                    }
                }

                @Override
                public void onFail(Exception exception) {
                    lock.lock();
                    // Only the first failure is forwarded, as the cause. After a failure the
                    // success count can no longer reach the size, so fulfillPromise cannot follow.
                    if (!failed.get()) {
                        failed.set(true);
                        lock.unlock();
                        promisor.failPromise(new Exception("Some promise has been failed.", exception));
                    } else {
                        lock.unlock();
                    }
                }
            });
        }
        // No inputs means no callbacks, so the result is fulfilled with an empty list.
        if (promises.isEmpty()) {
            promisor.fulfillPromise(results);
        }
        return promisor.promise();
    }

    /**
     * Gets a list of promises and returns a list with results by index of chain initialization promises.
     *
     * <p>The promise is fulfilled when all promises are fulfilled.</p> Allows to get a required type of value
     * using a method {@code ValueHolder#getValue()}.
     *
     * @param promises promises that will start and we get result from all
     * @return promise with result - list of all values
     **/
    public static Promise<List<ValueHolder>> allTypeless(Promise ... promises) {
        return allTypeless(Arrays.asList(promises));
    }

    /**
     * Gets a list of promises and returns a list with results by index of chain initialization promises.
     *
     * <p>The promise is fulfilled when all promises are fulfilled.</p> Allows to get a required type of value
     * using a method {@code ValueHolder#getValue()}.
     *
     * @param promises promises that will start and we get result from all
     * @return promise with result - list of all values
     **/
    public static Promise<List<ValueHolder>> allTypeless(Collection<Promise> promises) {
        // Wrapping lets mixed result types share one list, in the input's iteration order.
        List<Promise<ValueHolder>> promiseWrappers = new ArrayList<>();
        for (Promise promise : promises) {
            final Promisor<ValueHolder> promisor = Promisor.create();
            promiseWrappers.add(promisor.promise());
            promise.finishChain(new ChainCallback() {
                @Override
                public void onSuccess(Object result) {
                    promisor.fulfillPromise(new ValueHolder(result));
                }

                @Override
                public void onFail(Exception exception) {
                    promisor.failPromise(exception);
                }
            });
        }
        return all(promiseWrappers);
    }

    public static class ValueHolder {

        private final Object value;

        private ValueHolder(Object value) {
            this.value = value;
        }

        /**
         * The unchecked cast means a wrong type surfaces as ClassCastException where the caller
         * assigns the result.
         */
        @SuppressWarnings("unchecked")
        public <Type> Type getValue() {
            return (Type) value;
        }
    }

    public static class IndexedValueHolder {

        private final Object value;

        private final int index;

        private IndexedValueHolder(Object value, int index) {
            this.value = value;
            this.index = index;
        }

        @SuppressWarnings("unchecked")
        public <Type> Type getValue() {
            return (Type) value;
        }

        /**
         * Position of the source promise in the collection given to anyTypeless.
         */
        public int getIndex() {
            return index;
        }
    }
}
