/*
 * Stateless bitmap helpers for decoding, downsampling, scaling, saving and measuring images. The
 * decode helpers first read only the image bounds, then pick a power-of-two sample size through
 * the shared computeSampleSize and decode again at that reduced size.
 */
package app.bitmap

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Objects
import kotlin.math.roundToInt
import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.StringUtils

object BitmapUtils {

    /**
     * Returns a power of two such that halving the source's long and short sides by it keeps them
     * above the requested long and short sides.
     */
    @JvmStatic
    private fun computeSampleSize(reqWidth: Int, reqHeight: Int, width: Int, height: Int): Int {
        var sampleWidth = width
        var sampleHeight = height
        var inSampleSize = 1

        // The swap pairs long with long. For a 4000x3000 source and a 2000x1000 request the sides
        // are swapped, so 4000 is compared with 2000 and 3000 with 1000.
        if (sampleWidth > sampleHeight == reqWidth > reqHeight) {
            val swap = sampleWidth
            sampleWidth = sampleHeight
            sampleHeight = swap
        }

        if (sampleHeight > reqWidth || sampleWidth > reqHeight) {
            val halfHeight = sampleHeight / 2
            val halfWidth = sampleWidth / 2
            // Doubles while both halved sides still exceed the request. With halves 2000 and 1500
            // against 500 and 400, the size goes 1, 2, 4 and stops at 4 because 2000/4 is not
            // above 500.
            while (halfHeight / inSampleSize > reqWidth && halfWidth / inSampleSize > reqHeight) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    @JvmStatic
    fun isValid(bitmap: Bitmap?): Boolean {
        return bitmap != null && !bitmap.isRecycled
    }

    @JvmStatic
    fun sampleSizeFor(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        return computeSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat?, quality: Int, file: File?) {
        var outputStream: FileOutputStream? = null

        try {
            // closeQuietly in the finally block releases the stream whether or not compress
            // throws, and it swallows errors from closing, so only opening or compressing can
            // raise IOException.
            outputStream = FileOutputStream(file)
            bitmap.compress(format, quality, outputStream)
        } finally {
            IOUtils.closeQuietly(outputStream)
        }
    }

    @JvmStatic
    fun decodeResourceScaled(res: Resources?, imageRes: Int, targetWidth: Int, targetHeight: Int): Bitmap? {
        // Non-positive resource ids return null without decoding.
        if (imageRes <= 0) {
            return null
        }

        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, this first decode allocates no pixels and only fills
        // outWidth and outHeight, which sampleSizeFor then reads.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, imageRes, options)
        options.inSampleSize = sampleSizeFor(options, targetWidth, targetHeight)
        options.inJustDecodeBounds = false

        return BitmapFactory.decodeResource(res, imageRes, options)
    }

    @JvmStatic
    fun scaleToFit(image: Bitmap, maxHeight: Int, maxWidth: Int): Bitmap {
        var result = image

        if (maxHeight < image.height || maxWidth < image.width) {
            // Uses the smaller of the two ratios so that both sides fit, keeping the aspect ratio.
            // For example, 2000x1000 into 500x500 uses 0.25 and gives 500x250. Images already
            // inside the limits are returned unchanged.
            val ratio = Math.min(maxWidth.toFloat() / image.width, maxHeight.toFloat() / image.height)
            result = Bitmap.createScaledBitmap(image, (image.width * ratio).roundToInt(), (image.height * ratio).roundToInt(), false)
        }

        return result
    }

    @JvmStatic
    fun scaleBitmap(image: Bitmap?, targetWidth: Int, targetHeight: Int): Bitmap? {
        if (image == null) {
            return null
        }

        val sampleSize = computeSampleSize(targetWidth, targetHeight, image.width, image.height)
        // Shrinks only by the power-of-two sample size, so the output may stay larger than the
        // target: 4000x3000 toward 500x400 gives 1000x750.
        return Bitmap.createScaledBitmap(image, image.width / sampleSize, image.height / sampleSize, false)
    }

    @JvmStatic
    fun decodeByteArrayScaled(image: ByteArray?, targetWidth: Int, targetHeight: Int): Bitmap? {
        if (image == null) {
            return null
        }

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(image, 0, image.size, options)
        options.inSampleSize = sampleSizeFor(options, targetWidth, targetHeight)
        options.inJustDecodeBounds = false

        return BitmapFactory.decodeByteArray(image, 0, image.size, options)
    }

    @JvmStatic
    fun decodeFileSafely(path: String?, options: BitmapFactory.Options?): Bitmap? {
        // A null or empty path, or a path that is not an existing regular file, returns null
        // before BitmapFactory is called.
        if (StringUtils.isEmpty(path)) {
            return null
        }

        val file = File(path)
        return if (file.exists() && file.isFile) {
            BitmapFactory.decodeFile(path, options)
        } else null
    }

    @JvmStatic
    fun drawableToBitmap(drawable: Drawable): Bitmap? {
        return if (drawable is BitmapDrawable && drawable.bitmap != null) {
            // Copies the drawable's own bitmap into a new mutable ARGB_8888 bitmap rather than
            // returning it, so callers can edit the result.
            drawable.bitmap.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            val bitmap: Bitmap = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            } else {
                // Drawables without a positive intrinsic size are drawn onto a 1x1 bitmap.
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }

            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            bitmap
        }
    }

    @JvmStatic
    fun getImageBounds(path: String?): Rect {
        val bounds = Rect()
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // Reads only the header. If the file cannot be decoded, BitmapFactory leaves the out sizes
        // at -1, so the rect becomes (0, 0, -1, -1).
        BitmapFactory.decodeFile(path, options)
        bounds.set(0, 0, options.outWidth, options.outHeight)
        return bounds
    }

    @JvmStatic
    @Throws(NullPointerException::class)
    fun getContentBounds(bitmap: Bitmap?): Rect {
        val safeBitmap = Objects.requireNonNull<Bitmap>(bitmap, "Bitmap is null")

        // left and top start past the last pixel and right and bottom start at 0, so any
        // non-transparent pixel pulls them in.
        var left = safeBitmap.width
        var top = safeBitmap.height
        var right = 0
        var bottom = 0
        for (y in 0 until safeBitmap.height) {
            for (x in 0 until safeBitmap.width) {
                if (safeBitmap.getPixel(x, y) != Color.TRANSPARENT) {
                    if (x < left) {
                        left = x
                    }
                    if (y < top) {
                        top = y
                    }
                    if (x > right) {
                        right = x
                    }
                    if (y > bottom) {
                        bottom = y
                    }
                }
            }
        }

        // right and bottom hold pixel indices of the last non-transparent column and row. A single
        // opaque pixel at (3,4) gives Rect(3,4,3,4). A fully transparent bitmap returns (width,
        // height, 0, 0).
        return Rect(left, top, right, bottom)
    }
}
