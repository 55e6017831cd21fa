/*
 * Gson adapter that writes an ImageFilterTuneType as its code and rebuilds it from that code when
 * reading.
 */
package io.gallero.sdk.process.adapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import io.gallero.sdk.process.ImageFilterTuneType
import java.io.IOException

class ImageFilterTuneTypeAdapter : TypeAdapter<ImageFilterTuneType>() {

    @Throws(IOException::class)
    override fun write(out: JsonWriter, imageFilterTuneType: ImageFilterTuneType) {
        out.value(imageFilterTuneType.code)
    }

    @Throws(IOException::class)
    override fun read(reader: JsonReader): ImageFilterTuneType {
        // The token is read as a string and then parsed to Int, so a non-numeric value makes toInt
        // throw NumberFormatException.
        return ImageFilterTuneType.fromCode(reader.nextString().toInt())
    }

}
