package de.quaneza.mobile.appupdate

import k.c.k0

/**
 * Returns the kill flag for the version name given at construction.
 */
class CheckVersionKilledUseCase(
    private val currVersionName: String,
    private val interactor: VersionChecker) {

    fun isVersionKilled(): k0<Boolean> {
        return interactor.checkVersion(currVersionName)
    }
}
