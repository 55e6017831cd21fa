/*
 * Declares a single reset hook, which StabilityDetector uses to restart its wait.
 */
package io.gallero.sdk.camera.autosnap

internal interface Resettable {
    fun reset ()
}
