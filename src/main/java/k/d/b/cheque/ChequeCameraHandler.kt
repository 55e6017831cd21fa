/*
 * Runs cheque recognition on camera preview frames and passes each outcome to the registered
 * result handlers. handleFrame checks the enabled flag first. It then asks the shared SapManager
 * for the Cheque license and reports a LicenseException when the check fails; otherwise it hands
 * the NV21 frame to the ChequeScanner. Handlers can be added or removed while frames are
 * processed.
 */
package k.d.b.cheque

import io.gallero.chequescanner.model.Result
import io.gallero.sap.SapManager
import io.gallero.sap.SdkFeature
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.camera.ResultCallback
import io.gallero.sdk.ui.camera.CameraView
import app.constants.LicenseException
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder

/**
 * This handler tries to detect a cheque from the [CameraView] preview frames and
 * forwards the detected results to the set of [ResultHandler]s
 */
class ChequeCameraHandler(private val chequeScanner: ChequeScanner)
    : PreviewFrameHandler {

    /**
     * Callbacks receive either Success with a recognized Result or Failure with a
     * LicenseException. Their Boolean replies are OR-ed into handleFrame's return value.
     */
    interface ResultHandler : ResultCallback<Result, LicenseException>

    /**
     * Being a set, the same handler added twice keeps one entry; access is guarded by locking the
     * set itself.
     */
    private val handlers = mutableSetOf<ResultHandler>()

    abstract class BaseResultHandler : ResultHandler

    /**
     * Read at construction, so SapManagerHolder.initialize must already have run, or getInstance
     * throws IllegalStateException.
     */
    private val sapManager: SapManager = SapManagerHolder.getInstance()

    private val logger: Logger = LoggerFactory.getLogger()

    @JvmField
    var enabled: Boolean = true

    private fun notifyHandlers(result: Result2<Result, LicenseException>): Boolean {
        var returnValue = false
        synchronized(handlers) {
            handlers.toList().forEach {
                // The non-short-circuit or still calls every handler after one returns true.
                // Looping over a copy lets a callback add or remove handlers on the same thread
                // without breaking the iteration.
                returnValue = returnValue or it.onResult(result)
            }
        }
        return returnValue
    }

    @Synchronized
    override fun handleFrame(previewFrame: PreviewFrameHandler.PreviewFrame): Boolean {
        logger.logMethod()

        @Suppress("RedundantIf")
        if (!enabled) return false

        // A failed license check notifies every handler of the failure, yet handleFrame still
        // returns false.
        if (!sapManager.checkLicenseStatus(SdkFeature.Cheque)) {
            notifyHandlers(Result2.Failure(LicenseException()))
            return false
        }

        val chequeResult = chequeScanner.recognizeNv21(
                previewFrame.frame, previewFrame.width,
                previewFrame.height, previewFrame.frameOrientation)

        // A null scan result notifies nobody and returns false; with UnlicensedChequeScanner this
        // happens for every frame.
        return chequeResult?.let {
            notifyHandlers(Result2.Success(it))
        } ?: false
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

    companion object {
        /**
         * Returns the [ChequeCameraHandler] already attached to the [CameraView] or creates a new one,
         * and registers it in the [CameraView]
         */
        @JvmStatic
        fun getOrCreate(cameraView: CameraView, chequeScanner: ChequeScanner): ChequeCameraHandler {
            // When a handler of this class is already attached it is reused, and the given scanner
            // is ignored.
            val handler = cameraView.getFrameHandler(ChequeCameraHandler::class.java) ?: ChequeCameraHandler(chequeScanner)
            cameraView.addFrameHandler(handler)
            return handler
        }
    }
}
