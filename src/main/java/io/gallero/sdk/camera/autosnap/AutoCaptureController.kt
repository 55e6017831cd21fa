/*
 * Decides when to take an automatic snap. trySnap checks that the device has not moved for a while
 * and has been steady long enough, then posts a runnable on the main thread that asks the camera
 * view to focus or start. Callbacks registered in init track whether the preview runs, and they
 * clear the pending flag and stability after an image or a failed focus. A detected move cancels a
 * pending snap through stopCapture. Subclasses supply capture and may extend canSnap and
 * resetStability.
 */
package io.gallero.sdk.camera.autosnap

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.CallSuper
import io.gallero.sdk.camera.ActionCallback
import io.gallero.sdk.camera.ImageCallbackBase
import io.gallero.sdk.camera.PreviewStateListener
import io.gallero.sdk.ui.camera.CameraView
import java.util.concurrent.atomic.AtomicBoolean

abstract class AutoCaptureController <T : Any> (
        private val cameraView : CameraView
) : SnapTrigger <T> {
    private companion object {
        const val DEBUG = false
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by trySnap and cleared by stopCapture, preview stop, focus failure, an arriving image or
     * a disabled runnable. While it is set, trySnap does nothing.
     */
    private val snapPending = AtomicBoolean(false)
    private var readyCondition = SnapTrigger.Condition.NEVER

    private val moveDetector = MoveDetector((cameraView as View).context, this::stopCapture)
    private val stabilityDetector = StabilityDetector()

    var timer: SnapTrigger.Timer = SnapTrigger.Timer.NOOP
        private set

    private val checks = listOf(moveDetector, stabilityDetector)

    @Suppress("MemberVisibilityCanBePrivate")
    val cameraRunning = AtomicBoolean(false)

    var snapEnabled = true

    private var forceAutofocus = false

    /**
     * Capture camera frame
     */
    internal abstract fun capture()

    private val snapRunnable = Runnable {
        if (snapEnabled) {
            // no snap while the ready condition is met
            if (!readyCondition.isMet()) {
                // The flag is true when autofocus is forced or the device runs below Android N.
                cameraView.focusOrStart(
                        forceAutofocus || Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                )
            }
        } else {
            // Clearing the flag here lets a later trySnap post again once snapping is enabled.
            snapPending.set(false)
        }
    }

    private fun stopCapture () {
        // Acts only while the preview runs and a snap is pending, so moves at other times leave
        // the handler untouched.
        if (cameraRunning.get() && snapPending.get()) {
            cameraView.cancelFocus()

            // remove callbacks
            handler.removeCallbacksAndMessages(null)
            snapPending.set(false)
        }
    }

    private val stateListener = object : PreviewStateListener {
        override fun onPreviewStarted () {
            cameraRunning.set(true)
            moveDetector.startListening()
        }

        override fun onPreviewStopped () {
            cameraRunning.set(false)
            snapPending.set(false)
            moveDetector.stopListening()
        }
    }

    private val focusListener = object : ActionCallback {
        override fun onSuccess() {
        }

        override fun onFailure() {
            handler.removeCallbacksAndMessages(null)
            snapPending.set(false)
            resetStability()
        }
    }

    private val pictureListener = object : ImageCallbackBase() {
        override fun onImage(image: ByteArray, imageOrientation: Int) {
            handler.removeCallbacksAndMessages(null)
            snapPending.set(false)
            resetStability()
        }
    }

    init {
        cameraView.addPictureCallback(pictureListener)
        cameraView.addCameraStateCallback(stateListener)
        cameraView.addTakePictureCallback(focusListener)
    }

    /* ***** ***** ***** ***** ***** SNAP LOGIC ***** ***** ***** ***** ***** */

    override fun trySnap(parameter: T) {
        if (/* no capture pending */ !snapPending.get() && /* conditions met */ canSnap(parameter)) {
            snapPending.set(true)
            handler.post(snapRunnable)
        }
    }

    @CallSuper
    open fun resetStability () {
        stabilityDetector.reset()
    }

    /**
     * Stability is checked only when no move was seen in the last two seconds. Otherwise stability
     * is reset so the steady period restarts on the next call.
     */
    @CallSuper
    open fun canSnap (param: T) =
            if (moveDetector.checkState() /* no move detected */) stabilityDetector.checkState() else false.also {
                /* reset stability */ stabilityDetector.reset()
            }

    /* ***** ***** ***** ***** ***** Public API ***** ***** ***** ***** ***** */

    fun setReadyCondition (callback: SnapTrigger.Condition?) {
        // Null falls back to NEVER, which never holds a snap back.
        readyCondition = callback ?: SnapTrigger.Condition.NEVER
    }

    fun setForceAutofocus (forceAutofocusBeforeSnap: Boolean) {
        forceAutofocus = forceAutofocusBeforeSnap
    }

    fun setStabilitySensitivity (sensitivity: Float) {
        stabilityDetector.setSensitivity(sensitivity)
    }

    fun setMoveDetectionEnabled (enabled: Boolean) {
        moveDetector.enabled = enabled
    }

    fun setSnapTimer (value: SnapTrigger.Timer) {
        // The detector and this controller share one timer, which the detector starts with its
        // threshold and stops on reset.
        stabilityDetector.timer = value
        timer = value
    }
}
