// Stand-in for AndroidPdfViewer's listener (com.github.barteksc:android-pdf-viewer, no registry serves it).
package com.github.barteksc.pdfviewer.listener;

/** Told when a document has opened, with its number of pages. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
