package io.gallero.sdk.ui.camera.preview

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Turns a bitmap back into an NV21 camera frame (full-size luma plane, then interleaved V/U at
 * half resolution), as the frame handlers take it.
 */
object Nv21Encoder {

    @JvmStatic
    fun encode(bitmap: Bitmap, width: Int, height: Int): ByteArray {
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val frame = ByteArray(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2))
        var uv = width * height
        for (y in 0 until height) {
            for (x in 0 until width) {
                val c = argb[y * width + x]
                val r = Color.red(c)
                val g = Color.green(c)
                val b = Color.blue(c)
                frame[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    frame[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    frame[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                }
            }
        }
        return frame
    }
}
