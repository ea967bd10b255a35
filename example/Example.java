/*
 * Builds a promise chain on a Promisor before it has a value, then fulfils it with 21 so the chain
 * can run. The first step doubles 21 to 42 on a new thread. The second step combines an
 * already-fulfilled 42 with a callable promise that computes 63 on another new thread. The final
 * callback prints the list [42, 63], or prints the failure and exits.
 */
import com.vallenex.littlepromise.ChainCallback;
import com.vallenex.littlepromise.DefaultExecutors;
import com.vallenex.littlepromise.Promise;
import com.vallenex.littlepromise.PromiseContinuation;
import com.vallenex.littlepromise.Promises;
import com.vallenex.littlepromise.Promisor;
import com.vallenex.littlepromise.ValueContinuation;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Makes a promise, doubles its value on a new thread, combines it with a callable-backed promise and prints
 * both results. Only {@link DefaultExecutors#newThread()} is used, so the JVM exits once the chain has finished.
 * **/
public class Example {

    public static void main(String[] args) {
        Promisor<Integer> promisor = Promisor.create();
        promisor.promise()
                .then(new ValueContinuation<Integer, Integer>() {
                    @Override
                    public Integer onSuccess(Integer result) {
                        System.out.println("Doubling " + result + " on " + Thread.currentThread().getName());
                        return result * 2;
                    }
                }, DefaultExecutors.newThread())
                .then(new PromiseContinuation<Integer, List<Integer>>() {
                    @Override
                    public Promise<List<Integer>> onSuccess(final Integer result) {
                        Promise<Integer> tripled = Promises.fromCallable(new Callable<Integer>() {
                            @Override
                            public Integer call() {
                                // Integer division runs before the multiply: 42 / 2 = 21, then 21
                                // * 3 = 63.
                                return result / 2 * 3;
                            }
                        }, DefaultExecutors.newThread());
                        // The combined list keeps input order, so the fulfilled value comes first:
                        // [42, 63].
                        return Promises.all(Promises.createFulfilled(result), tripled);
                    }
                })
                .finishChain(new ChainCallback<List<Integer>>() {
                    @Override
                    public void onSuccess(List<Integer> results) {
                        System.out.println("All results: " + results);
                    }

                    @Override
                    public void onFail(Exception exception) {
                        System.out.println("Failed: " + exception);
                        // Exits with status 1 so that a failed chain gives a nonzero exit code.
                        System.exit(1);
                    }
                });
        // Every step is attached before the value is supplied.
        promisor.fulfillPromise(21);
    }
}
