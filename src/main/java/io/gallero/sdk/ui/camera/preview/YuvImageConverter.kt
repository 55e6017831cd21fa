/*
 * Converts camera frames from YUV_420_888 ImageProxy planes into one NV21 byte array, and converts
 * NV21 bytes into a Bitmap. The Bitmap path compresses to an in-memory JPEG at quality 100,
 * decodes it, and rotates the result when an orientation is given. The NV21 path copies the luma
 * plane row by row and then writes the two chroma planes after it, interleaved as V, U, using the
 * crop rectangle and each plane's row and pixel strides.
 */
package io.gallero.sdk.ui.camera.preview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object YuvImageConverter {

    @JvmStatic
    fun nv21ToBitmap(
        nv21Image: ByteArray,
        imageWidth: Int,
        imageHeight: Int,
        imageOrientation: Int = 0,
    ): Bitmap {
        ByteArrayOutputStream().use { jpegOutputStream ->
            YuvImage(nv21Image, ImageFormat.NV21, imageWidth, imageHeight, null)
                .compressToJpeg(Rect(0, 0, imageWidth, imageHeight), 100, jpegOutputStream)

            val imageBytes = jpegOutputStream.toByteArray()
            var resultBitmap = BitmapFactory.decodeByteArray(
                imageBytes,
                0,
                imageBytes.size
            )
            if (imageOrientation != 0) {
                val matrix = Matrix()
                matrix.postRotate(imageOrientation.toFloat())
                // Width and height are those of the unrotated source; the matrix rotates the whole
                // bitmap, so a 90 degree turn produces a bitmap that is height by width.
                resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, imageWidth, imageHeight, matrix, false)
            }
            return resultBitmap
        }
    }

    /**
     * Converts an [ImageProxy] to NV21 format. NV21 is a YUV variant that stores pixel information in
     * a byte array with format [Y1, Y2 ... Yn ... V U V U].
     *
     * This method only supports YUV_420_888 format input.
     */
    @JvmStatic
    fun imageToNv21(image: ImageProxy): ByteArray {
        val crop: Rect = image.cropRect
        val format: Int = image.format
        val width: Int = crop.width()
        val height: Int = crop.height()
        val planes: Array<ImageProxy.PlaneProxy> = image.planes
        // YUV_420_888 counts 12 bits per pixel, so a 640x480 crop needs 460800 bytes: 307200 of
        // luma plus 153600 of interleaved chroma.
        val data = ByteArray(width * height * ImageFormat.getBitsPerPixel(format) / 8)
        // Scratch row for strided copies, sized by the luma row stride.
        val rowData = ByteArray(planes[0].rowStride)

        var channelOffset = 0
        var outputStride = 1

        for (planeIndex in planes.indices) {
            when (planeIndex) {
                0 -> {
                    channelOffset = 0
                    outputStride = 1
                }
                1 -> {
                    // U fills the odd slots and V (plane 2) fills the even slots after the luma
                    // block, which gives the V U order that NV21 uses.
                    channelOffset = width * height + 1
                    outputStride = 2
                }
                2 -> {
                    channelOffset = width * height
                    outputStride = 2
                }
            }

            val buffer: ByteBuffer = planes[planeIndex].buffer
            val rowStride: Int = planes[planeIndex].rowStride
            val pixelStride: Int = planes[planeIndex].pixelStride
            val shift = if (planeIndex == 0) 0 else 1
            val widthShifted = width shr shift
            val heightShifted = height shr shift

            // Chroma planes are subsampled by two, so the crop origin is halved before the first
            // byte is located.
            buffer.position(rowStride * (crop.top shr shift) + pixelStride * (crop.left shr shift))

            for (row in 0 until heightShifted) {
                var length: Int
                if (pixelStride == 1 && outputStride == 1) {
                    length = widthShifted
                    buffer.get(data, channelOffset, length)
                    channelOffset += length
                } else {
                    // Reads only up to the last wanted sample rather than a full stride, because
                    // the last row of a plane can end early: 320 samples at pixel stride 2 read
                    // 639 bytes.
                    length = (widthShifted - 1) * pixelStride + 1
                    buffer.get(rowData, 0, length)
                    for (col in 0 until widthShifted) {
                        data[channelOffset] = rowData[col * pixelStride]
                        channelOffset += outputStride
                    }
                }
                if (row < heightShifted - 1) {
                    // Skips the rest of the row stride, except after the last row, where the
                    // buffer can end.
                    buffer.position(buffer.position() + rowStride - length)
                }
            }
        }

        return data
    }
}
