/*
 * Wraps a native ID card scanner behind Kotlin methods. Constructing an instance hands the model
 * directory and tessdata paths to native code. Every public method here is @Synchronized and
 * forwards its arguments unchanged to one external function, so calls on one instance run one at a
 * time. A scan takes a Bitmap, JPEG bytes or an NV21 frame, plus an orientation and a
 * shouldRecognize flag, and returns an IdScanResult or null.
 */
package io.gallero.idcardscanner

import android.graphics.Bitmap
import android.graphics.Rect

class NativeIdCardScanner(idCardModelDirectoryPath: String, tessDataPath: String) {
    /**
     * Runs during construction, so the native side is set up before any scan or setter can be
     * called.
     */
    init {
        ctor(idCardModelDirectoryPath, tessDataPath)
    }

    private external fun ctor(modelDirectoryPath: String, tessDataPath: String)

    private external fun setAcceptedSharpnessScoreNative(acceptedSharpnessScore: Float)
    /**
     * Shares the instance lock with the scan methods, so a threshold change never overlaps a
     * running scan on the same object.
     */
    @Synchronized
    fun setAcceptedSharpnessScore(acceptedSharpnessScore: Float){
        this.setAcceptedSharpnessScoreNative(acceptedSharpnessScore)
    }

    private external fun jniScanBitmap(bitmap: Bitmap, shouldRecognize: Boolean, orientation: Int): IdScanResult?

    @Synchronized
    public fun scanBitmap(bitmap: Bitmap, shouldRecognize: Boolean, orientation: Int): IdScanResult?{
        return this.jniScanBitmap(bitmap, shouldRecognize, orientation);
    }

    private external fun jniScanJpeg(jpeg: ByteArray, shouldRecognize: Boolean, orientation: Int): IdScanResult?

    @Synchronized
    public fun scanJpeg(jpeg: ByteArray, shouldRecognize: Boolean, orientation: Int): IdScanResult?{
        return this.jniScanJpeg(jpeg, shouldRecognize, orientation);
    }

    private external fun jniScanNv21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        finderRect: Rect?,
        shouldRecognize: Boolean
    ): IdScanResult?

    @Synchronized
    public fun scanNv21(nv21: ByteArray, width: Int, height: Int, orientation: Int = 0, finderRect: Rect? = null, shouldRecognize: Boolean): IdScanResult?{
        // Defaults let callers omit orientation (0) and finderRect (null), but shouldRecognize
        // comes last and has no default, so it must be passed by name.
        return this.jniScanNv21(nv21, width, height, orientation, finderRect, shouldRecognize);
    }
}
