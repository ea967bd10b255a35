package com.vallenex.littlepromise;

import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of promise. Provides an access to the result of an action whenever it will be done.
 *
 * <p>The result can be provided using the fulfill method. The promise always has a result of action, which is
 * described using generic parameter. If action is executed without result, {@link Void} parameter can be used.
 * **/
@SuppressWarnings("unused")
public final class Promise<ResultType> {

    /**
     * Runs the command on the calling thread. For a promise that is already complete, that is the
     * thread calling then or finishChain. Otherwise it is the thread calling fulfill or fail.
     */
    private static final Executor STUB_EXECUTOR;

    static {
        STUB_EXECUTOR = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
    }

    private enum State {
        PENDING,
        FULFILLED,
        FAILED
    }

    /**
     * Guards state changes, thenCalled and both action fields. Actions are always run after
     * unlocking, so continuations never execute while this lock is held.
     */
    private final Lock lock;

    /**
     * Shared by every promise that then derives from this one, so one cancel stops every later
     * step. Promises built from a result or an exception get a chain of their own.
     */
    private final PromiseChainImpl chain;

    private ResultType result;
    private Exception exception;

    private volatile State state;

    /**
     * One flag for both then and finishChain, so a promise takes exactly one attachment of either
     * kind.
     */
    private boolean thenCalled;

    /**
     * Null until then or finishChain attaches. Both fields are written and read under the lock, so
     * whichever of attach and complete comes second runs the action, exactly once.
     */
    private Runnable onFulfillAction;
    private Runnable onFailAction;

    /**
     * Pending, with a new chain of its own; Promisor creates promises this way.
     */
    Promise() {
        this(new PromiseChainImpl());
    }

    /**
     * Already fulfilled; null is a valid result, for example a Void promise.
     */
    Promise(ResultType result) {
        lock = new ReentrantLock();
        state = State.FULFILLED;
        chain = new PromiseChainImpl();
        this.result = result;
        exception = null;
    }

    Promise(Exception exception) {
        lock = new ReentrantLock();
        state = State.FAILED;
        chain = new PromiseChainImpl();
        result = null;
        this.exception = exception;
    }

    /**
     * Continues the given chain instead of starting a new one, which is what lets one cancel reach
     * every step.
     */
    private Promise(PromiseChainImpl chain) {
        lock = new ReentrantLock();
        state = State.PENDING;
        this.chain = chain;
        result = null;
        exception = null;
    }

    /**
     * Adds new continuation to callback chain.
     *
     * <p>May be called only once for one promise. If promise already has result, callback is fired immediately.
     * If promise hasn't been fulfilled yet, map callback is fired when promise is fulfilled. If promise has result
     * and implementation of {@link Executor} provides multiple threading, callback will be executed in one of its
     * threads (currently using default executor - {@link #STUB_EXECUTOR}).
     *
     * @param continuation contains a code witch executes when chain in this promise is ready to be finished
     * @param <NextType> specifies return type of current continuation
     * @throws NullPointerException if argument is null
     * @throws IllegalStateException if then is called more than once
     * @return new promise with result of next then
     * **/
    public <NextType> Promise<NextType> then(ValueContinuation<ResultType, NextType> continuation) {
        return then(continuation, STUB_EXECUTOR);
    }

    /**
     * Adds new continuation to callback chain.
     *
     * <p>May be called only once for one promise. If promise already has result, callback is fired immediately.
     * If promise hasn't been fulfilled yet, map callback is fired when promise is fulfilled. If promise has result
     * and implementation of {@link Executor} provides multiple threading, callback will be executed in one of its
     * threads (currently using default executor - {@link #STUB_EXECUTOR}).
     *
     * @param continuation contains a code witch executes when chain in this promise is ready to be finished
     * @param executor specifies where the continuation will be executed
     * @param <NextType> specifies return type of current continuation
     * @throws NullPointerException if any of the arguments are null
     * @throws IllegalStateException if then is called more than once
     * @return new promise with result of next then
     * **/
    public <NextType> Promise<NextType> then(final ValueContinuation<ResultType, NextType> continuation, Executor executor) {
        // A value thrown by the continuation becomes a failed promise, so it never escapes into
        // the executor.
        PromiseContinuation<ResultType, NextType> promiseContinuation = new PromiseContinuation<ResultType, NextType>() {
            @Override
            public Promise<NextType> onSuccess(ResultType result) {
                try {
                    // The wrapping promise is already fulfilled, so finishChain on it later fires
                    // at once on the same thread.
                    return new Promise<>(continuation.onSuccess(result));
                } catch (Exception e) {
                    return new Promise<>(e);
                }
            }
        };
        return then(promiseContinuation, executor);
    }

