/*
 * Decodes images from files, byte arrays and content URIs into bitmaps scaled down by a
 * power-of-two sample size and optionally rotated, and converts the EXIF orientation tag to and
 * from degrees. Each decode path wraps its input in a BitmapSource and goes through decodeSource,
 * which decodes the same source twice: first for bounds only, then for pixels. The size probes
 * reuse only the bounds pass. copyAndResize copies a URI into a file and may then re-encode that
 * file in place as JPEG.
 */
package de.quaneza.scanlib.imaging

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import de.quaneza.scanlib.util.getExtension
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {

    const val MAX_WIDTH = 3036
    const val MAX_HEIGHT = 4048

    /**
     * Returns the largest power of two at which both halved sides still stay at or above the
     * request; e.g. 4000 high by 3000 wide with 1000 by 1000 requested gives 2, because one more
     * doubling would make 1500/2=750 fall under 1000. An image already within the request gives 1.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options, reqHeight: Int, reqWidth: Int
    ): Int {
        val (height: Int, width: Int) = options.outHeight to options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Reads the orientation tag, falling back to 1 when it is absent.
     */
    private fun readOrientation(exif: androidx.exifinterface.media.ExifInterface): Int {
        return exif.getAttributeDouble("Orientation", 1.0)
            .toInt()
    }

    /**
     * True when either side exceeds size; only bounds are read, so no pixel memory is allocated.
     */
    private fun exceedsSize(source: BitmapSource, size: Int): Boolean {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        source.decode(options)
        return options.outWidth > size || options.outHeight > size
    }

    /**
     * True when the sample size against MAX_HEIGHT and MAX_WIDTH is 1, which happens whenever half
     * of either side is under its limit, so images up to just under twice the limits still count
     * as fitting.
     */
    private fun fitsWithoutSampling(source: BitmapSource): Boolean {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        source.decode(options)
        return calculateInSampleSize(options, MAX_HEIGHT, MAX_WIDTH) == 1
    }

    /**
     * Called once with inJustDecodeBounds set and once without, so each implementation must be
     * able to read its input again on every call.
     */
    interface BitmapSource {
        fun decode(opts: BitmapFactory.Options): Bitmap?
    }

    private class FileBitmapSource(private val file: File) : BitmapSource {
        override fun decode(opts: BitmapFactory.Options) = BitmapFactory.decodeFile(file.absolutePath, opts)
    }

    private class ByteArrayBitmapSource(private val bytes: ByteArray) : BitmapSource {
        override fun decode(opts: BitmapFactory.Options) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    private class UriBitmapSource(
        private val context: Context,
        private val uri: Uri
    ) : BitmapSource {
        /**
         * Opens a fresh stream per call so both decode passes read from the start.
         */
        override fun decode(opts: BitmapFactory.Options): Bitmap? {
            return context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, opts) }
        }
    }

    private class ByteArrayBoundsProbe(private val bytes: ByteArray) : BitmapSource {
        override fun decode(opts: BitmapFactory.Options) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    private class ByteArrayFitProbe(private val bytes: ByteArray) : BitmapSource {
        override fun decode(opts: BitmapFactory.Options) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    fun decodeFile(
        file: File,
        reqHeight: Int,
        reqWidth: Int,
        rotation: Int = -1
    ): Bitmap {
        return decodeSource(FileBitmapSource(file), reqHeight, reqWidth, rotation)
    }

    /**
     * A rotation of -1 means none; any other value is degrees applied by copying the decoded
     * bitmap through a rotation matrix. Throws if the pixel pass returns null, as for data
     * BitmapFactory cannot decode.
     */
    fun decodeSource(
        source: BitmapSource,
        reqHeight: Int,
        reqWidth: Int,
        rotation: Int = -1
    ): Bitmap {
        val options = BitmapFactory.Options()

        /*
        * First read only the dimensions without decoding the image
        * */
        options.inJustDecodeBounds = true
        source.decode(options)

        // reset options with the calculated inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth)

        // Storing and converting the bitmap
        options.inJustDecodeBounds = false

        val matrix = Matrix()
        if (rotation != -1) {
            matrix.setRotate(rotation.toFloat(), options.outWidth / 2F, options.outHeight / 2F)
        }
        var bitmap = source.decode(options)!!
        if (rotation != -1) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, false)
        }
        return bitmap
    }

    fun decodeByteArray(
        bitmapByteArray: ByteArray,
        reqHeight: Int,
        reqWidth: Int,
        rotation: Int = -1
    ): Bitmap {
        return decodeSource(ByteArrayBitmapSource(bitmapByteArray), reqHeight, reqWidth, rotation)
    }

    fun decodeUri(
        context: Context,
        uri: Uri,
        reqHeight: Int,
        reqWidth: Int,
        rotation: Int = -1
    ): Bitmap {
        return decodeSource(UriBitmapSource(context, uri), reqHeight, reqWidth, rotation)
    }

    fun decodeFullSize(context: Context, uri: Uri): Bitmap {
        return context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    }

    fun bytesExceedSize(byteArray: ByteArray, size: Int): Boolean {
        return exceedsSize(ByteArrayBoundsProbe(byteArray), size)
    }

    fun bytesFitWithoutSampling(byteArray: ByteArray): Boolean {
        return fitsWithoutSampling(ByteArrayFitProbe(byteArray))
    }

    /**
     * Maps EXIF orientation codes 6, 3 and 8 to 90, 180 and 270 degrees; every other code,
     * including the default 1, gives 0. Throws if the URI yields no stream.
     */
    fun getExifRotation(context: Context, uri: Uri): Int {
        return context.contentResolver.openInputStream(uri).use { inputStream ->
            val exif = androidx.exifinterface.media.ExifInterface(inputStream!!)
            when (readOrientation(exif)) {
                6 -> 90
                3 -> 180
                8 -> 270
                else -> 0
            }
        }
    }

    /**
     * Writes the inverse mapping for 90, 180 and 270 and saves; any other value returns before
     * saveAttributes, leaving the file's tag as it was.
     */
    fun setExifRotation(rotation: Int, filePath: String) {
        val exif = androidx.exifinterface.media.ExifInterface(filePath)
        when (rotation) {
            90 -> exif.setAttribute("Orientation", 6.toString())
            180 -> exif.setAttribute("Orientation", 3.toString())
            270 -> exif.setAttribute("Orientation", 8.toString())
            else -> {
                return
            }
        }

        exif.saveAttributes()
    }

    fun copyAndResize(context: Context, uri: Uri, destFile: File, reqHeight: Int, reqWidth: Int) {

        // Copy the content of the uri into the destination file
        context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(destFile).use { output ->
                val buffer = ByteArray(4 * 1024) // buffer
                var byteCount: Int

                // Read bytes and write
                while (input.read(buffer).also { byteCount = it } != -1) {
                    output.write(buffer, 0, byteCount)
                }

                output.flush()
            }
        }

        val extension = uri.getExtension(context)


        // Free heap is the VM limit minus what is currently in use, in whole megabytes.
        val runtime = Runtime.getRuntime()
        val maxMemoryMB = runtime.maxMemory() / (1024 * 1024)
        val usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
        val availableMemoryMB = maxMemoryMB - usedMemoryMB

        // Check for dimensions only
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(destFile.absolutePath, options)

        // Calculate estimated memory usage
        val estimatedMemoryMB = (options.outWidth * options.outHeight * 4L) / (1024 * 1024)

        // Assumes four bytes per pixel; a 4000 by 3000 image estimates 48,000,000 / 1,048,576 = 45
        // MB after integer division. Images under 1 MB estimate 0 and skip this branch; larger
        // ones that reach the free heap are decoded sampled and rewritten as JPEG quality 100.
        if (estimatedMemoryMB > 0 && estimatedMemoryMB >= availableMemoryMB) {
            val bitmap = decodeFile(destFile, reqHeight, reqWidth)
            // Save bitmap to Destination directory
            FileOutputStream(destFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            bitmap.recycle()
        } else if (extension != "jpg" && extension != "jpeg") {
            // Non-JPEG extensions are decoded at full size and re-encoded as JPEG, so destFile
            // holds JPEG data whatever its name; JPEGs that passed the memory check keep the
            // copied bytes.
            val bitmap = BitmapFactory.decodeFile(destFile.absolutePath)
            // Save bitmap to Destination directory
            FileOutputStream(destFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            bitmap.recycle()
        }
    }
}
