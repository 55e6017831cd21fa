package io.gallero.barcodescanner.model.boardingPass

import io.gallero.barcodescanner.model.BarCodeFormattedResult

/**
 * The "BoardingPass" document that BarCodeItem parses from the native JSON.
 */
class BoardingPassDocument : BarCodeFormattedResult(DOCUMENT_FORMAT) {
    companion object {
        const val DOCUMENT_FORMAT = "BoardingPass"
    }
}
