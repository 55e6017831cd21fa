package app.document.compose

import io.gallero.sdk.process.f_2

/**
 * Page size handed to PageRects.getPageRect for every page of the PDF.
 */
class PdfComposerConfig(val pdfPageSize: f_2) : ComposerConfig {
}
