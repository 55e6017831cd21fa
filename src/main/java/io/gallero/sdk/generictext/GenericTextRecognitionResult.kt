/*
 * Holds one recognition outcome (the full text, its confidence, the per-word boxes and the
 * validation flag) and makes it Parcelable. writeToParcel writes the fields in a fixed order, with
 * the word boxes prefixed by their count, and ResultParcelCreator reads them back in exactly that
 * order, so the two methods must change together.
 */
package io.gallero.sdk.generictext

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents the recognition result.
 */
data class GenericTextRecognitionResult(
    /**
     * Recognized text.
     */
    val rawText: String,

    /**
     * OCR confidence.
     */
    val confidenceValue: Double,

    /**
     * Word bounding boxes where each word is placed.
     */
    val wordBoxes: List<GenericTextWordBox>,

    /**
     * Indicates if validation was successful.
     */
    val validationSuccessful: Boolean
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(output: Parcel, flags: Int) {
        output.writeString(rawText)
        output.writeDouble(confidenceValue)
        output.writeInt(wordBoxes.size)
        for (wordBox in wordBoxes) {
            wordBox.writeToParcel(output, 0)
        }
        // The Boolean travels as an int, 1 for true and 0 for false, and reading treats any
        // nonzero value as true.
        output.writeInt(if (validationSuccessful) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GenericTextRecognitionResult> = ResultParcelCreator()
    }

    class ResultParcelCreator : Parcelable.Creator<GenericTextRecognitionResult> {

        override fun createFromParcel(source: Parcel): GenericTextRecognitionResult {
            val rawText = source.readString()!!
            val confidenceValue = source.readDouble()
            var rawWordBoxesSize = source.readInt()
            val wordBoxes = ArrayList<GenericTextWordBox>(rawWordBoxesSize)
            // Reads as many word boxes as the count written earlier; with a count of 0 the list
            // stays empty and the next int read is the validation flag.
            while (rawWordBoxesSize != 0) {
                wordBoxes.add(GenericTextWordBox.CREATOR.createFromParcel(source))
                rawWordBoxesSize--
            }
            val validationSuccessful = source.readInt() != 0
            return GenericTextRecognitionResult(rawText, confidenceValue, wordBoxes, validationSuccessful)
        }

        override fun newArray(size: Int): Array<GenericTextRecognitionResult?> {
            return arrayOfNulls(size)
        }

    }
}
