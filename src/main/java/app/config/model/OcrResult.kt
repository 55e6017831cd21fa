/*
 * Pairs recognized text with how long recognition took, as a value.
 */
package app.config.model

data class OcrResult(val detectedText: String, val ocrDuration: Long)
