/*
 * Holds a postal address that Gson can read, with the JSON key street_number mapped to
 * streetNumber. It renders the address as one comma-separated line or as two lines.
 */
package de.quaneza.mobile.data.common

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
class Address(
    val street: String = "",
    @SerializedName("street_number") val streetNumber: String = "",
    val zip: String = "",
    val city: String = "",
    val additional: String? = ""
) : Serializable {

    fun toFullAddress(): String {
        // Fills PLACEHOLDER and trims the outer whitespace, so street "Main", number "5", zip
        // "10115" and city "Berlin" give "Main 5, 10115, Berlin".
        return PLACEHOLDER.format(
            street,
            streetNumber,
            zip,
            city
        ).trim()
    }

    override fun toString(): String {
        // Puts street and number on the first line and zip and city on the second.
        return String.format(
            "%s %s\n%s %s",
            street,
            streetNumber,
            zip,
            city
        )
    }

    companion object {
        const val PLACEHOLDER = "%s %s, %s, %s"
    }
}
