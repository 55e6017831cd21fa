/*
 * Pairs a string value with a required field type, and parcels it as two strings: the value, then
 * the enum constant's name.
 */
package io.gallero.barcodescanner.model.DEMedicalPlan

import android.os.Parcel
import android.os.Parcelable

data class DEMedicalPlanStandardSubheadingField(
    @JvmField var value: String = "",
    @JvmField var type: DEMedicalPlanStandardSubheadingFieldType
) : Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(value)
        dest.writeString(type.name)
    }

    companion object CREATOR : Parcelable.Creator<DEMedicalPlanStandardSubheadingField> {
        override fun createFromParcel(parcel: Parcel): DEMedicalPlanStandardSubheadingField {
            return DEMedicalPlanStandardSubheadingField(
                parcel.readString()!!,
                DEMedicalPlanStandardSubheadingFieldType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<DEMedicalPlanStandardSubheadingField?> {
            return arrayOfNulls(size)
        }
    }
}
