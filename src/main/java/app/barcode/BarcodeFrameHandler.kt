/*
 * Runs barcode detection on camera preview frames one frame at a time and passes every outcome to
 * the registered listeners. handleFrame checks the Barcode license first and reports a
 * LicenseException instead of detecting if that check fails. A non-null detection clears scanReady
 * and starts a Timer that sets it again after detectionIntervalMs, so frames arriving in between
 * are skipped. Listeners are kept in a set that has its own lock, separate from the handler's
 * monitor.
 */
package app.barcode

import app.constants.LicenseException
import app.device.logging.LoggerFactory
import k.d.b.license.SapManagerHolder
import io.gallero.sap.SapManager
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.camera.PreviewFrameHandler
import io.gallero.sdk.camera.Result2
import java.util.LinkedHashSet
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/**
 * Forwards frames to the [BarcodeDetector] and informs the attached
 * [DetectionListener]s about the result. After a detection, new frames are
 * skipped until the detection interval has passed.
 */
class BarcodeFrameHandler(val barcodeDetector: BarcodeDetector) : PreviewFrameHandler {
    /**
     * Insertion order fixes the order in which listeners are notified, and a listener added twice
     * is kept once; every access synchronizes on this set.
     */
    private val listeners: MutableSet<DetectionListener> = LinkedHashSet()
    val sapManager: SapManager = SapManagerHolder.getInstance()
    private val monitor = LoggerFactory.getLogger()

    var enabled = true
    /**
     * While this is false, handleFrame returns false without detecting; it is set again by the
     * detection timer or by setDetectionInterval.
     */
    val scanReady = AtomicBoolean(true)

    private var detectionIntervalMs: Long = DEFAULT_DETECTION_INTERVAL_MS

    private fun notifyListeners(result: Result2<BarcodeScanningResult, LicenseException>): Boolean {
        var stopFurtherProcessing = false
        synchronized(listeners) {
            // Iterating a copy lets a listener call addListener or removeListener from onResult on
            // the same thread without a ConcurrentModificationException, since the lock is
            // reentrant.
            for (l in listeners.toList()) {
                // The non-short-circuit or makes every listener receive the result even after one
                // has asked to stop; the method returns true if any listener did.
                stopFurtherProcessing = stopFurtherProcessing or l.onResult(result)
            }
        }
        return stopFurtherProcessing
    }

    // IMPORTANT: synchronize this method to ensure that we won't be processing multiple frames in parallel
    @Synchronized
    override fun handleFrame(previewFrame: PreviewFrameHandler.PreviewFrame): Boolean {
        monitor.logMethod()
        if (enabled && scanReady.get()) {
            if (!sapManager.checkLicenseStatus(io.gallero.sap.SdkFeature.Barcode)) {
                // The listeners' return value is ignored here, so a license failure always makes
                // handleFrame return false.
                notifyListeners(Result2.Failure(LicenseException()))
                return false
            }

            var result: BarcodeScanningResult?
            if (previewFrame.finderRect == null) {
                result = barcodeDetector.detectFromNv21(
                    previewFrame.frame,
                    previewFrame.width,
                    previewFrame.height,
                    previewFrame.frameOrientation
                )
            } else {
                result = barcodeDetector.detectFromNv21(
                    previewFrame.frame,
                    previewFrame.width,
                    previewFrame.height,
                    previewFrame.frameOrientation,
                    previewFrame.finderRect
                )
            }

            // A null result starts no pause but still reaches the listeners as a Success holding
            // null; any non-null result, even one with no barcodes, pauses. With the default
            // interval, frames for the next 10_000 ms are skipped.
            if (result != null) {
                scanReady.set(false)
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        scanReady.set(true)
                        // Cancelling from inside the task ends this timer's background thread;
                        // each detection creates a new Timer.
                        timer.cancel()
                    }
                }, detectionIntervalMs)
            }

            return notifyListeners(Result2.Success(result) as Result2<BarcodeScanningResult, LicenseException>)
        }

        return false
    }

    interface DetectionListener : io.gallero.sdk.camera.ResultCallback<BarcodeScanningResult, LicenseException>

    abstract class BaseDetectionListener : DetectionListener

    fun addListener(handler: DetectionListener) {
        synchronized(listeners) {
            listeners.add(handler)
        }
    }

    fun removeListener(handler: DetectionListener) {
        synchronized(listeners) {
            listeners.remove(handler)
        }
    }

    /**
     * Passes "saveCameraPreviewFrame" on to the [BarcodeDetector].
     */
    fun setSaveFrames(saveCameraPreviewFrame: Boolean) {
        barcodeDetector.setSaveCameraPreviewFrame(saveCameraPreviewFrame)
    }

    /**
     * Sets the barcode formats the barcode detector should look for in the live camera.
     *
     * @param barcodeFormats A list of barcode formats to be applied to the underlying [BarcodeDetector]
     */
    fun setBarcodeFormats(barcodeFormats: List<BarcodeFormat>) {
        barcodeDetector.setBarcodeFormats(barcodeFormats)
    }

    fun setDetectionInterval(detectionIntervalInMs: Long) {
        detectionIntervalMs = detectionIntervalInMs
        // This ends any current pause at once; a timer that is already scheduled will still set
        // the flag when it fires.
        scanReady.set(true)
    }

    companion object {
        private const val DEFAULT_DETECTION_INTERVAL_MS = 10_000L

        @JvmStatic
        fun create(cameraView: io.gallero.sdk.ui.camera.CameraView, barcodeDetector: BarcodeDetector): BarcodeFrameHandler {
            // A new handler is built only when cameraView.getFrameHandler returns null for this class.
            var handler = cameraView.getFrameHandler(BarcodeFrameHandler::class.java)
            if (handler == null) {
                handler = BarcodeFrameHandler(barcodeDetector)
            }
            // The handler is registered even when getFrameHandler already returned it.
            cameraView.addFrameHandler(handler)
            return handler
        }
    }
}
