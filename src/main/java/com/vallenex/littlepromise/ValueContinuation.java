/*
 * Maps a result to a value; any thrown exception fails the next promise.
 */
package com.vallenex.littlepromise;

public interface ValueContinuation<ResultType, NextType> {
    NextType onSuccess(ResultType result) throws Exception;
}
