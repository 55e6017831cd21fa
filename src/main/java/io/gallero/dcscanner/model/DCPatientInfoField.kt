/*
 * Carries one patient field from a disability certificate, with its text and a confidence, and
 * makes it Parcelable. The secondary constructor takes an integer type code and maps it to
 * DCPatientInfoFieldType. Parcels store the type by its enum name, so createFromParcel restores it
 * with valueOf and bypasses the code table.
 */
package io.gallero.dcscanner.model

import android.os.Parcel
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

data class DCPatientInfoField(
    val patientInfoFieldType: DCPatientInfoFieldType,
    val value: String,
    val confidenceValue: Double
) : Parcelable {
    constructor(patientInfoFieldType: Int, value: String, confidenceValue: Double) : this(
        patientInfoFieldTypeFromInt(
            patientInfoFieldType
        ),
        value,
        confidenceValue
    )

    companion object {
        // Codes 0 to 10 map in order, for example 5 to Diagnose; any other code, such as -1 or 11,
        // becomes Undefined.
        @JvmStatic
        private fun patientInfoFieldTypeFromInt(patientInfoFieldType: Int) = when (patientInfoFieldType) {
            0 -> DCPatientInfoFieldType.InsuranceProvider
            1 -> DCPatientInfoFieldType.FirstName
            2 -> DCPatientInfoFieldType.LastName
            3 -> DCPatientInfoFieldType.AddressString1
            4 -> DCPatientInfoFieldType.AddressString2
            5 -> DCPatientInfoFieldType.Diagnose
            6 -> DCPatientInfoFieldType.HealthInsuranceNumber
            7 -> DCPatientInfoFieldType.InsuredPersonNumber
            8 -> DCPatientInfoFieldType.Status
            9 -> DCPatientInfoFieldType.PlaceOfOperationNumber
            10 -> DCPatientInfoFieldType.DoctorNumber
            else -> DCPatientInfoFieldType.Undefined
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<DCPatientInfoField> {
            // Reads the type name, the value and then the confidence, in the order writeToParcel
            // writes them. A null string or an unknown enum name throws instead of yielding
            // Undefined.
            override fun createFromParcel(parcel: Parcel): DCPatientInfoField {
                return DCPatientInfoField(
                    DCPatientInfoFieldType.valueOf(parcel.readString()!!), parcel.readString()!!,
                    parcel.readDouble()
                )
            }

            override fun newArray(size: Int): Array<DCPatientInfoField?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    /**
     * This field order defines the parcel layout that createFromParcel reads. Because the enum
     * name is stored, renaming a constant breaks reading parcels written before the rename.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(patientInfoFieldType.name)
        parcel.writeString(value)
        parcel.writeDouble(confidenceValue)
    }
}
