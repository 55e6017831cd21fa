/*
 * Holds one subheading's general notes, fields, medicines and prescriptions, and moves them
 * through an Android Parcel. writeToParcel writes the notes as a string list, then each nested
 * list as an int size followed by its elements. createFromParcel reads them back in that same
 * order, so the two methods must change together.
 */
package io.gallero.barcodescanner.model.DEMedicalPlan

import android.os.Parcel
import android.os.Parcelable

data class DEMedicalPlanStandardSubheading(
    @JvmField var generalNotes: List<String> = emptyList(),
    @JvmField var fields: List<DEMedicalPlanStandardSubheadingField> = emptyList(),
    @JvmField var medicines: List<DEMedicalPlanMedicine> = emptyList(),
    @JvmField var prescriptions: List<DEMedicalPlanSubheadingPrescription> = emptyList()
) : Parcelable {

    override fun describeContents() = 0
    /**
     * Each element writes itself with flags 0 instead of passing the given flags on; each
     * element's CREATOR must read exactly what it wrote, or every later list misaligns.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(generalNotes)
        dest.writeInt(fields.size)
        fields.forEach { it.writeToParcel(dest, 0) }
        dest.writeInt(medicines.size)
        medicines.forEach { it.writeToParcel(dest, 0) }
        dest.writeInt(prescriptions.size)
        prescriptions.forEach { it.writeToParcel(dest, 0) }
    }

    companion object CREATOR : Parcelable.Creator<DEMedicalPlanStandardSubheading> {
        override fun createFromParcel(parcel: Parcel): DEMedicalPlanStandardSubheading {
            return DEMedicalPlanStandardSubheading(
                parcel.createStringArrayList()!!,
                MutableList(parcel.readInt()) {
                    DEMedicalPlanStandardSubheadingField.CREATOR.createFromParcel(parcel)
                },
                MutableList(parcel.readInt()) {
                    DEMedicalPlanMedicine.CREATOR.createFromParcel(parcel)
                },
                MutableList(parcel.readInt()) {
                    DEMedicalPlanSubheadingPrescription.CREATOR.createFromParcel(parcel)
                }
            )
        }

        override fun newArray(size: Int): Array<DEMedicalPlanStandardSubheading?> {
            return arrayOfNulls(size)
        }
    }
}
