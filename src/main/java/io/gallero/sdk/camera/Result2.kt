/*
 * Holds either a Success value or a Failure error, not both.
 */
package io.gallero.sdk.camera

sealed class Result2<out T, out E> {

    class Success<out T>(val value: T) : Result2<T, Nothing>()
    class Failure<out E>(val error: E) : Result2<Nothing, E>()
}
