/*
 * Wraps NativeGenericTextRecognizer, taking its model file and OCR data paths from a
 * BlobDownloader at construction and failing with a RuntimeException if either cannot be resolved.
 * Each configuration setter stores its value and then rebuilds a complete
 * NativeGenericTextRecognizerConfig from all current settings, so the native side receives the
 * whole configuration at once. scanNv21 delegates to the native scanner and converts its output
 * into a GenericTextRecognitionResult, shifting word rectangles from finder-relative into
 * full-frame coordinates.
 */
package io.gallero.sdk.generictext

import android.graphics.Rect
import app.blob.BlobDownloader
import io.gallero.generictext.NativeGenericTextCleanerCallback
import io.gallero.generictext.NativeGenericTextRecognizer
import io.gallero.generictext.NativeGenericTextRecognizerConfig
import io.gallero.generictext.NativeGenericTextValidationCallback
import io.gallero.sdk.entity.OcrLanguage
import java.io.IOException

internal class GenericTextRecognizerImpl(blobManager: BlobDownloader) : GenericTextRecognizer {

    private val nativeRecognizer: NativeGenericTextRecognizer

    override var recognitionMode: Int = 0
        set(value) {
            field = value
            setupNativeRecognizer()
        }

    override var minTextLength: Int = 2
        set(value) {
            field = value
            setupNativeRecognizer()
        }

    override var maxTextLength: Int = 3
        set(value) {
            field = value
            setupNativeRecognizer()
        }

    override var enableDictionary: Boolean = false
        set(value) {
            field = value
            setupNativeRecognizer()
        }

    private var _ocrLanguages: Set<OcrLanguage> = setOf(OcrLanguage.ENG)

    private var _charWhitelist: Set<Char> = setOf()

    private var _validatorPattern: String? = null

    private var _validationCallback: GenericTextRecognizer.TextValidator? = null

    private var _cleanerCallback: GenericTextRecognizer.TextCleaner? = null

    /**
     * Only IOException is translated into RuntimeException, and the models file is resolved before
     * the OCR directory, so a missing models file is the one reported when both are unavailable.
     */
    init {
        val modelsPath = try {
            blobManager.getGenericTextRecognizerModelsFile().path
        } catch (e: IOException) {
            throw RuntimeException("Generic text recognizer trained data is not available.")
        }

        val langPath = try {
            blobManager.getOcrBlobsDirectory().path
        } catch (e: IOException) {
            throw RuntimeException("OCR trained data is not available.")
        }

        // The configuration fields above are not pushed here; the native recognizer receives them
        // the first time any setter calls setupNativeRecognizer.
        nativeRecognizer = NativeGenericTextRecognizer(modelsPath, langPath)
    }

    /**
     * Builds the native config from the current field values. For example, a whitelist of '0' and
     * '1' becomes "01", and two languages whose tags are "a" and "b" become "a+b". Set iteration
     * order decides the order inside both strings.
     */
    private fun setupNativeRecognizer() {

        val charWhitelistString = _charWhitelist
            .joinToString("")

        val languageTags = _ocrLanguages
            .joinToString("+", transform = { it.ocrBlobLanguageTag })

        nativeRecognizer.setConfiguration(
            NativeGenericTextRecognizerConfig(
                minTextLength,
                maxTextLength,
                recognitionMode,
                enableDictionary,
                charWhitelistString,
                languageTags,
                _validatorPattern,
                _validationCallback?.let {
                    // Adapts the public validator to the native callback interface; a null
                    // validator or cleaner is passed on as null rather than wrapped.
                    object : NativeGenericTextValidationCallback {
                        override fun validate(string: String): Boolean {
                            return it.validate(string)
                        }
                    }
                },
                _cleanerCallback?.let {
                    object : NativeGenericTextCleanerCallback {
                        override fun process(string: String): String {
                            return it.process(string)
                        }
                    }
                }
            )
        )
    }

    override var languages: Set<OcrLanguage>
        get() {
            return _ocrLanguages
        }
        set(value) {
            _ocrLanguages = value
            setupNativeRecognizer()
        }

    override var charWhitelist: Set<Char>
        get() {
            return _charWhitelist
        }
        set(value) {
            _charWhitelist = value
            setupNativeRecognizer()
        }

    override fun scanNv21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect?
    ): GenericTextRecognitionResult? {
        return nativeRecognizer.scanNv21(nv21, width, height, orientation, finderRect).let {
            if (it != null) {
                // Without a finder rectangle the offset is the frame origin, so word rectangles
                // keep their native coordinates.
                val finderRect2 = finderRect ?: Rect(0, 0, width, height)
                var wordBoxes = ArrayList<GenericTextWordBox>(10)
                for (word in it.listOfWords) {
                    val rect = word.rect
                    // Native word rectangles are relative to the finder rectangle: with a finder
                    // at left 100 and top 50, a word at (10, 5, 40, 20) becomes (110, 55, 140, 70)
                    // in frame coordinates.
                    wordBoxes.add(
                        GenericTextWordBox(
                            word.text,
                            word.confidenceValue,
                            Rect(
                                rect.left + finderRect2.left,
                                rect.top + finderRect2.top,
                                rect.right + finderRect2.left,
                                rect.bottom + finderRect2.top
                            )
                        )
                    )
                }
                GenericTextRecognitionResult(
                    it.rawString,
                    it.confidenceValue,
                    wordBoxes,
                    it.validationSuccessful
                )
            } else {
                null
            }
        }
    }

    override fun setValidator(
        validator: String?,
        callback: GenericTextRecognizer.TextValidator?
    ) {
        _validatorPattern = validator
        _validationCallback = callback
        setupNativeRecognizer()
    }

    override fun setCleaner(callback: GenericTextRecognizer.TextCleaner?) {
        _cleanerCallback = callback
        setupNativeRecognizer()
    }

    /**
     * Only touches the native recognition queue; the settings stored in this class are kept.
     */
    override fun clearQueue() {
        nativeRecognizer.cleanRecognitionQueue()
    }
}
