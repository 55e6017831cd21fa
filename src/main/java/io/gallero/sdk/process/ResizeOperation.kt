/*
 * Resize step holding one maximum size, parcelled as a single int.
 */
package io.gallero.sdk.process

import android.os.Parcel
import android.os.Parcelable

data class ResizeOperation(val maxSize: Int) : Operation(OperationType.RESIZE) {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // createFromParcel reads this same int back, so the write and read must stay in the same
    // order.
    parcel.writeInt(maxSize)
  }

  override fun describeContents(): Int {
    return 0
  }

  class ResizeOperationCreator : Parcelable.Creator<ResizeOperation> {
    override fun createFromParcel(parcel: Parcel): ResizeOperation {
      return ResizeOperation(parcel.readInt())
    }

    override fun newArray(size: Int): Array<ResizeOperation?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR = ResizeOperationCreator()
  }
}
