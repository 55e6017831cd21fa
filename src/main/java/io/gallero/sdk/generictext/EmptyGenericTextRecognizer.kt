package io.gallero.sdk.generictext

import android.graphics.Rect
import io.gallero.sdk.entity.OcrLanguage

internal class EmptyGenericTextRecognizer : GenericTextRecognizer {

    /**
     * Returns null for any frame, so a GenericTextFrameListener using this recognizer reports each
     * frame as handled but never dispatches a success result.
     */
    override fun scanNv21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect?
    ): GenericTextRecognitionResult? = null

    override var recognitionMode: Int
        get() = 0
        set(value) {}

    override var enableDictionary: Boolean
        get() = false
        set(value) {}

    override var minTextLength: Int
        get() = 0
        set(value) {}

    override var maxTextLength: Int
        get() = 0
        set(value) {}

    override fun setValidator(
        validator: String?,
        callback: GenericTextRecognizer.TextValidator?
    ) {
    }

    override fun setCleaner(callback: GenericTextRecognizer.TextCleaner?) {}

    override fun clearQueue() {}

    override var languages: Set<OcrLanguage>
        get() = setOf()
        set(value) {}

    override var charWhitelist: Set<Char>
        get() = setOf()
        set(value) {}

}
