/*
 * Threading policy for reactive streams: transformers to compose into Observable, Completable,
 * Maybe and Single chains, plus a plain scheduler for background work.
 */
package de.quaneza.mobile.core;

import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.CompletableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.MaybeTransformer;

public interface Schedulers {
    <T> ObservableTransformer<T, T> singleScheduler();

    CompletableTransformer completableScheduler();

    <T> MaybeTransformer<T, T> flowableScheduler();

    <T> SingleTransformer<T, T> applySingle();

    Scheduler backgroundScheduler();
}
