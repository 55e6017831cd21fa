/*
 * Reads and writes AppVersionResponse as a JSON object with one "android" key. fromJson walks the
 * object's names and fills a nullable local through the shared string adapter. It builds the class
 * only after endObject, so an absent or null value throws instead of yielding a partial object.
 * toJson writes the same key back.
 */
package net.melviren.android.health.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AppVersionResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AppVersionResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("android")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class
        .java, emptySet(), "android")

    override fun fromJson(reader: JsonReader): AppVersionResponse {
        var android: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 means "android". -1 means a name outside options, which must be skipped
            // together with its value.
            when (reader.selectName(options)) {
                0 -> {
                    android = stringAdapter.fromJson(reader) ?: throw Util
                            .unexpectedNull("android", "android", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A repeated "android" key keeps its last value. An empty object reaches here with android
        // still null and throws missing property.
        return AppVersionResponse(
            android = android ?: throw Util.missingProperty("android", "android", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: AppVersionResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }
        writer.beginObject()
        writer.name("android")
        stringAdapter.toJson(writer, value.android)
        writer.endObject()
    }

    /**
     * Capacity 40 is the exact length appended: 21 prefix characters, 18 for "AppVersionResponse"
     * and 1 for ")".
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("AppVersionResponse").append(')')
    }
}
