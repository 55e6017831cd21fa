/*
 * A single boolean check shared by MoveDetector and StabilityDetector.
 */
package io.gallero.sdk.camera.autosnap

internal interface StateChecker <T> {
    @Suppress("UNCHECKED_CAST")
    fun checkState (param: T = Unit as T) : Boolean
}
