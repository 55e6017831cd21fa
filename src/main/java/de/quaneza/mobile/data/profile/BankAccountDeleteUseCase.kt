/*
 * Sends the IBAN to the repository's bank account update, invalidates the cache on success and
 * reports only completion.
 */
package de.quaneza.mobile.data.profile

import io.reactivex.Completable

class BankAccountDeleteUseCase(private val interactor: ProfileRepository) {

    fun deleteBankAccount(iban: String): Completable {
        return interactor.updateBankAccount(iban)
            .doOnSuccess { interactor.invalidateCache() }
            .ignoreElement()
    }
}
