// Stand-in for AndroidPdfViewer's scroll handle contract (com.github.barteksc:android-pdf-viewer, no registry serves
// it): the page label that de.quaneza.mobile.widget.PdfScrollHandle implements and PDFView drives.
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

public interface ScrollHandle {

    /** The document scrolled to position, 0 (top) to 1 (end). */
    void setScroll(float position);

    /** Attaches the handle to the view when a document loads. */
    void setupLayout(PDFView pdfView);

    /** Detaches the handle when the document is recycled. */
    void destroyLayout();

    /** The current page, counted from 1. */
    void setPageNum(int pageNum);

    boolean shown();

    void show();

    void hide();

    /** Hides the handle a little after the user stopped scrolling. */
    void hideDelayed();
}
