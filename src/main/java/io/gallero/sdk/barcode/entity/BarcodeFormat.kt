package io.gallero.sdk.barcode.entity

/**
 * Enumerates barcode formats known to this package.
 */
enum class BarcodeFormat {
    /** Aztec 2D barcode format.  */
    AZTEC,

    /** CODABAR 1D format.  */
    CODABAR,

    /** Code 39 1D format.  */
    CODE_39,

    /** Code 93 1D format.  */
    CODE_93,

    /** Code 128 1D format.  */
    CODE_128,

    /** Data Matrix 2D barcode format.  */
    DATA_MATRIX,

    /** EAN-8 1D format.  */
    EAN_8,

    /** EAN-13 1D format.  */
    EAN_13,

    /** ITF (Interleaved Two of Five) 1D format.  */
    ITF,

    /** PDF417 format.  */
    PDF_417,

    /** QR Code 2D barcode format.  */
    QR_CODE,

    /** RSS 14  */
    RSS_14,

    /** RSS EXPANDED  */
    RSS_EXPANDED,

    /** UPC-A 1D format.  */
    UPC_A,

    /** UPC-E 1D format.  */
    UPC_E,

    /**
     * Listed in SUPPORTED_FORMATS but not in DEFAULT_FORMATS, so it is off unless requested.
     */
    MSI_PLESSEY,

    /** Unknown format  */
    UNKNOWN;

    /**
     * Both lists are written out by hand, so a new constant is in neither until it is added.
     * DEFAULT_FORMATS is SUPPORTED_FORMATS without MSI_PLESSEY, and UNKNOWN is in neither list.
     */
    companion object {
        /**
         * Supported by default formats.
         */
        @JvmField
        val DEFAULT_FORMATS: List<BarcodeFormat> = listOf(
                AZTEC,
                CODABAR,
                CODE_39,
                CODE_93,
                CODE_128,
                DATA_MATRIX,
                EAN_8,
                EAN_13,
                ITF,
                PDF_417,
                QR_CODE,
                RSS_14,
                RSS_EXPANDED,
                UPC_A,
                UPC_E
        )

        /**
         * General list of supported formats, currently not all of them are enabled by default.
         */
        @JvmField
        val SUPPORTED_FORMATS: List<BarcodeFormat> = listOf(
                AZTEC,
                CODABAR,
                CODE_39,
                CODE_93,
                CODE_128,
                DATA_MATRIX,
                EAN_8,
                EAN_13,
                ITF,
                PDF_417,
                QR_CODE,
                RSS_14,
                RSS_EXPANDED,
                UPC_A,
                UPC_E,
                MSI_PLESSEY
        )
    }
}
