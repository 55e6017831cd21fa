/*
 * Runs health-card recognition on camera preview frames and passes each outcome to registered
 * callbacks. The companion factory reuses the handler already attached to a camera view, or builds
 * a new one, and registers it with the view, which then calls handleFrame for each preview frame.
 * handleFrame stops when disabled, reports a license failure when the feature check fails, and
 * otherwise asks the scanner for a result and wraps it as a success. Frames are handled one at a
 * time under the instance lock, while the callback set has its own lock shared by add, remove and
 * dispatch.
 */
package app.healthcard.scanner

import app.constants.LicenseException
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.Result2

class HealthCardCameraHandler(private val healthInsuranceCardScanner: HealthCardScanner) : PreviewFrameHandler {
    /**
     * Insertion-ordered and free of duplicates, so each callback is called at most once per
     * result, in the order it was added.
     */
    private val handlers = linkedSetOf<ResultHandler>()
    interface ResultHandler : io.gallero.sdk.camera.ResultCallback<HealthInsuranceCardRecognitionResult, LicenseException>
    /**
     * While false, handleFrame returns false at once, with no license check, no recognition and no
     * callback.
     */
    var enabled = true
    private val limiter = LoggerFactory.getLogger()
    private val sapManager = SapManagerHolder.getInstance()

    companion object {
        /**
         * Returns the handler already attached to the given view, or a new one, and attaches it.
         */
        @JvmStatic
        fun getOrCreate(cameraView: io.gallero.sdk.ui.camera.CameraView, healthInsuranceCardScanner: HealthCardScanner): HealthCardCameraHandler {
            val existingHandler = cameraView.getFrameHandler(HealthCardCameraHandler::class.java)
            val handler = existingHandler ?: HealthCardCameraHandler(healthInsuranceCardScanner)
            cameraView.addFrameHandler(handler)
            return handler
        }
    }

    private fun dispatchResult(result: Result2<HealthInsuranceCardRecognitionResult, LicenseException>): Boolean {
        var resultDispatched = false
        synchronized(handlers) {
            // Iterates a snapshot, so a callback that adds or removes handlers on this thread does
            // not change the set while it is being walked.
            handlers.toList().forEach {
                val successful = it.onResult(result)
                // Non-short-circuit or, so every callback still gets the result after one returns
                // true; for example, callbacks returning false then true make the method return
                // true.
                resultDispatched = resultDispatched or successful
            }
        }
        return resultDispatched
    }

    /**
     * Locks this handler instance, separate from the handlers lock, so two frames are never
     * recognized at the same time.
     */
    @Synchronized
    override fun handleFrame(previewFrame: PreviewFrameHandler.PreviewFrame): Boolean {
        limiter.logMethod()
        if (!enabled) {
            return false
        }

        if (!sapManager.checkLicenseStatus(io.gallero.sap.SdkFeature.EHICRecognition)) {
            // Callbacks learn of the license failure, but the frame is reported as unhandled
            // whatever they return.
            dispatchResult(Result2.Failure(LicenseException()))
            return false
        }

        // Falls back to full-frame recognition when there is no finder or nothing was found in it
        val result = previewFrame.finderRect?.let {
            healthInsuranceCardScanner.recognizeWithFinder(previewFrame.frame, previewFrame.width, previewFrame.height, previewFrame.frameOrientation, it)
        } ?: healthInsuranceCardScanner.recognizeBytesFast(previewFrame.frame, previewFrame.width, previewFrame.height, previewFrame.frameOrientation)

        // The scanner result may be null and is still wrapped as a success; the frame counts as
        // handled only if a callback returned true.
        return dispatchResult(Result2.Success(result) as Result2<HealthInsuranceCardRecognitionResult, LicenseException>)
    }

    fun addHandler(handler: ResultHandler) {
        synchronized(handlers) {
            handlers.add(handler)
        }
    }

    fun removeHandler(handler: ResultHandler) {
        synchronized(handlers) {
            handlers.remove(handler)
        }
    }

    abstract class BaseResultHandler : ResultHandler
}
