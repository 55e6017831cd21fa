/*
 * Carries the decoded disability certificate fields and moves them through a Parcel as a count
 * followed by each field's own record. writeToParcel and Creator.createFromParcel must write and
 * read these in the same order.
 */
package io.gallero.barcodescanner.model.DisabilityCertificate

import android.os.Parcel
import android.os.Parcelable

import io.gallero.barcodescanner.model.BarCodeFormattedResult

data class DisabilityCertificateDocument(
  @JvmField var fields: List<DisabilityCertificateDocumentField> = emptyList()
) : BarCodeFormattedResult(DisabilityCertificateDocument.DOCUMENT_FORMAT), Parcelable {
  companion object {
    const val DOCUMENT_FORMAT = "DisabilityCertificate"
    @JvmField val CREATOR: Parcelable.Creator<DisabilityCertificateDocument> = Creator()
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(fields.size)
    fields.forEach {
      it.writeToParcel(parcel, 0)
    }
  }

  class Creator : android.os.Parcelable.Creator<DisabilityCertificateDocument> {
    /**
     * Reads the count, then that many field records in list order. A count of 0 gives an empty
     * list, so an empty document round-trips.
     */
    override fun createFromParcel(`in`: Parcel) = DisabilityCertificateDocument(
      MutableList(`in`.readInt()) { DisabilityCertificateDocumentField.CREATOR.createFromParcel(`in`) }
    )

    override fun newArray(size: Int): Array<DisabilityCertificateDocument?> = arrayOfNulls(size)
  }

}
