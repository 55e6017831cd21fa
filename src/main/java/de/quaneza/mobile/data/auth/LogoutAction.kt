/*
 * Wraps the interactor's logout in a Completable, so nothing happens until the Completable is
 * subscribed.
 */
package de.quaneza.mobile.data.auth

import io.reactivex.Completable

class LogoutAction(private val interactor: AuthInteractor) {

    fun execute(): Completable {
        return Completable.fromAction { runLogout(this) }
    }

    private fun runLogout(logoutAction: LogoutAction) {
        logoutAction.interactor.logout()
    }

}
