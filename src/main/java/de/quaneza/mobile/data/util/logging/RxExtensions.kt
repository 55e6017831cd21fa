/*
 * RxJava helpers: filterNonNull keeps and casts items of type T, and both suspendMap overloads map
 * each item through a suspend block run inside runBlocking.
 */
package de.quaneza.mobile.data.util.logging

import de.quaneza.mobile.data.util.runBlocking
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Accepting only values of type T
 */
inline fun <reified T> Observable<*>.filterNonNull(): Observable<T> = filter { it is T }.cast(T::class.java)

fun <T, R> Observable<T>.suspendMap(block: suspend (T) -> R): Observable<R> = map { runBlocking { block(it) } }

fun <T, R> Single<T>.suspendMap(block: suspend (T) -> R): Single<R> = map { runBlocking { block(it) } }
