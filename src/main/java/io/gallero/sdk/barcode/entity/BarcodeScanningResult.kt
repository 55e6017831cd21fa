/*
 * Holds the barcode items found in one scan, a capture timestamp and an optional preview bitmap,
 * and carries them across a Parcel. writeToParcel writes the item count, then each item, then the
 * timestamp. createFromParcel must read them back in that same order, rebuilding each item through
 * BarcodeItem.CREATOR.
 */
package io.gallero.sdk.barcode.entity

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

class BarcodeScanningResult(
        val barcodeItems: List<@JvmSuppressWildcards BarcodeItem>,
        val timestamp: Long = System.currentTimeMillis()) : Parcelable {

    /**
     * This is not written to the parcel, so a result rebuilt by CREATOR has it null.
     */
    var previewFrame: Bitmap? = null

    constructor(
            barcodeItems: List<@JvmSuppressWildcards BarcodeItem>,
            timestamp: Long = System.currentTimeMillis(),
            previewFrame: Bitmap?) : this(barcodeItems, timestamp) {
        this.previewFrame = previewFrame
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BarcodeScanningResult> {
            override fun createFromParcel(parcel: Parcel): BarcodeScanningResult {
                val barcodes = arrayListOf<BarcodeItem>().apply {
                    // The count written first sets how many items are read back, so a count of 0
                    // leaves the list empty.
                    repeat(parcel.readInt()) {
                        add(BarcodeItem.CREATOR.createFromParcel(parcel))
                    }
                }
                // The timestamp is read after the items because writeToParcel writes it last.
                val timestamp = parcel.readLong()
                return BarcodeScanningResult(
                        barcodeItems = barcodes,
                        timestamp = timestamp
                )
            }

            override fun newArray(size: Int): Array<BarcodeScanningResult?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            barcodeItems.let {
                // write size
                writeInt(it.size)
                // write items
                it.forEach { item -> item.writeToParcel(this, 0) }
            }
            writeLong(timestamp)
        }
    }
}
