/*
 * Supplies executors for continuations: an unbounded cached pool, a fixed pool sized to the
 * processor count, and an executor that starts a new thread for each task.
 */
package com.vallenex.littlepromise;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DefaultExecutors {

    private static final Executor IO;

    private static final Executor COMPUTATION;

    static {
        IO = Executors.newCachedThreadPool();
        // The casts below work because newFixedThreadPool returns a ThreadPoolExecutor; letting
        // its core threads time out after 60 idle seconds allows the pool to shrink to zero
        // threads.
        COMPUTATION = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        ((ThreadPoolExecutor) COMPUTATION).setKeepAliveTime(60L, TimeUnit.SECONDS);
        ((ThreadPoolExecutor) COMPUTATION).allowCoreThreadTimeOut(true);
    }

    private DefaultExecutors() {

    }

    public static Executor io() {
        return IO;
    }

    public static Executor computation() {
        return COMPUTATION;
    }

    public static Executor newThread() {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                new Thread(command).start();
            }
        };
    }
}
