package io.gallero.sdk.camera.autosnap

/**
 * Receives motion events once the smoothed score passes its threshold.
 */
internal interface MotionListener {
    companion object {
        const val MAX_THRESHOLD = 5f
        const val DEFAULT_THRESHOLD = 0.6f
    }

    var threshold: Float
    fun onMotion ()
}
