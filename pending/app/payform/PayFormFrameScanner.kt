package app.payform

import android.content.Context
import app.constants.LicenseException
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder
import io.gallero.sap.SapManager
import io.gallero.sdk.camera.l_2
import io.gallero.sdk.camera.m_2
import kotlin.jvm.JvmStatic

/**
 * 실시간 프리뷰 프레임을 PayFormDetector 로 검사하고
 * 결과를 등록된 핸들러에 돌려준다.
 *
 * 실제 인식은 NativePayFormDetector 참고
 */
class PayFormFrameScanner(
    private val payFormScanner: PayFormDetector
) : l_2 {

    private val frameHandlers = mutableSetOf<PayFormFrameHandler>()
    private val sapManager: SapManager = SapManagerHolder.instance
    private val logger: Logger = LoggerFactory.createLogger()

    private var enabled: Boolean = true

    @Deprecated(
        message = "Context not needed anymore, use other constructor without it",
        replaceWith = ReplaceWith("PayFormScannerFrameHandler(payFormScanner)")
    )
    constructor(
        context: Context,
        payFormScanner: PayFormDetector
    ) : this(payFormScanner)
    
   /**
    * Synchronized on this scanner, so frames are handled one at a time. The handler set has its
    * own lock, so add and remove do not wait for detection.
    */
   @Synchronized
    override fun a(previewFrame: l_2.a_2) : Boolean  {
        logger.throttle()
        if (!enabled) {
            return false
        }

        // An unlicensed state is sent to handlers as an error result, and the frame counts as not
        // handled.
        if (!sapManager.checkLicenseStatus(io.gallero.sap.b_2.PayformDetection)) {
            notifyHandlers(m_2.a_2(LicenseException()))
            return false
        }

        val detectionResult = payFormScanner.detectNv21Preview(
            previewFrame.n(),
            previewFrame.r(),
            previewFrame.p(),
            previewFrame.o()
        )

        // True only when something was detected and at least one handler returned true. No
        // detection gives false without notifying any handler.
        return detectionResult?.let {
            notifyHandlers(m_2.b_2(it))
        } ?: false
    }

    private fun notifyHandlers(result: m_2<io.gallero.sdk.core.payformscanner.a_2, LicenseException>): Boolean {
        var payformDetected = false
        synchronized(frameHandlers) {
            for (frameHandler in frameHandlers) {
                // Uses or rather than ||, so every handler still gets the result after one returns
                // true.
                payformDetected = payformDetected or frameHandler.d(result)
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

    interface PayFormFrameHandler : io.gallero.sdk.camera.b_2<io.gallero.sdk.core.payformscanner.a_2, LicenseException>

    abstract class AbstractPayFormFrameHandler : PayFormFrameHandler

    companion object Factory {

        /**
         * Returns the [PayFormFrameScanner] already attached to the given camera view,
         * or creates one, and adds it to the camera view.
         */
        @JvmStatic fun getOrCreate(
            cameraView: io.gallero.sdk.ui.camera.b_2,
            payFormScanner: PayFormDetector
        ): PayFormFrameScanner {
            // An already attached scanner is reused. In that case the given payFormScanner is
            // ignored, and c is called in both cases.
            var frameScanner = cameraView.a<PayFormFrameScanner>(PayFormFrameScanner::class.java)
            if (frameScanner == null) {
                frameScanner = PayFormFrameScanner(payFormScanner)
            }
            cameraView.c(frameScanner)
            return frameScanner
        }
    }
}
