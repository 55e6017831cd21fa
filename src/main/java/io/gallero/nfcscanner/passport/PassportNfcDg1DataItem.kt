/*
 * Holds one DG1 field as a key and its text value. The secondary constructor turns an integer code
 * into a field name through keyFromInt, which maps codes 0 to 14 to specific fields and any other
 * code to Unknown.
 */
package io.gallero.nfcscanner.passport

import kotlin.jvm.JvmStatic

data class PassportNfcDg1DataItem(val key: NFCDatagroupDG1FieldName, val value: String) {
    /**
     * Lets a caller give the field as an integer, e.g. PassportNfcDg1DataItem(8, "M") gets the key
     * Sex.
     */
    constructor(keyInt: Int, value: String) : this(keyFromInt(keyInt), value)

    companion object {
        @JvmStatic
        private fun keyFromInt(value: Int) = run {
            // Negative codes and codes of 15 or more fall through to Unknown instead of throwing;
            // codes 4 and 5 map to the separate fields OptionalData and OptionalData2.
            when (value) {
                0 -> NFCDatagroupDG1FieldName.DocumentType
                1 -> NFCDatagroupDG1FieldName.IssuingStateOrOrganization
                2 -> NFCDatagroupDG1FieldName.DocumentNumber
                3 -> NFCDatagroupDG1FieldName.CheckDigitDocNumber
                4 -> NFCDatagroupDG1FieldName.OptionalData
                5 -> NFCDatagroupDG1FieldName.OptionalData2
                6 -> NFCDatagroupDG1FieldName.DateOfBirth6Digit
                7 -> NFCDatagroupDG1FieldName.CheckDigitDateOfBirth
                8 -> NFCDatagroupDG1FieldName.Sex
                9 -> NFCDatagroupDG1FieldName.DateOfExpiry
                10 -> NFCDatagroupDG1FieldName.CheckDigitExpiryDate
                11 -> NFCDatagroupDG1FieldName.Nationality
                12 -> NFCDatagroupDG1FieldName.CheckDigitComposite
                13 -> NFCDatagroupDG1FieldName.NameOfDocumentHolder
                14 -> NFCDatagroupDG1FieldName.CheckDigitOptionalData
                else -> NFCDatagroupDG1FieldName.Unknown
            }
        }
    }
}
