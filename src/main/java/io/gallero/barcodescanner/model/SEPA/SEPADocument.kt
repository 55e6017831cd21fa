package io.gallero.barcodescanner.model.SEPA

import io.gallero.barcodescanner.model.BarCodeFormattedResult

/**
 * The "SEPA" document that BarCodeItem parses from the native JSON.
 */
class SEPADocument : BarCodeFormattedResult(DOCUMENT_FORMAT) {
    companion object {
        const val DOCUMENT_FORMAT = "SEPA"
    }
}
