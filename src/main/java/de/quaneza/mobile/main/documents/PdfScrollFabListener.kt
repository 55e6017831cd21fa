package de.quaneza.mobile.main.documents

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import kotlin.math.abs

class PdfScrollFabListener(
        private val pdfView: PDFView,
        private val button: ExtendedFloatingActionButton) : OnPageScrollListener {

    private companion object {
        private const val SCROLL_THRESHOLD = 0.007f
    }

    /**
     * abs(x - NaN) is NaN, and NaN < threshold is false, so the first non-zero offset always
     * passes the check.
     */
    private var lastOffset = Float.NaN

    override fun onPageScrolled(page: Int, positionOffset: Float) {
        // An offset of 0 or NaN resets the button without checking the scroll direction.
        if (positionOffset == 0f || positionOffset.isNaN()) {
            button.extend()
            return
        }
        // Do not animate when there was no significant change to the offset.
        if (abs(positionOffset - lastOffset) < SCROLL_THRESHOLD) {
            return
        }
        // lastOffset only moves once the threshold is passed. Small steps therefore add up: with
        // 0.500 stored, 0.505 is skipped and 0.508 passes.
        lastOffset = positionOffset
        when (pdfView.scrollDir) {
            // User scrolled down.
            PDFView.ScrollDir.END -> button.shrink()
            else -> button.extend()
        }
    }
}
