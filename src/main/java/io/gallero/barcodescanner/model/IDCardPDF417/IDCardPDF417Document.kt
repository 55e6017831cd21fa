/*
 * Holds the fields decoded from a PDF417 ID card and writes them to a Parcel as an int count
 * followed by each field's record in list order. Creator reads the count and rebuilds that many
 * fields through IDCardPDF417DocumentField.CREATOR.
 */
package io.gallero.barcodescanner.model.IDCardPDF417

import android.os.Parcel
import android.os.Parcelable

import io.gallero.barcodescanner.model.BarCodeFormattedResult

data class IDCardPDF417Document(
  @JvmField var fields: List<IDCardPDF417DocumentField> = emptyList()
) : BarCodeFormattedResult(IDCardPDF417Document.DOCUMENT_FORMAT) {
  companion object {
    const val DOCUMENT_FORMAT = "IDCardPDF417"
    @JvmField val CREATOR: Parcelable.Creator<IDCardPDF417Document> = Creator()
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(fields.size)
    fields.forEach {
      it.writeToParcel(parcel, 0)
    }
  }

  class Creator : android.os.Parcelable.Creator<IDCardPDF417Document> {
    /**
     * For a count of 2 it reads two field records back to back, so any change to the field layout
     * shifts every later field.
     */
    override fun createFromParcel(`in`: Parcel) = IDCardPDF417Document(
      MutableList(`in`.readInt()) { IDCardPDF417DocumentField.CREATOR.createFromParcel(`in`) }
    )

    override fun newArray(size: Int): Array<IDCardPDF417Document?> = arrayOfNulls(size)
  }

}
