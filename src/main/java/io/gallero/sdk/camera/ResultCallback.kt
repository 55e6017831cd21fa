/*
 * Declares a callback that takes a Result2<D, E> and answers with a Boolean.
 */
package io.gallero.sdk.camera

interface ResultCallback<D, E> {
    fun onResult(result: Result2<D, E>): Boolean
}
