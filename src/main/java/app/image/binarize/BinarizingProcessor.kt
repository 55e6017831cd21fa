/*
 * Binarizes bitmaps for the Tesseract OCR processor by running the image filter processor with a
 * single BINARIZED filter and returning the filtered bitmap.
 */
package app.image.binarize

import android.graphics.Bitmap
import k.d.b.ocr.tess.TessOcrProcessor
import io.gallero.sdk.process.FilterOperation
import io.gallero.sdk.process.ImageFilterType
import io.gallero.sdk.process.ImageFilterProcessor
import javax.inject.Inject

class BinarizingProcessor @Inject constructor(
    private val imageProcessor: ImageFilterProcessor
) : TessOcrProcessor.BitmapBinarizer {
    override fun binarize(bitmap: Bitmap, recycle: Boolean): Bitmap {
        val copy = imageProcessor.processBitmap(bitmap, listOf(FilterOperation(ImageFilterType.BINARIZED)))
        // The input is recycled only after filtering, so callers passing true must not use it
        // again.
        if (recycle) {
            bitmap.recycle()
        }
        // Throws NullPointerException if the processor returned null, even after the input was
        // recycled.
        return copy!!
    }
}
