package de.quaneza.mobile.main.chat

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

// Feeds touches to the gesture detector and lets only single taps pass through to the view
internal class GestureTouchListener(
    val gestureDetector: GestureDetector,
    val gestureListener: LongPressGestureListener
) : View.OnTouchListener {
    /**
     * Suppressed because touches are passed on to the view's own click handling whenever a single
     * tap is reported.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        gestureDetector.onTouchEvent(event)
        // The detector must run first so the flag is current. Every event is consumed except the
        // one that completes a single tap.
        return !gestureListener.isSingleTapped
    }
}
