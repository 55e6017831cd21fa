/*
 * Converts between JSON text and objects by handing each call to JsonUtils.
 */
package de.quaneza.mobile.cache

import com.google.gson.JsonSyntaxException

/**
 * A simple JSON <-> object mapper.
 */
class JsonMapper {

    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: String, tClass: Class<T>) = JsonUtils.fromJson(json, tClass)

    @Throws(JsonSyntaxException::class)
    inline fun <reified T> fromJsonList(json: String): List<T> {
        // Reified T lets Array<T> be named as a class literal for parsing.
        return fromJson(json, Array<T>::class.java).toList()
    }

    fun <T> toJson(o: T): String? = JsonUtils.toJson(o)
}
