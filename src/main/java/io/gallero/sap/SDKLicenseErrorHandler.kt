package io.gallero.sap

import android.os.Handler
import android.os.Looper
import android.util.Log

internal class SDKLicenseErrorHandler
/**
 * Creates an instance of SDKLicenseErrorHandler.
 *
 * @param listener the [LicenseErrorListener]. If not set calling {@link #handle(int, int)}
 * will just log the events.
 */
constructor(private val listener: LicenseErrorListener?) {

    private val mainLooper: Looper
    private val mainHandler: Handler

    init {
        this.mainLooper = Looper.getMainLooper()
        this.mainHandler = Handler(mainLooper)
    }

    /**
     * Dispatches license status and feature availability on the main thread.
     *
     * @param rawStatusCode raw underlying status code.
     * @param rawFeatureMask raw underlying feature code, converted by [SdkFeature.fromCode].
     */
    fun handle(rawStatusCode: Int, rawFeatureMask: Int) {
        // All of this runs later on the main thread, so the listener is always called there. A
        // code with no matching enum entry throws on the main thread, not in the caller.
        mainHandler.post {
            val status = LicenseStatus.fromCode(rawStatusCode)
            val feature = SdkFeature.fromCode(rawFeatureMask)
            // With no listener, the event is only logged.
            listener?.onLicenseError(status, feature)
            Log.e("GalleroSDK", "license status:" + status.name)
            // NoSdkFeature means no feature is reported, so only the status is logged.
            if (feature != SdkFeature.NoSdkFeature) {
                Log.e("GalleroSDK", "feature not available:" + feature.name)
            }
        }
    }
}
