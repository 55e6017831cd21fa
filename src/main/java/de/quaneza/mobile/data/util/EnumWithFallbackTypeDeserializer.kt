/*
 * Gson deserializer that reads a JSON string as an enum constant by name, ignoring case, and falls
 * back to the constant marked with DeserializeFallback when nothing matches.
 */
package de.quaneza.mobile.data.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.util.Locale

class EnumWithFallbackTypeDeserializer<T : Enum<*>>(private val enumClass: Class<out T>) :
  JsonDeserializer<T> {

  @Suppress("UNCHECKED_CAST")
  override fun deserialize(
    json: JsonElement,
    typeOfT: Type,
    context: JsonDeserializationContext?,
  ): T {
    val constants = enumClass.enumConstants.toSet()
    // Both sides are uppercased with Locale.ROOT, so "visa" and "Visa" both match a constant named
    // VISA whatever the device locale is.
    constants
      .find { enumValue ->
        enumValue.name.uppercase(Locale.ROOT) == json.asString.uppercase(Locale.ROOT)
      }?.let {
        return it as T
      }

    // checks for the first element with the fallback annotation and returns it
    // or throws if there is no fallback
    return enumClass.declaredFields.first {
      // The first declared field carrying the annotation is matched back to a constant by its
      // name.
      it.isAnnotationPresent(DeserializeFallback::class.java)
    }
      ?.let { fallbackName ->
        return constants.first {
          it.name == fallbackName.name
        } as T
      } ?: throw IllegalStateException("No fallback added! Check DeserializeFallback annotation.")
  }
}
