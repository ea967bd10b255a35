/*
 * Continuation returning a promise whose outcome settles the promise returned by then.
 */
package com.vallenex.littlepromise;

public interface PromiseContinuation<ResultType, NextType> {
    Promise<NextType> onSuccess(ResultType result);
}
