package io.gallero.sdk.barcode.entity

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelable data class that holds a formatted title and subtitle of a barcode.
 *
 * @param title: the formatted title
 * @param subtitle: the formatted subtitle
 */
data class BarcodeFormattedData(val title: String,
                           val subtitle: String) : Parcelable {

  /**
   * Reads must follow the order of writeToParcel: title, then subtitle. A null string read from
   * the parcel throws.
   */
  companion object CREATOR : Parcelable.Creator<BarcodeFormattedData> {
    override fun createFromParcel(parcel: Parcel): BarcodeFormattedData =
      BarcodeFormattedData(
        parcel.readString()!!,
        parcel.readString()!!)

    override fun newArray(size: Int): Array<BarcodeFormattedData?> = arrayOfNulls(
      size)
  }

  /**
   * No file descriptors are written, so no content flags are set.
   */
  override fun describeContents(): Int = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(title)
    parcel.writeString(subtitle)
  }
}
