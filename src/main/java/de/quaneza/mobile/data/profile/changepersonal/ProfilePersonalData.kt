/*
 * A mutable, serializable pair of additional address line and IBAN, both empty by default;
 * copyFrom overwrites this instance in place.
 */
package de.quaneza.mobile.data.profile.changepersonal

import java.io.Serializable

data class ProfilePersonalData(var additional: String = "",
                                var iban: String = ""
) : Serializable {

    fun copyFrom(newData: ProfilePersonalData) {
        iban = newData.iban
        additional = newData.additional
    }
}
