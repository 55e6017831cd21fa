// Stand-in for AndroidPdfViewer's listener (com.github.barteksc:android-pdf-viewer, no registry serves it).
package com.github.barteksc.pdfviewer.listener;

/** Told when the document scrolls: the current page and the scroll position, 0 (top) to 1 (end). */
public interface OnPageScrollListener {
    void onPageScrolled(int page, float positionOffset);
}
