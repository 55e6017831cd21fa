/*
 * Wraps a list of prescription fields and parcels it as a count followed by each field in order.
 * createFromParcel rebuilds the list by reading that count, then that many fields.
 */
package io.gallero.barcodescanner.model.DEMedicalPlan

import android.os.Parcel
import android.os.Parcelable

data class DEMedicalPlanSubheadingPrescription(
    @JvmField var fields: List<DEMedicalPlanSubheadingPrescriptionField> = emptyList()
) : Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(fields.size)
        fields.forEach { it.writeToParcel(dest, 0) }
    }

    companion object CREATOR : Parcelable.Creator<DEMedicalPlanSubheadingPrescription> {
        override fun createFromParcel(parcel: Parcel): DEMedicalPlanSubheadingPrescription {
            return DEMedicalPlanSubheadingPrescription(
                MutableList(parcel.readInt()) {
                    DEMedicalPlanSubheadingPrescriptionField.CREATOR.createFromParcel(parcel)
                }
            )
        }

        override fun newArray(size: Int): Array<DEMedicalPlanSubheadingPrescription?> {
            return arrayOfNulls(size)
        }
    }
}
