/*
 * Asks VersionChecker, as a Single Boolean, whether the current version name is killed.
 */
package de.quaneza.mobile.appupdate

import io.reactivex.Single

class CheckVersionKilledUseCase(
    private val currVersionName: String,
    private val interactor: VersionChecker) {

    fun isVersionKilled(): Single<Boolean> {
        return interactor.checkVersion(currVersionName)
    }
}
