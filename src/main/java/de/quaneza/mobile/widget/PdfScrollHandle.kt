/*
 * Shows a page-label handle along the end edge of a PDFView that follows the document's scroll
 * position and can be dragged to scroll it. setupLayout must run first: it inflates the label,
 * attaches the handle to the pdf view, stores that view and schedules the first hide. Until then
 * most methods return early. The pdf view moves the handle through setScroll and setPageNum, and
 * onTouchEvent moves the pdf view back through setPositionOffset. Both directions share y and
 * relativeOffset, and one main-thread runnable does all delayed hiding.
 */
package de.quaneza.mobile.widget

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.scroll.ScrollHandle
import de.quaneza.mobile.R
import kotlin.math.max

/**
 * Pdf scroll handle showing a page label. Implements the [ScrollHandle] interface.
 */
class PdfScrollHandle(context: Context) :
    FrameLayout(context), ScrollHandle {

    private companion object {
        /**
         * Hide delay used when a touch gesture is terminated.
         */
        const val DEFAULT_HIDE_DELAY_MS = 2000L

        /**
         * Hide delay used during the initial setup, used to display the first
         * scroll handle.
         */
        const val SETUP_HIDE_DELAY_MS = 2000L
    }

    /**
     * Main-looper handler, so hide() runs on the UI thread. Reusing the single hideRunnable
     * instance is what lets removeCallbacks cancel a pending hide.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hide() }
    private var labelView: TextView? = null
    private var pdfView: PDFView? = null
    /**
     * Part of the handle's height matched to how far down the document it sits. Subtracting it in
     * setPosition lets the handle reach the bottom edge as the position nears 1.
     */
    private var relativeOffset = 0f
    /**
     * Distance from the handle's top to the finger, captured on touch down so the handle does not
     * jump under the finger.
     */
    private var touchOffsetY = 0f

    init {
        visibility = INVISIBLE
        layoutTransition = LayoutTransition()
        clipChildren = false
        clipToPadding = false
    }

    private fun updateRelativeOffset() {
        pdfView?.let {
            // Maps the handle's track position to the same fraction of its own height. Example:
            // pdf view 1000 px, handle 100 px, y 500 and offset 0 give 50. A later setScroll(0.5)
            // then places y at 450 and recomputes 50, so the value settles.
            relativeOffset = (y + relativeOffset) / it.height * height
        }
    }

    private fun scheduleHide(delayMs: Long) {
        handler.postDelayed(hideRunnable, delayMs)
    }

    /**
     * False with no pdf view, no pages or a document that already fits, and then touches fall
     * through to the default handling.
     */
    private fun canScroll() = pdfView?.let { !(it.pageCount <= 0 || it.documentFitsView()) } ?: false

    private fun setPosition(pos: Float) {
        val pdfView = pdfView ?: return
        if (pos.isInfinite() || pos.isNaN()) return

        val pdfViewSize = pdfView.height.toFloat()
        val scrollerSize = height.toFloat()
        val scrollerPos = max(pos - relativeOffset, 0f)
        // Keeps the handle's top between 0 and the pdf view height minus the handle's own height.
        y = if (scrollerPos > pdfViewSize - scrollerSize) {
            pdfViewSize - scrollerSize
        } else {
            scrollerPos
        }
        updateRelativeOffset()
        invalidate()
    }

    /** Shows the handle. */
    override fun show() {
        TransitionManager.beginDelayedTransition(this)
        visibility = VISIBLE
    }

    /** Hides the handle. */
    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        visibility = INVISIBLE
    }

    /** Hides the handle after a delay. */
    override fun hideDelayed() {
        scheduleHide(DEFAULT_HIDE_DELAY_MS)
    }

    /** Cancels the pending hide and detaches the handle from the pdf view. */
    override fun destroyLayout() {
        handler.removeCallbacks(hideRunnable)
        pdfView?.removeView(this)
    }

    /** Whether the handle is currently visible. */
    override fun shown() = visibility == VISIBLE

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val pdfView = pdfView
        if (!canScroll() || pdfView == null) return super.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                pdfView.stopFling()
                handler.removeCallbacks(hideRunnable)
                // With this offset the following setPosition returns the current y, so the handle
                // stays put until the finger moves.
                touchOffsetY = event.rawY - y
                setPosition(event.rawY - touchOffsetY + relativeOffset)
                // relativeOffset / height equals (y + previous offset) / pdf view height, which is
                // the fraction passed to the pdf view.
                pdfView.setPositionOffset(relativeOffset / height, false)
            }
            MotionEvent.ACTION_MOVE -> {
                setPosition(event.rawY - touchOffsetY + relativeOffset)
                pdfView.setPositionOffset(relativeOffset / height, false)
                return true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_UP -> {
                hideDelayed()
            }
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    override fun setPageNum(pageNum: Int) {
        val pdfView = pdfView ?: return
        val pageCount = pdfView.pageCount
        labelView?.text = context.getString(
            R.string.Documents_ScrollHandleLabel, pageNum, pageCount
        )
    }

    override fun setScroll(position: Float) {
        val pdfView = pdfView ?: return
        // Shows the handle on a scroll if it is hidden. When it is already visible, a nonzero
        // position cancels a pending hide.
        if (!shown()) {
            show()
        } else if (position != 0f) {
            handler.removeCallbacks(hideRunnable)
        }
        setPosition(pdfView.height * position)
    }

    override fun setupLayout(pdfView: PDFView?) {
        pdfView ?: return

        val layout = View.inflate(context, R.layout.pdf_scroll_handle, null)
        labelView = layout.findViewById(R.id.tvScrollHandle)
        addView(layout)
        pdfView.addView(
            this,
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply { addRule(RelativeLayout.ALIGN_PARENT_END) }
        )

        this.pdfView = pdfView
        scheduleHide(SETUP_HIDE_DELAY_MS)
    }

}
