/*
 * Holds one recognized word with its confidence and bounding rectangle, and makes it Parcelable;
 * GenericTextRecognitionResult writes and reads these boxes inline inside its own parcel.
 */
package io.gallero.sdk.generictext

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

/**
 * Represents a word box as part of Generic Text Recognition result
 */
data class GenericTextWordBox(
    /**
     * Word string.
     */
    val word: String,
    /**
     * OCR confidence for this word.
     */
    val confidenceValue: Double,
    /**
     * Word bounding box.
     */
    val boundingRect: Rect
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(output: Parcel, flags: Int) {
        output.writeString(word)
        output.writeDouble(confidenceValue)
        // The rectangle is written in Rect's own parcel format and read back through Rect.CREATOR,
        // so the order of word, confidence and rectangle must match createFromParcel.
        boundingRect.writeToParcel(output, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GenericTextWordBox> = WordBoxParcelCreator()
    }

    class WordBoxParcelCreator : Parcelable.Creator<GenericTextWordBox> {

        override fun createFromParcel(source: Parcel): GenericTextWordBox {
            return GenericTextWordBox(
                source.readString()!!,
                source.readDouble(),
                Rect.CREATOR.createFromParcel(source)
            )
        }

        override fun newArray(size: Int): Array<GenericTextWordBox?> {
            return arrayOfNulls(size)
        }

    }
}
