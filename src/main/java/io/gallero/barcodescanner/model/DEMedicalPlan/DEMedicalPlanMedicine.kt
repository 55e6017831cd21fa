/*
 * Holds a medicine's prescription fields and parcels them as a count followed by each field, which
 * createFromParcel reads back in that same order.
 */
package io.gallero.barcodescanner.model.DEMedicalPlan

import android.os.Parcel
import android.os.Parcelable

/**
 * A medicine entry of a subheading: its fields, parcelled like a prescription.
 */
data class DEMedicalPlanMedicine(
    @JvmField var fields: List<DEMedicalPlanSubheadingPrescriptionField> = emptyList()
) : Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The count is written first so the reader knows how many fields follow; an empty list
        // writes only 0.
        dest.writeInt(fields.size)
        fields.forEach { it.writeToParcel(dest, 0) }
    }

    companion object CREATOR : Parcelable.Creator<DEMedicalPlanMedicine> {
        override fun createFromParcel(parcel: Parcel) = DEMedicalPlanMedicine(
            MutableList(parcel.readInt()) { DEMedicalPlanSubheadingPrescriptionField.CREATOR.createFromParcel(parcel) }
        )

        override fun newArray(size: Int): Array<DEMedicalPlanMedicine?> = arrayOfNulls(size)
    }
}
