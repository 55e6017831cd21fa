/*
 * Lowers a bitmap's resolution so that it does not exceed a given DPI on a page of given size in
 * inches, treating the paper as A4 unless a size is passed. It never upscales.
 */
package app.bitmap

import android.graphics.Bitmap
import kotlin.math.max

class DpiScaler {

    enum class PaperSize(val widthInches: Float, val heightInches: Float) {
        A1(23.4f, 33.1f),
        A2(16.5f, 23.4f),
        A3(11.7f, 16.5f),
        A4(8.3f, 11.7f),
        A5(5.8f, 8.3f),
        US_LETTER(8.5f, 11.0f),
        US_LEGAL(8.5f, 14.0f);
    }

    fun scaleToPaperDpi(bitmap: Bitmap, requiredDpi: Long): Bitmap {
        return scaleToDpi(bitmap, PaperSize.A4.widthInches, PaperSize.A4.heightInches, requiredDpi)
    }

    fun scaleToDpi(bitmap: Bitmap, widthInches: Float, heightInches: Float, maxRequiredDpi: Long): Bitmap {
        val maxPixels = max(bitmap.height, bitmap.width)
        val maxDimension = max(heightInches, widthInches)
        // The longest pixel side is matched to the longest paper side, so orientation does not
        // matter. A 3508x2480 bitmap on A4 gives 3508/11.7, rounded to 300 dpi.
        val currentDpi = Math.round(maxPixels / maxDimension)
        // Needing 150 dpi at 300 gives 0.5, so the bitmap is scaled to 1754x1240. A factor of 1 or
        // more returns the same bitmap.
        val factor = maxRequiredDpi.toFloat() / currentDpi

        return if (factor >= 1.0f) {
            bitmap
        } else Bitmap.createScaledBitmap(
            bitmap,
            Math.round(bitmap.width * factor),
            Math.round(bitmap.height * factor),
            false
        )
    }
}
