/*
 * Compares two ProfilePersonalData values field by field and decides whether an edit may be
 * submitted.
 */
package de.quaneza.mobile.data.profile.changepersonal

class DataValidator {

    fun canSubmit(newData: ProfilePersonalData, oldData: ProfilePersonalData, bankDataConfirmed: Boolean): Boolean {
        val ibanChanged = isIbanChanged(newData, oldData)

        // An IBAN cleared to empty blocks submit even if the address line changed. Otherwise, an
        // address change alone suffices, while an IBAN change also needs bankDataConfirmed.
        if (ibanChanged && newData.iban.isEmpty()) {
            return false
        }

        return isAdditionalAddressChanged(newData, oldData) || (ibanChanged && bankDataConfirmed)
    }

    fun isAdditionalAddressChanged(a: ProfilePersonalData, b: ProfilePersonalData): Boolean = a.additional != b.additional

    fun isIbanChanged(a: ProfilePersonalData, b: ProfilePersonalData): Boolean = a.iban != b.iban
}
