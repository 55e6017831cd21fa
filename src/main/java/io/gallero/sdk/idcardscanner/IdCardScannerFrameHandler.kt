/*
 * Feeds camera preview frames to an IdCardScanner and fans out each outcome to a set of registered
 * result handlers. For each frame, handleFrame checks the enabled flag, then the license, and then
 * derives a square crop around the finder rect before calling scanNv21. A license failure or a
 * non-null scan result goes through notifyResultHandlers. Handlers are added and removed under the
 * set's own lock, while handleFrame is synchronized on the handler instance.
 */
package io.gallero.sdk.idcardscanner

import android.graphics.Rect
import app.constants.LicenseException
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder
import io.gallero.sap.SdkFeature
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.ResultCallback
import io.gallero.sdk.ui.camera.CameraView
import kotlin.math.max
import kotlin.math.min

class IdCardScannerFrameHandler(
        private val idCardScanner: IdCardScanner,
        private val shouldRecognize: Boolean = true
) : PreviewFrameHandler {

    companion object {
        @JvmStatic
        fun attach(cameraView: CameraView, idCardScanner: IdCardScanner, shouldRecognize: Boolean = true): IdCardScannerFrameHandler {
            // If the view already has a handler of this class, that one is reused, and the given
            // scanner and flag are not applied to it.
            var handler = cameraView.getFrameHandler(IdCardScannerFrameHandler::class.java)
            if (handler == null) {
                handler = IdCardScannerFrameHandler(idCardScanner, shouldRecognize)
            }
            cameraView.addFrameHandler(handler)
            return handler
        }
    }

    private val resultHandlers = mutableSetOf<IdScanResultHandler>()
    private val sapManager = SapManagerHolder.getInstance()
    private val frameTimer = LoggerFactory.getLogger()
    var enabled: Boolean = true

    init {
        // A scanner whose score is still exactly 0, such as StubIdCardScanner, fails construction
        // here.
        if (idCardScanner.acceptedSharpnessScore == 0f) {
            throw IllegalArgumentException("To use an IdCardScannerFrameHandler it is required to set the idCardScanner.acceptedSharpnessScore > 0. Recommended value is 80")
        }
    }

    /**
     * Builds a square of side min(width, height) around the finder centre, clamped to the frame,
     * with width and height swapped for 90/270 rotations. For example, 640x480 with centre
     * (320,240) gives cropSize 240 and Rect(80,0,560,480), or Rect(80,0,480,480) when rotated.
     */
    private fun computeCropRect(width: Int, height: Int, changeOrientation: Boolean, origRect: Rect): Rect {
        val cropCx = origRect.centerX()
        val cropCy = origRect.centerY()
        val cropSize = Math.min(width, height) / 2
        val l = max(0, cropCx - cropSize)
        val t = max(0, cropCy - cropSize)
        val r = min(if (changeOrientation) height else width, cropCx + cropSize)
        val b = min(if (changeOrientation) width else height, cropCy + cropSize)
        return Rect(l, t, r, b)
    }

    /**
     * @return `true` if result processing should be continued
     */
    private fun notifyResultHandlers(result: Result2<IdScanResult, LicenseException>): Boolean {
        // With no handlers registered, the result is false.
        var continueProcessing = false
        synchronized(resultHandlers) {
            // Call all registered result handlers:
            resultHandlers.toList().forEach { handler ->
                continueProcessing = continueProcessing or handler.onResult(result)
            }
        }
        return continueProcessing
    }

    /**
     * Returns false when disabled or unlicensed, and the handlers' combined answer for a non-null
     * scan. Otherwise it returns true. Adding or removing handlers from inside `onResult` takes
     * effect from the next result.
     */
    @Synchronized
    override fun handleFrame(previewFrame: PreviewFrameHandler.PreviewFrame): Boolean {
        frameTimer.logMethod()

        if (!enabled) return false

        // Check the license/feature:
        if (!sapManager.checkLicenseStatus(SdkFeature.IdCardScanning)) {
            // The handlers' answer is ignored here, so an unlicensed frame always stops
            // processing.
            notifyResultHandlers(Result2.Failure(LicenseException()))
            return false
        }

        // card crop area / finder rect:
        val finderRect = previewFrame.finderRect

        // With no finder rect, the scan runs with a null crop.
        val cropRect = finderRect?.let {
            computeCropRect(
                    previewFrame.width,
                    previewFrame.height,
                    listOf(90, 270).contains(previewFrame.frameOrientation),
                    finderRect
            )
        }

        // Scan via IdCardScanner:
        idCardScanner.scanNv21(
                previewFrame.frame,
                previewFrame.width,
                previewFrame.height,
                previewFrame.frameOrientation,
                cropRect,
                shouldRecognize
        )?.let {
            // If we got a non-null result, we return it to all registered result handlers:
            return notifyResultHandlers(Result2.Success(it))
        }

        // continue processing by default ("true")
        return true
    }

    /**
     * A marker type that fixes ResultCallback to ID scan results and license failures.
     */
    interface IdScanResultHandler : ResultCallback<IdScanResult, LicenseException>

    abstract class AbstractIdScanResultHandler : IdScanResultHandler


    fun addResultHandler(resultHandler: IdScanResultHandler) {
        synchronized(resultHandlers) {
            resultHandlers.add(resultHandler)
        }
    }

    fun clearResultHandlers() {
        synchronized(resultHandlers) {
            resultHandlers.clear()
        }
    }

    fun removeResultHandler(resultHandler: IdScanResultHandler) {
        synchronized(resultHandlers) {
            resultHandlers.remove(resultHandler)
        }
    }
}
