/*
 * Converts PageResponse to and from a JSON object with "pageNumber" and "images". Two delegate
 * adapters are built once per instance from the given Moshi: one for the int, and one for a
 * Map<String, String> described through a parameterized type. The parameterized type is needed
 * because a class literal cannot carry the map's type arguments. fromJson fills nullable locals in
 * any key order and builds the result after endObject. toJson writes pageNumber, then images.
 */
package net.melviren.android.health.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class PageResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PageResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("pageNumber", "images")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "pageNumber")

    /**
     * newParameterizedType pairs the Map class with String key and value arguments, so Moshi
     * returns a map adapter with string values.
     */
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            String::class.java), emptySet(), "images")

    override fun fromJson(reader: JsonReader): PageResponse {
        var pageNumber: Int? = null
        var images: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    pageNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pageNumber",
                        "pageNumber", reader)
                }
                1 -> {
                    images = mapOfStringStringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("images", "images", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For {"images":{}}, pageNumber stays null and throws missing property. An empty map is
        // accepted as images.
        return PageResponse(
            pageNumber = pageNumber ?: throw Util.missingProperty("pageNumber", "pageNumber",
                reader),
            images = images ?: throw Util.missingProperty("images", "images", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: PageResponse?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pageNumber")
        intAdapter.toJson(writer, value.pageNumber)
        writer.name("images")
        mapOfStringStringAdapter.toJson(writer, value.images)
        writer.endObject()
    }

    /**
     * 34 = 21 prefix characters + 12 for "PageResponse" + 1 for ")".
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("PageResponse").append(')')
    }
}
