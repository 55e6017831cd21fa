/*
 * Parcels one ID card field as an int flag, the type's enum name when the flag is 1, and the value
 * string. Creator reads them back in the same order.
 */
package io.gallero.barcodescanner.model.IDCardPDF417

import android.os.Parcel
import android.os.Parcelable

data class IDCardPDF417DocumentField(
  @JvmField var type: IDCardPDF417DocumentFieldType? = null,
  @JvmField var value: String = ""
) : Parcelable {
  companion object {
    @JvmField val CREATOR: Parcelable.Creator<IDCardPDF417DocumentField> = Creator()
  }

  override fun describeContents(): Int = 0

  /**
   * For example, a set type writes 1, then its name, then the value. A null type writes 0, then
   * the value, and no name slot.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    val type = this.type
    if (type != null) {
      parcel.writeInt(1)
      parcel.writeString(type.name)
    } else {
      parcel.writeInt(0)
    }
    parcel.writeString(value)
  }

  class Creator : android.os.Parcelable.Creator<IDCardPDF417DocumentField> {

    override fun createFromParcel(`in`: Parcel) = IDCardPDF417DocumentField(
        // hasType
      if (`in`.readInt() != 0) IDCardPDF417DocumentFieldType.valueOf(`in`.readString()) else null,
      `in`.readString()
    )

    override fun newArray(size: Int): Array<IDCardPDF417DocumentField?> = arrayOfNulls(size)

  }

}
