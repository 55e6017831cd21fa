/*
 * Crop step holding a polygon of points, made Parcelable by writing the point count followed by
 * each point.
 */
package io.gallero.sdk.process

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

data class CropOperation(val polygon: List<PointF>) : Operation(OperationType.CROP) {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // The count goes first so createFromParcel knows how many points to read back.
    parcel.writeInt(polygon.size)
    polygon.forEach { parcel.writeParcelable(it, flags) }
  }

  override fun describeContents(): Int {
    return 0
  }

  class CropOperationCreator : Parcelable.Creator<CropOperation> {
    // Points are added as read, null entries included
    @Suppress("UNCHECKED_CAST")
    override fun createFromParcel(parcel: Parcel): CropOperation {
      var size = parcel.readInt()
      val points = ArrayList<PointF?>(size)
      // Counts down from the stored size, so a size of 0 reads nothing and gives an empty polygon.
      while (size != 0) {
        val point = parcel.readParcelable<PointF>(CropOperation::class.java.classLoader)
        points.add(point)
        size--

      }
      return CropOperation(points as List<PointF>)
    }

    override fun newArray(size: Int): Array<CropOperation?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR = CropOperationCreator()
  }
}
