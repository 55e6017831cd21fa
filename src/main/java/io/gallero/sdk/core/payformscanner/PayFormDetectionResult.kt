package io.gallero.sdk.core.payformscanner

import io.gallero.sdk.core.payformscanner.model.DetectedForm

/**
 * Holds details of the detected PayForm.
 *
 * @param form the detected form, if any
 * @param lastFrame holds the byte array of the analyzed frame
 * @param frameWidth width of the frame
 * @param frameHeight height of the frame
 */
data class PayFormDetectionResult(
    @JvmField val form: DetectedForm?, @JvmField val lastFrame: ByteArray,
    @JvmField val frameWidth: Int,
    @JvmField val frameHeight: Int
) {
    /**
     * The default data class toString would print only the array's identity. This one prints every
     * byte of lastFrame, so the output grows with frame size. Generated equals and hashCode still
     * compare lastFrame by reference.
     */
    override fun toString(): String {
        return "DetectionResult(form=" + form + ", lastFrame=" + lastFrame.contentToString() +
                ", frameWidth=" + frameWidth + ", frameHeight=" + frameHeight + ")"
    }
}
