/*
 * Parcels one certificate field as an int flag, an optional enum name and the value string, and
 * rebuilds it by reading them back in that order.
 */
package io.gallero.barcodescanner.model.DisabilityCertificate

import android.os.Parcel
import android.os.Parcelable

data class DisabilityCertificateDocumentField(
  @JvmField var type: DisabilityCertificateDocumentFieldType? = null,
  @JvmField var value: String = ""
) : Parcelable {
  companion object {
    @JvmField val CREATOR: Parcelable.Creator<DisabilityCertificateDocumentField> = Creator()
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // The local copy lets the null check smart-cast, since a var property cannot be smart-cast.
    val type = this.type
    if (type != null) {
      parcel.writeInt(1)
      parcel.writeString(type.name)
    } else {
      parcel.writeInt(0)
    }
    parcel.writeString(value)
  }

  class Creator : android.os.Parcelable.Creator<DisabilityCertificateDocumentField> {

    /**
     * Any nonzero flag means a name follows. valueOf throws IllegalArgumentException if that name
     * is not a constant of DisabilityCertificateDocumentFieldType.
     */
    override fun createFromParcel(`in`: Parcel) = DisabilityCertificateDocumentField(
      // hasType
      if (`in`.readInt() != 0) DisabilityCertificateDocumentFieldType.valueOf(`in`.readString()) else null,
      `in`.readString()
    )

    override fun newArray(size: Int): Array<DisabilityCertificateDocumentField?> = arrayOfNulls(size)

  }

}
