/*
 * Picks a composer from the document's name and stored size. Names ending in ".jpg" take the JPEG
 * path and all others take the PDF path. On either path, a document whose size is above zero gets
 * the failing dummy composer. The suffix match is case-sensitive, so "scan.JPG" goes to the PDF
 * composer.
 */
package app.document.compose

import io.gallero.sdk.entity.Document

class ComposerSelector(
    private val simpleComposer: PdfComposer,
    private val jpegComposer: JpegPageComposer
) : ComposerFactory {

    override fun selectComposer(document: Document): DocumentComposer {
        return if (document.name.endsWith(".jpg")) {
            jpegComposerFor(document)
        } else {
            simpleComposerFor(document)
        }
    }

    private fun simpleComposerFor(document: Document): DocumentComposer {
        // A positive size always selects the dummy, so composing fails with IOException instead of
        // writing.
        return if (document.size > 0) {
            ComposerFactory.DummyComposer()

        } else {
            simpleComposer
        }
    }

    private fun jpegComposerFor(document: Document): DocumentComposer {
        // Same size rule as the PDF path; a zero or negative size keeps the JPEG composer.
        return if (document.size > 0) {
            ComposerFactory.DummyComposer()

        } else {
            jpegComposer
        }
    }
}
