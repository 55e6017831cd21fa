/*
 * Bundles the recognized fields with a detection status and an optional debug bitmap, and parcels
 * the fields and status. The integer constructor converts a numeric status code and stores the
 * bitmap. A parcel holds the field count, then each field record, then the status name. debugImage
 * is not written, so a result rebuilt from a Parcel has a null debugImage.
 */
package io.gallero.hicscanner.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * The recognition result containing all the recognized fields from the health insurance card.
 */
data class HealthInsuranceCardRecognitionResult(
  @JvmField val fields: List<HealthInsuranceCardField>,
  @JvmField val status: HealthInsuranceCardDetectionStatus
) : Parcelable {

  /**
   * A debug image of the recognized health insurance card.
   */
  var debugImage: Bitmap? = null

  /**
   * Because debugImage is declared in the class body, it is left out of the data-class equals,
   * hashCode, toString and copy.
   */
  constructor(pFields: List<HealthInsuranceCardField>, pStatus: Int, pDebugImage: Bitmap?) : this(
    pFields, healthInsuranceCardDetectionStatusFromInt(pStatus)
  ) {
    debugImage = pDebugImage
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // The count goes first so createFromParcel knows how many field records follow.
    dest.writeInt(fields.size)
    for (f in fields) {
      f.writeToParcel(dest, 0)
    }
    dest.writeString(status.name)
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<HealthInsuranceCardRecognitionResult> = object : Parcelable.Creator<HealthInsuranceCardRecognitionResult> {
      override fun createFromParcel(`in`: Parcel): HealthInsuranceCardRecognitionResult {
        var size = `in`.readInt()
        val plist = ArrayList<HealthInsuranceCardField>(size)
        // Counts down from the stored size; with size 2, two field records are read before the
        // status.
        while (size != 0) {
          plist.add(HealthInsuranceCardField.CREATOR.createFromParcel(`in`))
          size--
        }
        // The status comes after every field, matching the write order.
        val status = HealthInsuranceCardDetectionStatus.valueOf(`in`.readString()!!)
        return HealthInsuranceCardRecognitionResult(plist, status)
      }

      override fun newArray(size: Int): Array<HealthInsuranceCardRecognitionResult?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic
    private fun healthInsuranceCardDetectionStatusFromInt(pFlag: Int): HealthInsuranceCardDetectionStatus {
      // Unknown codes, such as 5, are treated as FAILED_DETECTION.
      return when (pFlag) {
        0 -> HealthInsuranceCardDetectionStatus.SUCCESS
        1 -> HealthInsuranceCardDetectionStatus.FAILED_DETECTION
        2 -> HealthInsuranceCardDetectionStatus.FAILED_VALIDATION
        else -> HealthInsuranceCardDetectionStatus.FAILED_DETECTION
      }
    }
  }
}
