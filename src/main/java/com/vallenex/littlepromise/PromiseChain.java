/*
 * Handle returned by finishChain for cancelling a chain and querying its state.
 */
package com.vallenex.littlepromise;

/**
 * Represents promise callback chain
 * **/
public interface PromiseChain {
    void cancel();
    boolean isPending();
    boolean isCompleted();
    boolean isFailed();
    boolean isCancelled();
}
