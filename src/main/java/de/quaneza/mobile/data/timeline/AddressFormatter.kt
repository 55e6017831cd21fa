/*
 * Builds one-line address strings from an Address by joining its parts with single spaces,
 * skipping null or empty parts, in a full form, a street-only form and a zip-plus-city form.
 */
package de.quaneza.mobile.data.timeline

import de.quaneza.mobile.data.common.Address

class AddressFormatter {

    /**
     * Gives the value a leading space, or an empty string when it is null or empty, so a missing
     * part adds no extra gap.
     */
    private fun prefixWithSpace(s: String?): String {
        return if (s.isNullOrEmpty()) {
            ""
        } else {
            " $s"
        }
    }

    fun formatFullAddress(address: Address): String =
        with (address) {
            // The trim removes only the leading space of the first part; for example, street
            // "Main", number "5", no additional, zip "10115" and city "Berlin" give "Main 5 10115
            // Berlin".
            prefixWithSpace(street).trim() +
                    prefixWithSpace(streetNumber) +
                    prefixWithSpace(additional) +
                    prefixWithSpace(zip) +
                    prefixWithSpace(city)
        }

    fun formatStreetAddress(address: Address): String =
        with (address) {
            prefixWithSpace(street).trim() +
                    prefixWithSpace(streetNumber) +
                    prefixWithSpace(additional)
        }

    fun formatZipCity(address: Address): String =
        with (address) {
            prefixWithSpace(zip).trim() +
                    prefixWithSpace(city)
        }

}
