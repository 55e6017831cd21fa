/*
 * Draws a rating bar from bitmaps made once from the style's star drawables, placing stars side by
 * side with a configurable gap. The constructor turns the progress and secondary-progress layers
 * into bitmaps. onMeasure sizes the view from the filled star, and onDraw paints whole filled
 * stars followed by empty ones.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRatingBar

import de.quaneza.mobile.R

class RatingBarSvg @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = R.attr.ratingBarStyle
) : AppCompatRatingBar(context, attrs, defStyle) {

    private val filledStar: BitmapDrawable
    private val emptyStar: BitmapDrawable
    val padding: Int
    private val paint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }

    init {
        // Get the star drawables
        val ordinaryDrawable = progressDrawable as LayerDrawable
        // The progress drawable must be a LayerDrawable, or the cast above throws.
        filledStar = ordinaryDrawable.findDrawableByLayerId(android.R.id.progress).toBitmapDrawable()
        emptyStar = ordinaryDrawable.findDrawableByLayerId(android.R.id.secondaryProgress).toBitmapDrawable()
        context.obtainStyledAttributes(attrs, R.styleable.RatingBarSvg).also {
            // Gap in pixels between stars, read from the first styleable attribute, 0 when unset.
            padding = it.getDimensionPixelSize(0, 0)
            it.recycle()
        }
    }

    private fun Drawable.toBitmapDrawable(): BitmapDrawable {
        // Draws at intrinsic size, which must be positive for createBitmap to succeed.
        val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return BitmapDrawable(resources, bitmap)
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        val numStars = numStars
        val rating = rating

        canvas.save()
        for (i in 0 until numStars) {
            // Truncates the rating, so 3.7 fills three stars and any partial star is drawn empty.
            val drawable = if (i < rating.toInt()) filledStar else emptyStar
            canvas.drawBitmap(
                drawable.bitmap,
                0f,
                0f,
                paint
            )
            // Moves the origin one star plus the gap to the right, and the restore below undoes
            // this.
            canvas.translate((drawable.intrinsicWidth + padding).toFloat(), 0f)
        }
        canvas.restore()
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: five 24 px stars with 8 px padding need 5*24 + 4*8 = 152 px. The height ignores
        // heightMeasureSpec.
        val desiredWidth = (filledStar.intrinsicWidth * numStars) + (padding * (numStars - 1))
        val desiredHeight = filledStar.intrinsicHeight
        setMeasuredDimension(resolveSizeAndState(desiredWidth, widthMeasureSpec, 0), desiredHeight)
    }
}
