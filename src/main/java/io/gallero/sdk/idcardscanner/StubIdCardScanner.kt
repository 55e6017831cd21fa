/*
 * Implements IdCardScanner with no detection at all: every scan method returns null.
 */
package io.gallero.sdk.idcardscanner

import android.graphics.Bitmap
import android.graphics.Rect

class StubIdCardScanner : IdCardScanner {
    override fun scanNv21(nv21: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect?, shouldRecognize: Boolean): IdScanResult? = null

    override fun scanBitmap(bitmap: Bitmap, shouldRecognize: Boolean, orientation: Int): IdScanResult? = null

    override fun scanJpeg(jpeg: ByteArray, shouldRecognize: Boolean, orientation: Int): IdScanResult? = null

    /**
     * Left at 0, so IdCardScannerFrameHandler's constructor rejects this scanner unless the score
     * is set above zero first.
     */
    override var acceptedSharpnessScore: Float = 0F
}
