/*
 * Holds the outcome of one ID card scan: a recognition status, the detected document kind, the
 * extracted fields and an optional cropped image. Each Field pairs a field kind with the bitmap
 * region it was read from, its recognized text, which may be null, and a confidence value for that
 * text.
 */
package io.gallero.idcardscanner

import android.graphics.Bitmap

data class IdScanResult(
    val status: RecognitionStatus,
    val documentType: DocumentType,
    val fields: List<Field>,
    val croppedImage: Bitmap?
){
    public enum class DocumentType() {
        DeIdBack,
        DeIdFront,
        DePassport,
        Junk
    }

    public enum class RecognitionStatus() {
        Success,
        SuccessFound,
        ErrorNothingFound,
        ErrorBadCrop,
        ErrorTooBlurry,
    }

    data class Field(val type: Type, val visualSource: Bitmap, val text: String?, val textConfidence: Float) {
        public enum class Type() {
            Invalid,
            ID,
            Surname,
            GivenNames,
            MaidenName,
            BirthDate,
            Nationality,
            Birthplace,
            ExpiryDate,
            PIN,
            EyeColor,
            Height,
            IssueDate,
            IssuingAuthority,
            Address,
            Pseudonym,
            MRZ,
            PassportType,
            CountryCode,
            Gender,
            Signature,
            Photo,
        }
    }
}
