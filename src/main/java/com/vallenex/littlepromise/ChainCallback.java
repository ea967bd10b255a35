/*
 * Final callback that finishChain fires with either the promise's result or its failure exception.
 */
package com.vallenex.littlepromise;

public interface ChainCallback<ResultType> {
    void onSuccess(ResultType result);

    void onFail(Exception exception);
}
