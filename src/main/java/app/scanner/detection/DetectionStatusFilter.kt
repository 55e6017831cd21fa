package app.scanner.detection

import io.gallero.sdk.camera.autosnap.StateChecker
import io.gallero.sdk.core.contourdetector.DetectionResult
import java.util.concurrent.atomic.AtomicInteger

/**
 * This class filters the stability of the current detection status. An API result is regarded as stable
 * if it was detected in more than [REQUIRED_CONSECUTIVE_COUNT] consecutive frames.
 */
class DetectionStatusFilter : StateChecker<DetectionResult> {

    private companion object {
        /**
         * Number of consecutive accepted detection results that must already have been counted
         * before a further accepted result is regarded as stable.
         * If the detection looks too sensitive, increase this value.
         */
        const val REQUIRED_CONSECUTIVE_COUNT = 2

        /**
         * Set "true" to ignore bad aspect ratio detection result and
         * keep consecutive detection count increasing.
         */
        const val DEFAULT_IGNORE_BAD_ASPECT_RATIO = false
    }

    private val consecutiveCount = AtomicInteger(0)

    var ignoreBadAspectRatio: Boolean = DEFAULT_IGNORE_BAD_ASPECT_RATIO

    fun isStatusStable(status: DetectionResult): Boolean {
        // && binds tighter than ||, so a bad aspect ratio counts as accepted only while the flag
        // is set.
        val isOk = status == DetectionResult.OK || ignoreBadAspectRatio && status == DetectionResult.OK_BUT_BAD_ASPECT_RATIO
        val reachedCount = consecutiveCount.get() >= REQUIRED_CONSECUTIVE_COUNT
        return when {
            // Once the count reaches the limit it stops increasing. With a limit of 2, the results
            // OK, OK, OK give false, false, true.
            isOk && reachedCount ->
                true
            isOk ->
                consecutiveCount.incrementAndGet().let { false }
            else ->
                consecutiveCount.set(0).let { false }
        }
    }

    override fun checkState(param: DetectionResult): Boolean = isStatusStable(param)
}
