package app.image.binarize

import android.graphics.Bitmap
import k.d.b.ocr.tess.TessOcrProcessor
import io.gallero.sdk.process.FilterOperation
import io.gallero.sdk.process.c_2
import io.gallero.sdk.process.d_2
import javax.inject.Inject

class BinarizingProcessor @Inject constructor(
    private val imageProcessor: d_2
) : TessOcrProcessor.BitmapBinarizer {
    override fun binarize(bitmap: Bitmap, recycle: Boolean): Bitmap {
        val copy = imageProcessor.m(bitmap, listOf(FilterOperation(c_2.BINARIZED)))
        // Recycling happens after the filtered copy is made, so the source stays valid while it is
        // filtered.
        if (recycle) {
            bitmap.recycle()
        }
        // Throws if the processor returned null, even after the source was recycled.
        return copy!!
    }
}
