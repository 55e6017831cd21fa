package de.quaneza.scanlib.gallery.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import de.quaneza.scanlib.R

/**
 * A layout that gives its content a fixed aspect ratio.
 * Depending on the measure mode the height is derived from the width or the width from the height.
 * Without a positive aspect ratio the content is measured as usual.
 */
class AspectRatioLayout @JvmOverloads constructor (
        context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Values of 0 or below disable the ratio, so onMeasure passes the specs through unchanged.
     */
    private var aspectRatio: Float
    private val measureMode: Int

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioLayout)
        aspectRatio = typedArray.getFloat(R.styleable.AspectRatioLayout_aspectRatio, 0f)
        measureMode = typedArray.getInt(R.styleable.AspectRatioLayout_measureMode, DEFAULT_MODE)
        // The typed array must be recycled once read; the values are copied into fields first.
        typedArray.recycle()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        var heightMeasureSpec = heightMeasureSpec
        if (aspectRatio > 0) {
            if (measureMode == MODE_FROM_WIDTH) {
                // The height becomes EXACTLY width / ratio, truncated. For example, a width of 400
                // px with ratio 1.5 gives 266 px. The width spec keeps its own mode.
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((View.MeasureSpec.getSize(widthMeasureSpec) / aspectRatio).toInt(), View.MeasureSpec.EXACTLY)
            } else if (measureMode == MODE_FROM_HEIGHT) {
                // The width becomes EXACTLY height * ratio, truncated. For example, a height of
                // 300 px with ratio 1.5 gives 450 px.
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((View.MeasureSpec.getSize(heightMeasureSpec) * aspectRatio).toInt(), View.MeasureSpec.EXACTLY)
            } else {
                // Any mode other than 0 or 1 fails here, but only once a positive ratio is set.
                throw IllegalStateException("Unknown measurement with ID $measureMode")
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        /**
         * Measure mode that takes the width and derives the height from the aspect ratio.
         */
        const val MODE_FROM_WIDTH = 0
        /**
         * Measure mode that takes the height and derives the width from the aspect ratio.
         */
        const val MODE_FROM_HEIGHT = 1
        /**
         * The default measurement mode == [MODE_FROM_WIDTH]
         */
        private const val DEFAULT_MODE = MODE_FROM_WIDTH
    }
}
