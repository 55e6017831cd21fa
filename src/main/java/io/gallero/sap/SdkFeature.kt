package io.gallero.sap

import android.util.SparseArray
import kotlin.jvm.JvmStatic

/**
 * The Gallero SDK features.
 */
enum class SdkFeature private constructor(val code: Int) {

    /** No SDK feature. */
    NoSdkFeature(Integer.MIN_VALUE),
    /** Payform / Check payment form detection and processing. */
    PayformDetection(1 shl 0),
    /** Edge detection. */
    EdgeDetection(1 shl 1),
    /** Document scanner UI. */
    EdgeDetectionUI(1 shl 2),
    /**
     * Image processing capabilities.
     */
    ImageProcessing(1 shl 3),
    /** OCR. */
    OCR(1 shl 4),
    /** Data Intelligence. */
    DataIntelligence(1 shl 5),
    /** PDF generation. */
    PDFCreation(1 shl 6),
    /** Cloud upload. */
    CloudUpload(1 shl 7),
    /** Credit card recognition. */
    CreditCardRecognition(1 shl 8),
    /** Barcode scanner module. */
    Barcode(1 shl 9),
    /** W-2 scanning. */
    W2Detection(1 shl 10),
    /** Check scanning. */
    Cheque(1 shl 11),
    /** Invoice scanning. */
    InvoiceDetection(1 shl 12),
    /** MRZ - Machine-readable zone Recognition. */
    MRZRecognition(1 shl 13),
    /** Disability certificate scanning. */
    BrireZaRecognition(1 shl 14),
    /** Multiple objects detection. */
    MultipleObjectsDetection(1 shl 15),
    /** Text orientation detection. */
    TextOrientationDetection(1 shl 16),
    /** EHIC (European Health Insurance Card) scanning. */
    EHICRecognition(1 shl 17),
    /**
     * Gallero Id Scanning.
     */
    IdCardScanning(1 shl 18),
    /**
     * Gallero NFC Scanning.
     */
    NFCScanning(1 shl 19),
    /**
     * Text Line Recognition.
     */
    TextLineRecognition(1 shl 20);

    companion object {

        /**
         * Each feature code is a single bit, so a mask with two bits set has no entry. For
         * example, 3 is PayformDetection | EdgeDetection.
         */
        private val featuresByCode: SparseArray<SdkFeature> = SparseArray()

        init {
            // Codes must be unique, because a duplicate would overwrite the earlier entry.
            for (value in SdkFeature.values()) {
                featuresByCode.put(value.code, value)
            }
        }

        /**
         * Coverts the raw SDK feature masks into [SdkFeature] enums.
         *
         * @param rawFeatureMask The raw SDK feature masks.
         * @return The [SdkFeature] representation of the feature mask.
         */
        @JvmStatic
        fun fromCode(rawFeatureMask: Int): SdkFeature {
            // Lookup is by exact code, not by bit test. 16 (1 shl 4) gives OCR, but 48 throws
            // IllegalStateException. Integer.MIN_VALUE gives NoSdkFeature.
            return featuresByCode.get(rawFeatureMask) ?: throw IllegalStateException("No SdkFeature for code: $rawFeatureMask")
        }
    }
}
