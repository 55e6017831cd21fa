/*
 * Re-encodes image bytes as JPEG at quality 90, with optional rotation, horizontal scaling and
 * downsampling. compressImage first reads only the bounds to compare the estimated bitmap size
 * with free heap. decodeScaled then reads the bounds again, picks a power-of-two sample size if
 * asked, decodes fully and redraws through a matrix.
 */
package de.quaneza.mobile.support

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.IOException

private const val UNIT = 1
private const val HALF_DIVISOR = 2
private const val JPEG_QUALITY = 90
private const val BYTES_PER_MEGABYTE = 1024L * 1024L
private const val BYTES_PER_PIXEL = 4L

object ImageCompressor {

    /**
     * Lets decodeScaled decode the same source twice, first for bounds only and then for pixels.
     */
    interface BitmapDecoder {
        fun decode(options: BitmapFactory.Options): Bitmap?
    }

    class ByteArrayDecoder(private val bytes: ByteArray) : BitmapDecoder {
        override fun decode(opts: BitmapFactory.Options): Bitmap? =
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    class Size2(private val width: Int, private val height: Int){
        fun getHeight(): Int = height
        fun getWidth(): Int = width
    }

    private fun decodeScaled(decoder: BitmapDecoder, size: Size2, rotation: Int = 0, scaleX: Int = 1, shouldScale: Boolean): Bitmap {

        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        // With inJustDecodeBounds set, this only fills outWidth and outHeight; the returned bitmap
        // is ignored.
        decoder.decode(options)

        options.inSampleSize = if (shouldScale)
            calculateSampleSize(
                options,
                size.getHeight(),
                size.getWidth()
            )
        else 1

        options.inJustDecodeBounds = false

        // Set the matrix
        val matrix = Matrix()
        // A rotation of -1 skips rotating; the pivot is half of the out dimensions currently held
        // in options.
        if (rotation != -1)
            matrix.preRotate(rotation.toFloat(), options.outWidth / HALF_DIVISOR.toFloat(), options.outHeight / HALF_DIVISOR.toFloat())
        // A scaleX of -1, for example, mirrors the image horizontally.
        if (scaleX != UNIT)
            matrix.postScale(scaleX.toFloat(), UNIT.toFloat())

        // Throws NullPointerException if the bytes cannot be decoded.
        return decoder.decode(options)!!.let {
            Bitmap.createBitmap(
                it, 0, 0, options.outWidth, options.outHeight, matrix, false
            )
        }
    }

    private fun decodeBytes(bytes: ByteArray, size: Size2, rotation: Int = 0, scaleX: Int = 1, shouldScale: Boolean): Bitmap {
        val decoder = ByteArrayDecoder(bytes)
        return decodeScaled(decoder, size, rotation, scaleX, shouldScale)
    }

    /**
     * Doubles the sample size while both halved sides stay at or above the request. For example,
     * 4000x3000 with a 1000x1000 request: halves 2000/1500 pass at 1, giving 2; at 2, 1000/750
     * fails, so it returns 2.
     */
    fun calculateSampleSize(options: BitmapFactory.Options, reqHeight: Int, reqWidth: Int): Int {
        val height: Int = options.outHeight
        val width: Int = options.outWidth

        var inSampleSize = UNIT
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / HALF_DIVISOR
            val halfWidth: Int = width / HALF_DIVISOR
            while (
                halfHeight / inSampleSize >= reqHeight
                && halfWidth / inSampleSize >= reqWidth
            ) {
                inSampleSize *= HALF_DIVISOR
            }
        }

        return inSampleSize
    }

    @Throws(IOException::class)
    fun compressImage(image: ByteArray, height: Int, width: Int, rotation: Int = 0, scaleX: Int = 1): ByteArray {
        val runtime = Runtime.getRuntime()
        val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MEGABYTE
        val maxHeapSizeInMB = runtime.maxMemory() / BYTES_PER_MEGABYTE
        val availableHeapSizeInMB = maxHeapSizeInMB - usedMemInMB
        val factor = if (rotation > 0 || scaleX != UNIT) HALF_DIVISOR else UNIT
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(image, 0, image.size, options)
        // For example, 4000x3000 with a rotation: 2*12,000,000*4 bytes gives 91 MB after integer
        // division. The doubling applies only to positive rotation or scaleX other than 1.
        val imageSizeMB = (factor * options.outWidth * options.outHeight) * BYTES_PER_PIXEL / BYTES_PER_MEGABYTE
        // An estimate of 0 MB, meaning under 1 MB or bounds that could not be read, never triggers
        // downsampling.
        val shouldScale = imageSizeMB > 0 && imageSizeMB >= availableHeapSizeInMB

        val bmp = decodeBytes(image, Size2(width, height), rotation, scaleX, shouldScale)

        val stream = ByteArrayOutputStream()

        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)

        val byteArray = stream.toByteArray()

        // Frees the pixel memory right after encoding, so bmp must not be used after this.
        bmp.recycle()

        stream.close()

        return byteArray
    }
}
