/*
 * Holds one recognized card field (type, text, confidence) and lets it travel through an Android
 * Parcel. The integer constructor turns a numeric type code into the enum, while writeToParcel and
 * CREATOR must keep the same order: type name, value, confidence.
 */
package io.gallero.hicscanner.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A single recognized field from the health insurance card.
 */
data class HealthInsuranceCardField(
  @JvmField val type: HealthInsuranceCardFieldType,
  @JvmField val value: String,
  @JvmField val confidence: Double
) : Parcelable {

  /**
   * Takes a numeric type code and maps it with the helper below, so 3 becomes
   * PERSONAL_IDENTIFICATION_NUMBER.
   */
  constructor(pType: Int, value: String, confidence: Double) : this(
    healthInsuranceCardFieldTypeFromInt(pType), value, confidence
  )

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // The type is written by enum name, so renaming a constant breaks reading older parcels,
    // because valueOf throws for unknown names.
    dest.writeString(type.name)
    dest.writeString(value)
    dest.writeDouble(confidence)
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<HealthInsuranceCardField> = object : Parcelable.Creator<HealthInsuranceCardField> {
      override fun createFromParcel(`in`: Parcel): HealthInsuranceCardField {
        // Reads in the exact order writeToParcel wrote; `!!` throws if a null string comes back.
        val type = HealthInsuranceCardFieldType.valueOf(`in`.readString()!!)
        val value = `in`.readString()!!
        val confidence = `in`.readDouble()
        return HealthInsuranceCardField(type, value, confidence)
      }

      override fun newArray(size: Int): Array<HealthInsuranceCardField?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic
    private fun healthInsuranceCardFieldTypeFromInt(pType: Int): HealthInsuranceCardFieldType {
      // Any code outside 0..7, such as -1 or 8, falls back to SURNAME rather than failing.
      return when (pType) {
        0 -> HealthInsuranceCardFieldType.SURNAME
        1 -> HealthInsuranceCardFieldType.GIVEN_NAME
        2 -> HealthInsuranceCardFieldType.DATE_OF_BIRTH
        3 -> HealthInsuranceCardFieldType.PERSONAL_IDENTIFICATION_NUMBER
        4 -> HealthInsuranceCardFieldType.INSTITUTION_NUMBER
        5 -> HealthInsuranceCardFieldType.INSTITUTION_NAME
        6 -> HealthInsuranceCardFieldType.CARD_NUMBER
        7 -> HealthInsuranceCardFieldType.CARD_EXPIRATION_DATE
        else -> HealthInsuranceCardFieldType.SURNAME
      }
    }
  }
}
