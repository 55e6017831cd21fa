package de.quaneza.mobile.data.chat

import de.quaneza.mobile.pin2.ServiceLocator
import k.c.k0

class LoggedInStateProvider(private val interactorLocator: ServiceLocator) {
    fun observeLoggedIn(): k0<Boolean> {
        // The login state is read when this method is called, so later changes are never emitted.
        return k0
                .just(interactorLocator.getAuthInteractor2().isLoggedIn)
    }
}
