/*
 * Wraps a list of stored pages as OCR input; the data class takes its equality from that list.
 */
package k.d.b.ocr.tess

import io.gallero.sdk.persistence.Page

data class OcrPagesInput internal constructor(internal val pages: List<Page>
) : OcrInput()
