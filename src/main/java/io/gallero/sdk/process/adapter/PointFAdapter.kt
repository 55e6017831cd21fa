/*
 * Gson adapter that stores a PointF as a two-element JSON array of x then y and parses the same
 * shape back.
 */
package io.gallero.sdk.process.adapter

import android.graphics.PointF
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

class PointFAdapter : TypeAdapter<PointF>() {

    @Throws(IOException::class)
    override fun write(out: JsonWriter, point: PointF) {
        out.beginArray()
            .value(point.x.toDouble())
            .value(point.y.toDouble())
            .endArray()
    }

    @Throws(IOException::class)
    override fun read(reader: JsonReader): PointF {
        reader.beginArray() // start
        // Order matters: the first number is x and the second is y. Floats are widened to double
        // on write and narrowed on read, so [0.5, 1.25] gives PointF(0.5f, 1.25f).
        val point = PointF(
            reader.nextDouble().toFloat(),
            reader.nextDouble().toFloat()
        )
        reader.endArray()
        return point
    }

}
