/*
 * Gson adapter that writes an ImageFilterType as its code and reads it back through the
 * string-based lookup on ImageFilterType.
 */
package io.gallero.sdk.process.adapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import io.gallero.sdk.process.ImageFilterType
import java.io.IOException

class ImageFilterTypeAdapter : TypeAdapter<ImageFilterType>() {

    @Throws(IOException::class)
    override fun write(out: JsonWriter, imageFilterType: ImageFilterType) {
        out.value(imageFilterType.code)
    }

    @Throws(IOException::class)
    override fun read(reader: JsonReader): ImageFilterType {
        // The token goes to fromCodeString as text, with no numeric parsing here.
        return ImageFilterType.fromCodeString(reader.nextString())
    }

}
