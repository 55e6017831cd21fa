package app.barcode

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.constants.LicenseException
import app.device.logging.LoggerFactory
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.camera.PreviewStateListener
import io.gallero.sdk.camera.ActionCallback
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.Result2
import io.gallero.sdk.camera.ImageCallbackBase
import io.gallero.sdk.ui.camera.CameraView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic

/**
 * Wires up a camera view for barcode scanning and registers the callbacks
 * required for barcode detection on it.
 */
class BarcodeScanController {

    /**
     * Until applySensitivity runs, counted detections must be at least one second apart.
     * Sensitivity maps onto 0 to 3 seconds.
     */
    companion object {
        private const val INITIAL_INTERVAL_MS = 1_000L
        private const val SENSITIVITY_INTERVAL_MS = 3_000L

        @JvmStatic
        fun create(cameraView: CameraView, barcodeDetectorFrameHandler: BarcodeFrameHandler): BarcodeScanController =
            BarcodeScanController(cameraView, barcodeDetectorFrameHandler)

        @JvmStatic
        fun createWithDetector(cameraView: CameraView, barcodeDetector: BarcodeDetector): BarcodeScanController {
            // Reuses the handler that cameraView.getFrameHandler returns for this class. A new one is built only
            // when that call returns null.
            val frameHandler = cameraView.getFrameHandler(BarcodeFrameHandler::class.java)
                ?: BarcodeFrameHandler(barcodeDetector)
            cameraView.addFrameHandler(frameHandler)
            return create(cameraView, frameHandler)
        }
    }

    val cameraView: CameraView
    val intervalMs = AtomicLong(INITIAL_INTERVAL_MS)
    val monitor = LoggerFactory.getLogger()
    var lastDetectionTime: Long = 0
    var scanAllowed: AtomicBoolean = AtomicBoolean(false)
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    var detecting = true
        get() = field
        set(value) {
            field = value
        }

    private val scanPending = AtomicBoolean(false)
    private var callback: ScanGate = ScanGate.Defaults.NO_OP
    private val scanTask = object : Runnable {
        override fun run() {
            if (detecting) {
                // A blocked gate returns with scanPending still set. requestScan then posts
                // nothing until the picture callback, onFailure() or onPreviewStopped() clears it.
                if (callback.isBlocked) return
                // The argument passed to cameraView.focusOrStart depends on API level: false from Android N
                // (API 24) up, true below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cameraView.focusOrStart(false)
                } else {
                    cameraView.focusOrStart(true)
                }
            } else {
                // With detecting off, clearing the flag lets the next requestScan post again.
                scanPending.set(false)
            }
        }
    }

    constructor(cameraView: CameraView, frameHandler: PreviewFrameHandler) {
        this.cameraView = cameraView
        // Use the required frame handler over the camera view:
        cameraView.addFrameHandler(frameHandler)
        cameraView.addPictureCallback(PictureCallback())
        cameraView.addCameraStateCallback(CameraStateListener())
        cameraView.addTakePictureCallback(CameraEventListener())
    }

    constructor(cameraView: CameraView, barcodeDetectorFrameHandler: BarcodeFrameHandler) :
        this(cameraView, barcodeDetectorFrameHandler as PreviewFrameHandler) {
        // To receive the detected value from the Barcode detector,
        // add a listener over the BarcodeFrameHandler:
        barcodeDetectorFrameHandler.addListener(ScanResultListener())
    }

    /**
     * Lets callers pause scanning from outside the controller.
     */
    interface ScanGate {
        val isBlocked: Boolean

        companion object Defaults {
            val NO_OP: ScanGate = object : ScanGate {
                override val isBlocked: Boolean
                    get() = false
            }
        }
    }

    fun requestScan() {
        // scanPending keeps at most one scanTask queued on mainHandler at a time.
        if (!scanPending.get()) {
            scanPending.set(true)
            mainHandler.post(scanTask)
        }
    }

    fun setCallback(newCallback: ScanGate?) {
        monitor.logMethod()
        // Null restores the gate that never blocks.
        callback = newCallback ?: ScanGate.Defaults.NO_OP
    }

    inner class ScanResultListener : BarcodeFrameHandler.DetectionListener {
        override fun onResult(result: Result2<BarcodeScanningResult, LicenseException>): Boolean {
            monitor.logMethod()
            if (result is Result2.Success) {
                val scanResult: BarcodeScanningResult? = result.value
                // A detection counts only while scanAllowed is set (between onPreviewStarted() and onPreviewStopped()), with at
                // least one barcode, and more than intervalMs after the last counted one.
                if (scanAllowed.get() == true && scanResult != null && !scanResult.barcodeItems.isEmpty() && SystemClock.elapsedRealtime() - lastDetectionTime > intervalMs.get()) {
                    // Request a scan only when barcodes are seen again after the interval;
                    // the first detection since the preview started only records the time:
                    if (lastDetectionTime != 0L) {
                        postRequestScan()
                    }
                    lastDetectionTime = SystemClock.elapsedRealtime()
                }
            }
            // Returning false never asks the frame handler to stop, since notifyListeners ORs all
            // answers.
            return false
        }

        private fun postRequestScan() {
            // Posted so requestScan runs on the main thread rather than the thread that delivered
            // the result.
            mainHandler.post(object : Runnable {
                override fun run() {
                    requestScan()
                }
            })
        }
    }

    fun applySensitivity(sensitivity: Float) {
        monitor.logMethod()
        val boundedSensitivity = clampSensitivity(sensitivity)
        // Sensitivity 0.75 gives (1 - 0.75) * 3000 = 750 ms, 0 gives 3000 ms and 1 gives 0. NaN
        // passes the clamp unchanged and converts to 0.
        val interval = ((1.0f - boundedSensitivity) * SENSITIVITY_INTERVAL_MS).toLong()
        intervalMs.set(interval)
    }

    private fun clampSensitivity(value: Float): Float {
        var bounded = value
        if (bounded < 0f) {
            bounded = 0f
        } else if (bounded > 1f) {
            bounded = 1f
        }
        return bounded
    }

    inner class PictureCallback : ImageCallbackBase() {
        override fun onImage(image: ByteArray, imageOrientation: Int) {
            // Removes every runnable this handler has posted, including queued scanTask and
            // postRequestScan runs, then lets requestScan post again.
            mainHandler.removeCallbacksAndMessages(null)
            scanPending.set(false)
        }
    }

    inner class CameraStateListener : PreviewStateListener {
        override fun onPreviewStarted() {
            scanAllowed.set(true)
        }

        override fun onPreviewStopped() {
            scanPending.set(false)
            scanAllowed.set(false)
            // Zero makes the first detection after the next onPreviewStarted() only record its time.
            lastDetectionTime = 0
        }
    }

    inner class CameraEventListener : ActionCallback {
        override fun onFailure() {
            // Drops all runnables posted through mainHandler and reopens requestScan.
            mainHandler.removeCallbacksAndMessages(null)
            scanPending.set(false)
        }

        override fun onSuccess() {
        }
    }
}
