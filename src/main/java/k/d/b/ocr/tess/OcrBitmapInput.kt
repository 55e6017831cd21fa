/*
 * Wraps a single bitmap as OCR input. Equality and the hash both rest only on the wrapped bitmap,
 * and only code in the same module can construct it.
 */
package k.d.b.ocr.tess

import android.graphics.Bitmap

data class OcrBitmapInput
internal constructor(internal val bitmap: Bitmap
) : OcrInput() {

    override fun toString(): String {
        return "OcrBitmapInput(bitmap=$bitmap)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OcrBitmapInput

        if (bitmap != other.bitmap) return false

        return true
    }

    override fun hashCode(): Int {
        return bitmap.hashCode()
    }
}
