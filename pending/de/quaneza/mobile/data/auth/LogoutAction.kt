package de.quaneza.mobile.data.auth

import k.c.c_2

class LogoutAction(private val interactor: AuthInteractor) {

    /**
     * Passes interactor.logout() to c_2.U as a lambda rather than calling it here.
     */
    fun execute(): c_2 {
        return c_2.U { runLogout(this) }
    }

    private fun runLogout(logoutAction: LogoutAction) {
        logoutAction.interactor.logout()
    }

}
