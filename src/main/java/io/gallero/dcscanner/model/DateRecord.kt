/*
 * Describes one recognized date with its type and two confidences, one for recognition and one for
 * validation, and lets it travel in a Parcel. The integer constructor converts a numeric type code
 * into DateRecordType. The parcel form keeps the enum name instead, so the code table is used only
 * on the constructor path. Both confidences are vars and can change after construction.
 */
package io.gallero.dcscanner.model

import android.os.Parcel
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**

Description of a recognized date.

 */
class DateRecord(
    /**

    The recognized date as text.

     */
    @JvmField val dateString: String,

    /**

    Type of the date.

     */
    @JvmField val type: DateRecordType,

    /**

    Confidence of the recognition result.

     */
    @JvmField var recognitionConfidenceValue: Double,

    /**

    Confidence of the date validation.

     */
    @JvmField var validationConfidenceValue: Double
) : Parcelable {
    constructor(
        dateString: String,
        dateRecordType: Int,
        recognitionConfidenceValue: Double,
        validationConfidenceValue: Double
    ) : this(
        dateString,
        dateRecordTypeFromInt(dateRecordType),
        recognitionConfidenceValue,
        validationConfidenceValue
    )

    companion object {
        // Codes 0 to 6 map in order, for example 4 to DateRecordBirthDate; any other code becomes
        // DateRecordUndefined.
        @JvmStatic
        private fun dateRecordTypeFromInt(dateRecordType: Int) = when (dateRecordType) {
            0 -> DateRecordType.DateRecordIncapableOfWorkSince
            1 -> DateRecordType.DateRecordIncapableOfWorkUntil
            2 -> DateRecordType.DateRecordDiagnosedOn
            3 -> DateRecordType.DateRecordDocumentDate
            4 -> DateRecordType.DateRecordBirthDate
            5 -> DateRecordType.DateRecordChildNeedsCareFrom
            6 -> DateRecordType.DateRecordChildNeedsCareUntil
            else -> DateRecordType.DateRecordUndefined
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<DateRecord> {
            // Reads the fields in writeToParcel's order. Swapping the two doubles would quietly
            // exchange recognition and validation confidence, and a null string or unknown type
            // name throws.
            override fun createFromParcel(parcel: Parcel): DateRecord {
                return DateRecord(
                    parcel.readString()!!,
                    DateRecordType.valueOf(parcel.readString()!!),
                    parcel.readDouble(),
                    parcel.readDouble()
                )
            }

            override fun newArray(size: Int): Array<DateRecord?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the date text, the type name, the recognition confidence and then the validation
     * confidence; createFromParcel depends on exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dateString)
        parcel.writeString(type.name)
        parcel.writeDouble(recognitionConfidenceValue)
        parcel.writeDouble(validationConfidenceValue)
    }
}
