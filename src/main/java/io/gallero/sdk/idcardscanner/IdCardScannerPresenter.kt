/*
 * Drives automatic capture of an ID card. It registers a listener on an IdCardScannerFrameHandler
 * and feeds the status of each successful scan result into AutoCaptureController's snap logic.
 * Only Success and SuccessFound statuses reach the parent's canSnap check; any other status resets
 * stability. When capture runs, it stops listening, and if the presenter was built through create
 * or createWithHandler, it also removes the handler from the camera view.
 */
package io.gallero.sdk.idcardscanner

import app.constants.LicenseException
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.camera.autosnap.AutoCaptureController
import io.gallero.sdk.ui.camera.CameraView

class IdCardScannerPresenter @JvmOverloads constructor(
        private val cameraView: CameraView,
        private val idCardScannerFrameHandler: IdCardScannerFrameHandler,
        private val needDetachFromView: Boolean = false
) : AutoCaptureController<IdCardScannerPresenter.Param>(cameraView) {

    companion object {

        /**
         * Reuses a handler already attached to the view when one exists, otherwise builds one.
         * Either way the handler is passed to addFrameHandler, and needDetachFromView is set so
         * capture removes it.
         */
        @JvmStatic
        fun create(cameraView: CameraView, idCardScanner: IdCardScanner): IdCardScannerPresenter =
                (cameraView.getFrameHandler(IdCardScannerFrameHandler::class.java) ?: IdCardScannerFrameHandler(idCardScanner, false))
                        .also { cameraView.addFrameHandler(it) }
                        .let { IdCardScannerPresenter(cameraView, it, true) }

        /**
         * The caller supplies the handler, but the presenter still takes over detaching it on
         * capture.
         */
        @JvmStatic
        fun createWithHandler(cameraView: CameraView, frameHandler: IdCardScannerFrameHandler) =
                cameraView.addFrameHandler(frameHandler)
                        .let { IdCardScannerPresenter(cameraView, frameHandler, true) }
    }

    data class Param(val status: IdScanResult.Status)

    private val frameListener = object : IdCardScannerFrameHandler.IdScanResultHandler {
        override fun onResult(result: Result2<IdScanResult, LicenseException>) =
                processResult(result)
    }

    init {
        this.setMoveDetectionEnabled(false)
        this.setStabilitySensitivity(1.0f)
        this.setForceAutofocus(true)

        // Results start arriving as soon as the presenter is constructed. Capture is the only
        // place the listener is removed.
        idCardScannerFrameHandler.addResultHandler(frameListener)

    }

    /**
     * Failures, such as a license error, are dropped silently. The listener always returns false.
     */
    private fun processResult(result: Result2<IdScanResult, LicenseException>): Boolean {
        when (result) {
            is Result2.Success -> {
                // Frames that arrive while the camera is stopped never reach trySnap.
                if (cameraRunning.get()) {
                    trySnap(Param((result.value as IdScanResult).status))
                }
            }
            else -> {}
        }
        return false
    }

    override fun canSnap(param: Param): Boolean =
            if (param.status in listOf(IdScanResult.Status.SuccessFound, IdScanResult.Status.Success)) {
                super.canSnap(param)
            } else {
                // Any non-success status resets stability, so stability must build up again from
                // the next good frame.
                resetStability()
                false
            }

    override fun capture() {
        idCardScannerFrameHandler.removeResultHandler(frameListener)
        // Only presenters made by the factory methods detach the handler. The constructor defaults
        // to leaving it attached.
        if (needDetachFromView) cameraView.removeFrameHandler(idCardScannerFrameHandler)
    }

}
