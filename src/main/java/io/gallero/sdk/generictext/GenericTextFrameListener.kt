/*
 * Feeds camera preview frames to a GenericTextRecognizer and fans its results out to registered
 * handlers. create builds a listener and registers it on a CameraView, which then calls
 * handleFrame for each frame. handleFrame returns early when disabled, reports a LicenseException
 * to handlers when the TextLineRecognition license check fails, and otherwise passes the frame to
 * scanNv21 and dispatches any non-null result as a success. The handler set is guarded by its own
 * lock, separate from the listener's monitor that serializes handleFrame.
 */
package io.gallero.sdk.generictext

import app.constants.LicenseException
import k.d.b.license.SapManagerHolder
import io.gallero.sap.SdkFeature
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.ResultCallback
import io.gallero.sdk.ui.camera.CameraView

class GenericTextFrameListener internal constructor(
    private val genericTextRecognizer: GenericTextRecognizer
) : PreviewFrameHandler {

    private val sapManager = SapManagerHolder.getInstance()
    /**
     * LinkedHashSet keeps registration order for delivery and ignores a repeated add of the same
     * handler.
     */
    private val resultHandlers: MutableSet<GenericTextResultHandler> = LinkedHashSet()

    /**
     * Controls if [.handleFrame] should do image processing.
     */
    var enabled = true

    private fun dispatchResult(result: Result2<GenericTextRecognitionResult?, LicenseException>): Boolean {
        var resultsDelivered = false
        synchronized(resultHandlers) {
            // Iterating over a copy lets a handler add or remove handlers from inside onResult
            // without disturbing this loop, and the non-short-circuit or still calls every handler
            // after one has returned true.
            for (resultHandler in resultHandlers.toList()) {
                resultsDelivered = resultsDelivered or resultHandler.onResult(result)
            }
        }
        return resultsDelivered
    }

    @Synchronized
    override fun handleFrame(previewFrame: PreviewFrameHandler.PreviewFrame): Boolean {
        if (!enabled) {
            return false
        }
        if (!sapManager.checkLicenseStatus(SdkFeature.TextLineRecognition)) {
            dispatchResult(Result2.Failure(LicenseException()))
            return false
        }

        val result = genericTextRecognizer.scanNv21(
            previewFrame.frame,
            previewFrame.width,
            previewFrame.height,
            previewFrame.frameOrientation,
            previewFrame.finderRect
        )

        if (result != null) {
            return dispatchResult(Result2.Success(result))
        }
        // A frame with no recognition result still counts as handled; false comes only from a
        // disabled listener, a failed license check, or a dispatch where no handler returned true.
        return true
    }

    fun addResultHandler(resultHandler: GenericTextResultHandler) {
        synchronized(resultHandlers) { resultHandlers.add(resultHandler) }
    }

    fun removeResultHandler(resultHandler: GenericTextResultHandler) {
        synchronized(resultHandlers) { resultHandlers.remove(resultHandler) }
    }

    fun clearResultHandlers() {
        synchronized(resultHandlers) { resultHandlers.clear() }
    }

    /**
     * A result handler that receives results from the [GenericTextFrameListener].
     */
    interface GenericTextResultHandler :
        ResultCallback<GenericTextRecognitionResult?, LicenseException>

    /**
     * Convenience base clas for a [GenericTextResultHandler].
     */
    abstract class GenericTextResultHandlerBase : GenericTextResultHandler

    companion object {
        /**
         * Use this method to create a [GenericTextFrameListener] for the given [CameraView].
         *
         * @param cameraView the camera view which provides preview frames for processing.
         * @return a new [GenericTextFrameListener] instance.
         */
        @JvmStatic
        fun create(
            cameraView: CameraView,
            genericTextRecognizer: GenericTextRecognizer
        ): GenericTextFrameListener {
            val frameHandler = GenericTextFrameListener(genericTextRecognizer)
            cameraView.addFrameHandler(frameHandler)
            return frameHandler
        }
    }

}
