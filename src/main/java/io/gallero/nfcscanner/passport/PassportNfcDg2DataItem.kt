/*
 * Holds one field of the passport's DG2 data group as a field name paired with a text value.
 * Callers can build an item from the enum directly or from an integer code, which the companion
 * maps to a field name.
 */
package io.gallero.nfcscanner.passport

import kotlin.jvm.JvmStatic

data class PassportNfcDg2DataItem(val key: NFCDatagroupDG2FieldName, val value: String) {

    /**
     * The integer code is converted by fieldNameForCode before delegating to the primary
     * constructor, so keyInt 6 with value "F" becomes (Gender, "F").
     */
    constructor(keyInt: Int, value: String): this(fieldNameForCode(keyInt), value)

    companion object {
        @JvmStatic
        private fun fieldNameForCode(value: Int): NFCDatagroupDG2FieldName {
            // Codes 0 through 20 each map to exactly one field. Any other value, including
            // negatives or 21, falls through to Unknown rather than throwing.
            return when (value) {
                0 -> NFCDatagroupDG2FieldName.NumberOfImages
                1 -> NFCDatagroupDG2FieldName.Version
                2 -> NFCDatagroupDG2FieldName.LengthOfRecord
                3 -> NFCDatagroupDG2FieldName.NumberOfFacialImages
                4 -> NFCDatagroupDG2FieldName.FacialRecordDataLength
                5 -> NFCDatagroupDG2FieldName.NumberOfFeaturePoints
                6 -> NFCDatagroupDG2FieldName.Gender
                7 -> NFCDatagroupDG2FieldName.EyeColor
                8 -> NFCDatagroupDG2FieldName.HairColor
                9 -> NFCDatagroupDG2FieldName.FeatureMask
                10 -> NFCDatagroupDG2FieldName.Expression
                11 -> NFCDatagroupDG2FieldName.PoseAngle
                12 -> NFCDatagroupDG2FieldName.PoseAngleUncertainty
                13 -> NFCDatagroupDG2FieldName.FaceImageType
                14 -> NFCDatagroupDG2FieldName.ImageDataType
                15 -> NFCDatagroupDG2FieldName.ImageWidth
                16 -> NFCDatagroupDG2FieldName.ImageHeight
                17 -> NFCDatagroupDG2FieldName.ImageColorspace
                18 -> NFCDatagroupDG2FieldName.SourceType
                19 -> NFCDatagroupDG2FieldName.DeviceType
                20 -> NFCDatagroupDG2FieldName.Quality
                else -> NFCDatagroupDG2FieldName.Unknown
            }
        }
    }

}
