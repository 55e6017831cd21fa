/*
 * Reads the auth interactor's logged-in flag once, when observeLoggedIn runs, and wraps that value
 * in a Single.
 */
package de.quaneza.mobile.data.chat

import de.quaneza.mobile.pin2.ServiceLocator
import io.reactivex.Single

class LoggedInStateProvider(private val interactorLocator: ServiceLocator) {
    fun observeLoggedIn(): Single<Boolean> {
        return Single
                .just(interactorLocator.getAuthInteractor().isLoggedIn)
    }
}
