package io.gallero.sdk.generictext

import android.graphics.Rect
import io.gallero.sdk.entity.OcrLanguage

/**
 * The native-backed implementation resends the whole configuration whenever any setting changes;
 * the empty implementation ignores every setting.
 */
interface GenericTextRecognizer {

    /**
     * Analyzes a single NV21 image frame for text.
     *
     * @param nv21 nv21 input image
     * @param width image width
     * @param height image height
     * @param orientation image orientation
     * @param finderRect if given, only this field in the image is used
     * @return recognition result or null, if there is no result
     */
    fun scanNv21(nv21: ByteArray, width: Int, height: Int, orientation: Int = 0, finderRect: Rect? = null): GenericTextRecognitionResult?

    /**
     * Minimum acceptable text length.
     */
    var minTextLength: Int

    /**
     * Maximum acceptable text length.
     */
    var maxTextLength: Int

    /**
     * Basic mode of recognition.
     */
    var recognitionMode: Int

    /**
     * Enables the dictionary check.
     * Default value: false
     */
    var enableDictionary: Boolean

    /**
     * Languages the scanner should look for.
     */
    var languages: Set<OcrLanguage>

    /**
     * Characters to look for in the whitelist mode.
     */
    var charWhitelist: Set<Char>

    /**
     * Registers a validator.
     *
     * @param pattern validation pattern
     * @param callback validation callback
     */
    fun setValidator(pattern: String? = null, callback: TextValidator? = null)

    /**
     * Registers a cleaner that processes the recognized text.
     *
     * @param callback Cleaner callback
     */
    fun setCleaner(callback: TextCleaner? = null)

    /**
     * Clears the internal recognition queue.
     */
    fun clearQueue()

    /**
     * The implementation wraps this callback and hands it to the native recognizer as part of its
     * configuration.
     */
    interface TextValidator {
        fun validate(text: String): Boolean
    }

    /**
     * Receives the raw recognized text and returns the text to use instead; it is wrapped for the
     * native recognizer like the validator.
     */
    interface TextCleaner {
        fun process(rawText: String): String
    }
}