    /**
     * Adds new continuation to callback chain.
     *
     * <p>May be called only once for one promise. If promise already has result, callback is fired immediately.
     * If promise hasn't been fulfilled yet, map callback is fired when promise is fulfilled. If promise has result
     * and implementation of {@link Executor} provides multiple threading, callback will be executed in one of its
     * threads (currently using default executor - {@link #STUB_EXECUTOR}).
     *
     * @param continuation contains a code witch executes when chain in this promise is ready to be finished
     * @throws NullPointerException if argument is null
     * @throws IllegalStateException if then is called more than once
     * @return new promise with result of next then
     * **/
    public Promise<Void> then(VoidContinuation<ResultType> continuation) {
        return then(continuation, STUB_EXECUTOR);
    }

    /**
     * Adds new continuation to callback chain.
     *
     * <p>May be called only once for one promise. If promise already has result, callback is fired immediately.
     * If promise hasn't been fulfilled yet, map callback is fired when promise is fulfilled. If promise has result
     * and implementation of {@link Executor} provides multiple threading, callback will be executed in one of its
     * threads (currently using default executor - {@link #STUB_EXECUTOR}).
     *
     * @param continuation contains a code witch executes when chain in this promise is ready to be finished
     * @param executor specifies where the continuation will be executed
     * @throws NullPointerException if any of the arguments are null
     * @throws IllegalStateException if then is called more than once
     * @return new promise with result of next then
     * **/
    public Promise<Void> then(final VoidContinuation<ResultType> continuation, Executor executor) {
        // Downstream always receives null after the void continuation succeeds.
        ValueContinuation<ResultType, Void> newContinuation = new ValueContinuation<ResultType, Void>() {
            @Override
            public Void onSuccess(ResultType result) throws Exception {
                continuation.onSuccess(result);
                return null;
            }
        };
        return then(newContinuation, executor);
    }

    /**
     * Adds new continuation to callback chain.
     *
     * <p>May be called only once for one promise. If promise already has result, callback is fired immediately.
     * If promise hasn't been fulfilled yet, map callback is fired when promise is fulfilled. If promise has result
     * and implementation of {@link Executor} provides multiple threading, callback will be executed in one of its
     * threads (currently using default executor - {@link #STUB_EXECUTOR}).
     *
     * @param continuation contains a code witch executes when chain in this promise is ready to be finished
     * @throws NullPointerException if argument is null
     * @throws IllegalStateException if then is called more than once
     * @return promise which was returned from continuation
     * **/
    public <NextType> Promise<NextType> then(PromiseContinuation<ResultType, NextType> continuation) {
        return then(continuation, STUB_EXECUTOR);
    }

