/*
 * Supplies the transformers each reactive type is composed with. Every one subscribes on RxJava's
 * shared io pool and delivers results on the Android main thread. Each transformer is one untyped
 * lambda kept in a field and cast to the caller's type, which works because it only moves work
 * between threads and never touches the items.
 */
package de.quaneza.mobile.core;


import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.CompletableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.MaybeTransformer;

public class DefaultSchedulers implements Schedulers {
    private ObservableTransformer singleScheduler = upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    private CompletableTransformer completableScheduler = upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    private SingleTransformer maybeScheduler = upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    private MaybeTransformer observableScheduler = upstream -> upstream.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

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
        return (MaybeTransformer<T, T>) observableScheduler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> SingleTransformer<T, T> applySingle() {
        // applySingle hands out the field named maybeScheduler, which holds the SingleTransformer;
        // flowableScheduler hands out observableScheduler, which holds the MaybeTransformer.
        return (SingleTransformer<T, T>) maybeScheduler;
    }

    @Override
    public Scheduler backgroundScheduler() {
        // Gives the io pool on its own, without the switch to the main thread, for callers that
        // pick threads themselves.
        return io.reactivex.schedulers.Schedulers.io();
    }
}
