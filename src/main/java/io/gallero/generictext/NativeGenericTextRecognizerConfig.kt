/*
 * Settings bundle for the native recognizer: frame-agreement thresholds, resolution limit, allowed
 * symbols, languages, a validator and optional Kotlin callbacks.
 */
package io.gallero.generictext

data class NativeGenericTextRecognizerConfig(
    @JvmField val minimumNumberOfRequiredFramesWithEqualRecognitionResult: Int,
    @JvmField val maximumNumberOfAccumulatedFrames: Int,
    @JvmField val ocrResolutionLimit: Int,
    @JvmField val matchSubstringForPattern: Boolean,
    @JvmField val allowedSymbols: String? = null,
    @JvmField val languages: String = "eng",
    @JvmField val validator: String? = null,
    @JvmField val callback: NativeGenericTextValidationCallback? = null,
    @JvmField val callbackCleaner: NativeGenericTextCleanerCallback? = null
)
