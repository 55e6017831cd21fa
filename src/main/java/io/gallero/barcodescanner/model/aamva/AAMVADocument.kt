package io.gallero.barcodescanner.model.aamva

import io.gallero.barcodescanner.model.BarCodeFormattedResult

/**
 * The "AAMVA" document that BarCodeItem parses from the native JSON.
 */
class AAMVADocument : BarCodeFormattedResult(DOCUMENT_FORMAT) {
    companion object {
        const val DOCUMENT_FORMAT = "AAMVA"
    }
}
