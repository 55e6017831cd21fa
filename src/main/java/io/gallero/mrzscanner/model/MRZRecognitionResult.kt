package io.gallero.mrzscanner.model

/**
 * What the MRZ recognizer returns: the fields and the recognized text lines.
 */
data class MRZRecognitionResult(
    @JvmField val fields: List<MRZField>,
    @JvmField val recognizedMRZLines: List<MRZTextRecognitionResult>
)
