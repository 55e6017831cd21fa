/*
 * Text view that tints its compound drawables with a colour read from XML. The colour is read once
 * in the constructor and applied through applyTint, which the relative-drawable setter runs again
 * on API 22 after it replaces the drawables.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.util.AttributeSet
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.material.textview.MaterialTextView
import de.quaneza.mobile.R

class DrawableTextView(context: Context, attrs: AttributeSet) : MaterialTextView(context, attrs) {
    /**
     * Packed ARGB colour; 0 means no tint is applied.
     */
    var drawableTint: Int = 0

    init {
        if (!isInEditMode) {
            context.obtainStyledAttributes(attrs, R.styleable.DrawableTextView).run {
                // Index 0 is the first attribute of the DrawableTextView styleable, and a missing
                // attribute yields 0.
                drawableTint = getColor(0, 0)
                recycle()
            }

            applyTint()
        }
    }

    private fun applyTint() {
        if (drawableTint == 0) return

        compoundDrawables.forEach { drawable ->
            drawable?.mutate()
            // SRC_IN paints the tint over the drawable's opaque pixels and keeps its transparent
            // ones.
            drawable?.colorFilter = PorterDuffColorFilter(drawableTint, PorterDuff.Mode.SRC_IN)
        }
    }

    fun setCompoundDrawablesRelativeWithIntrinsicBoundsLollipopSafe(@DrawableRes drawableResLeft: Int = 0,
                                                                    @DrawableRes drawableResTop: Int = 0,
                                                                    @DrawableRes drawableResRight: Int = 0,
                                                                    @DrawableRes drawableResBottom: Int = 0) {
        // The four arguments are used as start, top, end and bottom, and 0 leaves that side empty;
        // only on API 22 is the tint then applied again.
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawableResLeft,
                drawableResTop,
                drawableResRight,
                drawableResBottom)

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Re-apply the tint to the newly set drawables on API 22
            applyTint()
        }
    }

    fun setTextColorRes(@ColorRes colorRes: Int) {
        setTextColor(ContextCompat.getColor(context, colorRes))
    }
}
