package io.gallero.barcodescanner.model.VCard

import io.gallero.barcodescanner.model.BarCodeFormattedResult

/**
 * The "VCard" document that BarCodeItem parses from the native JSON.
 */
class VCardDocument : BarCodeFormattedResult(DOCUMENT_FORMAT) {
    companion object {
        const val DOCUMENT_FORMAT = "VCard"
    }
}
