/*
 * Implements the same transformers as the io-pool version but runs all subscribed work on one
 * single-threaded executor, so tasks from every stream execute one at a time in submission order.
 * Results are still delivered on the Android main thread. The background scheduler wraps the same
 * executor, so work scheduled there queues behind the streams' work. A long or blocked task
 * therefore delays every other stream using this instance.
 */
package de.quaneza.mobile.core;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;


import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.CompletableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.MaybeTransformer;

public class ExecutorSchedulers implements Schedulers {
    /**
     * Created per instance, so two instances give two independent threads.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    private ObservableTransformer singleScheduler = upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.from(executor)).observeOn(AndroidSchedulers.mainThread());
    private ObservableTransformer maybeScheduler = upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.from(executor)).observeOn(io.reactivex.schedulers.Schedulers.from(executor));
    private CompletableTransformer completableScheduler = upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.from(executor)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    private SingleTransformer observableScheduler = upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.from(executor)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    private MaybeTransformer flowableScheduler = upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.from(executor)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

    @SuppressWarnings("unchecked")
    @Override
    public <T> ObservableTransformer<T, T> singleScheduler() {
        return (ObservableTransformer<T, T>) singleScheduler;
    }

    @Override
    public CompletableTransformer completableScheduler() {
        return completableScheduler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> MaybeTransformer<T, T> flowableScheduler() {
        return (MaybeTransformer<T, T>) flowableScheduler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> SingleTransformer<T, T> applySingle() {
        // applySingle returns the field named observableScheduler, which holds the
        // SingleTransformer.
        return (SingleTransformer<T, T>) observableScheduler;
    }

    @Override
    public Scheduler backgroundScheduler() {
        // Schedulers.from adds no thread of its own; work here shares the executor's single
        // thread.
        return io.reactivex.schedulers.Schedulers.from(executor);
    }
}
