/*
 * Reports whether the device has stayed still. Each motion event from AccelerationSensor records
 * the time and calls the optional callback. checkState returns true once two seconds pass with no
 * event, or whenever detection is disabled.
 */
package io.gallero.sdk.camera.autosnap

import android.content.Context
import android.os.SystemClock

internal class MoveDetector(
        context: Context,
        private val moveCallback: (() -> Unit)? = null
) : StateChecker<Unit> {
    private companion object {
        const val MOVE_TIMEOUT_MS = 2000
    }

    var enabled = true

    private var lastMoveTime = SystemClock.elapsedRealtime()

    /* ***** ***** ***** ***** ***** Shake Handling ***** ***** ***** ***** ***** */

    private val shakeSensor = AccelerationSensor(context.applicationContext)

    private val listener = object : MotionListener {
        override var threshold = MotionListener.DEFAULT_THRESHOLD

        override fun onMotion() {
            lastMoveTime = SystemClock.elapsedRealtime()
            moveCallback?.invoke()
        }
    }

    /**
     * With a last move at 10,000 ms elapsed, this stays false until the clock passes 12,000 ms.
     */
    override fun checkState(param: Unit) = !enabled || SystemClock.elapsedRealtime() - lastMoveTime > MOVE_TIMEOUT_MS

    fun startListening () = shakeSensor.startListening(listener)

    fun stopListening () = shakeSensor.stopListening(listener)
}