    /**
     * Adds new continuation to callback chain.
     *
     * <p>May be called only once for one promise. If promise already has result, callback is fired immediately.
     * If promise hasn't been fulfilled yet, map callback is fired when promise is fulfilled. If promise has result
     * and implementation of {@link Executor} provides multiple threading, callback will be executed in one of its
     * threads (currently using default executor - {@link #STUB_EXECUTOR}).
     *
     * @param continuation contains a code witch executes when chain in this promise is ready to be finished
     * @param executor specifies where the continuation will be executed
     * @throws NullPointerException if any of the arguments are null
     * @throws IllegalStateException if then is called more than once
     * @return promise which was returned from continuation
     * **/
    public <NextType> Promise<NextType> then(final PromiseContinuation<ResultType, NextType> continuation, final Executor executor) {
        // Checked before taking the lock, so a null argument throws without using up the single
        // attachment.
        checkNotNull(continuation);
        checkNotNull(executor);

        // There is no try/finally; every path below unlocks explicitly before throwing or running
        // an action.
        lock.lock();
        if (thenCalled) {
            lock.unlock();
            throw new IllegalStateException("Then may not be called more than once.");
        }
        thenCalled = true;

        // The returned promise shares this chain, so cancelling the PromiseChain at the end of the
        // pipeline also stops this step.
        final Promise<NextType> promiseWrapper = new Promise<>(chain);

        onFulfillAction = new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the executor thread just before running, so a cancel that
                        // arrives after scheduling still skips the continuation.
                        if (chain.isCancelled()) {
                            return;
                        }
                        try {
                            Promise<NextType> promise = continuation.onSuccess(result);
                            // finishChain uses up the inner promise's one attachment. If the
                            // continuation returns null, or a promise already attached elsewhere,
                            // this throws, and the catch below fails promiseWrapper.
                            promise.finishChain(new ChainCallback<NextType>() {
                                @Override
                                public void onSuccess(NextType result) {
                                    if (chain.isCancelled()) {
                                        return;
                                    }
                                    promiseWrapper.fulfill(result);
                                }

                                @Override
                                public void onFail(Exception exception) {
                                    if (chain.isCancelled()) {
                                        return;
                                    }
                                    promiseWrapper.fail(exception);
                                }
                            });
                        } catch (Exception e) {
                            // Covers exceptions thrown directly by a PromiseContinuation as well
                            // as failures to attach to its result.
                            promiseWrapper.fail(e);
                        }
                    }
                });
            }
        };

        // A failure skips the continuation and passes the same exception on without going through
        // the executor. It therefore travels synchronously down to the finishChain executor.
        onFailAction = new Runnable() {
            @Override
            public void run() {
                if (chain.isCancelled()) {
                    return;
                }
                promiseWrapper.fail(exception);
            }
        };
        
        // The state is captured under the same lock that published the actions. If it was PENDING,
        // a later fulfill or fail will find the action. Otherwise completion already happened with
        // no action set, so it runs here.
        State stateOnAttach = state;
        // Actions run after unlocking, so a continuation that completes another promise cannot
        // block other threads on this lock.
        lock.unlock();

        // if promise has already completed - we call an action
        if (stateOnAttach == State.FULFILLED) {
            onFulfillAction.run();
        } else if (stateOnAttach == State.FAILED) {
            onFailAction.run();
        }

        return promiseWrapper;
    }

    /**
     * Adds final chain continuation to callback chain.
     *
     * <p>May be called only once for one promise. If promise already has result, callback is fired immediately.
     * If promise hasn't been fulfilled yet, map callback is fired when promise is fulfilled. If promise has result
     * and implementation of {@link Executor} provides multiple threading, callback will be executed in one of its
     * threads (currently using default executor - {@link #STUB_EXECUTOR}).
     *
     * @param chainCallback contains a code witch executes when chain in this promise is ready to be finished
     * @throws IllegalStateException if then or finishChain is called more than once
     * @return chain representation which allows to cancel chain
     * **/
    public PromiseChain finishChain(ChainCallback<ResultType> chainCallback) {
        return finishChain(chainCallback, STUB_EXECUTOR);
    }

    /**
     * Adds final chain continuation to callback chain.
     *
     * <p>May be called only once for one promise. If promise already has result, callback is fired immediately.
     * If promise hasn't been fulfilled yet, map callback is fired when promise is fulfilled. If promise has result
     * and implementation of {@link Executor} provides multiple threading, callback will be executed in one of its
     * threads (currently using default executor - {@link #STUB_EXECUTOR}).
     *
     * @param chainCallback contains a code witch executes when chain in this promise is ready to be finished
     * @param executor specifies where the continuation will be executed
     * @throws IllegalStateException if then or finishChain is called more than once
     * @return chain representation which allows to cancel chain
     * **/
    public PromiseChain finishChain(final ChainCallback<ResultType> chainCallback, final Executor executor) {

        lock.lock();
        if (thenCalled) {
            lock.unlock();
            throw new IllegalStateException("Then may not be called more than once.");
        }
        thenCalled = true;

        onFulfillAction = new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Cancel takes the same monitor, so a cancel cannot slip between the check
                        // and setCompleted. The callback runs only if the chain was uncancelled at
                        // that moment.
                        synchronized (chain) {
                            if (chain.isCancelled()) {
                                return;
                            }
                            chain.setCompleted();
                        }
                        // Called outside the monitor, so a slow callback never blocks cancel.
                        chainCallback.onSuccess(result);
                    }
                });
            }
        };

        onFailAction = new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (chain) {
                            if (chain.isCancelled()) {
                                return;
                            }
                            chain.setFailed();
                        }
                        // Receives the exception from the first failing step, unwrapped.
                        chainCallback.onFail(exception);
                    }
                });
            }
        };

        State stateOnAttach = state;
        lock.unlock();

        // if promise has already completed - we call an action
        if (stateOnAttach == State.FULFILLED) {
            onFulfillAction.run();
        } else if (stateOnAttach == State.FAILED) {
            onFailAction.run();
        }

        // This is the chain shared by every promise that led here through then. Cancelling it
        // stops any step that has not yet started.
        return chain;
    }

    /**
     * Provides a result of promise and fires the callback chain (if it exists).
     * Only one result per promise may be passed. The promise can not be fulfilled if previously it was already failed
     * or fulfilled.
     *
     * @param result which will be retrieved on promise callback chain
     * @throws IllegalStateException if promise has been already fulfilled
     * @throws IllegalStateException if promise has been already failed
     * **/
    public void fulfill(ResultType result) {
        // The state change, the result and the attached action are all handled in one locked
        // section. The action then runs on this thread, or hands off to its executor.
        lock.lock();
        if (state == State.PENDING) {
            state = State.FULFILLED;
            this.result = result;
            // Null means nothing is attached yet; a later then or finishChain sees FULFILLED and
            // runs its action itself.
            Runnable action = onFulfillAction;
            lock.unlock();

            // if callback of promise has already existed - we call it
            if (action != null) {
                action.run();
            }
        } else if (state == State.FULFILLED) {
            lock.unlock();
            throw new IllegalStateException("The promise is already fulfilled.");
        } else if (state == State.FAILED) {
            lock.unlock();
            throw new IllegalStateException("The promise is failed. It can't be fulfilled.");
        }
    }

    /**
     * Fails promise and fires the callback chain (if it exists).
     * Only one exception per promise may be passed. The promise can not be failed if previously it was already failed
     * or fulfilled.
     *
     * @param exception which reason was a failing
     * @throws IllegalStateException if promise has been already failed
     * @throws IllegalStateException if promise has been already fulfilled
     * **/
    public void fail(Exception exception) {
        // Mirrors fulfill: one locked transition, then the action runs outside the lock.
        lock.lock();
        if (state == State.PENDING) {
            state = State.FAILED;
            this.exception = exception;
            Runnable action = onFailAction;
            lock.unlock();

            // if callback of promise has already existed - we call it
            if (action != null) {
                action.run();
            }
        } else if (state == State.FULFILLED) {
            lock.unlock();
            throw new IllegalStateException("The promise is fulfilled. It can't be failed.");
        } else if (state == State.FAILED) {
            lock.unlock();
            throw new IllegalStateException("The promise is already failed.");
        }
    }

    private static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Only the final finishChain step moves the chain to COMPLETED or FAILED. cancel can be called
     * at any time from any thread.
     */
    private static class PromiseChainImpl implements PromiseChain {

        private enum State {
            PENDING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so the unsynchronized isX reads see the latest transition.
         */
        private volatile State state;

        PromiseChainImpl() {
            state = State.PENDING;
        }

        /**
         * Stops all actions in chain which are not running yet. Note: all actions which were initiated before will
         * running to end but the next once not.
         **/
        @Override
        public void cancel() {
            // Running steps are not interrupted. Each later step checks isCancelled before it
            // starts.
            synchronized (this) {
                state = State.CANCELLED;
            }
        }

        /**
         * Checks whether promise chain and all continuation actions are not ended.
         *
         * @return {@code true} if promise chain is not ended or {@code false} if promise chain is completed or failed
         * **/
        @Override
        public boolean isPending() {
            // Stays true until the final callback is reached or the chain is cancelled.
            return state == State.PENDING;
        }

        /**
         * @return {@code true} if chain has been completed and otherwise
         * **/
        @Override
        public boolean isCompleted() {
            return state == State.COMPLETED;
        }

        /**
         * @return {@code true} if chain has been failed and otherwise
         * **/
        @Override
        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * @return {@code true} if chain has been cancelled and otherwise
         * **/
        @Override
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void setCompleted() {
            synchronized (this) {
                state = State.COMPLETED;
            }
        }

        private void setFailed() {
            synchronized (this) {
                state = State.FAILED;
            }
        }
    }
}
