package de.quaneza.mobile.data.util.logging

import io.reactivex.subjects.BehaviorSubject

/**
 * Throws NullPointerException if the BehaviorSubject value is null
 */
fun <T: Any> BehaviorSubject<T>.requireValue(): T = value!!
