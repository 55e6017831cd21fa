/*
 * Runs license-gated disability certificate recognition on camera preview frames and passes each
 * outcome to registered listeners. handleFrame returns early when disabled and reports a
 * LicenseException failure when the license check fails. Otherwise it hands the NV21 frame to the
 * DcRecognizer. Listeners sit in a set with its own lock, separate from the instance lock held
 * during handleFrame.
 */
package app.brireza

import android.content.Context
import app.constants.LicenseException
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder
import io.gallero.dcscanner.model.DisabilityCertificateRecognizerResultInfo
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.camera.ResultCallback
import io.gallero.sdk.ui.camera.CameraView

class DcFrameHandler(
    private val dcScanner: DcRecognizer
) : PreviewFrameHandler {

    @Deprecated(
        message = "Context not needed anymore, use other constructor without it",
        replaceWith = ReplaceWith("DcFrameHandler(dcScanner)")
    )
    constructor(
        @Suppress("UNUSED_PARAMETER") context: Context?,
        dcScanner: DcRecognizer
    ) : this(dcScanner)

    /**
     * Being a set, adding the same listener twice keeps a single entry.
     */
    private val handlers = mutableSetOf<ResultListener>()
    private val sapManager: SapManager = SapManagerHolder.getInstance()
    private val frameLimiter: Logger = LoggerFactory.getLogger()

    interface ResultListener :
        ResultCallback<DisabilityCertificateRecognizerResultInfo, LicenseException>

    abstract class AbstractResultListener : ResultListener

    var isEnabled = true

    @Synchronized
    override fun handleFrame(previewFrame: PreviewFrameHandler.PreviewFrame): Boolean {
        frameLimiter.logMethod()

        // When disabled, no recognition runs and no listener is notified.
        if (!isEnabled) return false

        if (!sapManager.checkLicenseStatus(SdkFeature.BrireZaRecognition)) {
            notifyListeners(Result2.Failure(LicenseException()))
            return false
        }

        // A null result gives false with no notification; otherwise the listeners' combined answer
        // from notifyListeners is returned.
        return dcScanner.recognizeNv21(
            image = previewFrame.frame,
            width = previewFrame.width,
            height = previewFrame.height,
            orientation = previewFrame.frameOrientation
        )?.let {
            notifyListeners(Result2.Success(value = it))
        } ?: false
    }

    private fun notifyListeners(result: Result2<DisabilityCertificateRecognizerResultInfo, LicenseException>): Boolean {
        var res = false
        synchronized(handlers) {
            // A copy is iterated so a listener may add or remove listeners from inside onResult.
            // The eager or still calls every listener after one returns true, and an empty set
            // gives false.
            for (f in handlers.toList()) {
                res = res or f.onResult(result)
            }
        }
        return res
    }

    fun addResultListener(handler: ResultListener) {
        synchronized(handlers) {
            handlers.add(handler)
        }
    }

    fun removeResultListener(handler: ResultListener) {
        synchronized(handlers) {
            handlers.remove(handler)
        }
    }

    companion object Factory {

        @JvmStatic
        fun attach(
            cameraView: CameraView,
            dcScanner: DcRecognizer
        ) = (cameraView.getFrameHandler(DcFrameHandler::class.java) ?: DcFrameHandler(dcScanner)).also {
            cameraView.addFrameHandler(it)
        }
    }
}
