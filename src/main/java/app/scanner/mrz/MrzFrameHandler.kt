package app.scanner.mrz

import android.content.Context
import app.constants.LicenseException
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder
import io.gallero.mrzscanner.model.MRZRecognitionResult
import io.gallero.sap.SapManager
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.Result2

/**
 * Is responsible of handling the continuously incoming video frames, trying to recognize MRZ on those Frames.
 * When it does recognize something meaningful it routes the result to the attached [MrzResultHandler].
 *
 * Attach it to a camera view using [MrzFrameHandler.attachTo].
 */
class MrzFrameHandler(private val mrzScanner: MrzRecognizer) :
    PreviewFrameHandler {

    @Deprecated(
        "Context not needed anymore, use other constructor without it",
        replaceWith = ReplaceWith("MrzFrameHandler(mrzScanner)")
    )
    constructor(context: Context, mrzScanner: MrzRecognizer) : this(mrzScanner)

    companion object {
        @JvmStatic
        fun attachTo(cameraView: io.gallero.sdk.ui.camera.CameraView, mrzScanner: MrzRecognizer): MrzFrameHandler {
            // If the view already holds a MrzFrameHandler, that instance is returned and
            // mrzScanner is not used. The returned handler is passed to cameraView.addFrameHandler in both
            // cases.
            return (cameraView.getFrameHandler(
                MrzFrameHandler::class.java
            ) ?: MrzFrameHandler(mrzScanner)).also { cameraView.addFrameHandler(it) }
        }
    }

    interface MrzResultHandler : io.gallero.sdk.camera.ResultCallback<MRZRecognitionResult, LicenseException>

    abstract class AbstractMrzResultHandler : MrzResultHandler

    /**
     * A set, so adding the same handler twice still notifies it once. Add, remove and notify lock
     * on it, so the set can change while frames are being processed.
     */
    private val handlers = mutableSetOf<MrzResultHandler>()

    fun addHandler(handler: MrzResultHandler) {
        synchronized(handlers) {
            handlers.add(handler)
        }
    }

    fun removeHandler(handler: MrzResultHandler) {
        synchronized(handlers) {
            handlers.remove(handler)
        }
    }

    private val sapManager: SapManager = SapManagerHolder.getInstance()

    private val frameTimer = LoggerFactory.getLogger()

    /**
     * Enable or disable this handler in order to stop processing all incoming camera frames in this handler
     */
    var isEnabled: Boolean = true

    private fun notifyHandlers(result: Result2<MRZRecognitionResult, LicenseException>): Boolean {
        var handled = false
        synchronized(handlers) {
            for (handler in handlers.toList()) {
                // Non-short-circuit or: every handler receives the result, even after an earlier
                // one returned true.
                handled = handled or handler.onResult(result)
            }
        }
        return handled
    }

    /**
     * Frames are processed one at a time.
     */
    @Synchronized
    override fun handleFrame(previewFrame: PreviewFrameHandler.PreviewFrame): Boolean {
        // Ticks before the enabled check, so frames are counted while the handler is disabled too.
        frameTimer.logMethod()
        if (!this.isEnabled) {
            // returning false will tell that frame was not handled
            return false
        }

        // When the license fails, handlers get a LicenseException on every frame and no
        // recognition runs.
        if (!sapManager.checkLicenseStatus(io.gallero.sap.SdkFeature.MRZRecognition)) {
            notifyHandlers(Result2.Failure(LicenseException()))
            return false
        }

        var recognitionResult: MRZRecognitionResult? = null
        // The finder rect is tried first with detectMRZ false. When there is no rect, or the rect
        // gives no result, the whole frame is recognized.
        previewFrame.finderRect?.let { finderRect ->
            recognitionResult = mrzScanner.recognizeNv21InRect(
                previewFrame.frame,
                previewFrame.width,
                previewFrame.height,
                previewFrame.frameOrientation,
                finderRect,
                false
            )
        }
        if (recognitionResult == null) {
            recognitionResult = mrzScanner.recognizeNv21(
                previewFrame.frame,
                previewFrame.width,
                previewFrame.height,
                previewFrame.frameOrientation
            )
        }

        // Returns whether any handler handled the result. A frame with no recognition still
        // returns true.
        recognitionResult?.let {
            return notifyHandlers(Result2.Success(it))
        }

        // the frame is handled
        return true
    }
}
