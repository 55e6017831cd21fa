/*
 * Holds one MRZ field: its text value, an average recognition confidence and a field name. The
 * class implements Parcelable by hand. A constructor taking only a name yields an empty value with
 * zero confidence. Another constructor takes a numeric id and maps it through fieldNameFromInt.
 * writeToParcel writes the value, then the confidence, then the enum name as a string. CREATOR
 * reads these back in the same order and resolves the name with valueOf.
 */
package io.gallero.mrzscanner.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlinx.android.parcel.Parcelize

data class MRZField(
        @JvmField val value: String,
        @JvmField val averageRecognitionConfidence: Double,
        @JvmField val name: MRZFieldName
        ) : Parcelable {

    constructor(name: MRZFieldName) :
            this("", 0.0, name)

    /**
     * For example, (5, "SMITH", 0.9) becomes a LastName field; any id outside 1 to 14, such as 0
     * or 15, maps to Unknown.
     */
    constructor(name: Int, value: String, confidenceValue: Double) :
            this(value, confidenceValue, fieldNameFromInt(name))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
        parcel.writeDouble(averageRecognitionConfidence)
        // Stores the enum by constant name, so renaming an MRZFieldName constant makes valueOf
        // throw for parcels written under the old name.
        parcel.writeString(name.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        // Maps the numeric field id used by the native recognizer to its field name
        private @JvmStatic fun fieldNameFromInt(fieldName: Int): MRZFieldName {
            return when (fieldName) {
                1 -> MRZFieldName.DocumentCode
                2 -> MRZFieldName.IssuingStateOrOrganization
                3 -> MRZFieldName.DepartmentOfIssuance
                4 -> MRZFieldName.FirstName
                5 -> MRZFieldName.LastName
                6 -> MRZFieldName.Nationality
                7 -> MRZFieldName.DateOfBirth
                8 -> MRZFieldName.Gender
                9 -> MRZFieldName.DateOfExpiry
                10 -> MRZFieldName.PersonalNumber
                11 -> MRZFieldName.TravelDocType
                12 -> MRZFieldName.Optional1
                13 -> MRZFieldName.Optional2
                14 -> MRZFieldName.DiscreetIssuingStateOrOrganization
                else -> MRZFieldName.Unknown
            }
        }

        @JvmField val CREATOR: Parcelable.Creator<MRZField> = object: Parcelable.Creator<MRZField> {
            override fun createFromParcel(src: Parcel): MRZField {
                // Read order has to match writeToParcel exactly; the !! makes this throw if either
                // string comes back null.
                return MRZField(src.readString()!!, src.readDouble(), MRZFieldName.valueOf(src.readString()!!))
            }
            override fun newArray(size: Int): Array<out MRZField?>? {
                return Array(size){null}
            }
        }
    }

}
