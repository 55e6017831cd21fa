/*
 * Implements BlurEstimator with every method returning 0.0f for NV21, BGR, bitmap and JPEG input,
 * without reading the pixels, sizes or orientation passed in.
 */
package io.gallero.sdk.process

import android.graphics.Bitmap

internal class NoOpImageQualityAnalyzer : BlurEstimator {
	override fun estimateNv21Blur(nv21: ByteArray, width: Int, height: Int, orientation: Int): Float {
		return 0.0f
	}
	override fun estimateBgrBlur(bgr: ByteArray, width: Int, height: Int, orientation: Int): Float {
		return 0.0f
	}

	override fun estimateBitmapBlur(bitmap: Bitmap, orientation: Int): Float {
		return 0.0f
	}

	override fun estimateJpegBlur(jpeg: ByteArray, width: Int, height: Int, orientation: Int): Float {
		return 0.0f
	}
}
