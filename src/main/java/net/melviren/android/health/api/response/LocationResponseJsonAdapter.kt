/*
 * Maps LocationResponse to and from a JSON object holding one "location" string. fromJson scans
 * every name, keeps the last "location" value and skips any other name with its value. It then
 * constructs the object once the reader has left the object. toJson writes the single key back.
 */
package net.melviren.android.health.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LocationResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LocationResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("location")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "location")

    override fun fromJson(reader: JsonReader): LocationResponse {
        var location: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here throws at once. An absent key fails only after the loop.
                0 -> location = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("location", "location", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return LocationResponse(
            location = location ?: throw Util.missingProperty("location", "location", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: LocationResponse?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("location")
        stringAdapter.toJson(writer, value.location)
        writer.endObject()
    }

    /**
     * 38 equals the appended text's length: 21 + 16 + 1.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("LocationResponse").append(')')
    }
}
