/*
 * Converts Colors to and from a JSON object with "background" and "text" keys. One string adapter
 * serves both fields, since each is a plain String. fromJson collects both values into nullable
 * locals in any key order. It constructs Colors only after the object ends, so each presence check
 * sees the whole object. toJson emits background, then text.
 */
package net.melviren.android.health.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ColorsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Colors>() {

    private val options: JsonReader.Options = JsonReader.Options.of("background", "text")

    /**
     * The same adapter is reused for the text field as well.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "background")

    override fun fromJson(reader: JsonReader): Colors {
        var background: String? = null
        var text: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> background = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("background", "background", reader)
                1 -> text = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("text", "text", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"text":"x"} reaches here with background null and throws missing property for
        // "background". A {"background":null} pair already threw inside the loop.
        return Colors(
            background = background ?: throw Util.missingProperty("background", "background",
                reader),
            text = text ?: throw Util.missingProperty("text", "text", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Colors?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("background")
        stringAdapter.toJson(writer, value.background)
        writer.name("text")
        stringAdapter.toJson(writer, value.text)
        writer.endObject()
    }

    /**
     * 28 is the appended length: 21 prefix characters, 6 for "Colors" and 1 for ")".
     */
    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Colors").append(')')
    }
}
