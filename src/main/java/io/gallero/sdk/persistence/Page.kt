/*
 * Describes one scanned page by id, polygon, detection status, filter, size limit, tune operations
 * and filter order, and carries it between components through Parcelable or Java serialization.
 * The secondary constructors fill omitted trailing values with NONE, an unbounded Size, no tunes
 * and order 0. writeToParcel and ParcelCreator must handle fields in exactly the same order: enums
 * travel by name, the size limit as a Serializable, and each list as a count followed by its
 * elements.
 */
package io.gallero.sdk.persistence

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import io.gallero.sdk.core.contourdetector.DetectionResult
import io.gallero.sdk.process.ImageFilterType
import io.gallero.sdk.process.TuneOperation
import java.io.Serializable
import java.util.UUID

data class Page(
        val pageId: String = UUID.randomUUID().toString(),
        val polygon: List<PointF> = emptyList(),
        val detectionStatus: DetectionResult = DetectionResult.OK,
        val filter: ImageFilterType = ImageFilterType.NONE,
        val documentImageSizeLimit: Size = Size(),
        val tunes: List<TuneOperation> = emptyList(),
        val filterOrder: Int = 0
) : Parcelable, Serializable {

    constructor(pageId: String = UUID.randomUUID().toString(),
                polygon: List<PointF> = emptyList(),
                detectionStatus: DetectionResult = DetectionResult.OK,
                filter: ImageFilterType
    ) : this(pageId, polygon, detectionStatus, filter, Size())

    constructor(pageId: String = UUID.randomUUID().toString(),
                polygon: List<PointF> = emptyList(),
                detectionStatus: DetectionResult = DetectionResult.OK
    ) : this(pageId, polygon, detectionStatus, ImageFilterType.NONE, Size())

    constructor(pageId: String = UUID.randomUUID().toString(),
                polygon: List<PointF> = emptyList(),
                detectionStatus: DetectionResult = DetectionResult.OK,
                filter: ImageFilterType,
                documentImageSizeLimit: Size
    ) : this(pageId, polygon, detectionStatus, filter, documentImageSizeLimit, emptyList(), 0)

    /**
     * Both sides default to Int.MAX_VALUE, so a default Size sets no practical limit.
     */
    data class Size(
            val width: Int = Int.MAX_VALUE,
            val height: Int = Int.MAX_VALUE
    ) : Serializable

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(pageId)
        // The count goes first so createFromParcel knows how many points to read back.
        out.writeInt(polygon.size)
        polygon.forEach { out.writeParcelable(it, flags) }
        // Stored by name and rebuilt with valueOf, which throws IllegalArgumentException for a
        // name the enum lacks.
        out.writeString(detectionStatus.name)
        out.writeString(filter.name)
        // Size is Serializable rather than Parcelable, so it is written whole here and cast back
        // on read.
        out.writeSerializable(documentImageSizeLimit)
        out.writeInt(tunes.size)
        tunes.forEach { out.writeParcelable(it, flags)}
        out.writeInt(filterOrder)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Page> = ParcelCreator()
    }

    class ParcelCreator : Parcelable.Creator<Page> {

        override fun createFromParcel(parcel: Parcel): Page {
            val pageId = parcel.readString()
            val pointCount = parcel.readInt()
            val polygon = ArrayList<PointF>(pointCount).apply {
                // Points are read with Page's class loader, as many as the count written just
                // before them.
                repeat(pointCount) { add(parcel.readParcelable(Page::class.java.classLoader)) }
            }
            val detectionStatus = DetectionResult.valueOf(parcel.readString())
            val filter = ImageFilterType.valueOf(parcel.readString())
            val documentImageSizeLimit = parcel.readSerializable() as Size
            val tuneCount = parcel.readInt()
            val tunes = ArrayList<TuneOperation>(tuneCount).apply {
                repeat(tuneCount) { add(parcel.readParcelable(Page::class.java.classLoader)) }
            }
            // Read last because writeToParcel writes it last.
            val filterOrder = parcel.readInt()
            return Page(pageId, polygon, detectionStatus, filter, documentImageSizeLimit, tunes, filterOrder)
        }

        override fun newArray(size: Int): Array<Page?> = arrayOfNulls(size)
    }
}
