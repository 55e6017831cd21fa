/*
 * Base Parcelable result holding a document format name and a parse-success flag. It writes them
 * to a Parcel as a string and then an int, and CREATOR reads them back in that same order.
 */
package io.gallero.barcodescanner.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import kotlinx.android.parcel.Parcelize

open class BarCodeFormattedResult @JvmOverloads constructor(
        @JvmField val documentFormat: String,
        @JvmField var parsedSuccessful: Boolean = false
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(documentFormat)
        parcel.writeInt(if (parsedSuccessful) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BarCodeFormattedResult?> = object : Parcelable.Creator<BarCodeFormattedResult?> {
            override fun createFromParcel(source: Parcel): BarCodeFormattedResult {
                // Reads the fields in the order writeToParcel wrote them. readString()!! throws if
                // the stored string was null.
                return BarCodeFormattedResult(source.readString()!!, source.readInt() != 0)
            }

            override fun newArray(size: Int): Array<BarCodeFormattedResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
