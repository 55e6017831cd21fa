package io.gallero.nfcscanner.passport

/**
 * Fields of a passport chip's data group 1 (the MRZ data).
 */
enum class NFCDatagroupDG1FieldName {
    Unknown, DocumentType, IssuingStateOrOrganization, NameOfDocumentHolder, DocumentNumber, CheckDigitDocNumber,
    Nationality, DateOfBirth6Digit, CheckDigitDateOfBirth, Sex, DateOfExpiry, CheckDigitExpiryDate, OptionalData,
    CheckDigitOptionalData, OptionalData2, CheckDigitComposite
}
