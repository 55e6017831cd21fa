package de.quaneza.mobile.login

import de.quaneza.mobile.data.auth.AuthInteractor
import k.c.c_2

class PasswordResetUseCase(private val interactor: AuthInteractor) {
    /**
     * The email is passed through unchanged; PasswordResetViewModel trims it first.
     */
    fun resetPassword(email: String): c_2 = interactor.resetPassword(email)
}
