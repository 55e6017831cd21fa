/*
 * Writes debug lines tagged ScanLib and prefixed with the current thread name, suppressed entirely
 * in release builds.
 */
package de.quaneza.scanlib.imaging

import android.util.Log
import de.quaneza.scanlib.BuildConfig

private val isReleaseBuild: Boolean
    get() = BuildConfig.BUILD_TYPE == "release"

internal fun logMessage(message: String = "", throwable: Throwable? = null) {
    if (!isReleaseBuild) {
        Log.d("ScanLib", "(${Thread.currentThread().name}) $message", throwable)
    }
}
