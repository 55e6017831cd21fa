/*
 * Holds a string value with an optional field type, and parcels it as the value, then an int flag,
 * then the type's name only when the flag is 1.
 */
package io.gallero.barcodescanner.model.DEMedicalPlan

import android.os.Parcel
import android.os.Parcelable

data class DEMedicalPlanSubheadingPrescriptionField(
    @JvmField var value: String = "",
    @JvmField var type: DEMedicalPlanSubheadingPrescriptionFieldType? = null
) : Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(value)
        // A null type writes only 0, so the reader checks the flag before reading a name; for
        // example, a null type writes the value and then 0, with nothing after.
        type?.let {
            dest.writeInt(1)
            dest.writeString(it.name)
        } ?: dest.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<DEMedicalPlanSubheadingPrescriptionField> {
        override fun createFromParcel(parcel: Parcel): DEMedicalPlanSubheadingPrescriptionField {
            return DEMedicalPlanSubheadingPrescriptionField(
                parcel.readString()!!,
                if (parcel.readInt() != 0) DEMedicalPlanSubheadingPrescriptionFieldType.valueOf(parcel.readString()!!) else null
            )
        }

        override fun newArray(size: Int): Array<DEMedicalPlanSubheadingPrescriptionField?> {
            return arrayOfNulls(size)
        }
    }
}
