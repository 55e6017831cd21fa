/*
 * Feeds each NV21 camera preview frame through a PayFormDetector and passes the detection result
 * to every registered handler. handleFrame is synchronized and checks, in order, the enabled flag,
 * the license for pay-form detection and then detection itself. It returns true only when at least
 * one handler accepts the result. The handler set is guarded by its own lock, so handlers can be
 * added or removed while frames are being processed.
 */
package app.payform

import android.content.Context
import app.constants.LicenseException
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder
import io.gallero.sap.SapManager
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.Result2
import kotlin.jvm.JvmStatic

/**
 * 실시간 프리뷰 프레임을 PayFormDetector 로 검사하고
 * 결과를 등록된 핸들러에 돌려준다.
 *
 * 실제 인식은 NativePayFormDetector 참고
 */
class PayFormFrameScanner(
    private val payFormScanner: PayFormDetector
) : PreviewFrameHandler {

    private val frameHandlers = mutableSetOf<PayFormFrameHandler>()
    private val sapManager: SapManager = SapManagerHolder.getInstance()
    private val logger: Logger = LoggerFactory.getLogger()

    /**
     * When false, handleFrame returns false at once, skipping the license check, detection and
     * handlers.
     */
    private var enabled: Boolean = true

    @Deprecated(
        message = "Context not needed anymore, use other constructor without it",
        replaceWith = ReplaceWith("PayFormFrameScanner(payFormScanner)")
    )
    constructor(
        context: Context,
        payFormScanner: PayFormDetector
    ) : this(payFormScanner)
    
   @Synchronized
    override fun handleFrame(previewFrame: PreviewFrameHandler.PreviewFrame) : Boolean  {
        logger.logMethod()
        if (!enabled) {
            return false
        }

        if (!sapManager.checkLicenseStatus(io.gallero.sap.SdkFeature.PayformDetection)) {
            // A license failure still reaches the handlers, as a Failure, but the frame counts as
            // not handled regardless of what they return.
            notifyHandlers(Result2.Failure(LicenseException()))
            return false
        }

        val detectionResult = payFormScanner.detectNv21Preview(
            previewFrame.frame,
            previewFrame.width,
            previewFrame.height,
            previewFrame.frameOrientation
        )

        // A null detection result skips the handlers entirely and yields false.
        return detectionResult?.let {
            notifyHandlers(Result2.Success(it))
        } ?: false
    }

    private fun notifyHandlers(result: Result2<io.gallero.sdk.core.payformscanner.PayFormDetectionResult, LicenseException>): Boolean {
        var payformDetected = false
        synchronized(frameHandlers) {
            // Iterating a copy lets a handler call addHandler or removeHandler from inside
            // onResult. The lock is reentrant, so the live set would otherwise change
            // mid-iteration.
            for (frameHandler in frameHandlers.toList()) {
                // The non-short-circuit or calls every handler even after one has returned true.
                payformDetected = payformDetected or frameHandler.onResult(result)
            }
        }
        return payformDetected
    }

    fun addHandler(handler: PayFormFrameHandler) {
        synchronized(frameHandlers) {
            frameHandlers.add(handler)
        }
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun removeHandler(handler: PayFormFrameHandler) {
        synchronized(frameHandlers) {
            frameHandlers.remove(handler)
        }
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    interface PayFormFrameHandler : io.gallero.sdk.camera.ResultCallback<io.gallero.sdk.core.payformscanner.PayFormDetectionResult, LicenseException>

    abstract class AbstractPayFormFrameHandler : PayFormFrameHandler

    companion object Factory {

        /**
         * Returns the [PayFormFrameScanner] already attached to the given camera view,
         * or creates one, and adds it to the camera view.
         */
        @JvmStatic fun getOrCreate(
            cameraView: io.gallero.sdk.ui.camera.CameraView,
            payFormScanner: PayFormDetector
        ): PayFormFrameScanner {
            // An already attached scanner is reused. In that case the given payFormScanner is
            // ignored, and addFrameHandler is called in both cases.
            var frameScanner = cameraView.getFrameHandler<PayFormFrameScanner>(PayFormFrameScanner::class.java)
            if (frameScanner == null) {
                frameScanner = PayFormFrameScanner(payFormScanner)
            }
            cameraView.addFrameHandler(frameScanner)
            return frameScanner
        }
    }
}
