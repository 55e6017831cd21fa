/*
 * Wraps one decoded barcode. It keeps the raw text, raw bytes and optional image as given, maps
 * the numeric type code to a BarCodeType, and turns the JSON string into a typed document result.
 * Both derived fields are set once in init from the constructor arguments, so an item does not
 * change after construction.
 */
package io.gallero.barcodescanner.model

import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.gallero.barcodescanner.model.BarCodeType.*
import io.gallero.barcodescanner.model.DEMedicalPlan.DEMedicalPlanDocument
import io.gallero.barcodescanner.model.DisabilityCertificate.DisabilityCertificateDocument
import io.gallero.barcodescanner.model.IDCardPDF417.IDCardPDF417Document
import io.gallero.barcodescanner.model.SEPA.SEPADocument
import io.gallero.barcodescanner.model.VCard.VCardDocument
import io.gallero.barcodescanner.model.aamva.AAMVADocument
import io.gallero.barcodescanner.model.boardingPass.BoardingPassDocument

/**
 * Represents a decoded barcode object
 */
class BarCodeItem(val rawString: String, jsonString: String, val rawBytes: ByteArray, decodedType: Int, val image: Bitmap?) {
    val type: BarCodeType
    val formattedResult: BarCodeFormattedResult?

    // Barcode types:
    // 0   kCodeFormatAztec
    // 1   kCodeFormatCodabar
    // 2   kCodeFormatCode39
    // 3   kCodeFormatCode93
    // 4   kCodeFormatCode128
    // 5   kCodeFormatDataMatrix
    // 6   kCodeFormatEAN8
    // 7   kCodeFormatEAN13
    // 8   kCodeFormatITF
    // 10  kCodeFormatPDF417
    // 11  kCodeFormatQRCode
    // 12  kCodeFormatRSS14
    // 13  kCodeFormatRSSExpanded
    // 14  kCodeFormatUPCA
    // 15  kCodeFormatUPCE
    // 17  kCodeFormatMSIPlessey
    // 18  unknown
    private fun toBarCodeType(type: Int): BarCodeType {
        // Codes 9 and 16 have no case of their own and fall to UNKNOWN, like any other value
        // outside the table; for example, 16 gives UNKNOWN just as 18 does.
        return when (type) {
            0 -> AZTEC
            1 -> CODABAR
            2 -> CODE_39
            3 -> CODE_93
            4 -> CODE_128
            5 -> DATA_MATRIX
            6 -> EAN_8
            7 -> EAN_13
            8 -> ITF
            10 -> PDF_417
            11 -> QR_CODE
            12 -> RSS_14
            13 -> RSS_EXPANDED
            14 -> UPC_A
            15 -> UPC_E
            17 -> MSI_PLESSEY
            18 -> UNKNOWN
            else -> UNKNOWN
        }
    }

    /**
     * Returns null for an empty string, for JSON without a documentFormat key, or for a format
     * name not listed below. A matched name re-parses the whole string into the matching subtype
     * of BarCodeFormattedResult.
     */
    private fun parseFormattedResult(str: String): BarCodeFormattedResult? {
        if (str.isNotEmpty()) {
            val gson = Gson()
            // The string is parsed twice: first loosely to read documentFormat, then into the
            // concrete class that format selects. Malformed JSON makes Gson throw here, and the
            // exception escapes the constructor.
            val document = gson.fromJson(str, JsonObject::class.java)
            val documentFormatKey = "documentFormat"
            if (document.get(documentFormatKey) != null) {
                val documentFormat = document.get(documentFormatKey).asString
                if (documentFormat != null) {
                    // Matching is exact and case-sensitive, so "sepa" falls through and returns
                    // null.
                    when (documentFormat) {
                        "SEPA" -> {
                            return gson.fromJson(str, SEPADocument::class.java)
                        }
                        "AAMVA" -> {
                            return gson.fromJson(str, AAMVADocument::class.java)
                        }
                        "VCard" -> {
                            return gson.fromJson(str, VCardDocument::class.java)
                        }
                        "BoardingPass" -> {
                            return gson.fromJson(str, BoardingPassDocument::class.java)
                        }
                        "DEMedicalPlan" -> {
                            return gson.fromJson(str, DEMedicalPlanDocument::class.java)
                        }
                        "DisabilityCertificate" -> {
                            return gson.fromJson(str, DisabilityCertificateDocument::class.java)
                        }
                        "IDCardPDF417" -> {
                            return gson.fromJson(str, IDCardPDF417Document::class.java)
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Runs after the property initializers; type comes from the code table and formattedResult
     * from the JSON, each computed once.
     */
    init {
        this.type = toBarCodeType(decodedType)
        formattedResult = parseFormattedResult(jsonString)
    }
}
