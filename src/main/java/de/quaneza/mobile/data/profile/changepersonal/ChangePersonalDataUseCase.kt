/*
 * Persists whichever of the additional address line and the IBAN differ between the original and
 * edited data, returning a single Completable. The IBAN goes through deleteBankAccount with the
 * new value, and the address line goes through the profile repository.
 */
package de.quaneza.mobile.data.profile.changepersonal

import de.quaneza.mobile.data.profile.BankAccountDeleteUseCase
import de.quaneza.mobile.data.profile.ProfileRepository
import io.reactivex.Completable

class ChangePersonalDataUseCase(
    private val profileInteractor: ProfileRepository,
    private val updateIban: BankAccountDeleteUseCase
) {
    fun execute(
        dataValidator: DataValidator,
        originalData: ProfilePersonalData,
        changedData: ProfilePersonalData
    ): Completable {
        val ibanChanged = dataValidator.isIbanChanged(originalData, changedData)
        val additionalChanged = dataValidator.isAdditionalAddressChanged(originalData, changedData)

        // When both fields differ, the address Completable is subscribed only after the bank
        // account one completes, so an error there skips the address update. The else branch also
        // covers the case where neither field differs.
        return when {
            additionalChanged && ibanChanged ->
                updateIban.deleteBankAccount(changedData.iban)
                    .andThen(profileInteractor.updateAdditionalAddressLine(changedData.additional).ignoreElement())

            ibanChanged -> updateIban.deleteBankAccount(changedData.iban)

            else -> profileInteractor.updateAdditionalAddressLine(changedData.additional).ignoreElement()
        }
    }
}
