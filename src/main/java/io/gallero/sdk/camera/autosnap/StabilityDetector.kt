/*
 * Measures a steady period. The first checkState starts the clock and the timer, and later calls
 * return true once the threshold has passed, then start over. reset restarts the wait and stops
 * the timer.
 */
package io.gallero.sdk.camera.autosnap

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong

internal class StabilityDetector : StateChecker<Unit>, Resettable {
    companion object {
        const val DEFAULT_SENSITIVITY = 0.66f
        private const val MAX_STABLE_MS = 3000L
    }

    private var started = false
    private var lastTimestamp = 0L
    private val thresholdMs = AtomicLong(0)

    var timer = SnapTrigger.Timer.NOOP

    init {
        setSensitivity(DEFAULT_SENSITIVITY)
    }

    override fun checkState(param: Unit): Boolean {
        return if (!started) {
            started = true
            lastTimestamp = SystemClock.elapsedRealtime()
            timer.start(thresholdMs.get())
            false
        } else if (SystemClock.elapsedRealtime() - lastTimestamp > thresholdMs.get()) {
            // Clearing started on success makes the next call begin a new wait.
            started = false
            true
        } else {
            false
        }
    }

    /**
     * Set stability sensitivity
     *
     * @param sensitivity clamped to 0.0f - 1.0f; 0.0f waits longest for a stable frame, 1.0f does not wait
     */
    fun setSensitivity (sensitivity: Float) {
        val clampedSensitivity = sensitivity.coerceIn(0f..1f)
        // Sensitivity 0.5 gives 1500 ms and 1.0 gives 0 ms. Values below 0 count as 0, giving the
        // full 3000 ms.
        thresholdMs.set(((1f - clampedSensitivity) * MAX_STABLE_MS).toLong())
    }

    override fun reset() {
        started = false
        timer.stop()
    }
}
