package app.healthcard.scanner

import app.constants.LicenseException
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import io.gallero.sdk.camera.l_2
import io.gallero.sdk.camera.m_2

/**
 * Handlers are kept in insertion order without duplicates, so adding one twice has no effect and
 * dispatch follows registration order.
 */
class HealthCardCameraHandler(private val healthInsuranceCardScanner: HealthCardScanner) : l_2 {
    private val handlers = linkedSetOf<ResultHandler>()
    interface ResultHandler : io.gallero.sdk.camera.b_2<HealthInsuranceCardRecognitionResult, LicenseException>
    var enabled = true
    private val limiter = LoggerFactory.create()
    private val sapManager = SapManagerHolder.getInstance()

    companion object {
        /**
         * Returns the handler already attached to the given view, or a new one, and attaches it.
         */
        @JvmStatic
        fun getOrCreate(cameraView: io.gallero.sdk.ui.camera.b_2, healthInsuranceCardScanner: HealthCardScanner): HealthCardCameraHandler {
            val existingHandler = cameraView.a(HealthCardCameraHandler::class.java)
            // If a handler is already attached, the scanner passed in is ignored.
            val handler = existingHandler ?: HealthCardCameraHandler(healthInsuranceCardScanner)
            cameraView.c(handler)
            return handler
        }
    }

    /**
     * Every handler is called, because `or` does not short-circuit. The result is true if any
     * handler returned true.
     */
    private fun dispatchResult(result: m_2<HealthInsuranceCardRecognitionResult, LicenseException>): Boolean {
        var resultDispatched = false
        synchronized(handlers) {
            handlers.forEach {
                val successful = it.d(result)
                resultDispatched = resultDispatched or successful
            }
        }
        return resultDispatched
    }

    /**
     * Locks this instance, so frames are processed one at a time. addHandler and removeHandler use
     * the separate handlers lock and wait only while results are dispatched.
     */
    @Synchronized
    override fun a(previewFrame: l_2.a_2): Boolean {
        // Runs before the enabled and license checks, so skipped frames are counted too.
        limiter.onFrame()
        if (!enabled) {
            return false
        }

        if (!sapManager.checkLicenseStatus(io.gallero.sap.b_2.EHICRecognition)) {
            // Handlers are told of the license failure, but the frame is still reported as
            // unhandled.
            dispatchResult(m_2.a_2(LicenseException()))
            return false
        }

        // Falls back to full-frame recognition when there is no finder or nothing was found in it
        val result = previewFrame.m()?.let {
            // A null from the finder scan also triggers the full-frame scan, so one frame may be
            // scanned twice.
            healthInsuranceCardScanner.recognizeWithFinder(previewFrame.n(), previewFrame.r(), previewFrame.p(), previewFrame.o(), it)
        } ?: healthInsuranceCardScanner.recognizeBytesFast(previewFrame.n(), previewFrame.r(), previewFrame.p(), previewFrame.o())

        return dispatchResult(m_2.b_2(result))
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
