// Stand-in for AndroidPdfViewer's listener (com.github.barteksc:android-pdf-viewer, no registry serves it).
package com.github.barteksc.pdfviewer.listener;

/** Told once per document when its pages are first laid out, with the first page's size in pixels. */
public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
