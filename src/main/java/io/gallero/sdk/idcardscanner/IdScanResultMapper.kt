/*
 * Translates the native-side ID scan result type into the public SDK type of the same name in this
 * package. convert is the only public entry point. It maps the status and the document type, maps
 * every field through mapField, and passes the cropped image through unchanged. Each enum
 * conversion is an exhaustive `when` over same-named constants. Adding a constant on the source
 * side therefore stops compilation until a branch is added for it.
 */
package io.gallero.sdk.idcardscanner

import io.gallero.idcardscanner.IdScanResult

/**
 * Each document type maps to the constant with the same name. There is no fallback branch, so
 * unknown values cannot appear.
 */
private fun mapDocumentType(cardType: IdScanResult.DocumentType): io.gallero.sdk.idcardscanner.IdScanResult.DocumentType = when (cardType) {
    IdScanResult.DocumentType.DeIdBack -> io.gallero.sdk.idcardscanner.IdScanResult.DocumentType.DeIdBack
    IdScanResult.DocumentType.DeIdFront -> io.gallero.sdk.idcardscanner.IdScanResult.DocumentType.DeIdFront
    IdScanResult.DocumentType.DePassport -> io.gallero.sdk.idcardscanner.IdScanResult.DocumentType.DePassport
    IdScanResult.DocumentType.Junk -> io.gallero.sdk.idcardscanner.IdScanResult.DocumentType.Junk
}

/**
 * The source enum is called Type, and the target enum is called FieldType. Each constant maps to
 * its same-named counterpart.
 */
private fun mapFieldType(fieldType: IdScanResult.Field.Type): io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType = when (fieldType) {
    IdScanResult.Field.Type.Invalid -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.Invalid
    IdScanResult.Field.Type.ID -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.ID
    IdScanResult.Field.Type.Surname -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.Surname
    IdScanResult.Field.Type.GivenNames -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.GivenNames
    IdScanResult.Field.Type.MaidenName -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.MaidenName
    IdScanResult.Field.Type.BirthDate -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.BirthDate
    IdScanResult.Field.Type.Nationality -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.Nationality
    IdScanResult.Field.Type.Birthplace -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.Birthplace
    IdScanResult.Field.Type.ExpiryDate -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.ExpiryDate
    IdScanResult.Field.Type.PIN -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.PIN
    IdScanResult.Field.Type.EyeColor -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.EyeColor
    IdScanResult.Field.Type.Height -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.Height
    IdScanResult.Field.Type.IssueDate -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.IssueDate
    IdScanResult.Field.Type.IssuingAuthority -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.IssuingAuthority
    IdScanResult.Field.Type.Address -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.Address
    IdScanResult.Field.Type.Pseudonym -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.Pseudonym
    IdScanResult.Field.Type.MRZ -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.MRZ
    IdScanResult.Field.Type.Signature -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.Signature
    IdScanResult.Field.Type.Photo -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.Photo
    IdScanResult.Field.Type.PassportType -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.PassportType
    IdScanResult.Field.Type.CountryCode -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.CountryCode
    IdScanResult.Field.Type.Gender -> io.gallero.sdk.idcardscanner.IdScanResult.Field.FieldType.Gender
}

/**
 * Only the type is converted. The visual source, text and confidence are handed over exactly as
 * the source field holds them.
 */
private fun mapField(field: IdScanResult.Field): io.gallero.sdk.idcardscanner.IdScanResult.Field = io.gallero.sdk.idcardscanner.IdScanResult.Field(
        type = mapFieldType(field.type),
        visualSource = field.visualSource,
        text = field.text,
        textConfidence = field.textConfidence
)

/**
 * The source RecognitionStatus becomes the target Status, constant for constant, including all
 * three error cases.
 */
private fun mapRecognitionStatus(status: IdScanResult.RecognitionStatus): io.gallero.sdk.idcardscanner.IdScanResult.Status = when (status) {
    IdScanResult.RecognitionStatus.Success -> io.gallero.sdk.idcardscanner.IdScanResult.Status.Success
    IdScanResult.RecognitionStatus.SuccessFound -> io.gallero.sdk.idcardscanner.IdScanResult.Status.SuccessFound
    IdScanResult.RecognitionStatus.ErrorNothingFound -> io.gallero.sdk.idcardscanner.IdScanResult.Status.ErrorNothingFound
    IdScanResult.RecognitionStatus.ErrorBadCrop -> io.gallero.sdk.idcardscanner.IdScanResult.Status.ErrorBadCrop
    IdScanResult.RecognitionStatus.ErrorTooBlurry -> io.gallero.sdk.idcardscanner.IdScanResult.Status.ErrorTooBlurry
}

/**
 * A null input yields null. Otherwise the field list keeps its order and size, so an empty list
 * stays empty.
 */
fun convert(jniResult: IdScanResult?): io.gallero.sdk.idcardscanner.IdScanResult? {
    return if (jniResult == null) null else io.gallero.sdk.idcardscanner.IdScanResult(
            status = mapRecognitionStatus(jniResult.status),
            documentType = mapDocumentType(jniResult.documentType),
            fields = jniResult.fields.map { mapField(it) },
            croppedImage = jniResult.croppedImage
    )
}
