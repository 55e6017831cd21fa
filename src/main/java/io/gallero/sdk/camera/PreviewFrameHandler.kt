package io.gallero.sdk.camera

import android.graphics.Rect
import android.graphics.RectF

/**
 * Receives camera preview frames with their orientation; finderRect and visibleRect may each be
 * null.
 */
interface PreviewFrameHandler {

  /**
   * Process frame taken by the camera.
   * @param previewFrame Encapsulates data about the frame and metadata.
   */
  fun handleFrame(previewFrame: PreviewFrame): Boolean

  /**
   * Preview frame data.
   */
  data class PreviewFrame(
          val frame: ByteArray,
          val width: Int,
          val height: Int,
          val frameOrientation: Int,
          val finderRect: Rect?,
          val visibleRect: RectF?,
          val finderInnerThresholdPx: Int,
          val finderOuterThresholdPx: Int)
}
