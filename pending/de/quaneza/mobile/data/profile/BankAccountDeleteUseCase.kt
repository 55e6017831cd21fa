package de.quaneza.mobile.data.profile

import k.c.c_2

class BankAccountDeleteUseCase(private val interactor: ProfileRepository) {

    /**
     * Invalidates the cache so later reads don't return the removed account.
     */
    fun deleteBankAccount(iban: String): c_2 {
        return interactor.updateBankAccount(iban)
            .X { interactor.invalidateCache() }
            .r0()
    }
}
