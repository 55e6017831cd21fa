// Stand-in for AndroidPdfViewer's listener (com.github.barteksc:android-pdf-viewer, no registry serves it).
package com.github.barteksc.pdfviewer.listener;

/** Told when a document cannot be read or opened. */
public interface OnErrorListener {
    void onError(Throwable t);
}
