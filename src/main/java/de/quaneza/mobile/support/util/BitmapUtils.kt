package de.quaneza.mobile.support.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.annotation.IntRange

/**
 * Bitmap helpers of the UI.
 */
object BitmapUtils {

    /**
     * A copy of [bitmap] drawn with [alpha] (0 transparent .. 255 opaque) applied to every pixel.
     */
    @JvmStatic
    fun applyAlpha(bitmap: Bitmap, @IntRange(from = 0, to = 255) alpha: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.alpha = alpha.coerceIn(0, 255) }
        Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }
}
