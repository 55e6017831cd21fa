package de.quaneza.mobile.support

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.annotation.ColorInt
import androidx.annotation.Dimension
import kotlin.math.roundToInt

/**
 * Customizable [ReplacementSpan] implementation with more [Canvas] operations for custom background
 *
 * Create an instance of this and call [SpannableString.setSpan] with the instance to set it on a partial text
 * of the [SpannableString]
 * @param cornerRadius A float value for radius of corners of custom background
 * @param backgroundColor A color for custom background rectangle
 * @param textColor A color for text
 * @param verticalPadding An integer value representing top and bottom padding
 * @param horizontalPadding An integer value representing left and right padding
 */
class RoundedBackgroundSpan(
  @Dimension private val cornerRadius: Float,
  @ColorInt private val backgroundColor: Int,
  @ColorInt private val textColor: Int,
  @Dimension private val verticalPadding: Int,
  @Dimension private val horizontalPadding: Int
) : ReplacementSpan() {

  override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {

    val textWidth = paint.measureText(text, start, end)

    // The width matches getSize: the text width plus both horizontal paddings. The rectangle
    // reaches verticalPadding below bottom and verticalPadding minus 2 px above top, outside the
    // line bounds.
    val rect = RectF(
      x,                                          // left
      top.toFloat() - verticalPadding + 2,               // top
      x + textWidth.roundToInt() + (2 * horizontalPadding),  // right
      bottom.toFloat() + verticalPadding               // bottom
    )

    paint.color = backgroundColor
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint) // Draw rounded rectangle

    // The shared paint keeps textColor after this call.
    paint.color = textColor                                              // Set text color
    // Text starts after the left padding, on the line's baseline y.
    canvas.drawText(text, start, end, x + horizontalPadding, y.toFloat(), paint) // Draw text
  }

  override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
    // fm is left untouched, so line height ignores verticalPadding. Example: text 50.4 px wide
    // with horizontalPadding 8 gives 16 + 50 = 66.
    return (2 * horizontalPadding) + paint.measureText(text, start, end).roundToInt()
  }
}
