package de.quaneza.mobile.support

import android.graphics.Bitmap
import com.squareup.picasso.Transformation
import kotlin.math.min

/**
 * Crop a rectangular [Bitmap] to a square one.
 */
class CropToSquareTransformation(private val anchor: Anchor) : Transformation {

  /** X offset. */
  private var offsetX = 0
  /** Y offset. */
  private var offsetY = 0

  enum class Anchor {START, CENTER, END}

  /**
   * Helper method that calculates the needed offset based on the anchor.
   *
   * @param sourceSize The size of the original side of the picture.
   * @param cropSize The size of the side of the cropped image.
   */
  private fun offset(sourceSize: Int, cropSize: Int): Int {
    if (sourceSize == cropSize) return 0
    return when (anchor) {
      Anchor.START -> 0
      // Example: a 400 x 300 source gives size 300. CENTER gives offsetX (400 - 300) / 2 = 50 and
      // offsetY 0, while END gives offsetX 100.
      Anchor.CENTER -> (sourceSize - cropSize) / 2
      Anchor.END -> sourceSize - cropSize
    }
  }

  /**
   * {@inheritDoc}
   */
  override fun key(): String {
    // Depends only on the anchor, which fully determines the crop for any source.
    return "CropToSquareTransformation[anchor=$anchor]"
  }

  /**
   * {@inheritDoc}
   */
  override fun transform(source: Bitmap): Bitmap {
    val size = min(source.width, source.height)

    offsetX = offset(source.width, size)
    offsetY = offset(source.height, size)

    val bitmap = Bitmap.createBitmap(source, offsetX, offsetY, size, size)
    // createBitmap can return source itself, for example for a square input. Recycling it then
    // would also recycle the result.
    if (bitmap != source) {
      source.recycle()
    }
    return bitmap
  }
}
