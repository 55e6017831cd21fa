package de.quaneza.mobile.main.chat

import android.view.GestureDetector
import android.view.MotionEvent

// Provides visibility to single tap and implements auto action for long press
internal class LongPressGestureListener(
    val longClickAction: () -> Unit
) : GestureDetector.SimpleOnGestureListener() {

    var isSingleTapped = false

    /**
     * Clears the flag at the start of every touch, so a tap from an earlier gesture cannot carry
     * over.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        isSingleTapped = false
        return true
    }

    /**
     * Fires while the finger is still down, with no tap reported.
     */
    override fun onLongPress(e: MotionEvent?) {
        longClickAction()
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        isSingleTapped = true
        return true
    }
}
