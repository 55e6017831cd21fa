/*
 * Tune step pairing an adjustment type with a value that must lie in that type's range. It is
 * parcelled as the type's name, then the value.
 */
package io.gallero.sdk.process

import android.os.Parcel
import android.os.Parcelable

data class TuneOperation(val tuneType: ImageFilterTuneType, val numValue: Float) : Operation(OperationType.TUNE) {

  init {
    // For example, CONTRAST accepts -0.5, while CONTRAST_ZERO_BASED rejects it, since its range is
    // 0..1.
    require(numValue in tuneType.minValue..tuneType.maxValue) {
      "value should be in range of min:${tuneType.minValue}..max:${tuneType.maxValue}"
    }
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(tuneType.name)
    parcel.writeFloat(numValue)
  }

  override fun describeContents(): Int = 0

  class TuneOperationCreator : Parcelable.Creator<TuneOperation> {
    override fun createFromParcel(parcel: Parcel): TuneOperation {
      // Reads the name and then the float, the same order writeToParcel writes them, and the
      // constructor check runs again.
      return TuneOperation(ImageFilterTuneType.valueOf(parcel.readString()!!), parcel.readFloat())
    }

    override fun newArray(size: Int): Array<TuneOperation?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR = TuneOperationCreator()
  }
}
