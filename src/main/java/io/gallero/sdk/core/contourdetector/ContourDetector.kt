package io.gallero.sdk.core.contourdetector

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import androidx.annotation.RestrictTo
import app.listener.Callback
import app.listener.ResourceManager as Cleaner
import java.io.IOException

/**
 * To detect a page in an image.
 *
 * ContourDetector interacts with the provided image and calculates the polygon of the found page.
 */
class ContourDetector @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP) constructor(modelPath: String?) : Callback {
    private val nativePtr: Long
    private val cleaner: Cleaner

    init {
        // The native constructor takes a non-null String, so a null model path is passed on as an
        // empty string.
        nativePtr = ctor(modelPath ?: "")
        // The releaser is registered before the pointer is checked, so onComplete always has a
        // cleaner to run.
        cleaner = Cleaner(this, NativeReleaser(nativePtr))
        // A zero pointer means the native constructor failed. In that case this throws
        // IllegalStateException and no detector is returned.
        check(nativePtr != 0L) { "Failed to create native resources." }
    }

    /**
     * The caller's bitmap is not recycled here; the caller still owns it.
     */
    fun detectBitmap(bitmap: Bitmap): DetectionResult? {
        return detect(nativePtr, bitmap)
    }

    @Throws(IOException::class)
    fun detectFile(fileName: String): DetectionResult? {
        // This bitmap is created here and recycled right after detection, so the result must not
        // depend on it.
        val bmp = decodeFile(fileName)
        val detectionResult: DetectionResult? = detect(nativePtr, bmp)
        bmp.recycle()
        return detectionResult
    }

    @Throws(IOException::class)
    fun detectBytes(data: ByteArray): DetectionResult? {
        val bmp = decodeBytes(data)
        val detectionResult: DetectionResult? = detect(nativePtr, bmp)
        bmp.recycle()
        return detectionResult
    }

    /**
     * The frame must hold width * height NV21 bytes. For example, 640 x 480 needs 460800 bytes.
     */
    fun detectNV21Frame(nv21: ByteArray, width: Int, height: Int): DetectionResult? {
        return detectNV21(nativePtr, nv21, width, height)
    }

    /**
     * Each of these properties calls into native code on every read. No value is cached on the
     * Kotlin side.
     */
    val detectionScore: Double
        get() = getDetectionScore(nativePtr)

    val horizontalLines: List<Line2D>
        get() = getHorizontalLines(nativePtr)

    val polygon: List<Point>?
        get() = getPolygon(nativePtr)

    /**
     * Releases the native detector.
     */
    override fun onComplete() {
        cleaner.release()
    }

    val polygonF: List<PointF>?
        get() = getPolygonF(nativePtr)

    val verticalLines: List<Line2D>
        get() = getVerticalLines(nativePtr)

    fun resetHistory() {
        resetPolygonHistory(nativePtr)
    }

    /**
     * Sets scoring threshold for the angles of a polygon.
     */
    fun setAcceptedAngleScore2(acceptedAngleScore: Double) {
        setAcceptedAngleScore(nativePtr, acceptedAngleScore)
    }

    /**
     * Sets scoring threshold for the length of a polygon edge.
     */
    fun setAcceptedSizeScore2(acceptedSizeScore: Double) {
        setAcceptedSizeScore(nativePtr, acceptedSizeScore)
    }

    /**
     * Define a region of interest.
     */
    fun setRectOfInterest2(rectOfInterest: RectF) {
        // Android RectF holds edges, but the native call takes origin and size. For example,
        // RectF(0.1, 0.2, 0.9, 0.8) becomes x 0.1, y 0.2, width 0.8, height 0.6.
        setRectOfInterest(
            nativePtr,
            rectOfInterest.left.toDouble(),
            rectOfInterest.top.toDouble(),
            rectOfInterest.width().toDouble(),
            rectOfInterest.height().toDouble()
        )
    }

    fun setRequiredAspectRatios2(requiredPageAspectRatios: List<PageAspectRatio>) {
        setRequiredAspectRatios(nativePtr, requiredPageAspectRatios)
    }

    /**
     * Returns 0 when the native detector cannot be created, which the init block turns into an
     * exception.
     */
    private external fun ctor(modelPath: String): Long

    /**
     * Deletes native detector object and frees all associated resources.
     */
    external fun dtor(detector: Long)

    private external fun detect(detector: Long, bitmap: Bitmap): DetectionResult?

    private external fun detectNV21(ptr: Long, nv21: ByteArray, width: Int, height: Int): DetectionResult?

    private external fun getDetectionScore(ptr: Long): Double

    private external fun getHorizontalLines(ptr: Long): List<Line2D>

    private external fun getPolygon(ptr: Long): List<Point>?

    private external fun getPolygonF(ptr: Long): List<PointF>?

    private external fun getVerticalLines(ptr: Long): List<Line2D>

    private external fun resetPolygonHistory(ptr: Long)

    private external fun setAcceptedAngleScore(ptr: Long, acceptedAngleScore: Double)

    private external fun setAcceptedSizeScore(ptr: Long, acceptedSizeScore: Double)

    private external fun setRectOfInterest(ptr: Long, x: Double, y: Double, width: Double, height: Double)

    private external fun setRequiredAspectRatios(ptr: Long, requiredAspectRatios: List<PageAspectRatio>)

    /**
     * Releases the native detector instance when invoked.
     */
    inner class NativeReleaser(private val pointer: Long) : Callback {
        /**
         * Frees the native detector behind the pointer.
         */
        override fun onComplete() {
            // Uses the pointer captured at construction, not a value read later from the detector.
            dtor(pointer)
        }
    } /* end of NativeReleaser */

    enum class DetectorMode {
        EDGE_BASED, ML_BASED
    }

    companion object {
        /**
         * Decode a 8-bit jpeg image into a bitmap using Android BitmapFactory.
         *
         * @param data JPEG image bytes
         * @return bitmap
         */
        @JvmStatic
        @Throws(IOException::class)
        fun decodeBytes(data: ByteArray): Bitmap {
            val opts = BitmapFactory.Options()
            // Since API 24, BitmapFactory ignores inDither.
            opts.inDither = false
            // Every decoded bitmap is forced to ARGB_8888 before it reaches the native detector.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888
            return BitmapFactory.decodeByteArray(data, 0, data.size, opts)
                ?: throw IOException("Can't decode Bitmap")
        }

        /**
         * Decode an 8-bit jpeg file into a bitmap using Android BitmapFactory.
         *
         * @param fileName
         * @return bitmap
         * @throws IOException
         */
        @JvmStatic
        @Throws(IOException::class)
        fun decodeFile(fileName: String?): Bitmap {
            val opts = BitmapFactory.Options()
            opts.inDither = false
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888
            // BitmapFactory returns null for a missing or undecodable file. Here that becomes an
            // IOException instead of a null Bitmap.
            return BitmapFactory.decodeFile(fileName, opts) ?: throw IOException("Can't open Bitmap")
        }
    }
}
