package io.gallero.mrzscanner.model

/**
 * One recognized MRZ text line and its confidence.
 */
data class MRZTextRecognitionResult(
    @JvmField val recognizedString: String,
    @JvmField val confidence: Double
)
