package com.vallenex.littlepromise;

/**
 * Helper class which allows you to provide result of your operation in promise.
 *
 * <p>To provide result of your action use method {@code fulfillPromise} if operation whether finished correctly and {@code failPromise}
 * if that operation caused an error
 * **/
@SuppressWarnings("unused")
public final class Promisor<ResultType> {

    private final Promise<ResultType> promise;

    /**
     * Each Promisor owns one pending promise with a chain of its own.
     */
    private Promisor() {
        promise = new Promise<>();
    }

    /**
     * Finishes promise and provides a result object.
     *
     * <p>Be sure if this promise has been successfully completed. Otherwise you should call {@code Promisor#failPromise(Exception)},
     * to tell that current operation has been finished with an error.
     * **/
    public void fulfillPromise(ResultType result) {
        // Only the first outcome counts; a second fulfillPromise or failPromise throws
        // IllegalStateException.
        promise.fulfill(result);
    }

    /**
     * Fails promise and provides an exception.
     *
     * <p>This method should be called only if previous operation wasn't successful. Otherwise, use {@code Promisor#fulfillPromise(ResultType)}
     * method to finish current promise with result.</p>
     **/
    public void failPromise(Exception exception) {
        promise.fail(exception);
    }

    /**
     * Always returns the same promise, which accepts only one then or finishChain.
     */
    public Promise<ResultType> promise() {
        return promise;
    }

    public static <ResultType> Promisor<ResultType> create() {
        return new Promisor<>();
    }
}
