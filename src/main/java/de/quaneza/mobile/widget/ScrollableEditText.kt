/*
 * Edit text that stops its parent from intercepting touches until the gesture ends, so enclosing
 * scroll containers leave dragging to the text.
 */
package de.quaneza.mobile.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

class ScrollableEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.onTouchEvent(event)
        // Every action except ACTION_UP blocks interception, and the mask strips pointer-index
        // bits before comparing.
        parent.requestDisallowInterceptTouchEvent((event.action and MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP)
        return super.onTouchEvent(event)
    }
}
