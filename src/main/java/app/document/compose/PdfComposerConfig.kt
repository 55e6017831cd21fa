/*
 * Carries the page size PdfComposer uses instead of per-image sizing.
 */
package app.document.compose

import io.gallero.sdk.process.PageSize

class PdfComposerConfig(val pdfPageSize: PageSize) : ComposerConfig {
}
