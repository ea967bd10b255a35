/*
 * Consumes a result without producing one; the next promise is fulfilled with null.
 */
package com.vallenex.littlepromise;

public interface VoidContinuation<ResultType> {
    void onSuccess(ResultType result) throws Exception;
}
