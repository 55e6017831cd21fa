/*
 * Requests a password reset for an email by delegating to the auth interactor.
 */
package de.quaneza.mobile.login

import de.quaneza.mobile.data.auth.AuthInteractor
import io.reactivex.Completable

class PasswordResetUseCase(private val interactor: AuthInteractor) {
    fun resetPassword(email: String): Completable = interactor.requestPasswordReset(email)
}
