/*
 * Filter step that is parcelled as the enum constant's name alone.
 */
package io.gallero.sdk.process

import android.os.Parcel
import android.os.Parcelable

data class FilterOperation(val filterType: ImageFilterType) : Operation(OperationType.FILTER) {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // Writing the name rather than the ordinal keeps the parcel tied to constant names, not their
    // order.
    parcel.writeString(filterType.name)
  }

  override fun describeContents(): Int {
    return 0
  }

  class FilterOperationCreator : Parcelable.Creator<FilterOperation> {
    override fun createFromParcel(parcel: Parcel): FilterOperation {
      // valueOf throws IllegalArgumentException on an unknown name, and !! throws on a null
      // string.
      return FilterOperation(ImageFilterType.valueOf(parcel.readString()!!))
    }

    override fun newArray(size: Int): Array<FilterOperation?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR = FilterOperationCreator()
  }
}
