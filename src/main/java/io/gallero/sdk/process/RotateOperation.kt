/*
 * Rotate step limited to non-negative multiples of 90 degrees, parcelled as a single int.
 */
package io.gallero.sdk.process

import android.os.Parcel
import android.os.Parcelable

data class RotateOperation(val degrees: Int) : Operation(OperationType.ROTATE) {

  init {
    // For example, 270 passes, while 45 and -90 throw IllegalArgumentException.
    require(degrees % 90 == 0 && degrees >= 0) {
      "value should be positive and divisible to 90"
    }
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(degrees)
  }

  override fun describeContents(): Int = 0

  class RotateOperationCreator : Parcelable.Creator<RotateOperation> {
    override fun createFromParcel(parcel: Parcel): RotateOperation {
      // Going through the constructor re-runs the require check on parcelled values.
      return RotateOperation(parcel.readInt())
    }

    override fun newArray(size: Int): Array<RotateOperation?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR = RotateOperationCreator()
  }
}
