package io.gallero.sdk.barcode.entity

import java.io.Serializable

/**
 * A barcode text formatter interface.
 */
interface BarcodeFormatter : Serializable {
    /**
     * Takes a barcode and parses the text to a structure predefined in the formatter.
     */
    fun format(barcodeItem: BarcodeItem): BarcodeFormattedData
}
