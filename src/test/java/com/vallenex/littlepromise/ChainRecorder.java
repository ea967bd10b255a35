/*
 * Implements ChainCallback for tests by recording the result or exception and the thread that
 * delivered it, then releasing a latch. A test hands it to finishChain and calls await before
 * reading the fields.
 */
package com.vallenex.littlepromise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Test callback which records how a chain finished and lets a test wait for it.
 * **/
final class ChainRecorder<ResultType> implements ChainCallback<ResultType> {

    /**
     * Counted down once by whichever callback runs, so a getCount of 1 shows that neither callback
     * has run.
     */
    final CountDownLatch done = new CountDownLatch(1);

    /**
     * Written on the callback's thread and read by the test thread.
     */
    volatile ResultType result;
    volatile Exception exception;
    volatile Thread thread;

    @Override
    public void onSuccess(ResultType result) {
        this.result = result;
        thread = Thread.currentThread();
        done.countDown();
    }

    @Override
    public void onFail(Exception exception) {
        this.exception = exception;
        thread = Thread.currentThread();
        done.countDown();
    }

    ChainRecorder<ResultType> await() throws InterruptedException {
        // Fails the test if neither callback arrives within five seconds; await returns this so
        // that a field can be read in the same expression.
        assertTrue("The chain did not finish.", done.await(5, TimeUnit.SECONDS));
        return this;
    }
}
