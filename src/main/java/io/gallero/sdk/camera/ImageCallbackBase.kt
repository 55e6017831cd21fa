package io.gallero.sdk.camera

import android.graphics.PointF
import kotlin.jvm.JvmField

/**
 * Callback that is invoked with the image data.
 */
abstract class ImageCallbackBase : PictureCallback {

  companion object {

    /**
     * Callback that does nothing.
     */
    @JvmField
    val NONE: ImageCallbackBase = object : ImageCallbackBase() {
      override fun onImage(image: ByteArray, imageOrientation: Int) {
        // noop
      }
    }
  }

  /**
   * Finder points are dropped, so subclasses get only the bytes and orientation.
   */
  override fun onPictureTaken(image: ByteArray, imageOrientation: Int, finderRect: List<PointF>) {
    onImage(image, imageOrientation)
  }

  /**
   * Called with image data when the picture was taken.
   */
  abstract fun onImage(image: ByteArray, imageOrientation: Int)

}
